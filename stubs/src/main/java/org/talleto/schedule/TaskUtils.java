// Stand-in for the host's API: only the members the addon calls.
package org.talleto.schedule;

public final class TaskUtils {

    private TaskUtils() {
    }

    public static Task createRepeatingTask(Class<? extends QuartzCommand> command, long intervalMillis,
                                           long initialDelayMillis, String description) {
        return new Task(command, intervalMillis, initialDelayMillis, description);
    }
}
