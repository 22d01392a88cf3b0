// Stand-in for the host's API: only the members the addon calls.
package org.talleto.schedule;

public interface TaskService {

    /**
     * Schedules the task.
     *
     * @param waitForRunning wait until the first run has started
     */
    void startTask(Task task, boolean waitForRunning);

    /**
     * Cancels all scheduled tasks of the command class.
     *
     * @param wait wait for running instances to finish
     */
    void cancelTasks(Class<? extends QuartzCommand> command, boolean wait);
}
