/*
 * Builds console progress lines: a bar, a right-aligned percentage and, once progress is above
 * zero, elapsed and estimated remaining time as hh:mm:ss. render returns an empty string for steps
 * it skips. It ends partial lines with a carriage return so the next line overwrites them, and
 * ends the line at total with a newline.
 */
package org.galletro;

import java.util.concurrent.TimeUnit;

public class ProgressBarRenderer {

    private final ProgressMonitor monitor;
    private final int width;
    private final int stepSize;

    public ProgressBarRenderer(ProgressMonitor monitor, int width, int stepSize) {
        this.monitor = monitor;
        this.width = width;
        this.stepSize = stepSize;
    }

    public String render(long progress, long startTime) {
        StringBuilder builder = new StringBuilder();
        int percent = monitor.getPercent();
        long currentTime;
        if (progress == 0)  {
            builder.append(renderBar(0, width)); //render the progress bar
            builder.append(renderPercent(0)); // render the percentage complete
            builder.append("\r");
        }
        else {
            currentTime = System.currentTimeMillis() ;
            long elapsedTime;

            long divider;
            // Prevent 'java.lang.ArithmeticException: / by zero' errors
            if (((elapsedTime = currentTime - startTime) > 0)) {
                // This is progress per second times stepSize: 500 units after 2000 ms with step 1
                // gives 250.
                divider = (1000 * progress * stepSize) / elapsedTime;
            }
            else {
                divider = 1;
            }

            // Slow progress rounds to zero, as 2 units in 5000 ms gives 0. Resetting to 1 keeps
            // the modulo below defined.
            if (divider == 0){
                divider = 1;
            }

            if (progress != monitor.getTotal()) {
                // Skip printing if we do not have a new progress
                if (progress % divider != 0) {
                    return "";
                }
                builder.append(renderBar(percent, width)); //render the progress bar
                builder.append(renderPercent(percent)); // render the percentage complete
                builder.append(renderTimeInfo(progress, elapsedTime)); // render the time
                builder.append("\r"); // replace the current line in the console
            }
            else {
                builder.append(renderBar(100, width)); //render the progress bar
                builder.append(renderPercent(100)); // render the percentage complete
                builder.append(renderTimeInfo(progress, elapsedTime)); // render the time
                builder.append("\n");

            }

        }
        return builder.toString();
    }


    private String renderBar(long percent, int width) {

        StringBuilder builder = new StringBuilder();

        // The inside is always width+1 characters: at 25% of 40 that is 10 equals signs, the head
        // and 30 spaces.
        int spaceLeft = (int)((percent * width/ 100));

        int spaceRight = width - spaceLeft;

        builder.append("  [");
        for (int i=0; i < spaceLeft; i++ )
        builder.append("=");

        if (percent == 0)
            builder.append(" "); //no head before any progress
        else if (percent < 100)
            builder.append(">");  //the progress bar head
        else
            builder.append("="); //progress has been completed


        for (int i=0; i < spaceRight; i++ )
            builder.append(" ");

        builder.append("] ");
        return builder.toString();
    }

    private String renderPercent(long percent) {
        StringBuilder builder = new StringBuilder();
        // Right-aligns to three digits: 5 becomes '  5%' and 42 becomes ' 42%'.
        if (percent < 10)
            builder.append("  "); // print extra space for single digit percentages

        else if(percent >= 10 && percent < 100)
            builder.append(" "); // print  extra white space for 2 digit percentages
        builder.append(percent).append("% ");
        return builder.toString();
    }

    private String renderTimeInfo(long progress, long elapsedTime) {
        long[] timespent = splitDuration(elapsedTime);
        String time = formatTime(timespent[0], timespent[1], timespent[2]);

        // calculate the new estimate
        long remaining = (elapsedTime / progress) * (monitor.getTotal() - progress);
        timespent = splitDuration(remaining);
        String estimated = formatTime(timespent[0], timespent[1], timespent[2]);
        return time + " (" + estimated + ")";
    }

    private long[] splitDuration(long milis){
        long[] timespent = new long[3];
        // 3723000 ms gives 1 hour, 62 - 60 = 2 minutes and 3723 - 3600 - 120 = 3 seconds, shown as
        // 01:02:03.
        timespent[0] = TimeUnit.MILLISECONDS.toHours(milis);
        timespent[1] = TimeUnit.MILLISECONDS.toMinutes(milis) - TimeUnit.HOURS.toMinutes(timespent[0]);
        timespent[2] =  TimeUnit.MILLISECONDS.toSeconds(milis) -
                TimeUnit.HOURS.toSeconds(timespent[0]) -
                TimeUnit.MINUTES.toSeconds(timespent[1]);

        return timespent;
    }

    private String formatTime(long hours, long minutes, long seconds) {
        return padTwoDigits(hours) + ":" + padTwoDigits(minutes) + ":" + padTwoDigits(seconds);
    }

    private String padTwoDigits(long num) {
        // Values of 100 or more print all their digits.
        if (num < 10) {
            return "0" + num;
        } else {
            return String.valueOf(num);
        }
    }



}
