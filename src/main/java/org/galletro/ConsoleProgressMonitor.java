/*
 * Writes a text progress bar to standard output for a task of known length. start must come before
 * update, because it stores the total and builds the renderer, and the renderer reads this
 * monitor's total and percent back.
 */
package org.galletro;

/**
 * Prints progress updates to the console.
 */
public class ConsoleProgressMonitor implements ProgressMonitor{

    private static final org.slf4j.Logger log =
            org.slf4j.LoggerFactory.getLogger(ConsoleProgressMonitor.class);

    private long total;
    private ProgressBarRenderer renderer;
    private boolean finished = false;
    private int percent = 0;

    @Override
    public void start(String taskName, long total) {

        log.debug("STARTING TASK \"{}\"", taskName);
        this.total = total;
        int barWidth = 40;
        int stepSize = 1;
        renderer = new ProgressBarRenderer(this, barWidth, stepSize);


    }

    @Override
    public void finish() {
        log.info("TASK FINISHED");
        finished = true;
    }

    @Override
    public boolean isFinished() {
        return this.finished ;
    }

    public void updatePercent(long progress) {
        // Truncated integer percent: 37 of 200 gives 3700 / 200 = 18. A total of 0 throws here.
        percent = (int) (progress * 100 /  this.total);
    }

    @Override
    public int getPercent() {
        return this.percent;
    }

    @Override
    public long getTotal(){
        return this.total;
    }

    @Override
    public void update(long progress,long startTime) {
        // Render runs before updatePercent, so it sees the percent stored by the previous call. An
        // empty result means the step was skipped.
        String progressBar = renderer.render(progress, startTime);
        if (! progressBar.equals("")) {
            System.out.println(progressBar);
        }
        updatePercent(progress);

    }

}
