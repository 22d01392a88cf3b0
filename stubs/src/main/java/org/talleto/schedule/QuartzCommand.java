// Stand-in for the host's API: only the members the addon calls.
package org.talleto.schedule;

import org.quartz.Job;
import org.quartz.JobExecutionContext;

/**
 * Base of the host's scheduled jobs: the scheduler calls {@link #execute}, which runs
 * {@link #onExecute}.
 */
public abstract class QuartzCommand implements Job {

    @Override
    public void execute(JobExecutionContext context) {
        onExecute(context);
    }

    protected abstract void onExecute(JobExecutionContext context);
}
