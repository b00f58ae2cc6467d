package org.galletro;

/**
 * Reports the progress of a long-running task.
 */
public interface ProgressMonitor {


    /**
     * This method starts the monitor
     *
     * @param  taskName description of task name
     * @param  total the total length of the task
     */
    void start(String taskName, long total);


    /**
     * This must be called after the task is complete
     * <p/>
     * This method finishes the monitor
     */
    void finish();

    /**
     * This must be called in order to continuously update task progress
     * @param progress the current progress value
     * @param starttime the time the task was started, in milliseconds
     */
    void update( long progress, long starttime);

    /**
     * Check if the end of the task has been reached
     *
     * @return true once end is reached
     */
    boolean isFinished();

    /**
     * Gets the current completion percentage
     *
     * @return int for current percentage completed
     */
    int getPercent();

    /**
     * Gets the total length of the task
     *
     * @return the total length of the task
     */
    long getTotal();

    /**
     * Checked before each step of a long computation, which stops early when it returns true.
     * A monitor that offers no way to cancel keeps this default.
     */
    default boolean isCancelled() {
        return false;
    }

}
