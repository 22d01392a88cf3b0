// Stand-in for the host's API: only the members the addon calls.
package org.talleto.schedule;

import lombok.Value;

/**
 * A job to schedule: the command class, when it first runs and how often it repeats.
 */
@Value
public class Task {
    Class<? extends QuartzCommand> type;
    /** Time between two runs, in milliseconds. */
    long intervalMillis;
    /** Time before the first run, in milliseconds. */
    long initialDelayMillis;
    String description;
}
