/*
 * A Quartz job that runs the Docker V2 tag cleanup by calling cleanup on the
 * DockerV2TagCleanupService bean. The annotation makes the job a singleton, not a cluster
 * singleton, and runs both scheduled and manual runs as the system user.
 */
package org.talleto.addon.docker.rest.v2.repo.cleanup;

import org.talleto.api.context.ArtifactoryContext;
import org.talleto.api.context.ContextHelper;
import org.talleto.schedule.JobCommand;
import org.talleto.schedule.JobName;
import org.talleto.schedule.QuartzCommand;
import org.talleto.schedule.TaskUser;
import org.quartz.JobExecutionContext;

@JobCommand(
        jobName = JobName.DOCKER_V2_TAG_CLEANUP,
        singleton = true,
        schedulerUser = TaskUser.SYSTEM,
        manualUser = TaskUser.SYSTEM,
        clusterSingleton = false,
        allowedAffinity = false,
        description = "Docker V2 Tags Cleanup Job"
)
public class DockerV2TagCleanupJob extends QuartzCommand {
    @Override
    protected void onExecute(JobExecutionContext callbackContext) {
        ArtifactoryContext context = ContextHelper.get();
        // The service is fetched from the application context on each run instead of being
        // injected.
        DockerV2TagCleanupService cleanupService = context.beanForType(DockerV2TagCleanupService.class);
        cleanupService.cleanup();
    }
}
