/*
 * Holds a concurrent map from overridden manifest paths to the time each was queued, and drains it
 * from a repeating scheduled job started in init and cancelled in destroy. The job calls cleanup,
 * which handles only entries whose quiet period has passed and runs DockerTagBlobsCleaner for each
 * one. The number of deleted blobs is added to a Micrometer counter. An entry leaves the map after
 * a successful pass with no ignored tags left, after a failure, or when its path has no parent;
 * otherwise it waits for the next run.
 */
package org.talleto.addon.docker.rest.v2.repo.cleanup.layer;

import com.google.common.collect.Maps;

import io.micrometer.core.instrument.Counter;
import io.micrometer.core.instrument.MeterRegistry;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.talleto.addon.docker.repomd.DockerArtifactoryService;
import org.talleto.addon.docker.rest.v2.repo.cleanup.DockerTag;
import org.talleto.addon.docker.util.DockerArtifactoryServiceFactory;
import org.talleto.api.context.ContextHelper;
import org.talleto.common.ConstantValues;
import org.talleto.repo.RepoPath;
import org.talleto.schedule.JobCommand;
import org.talleto.schedule.JobName;
import org.talleto.schedule.QuartzCommand;
import org.talleto.schedule.Task;
import org.talleto.schedule.TaskService;
import org.talleto.schedule.TaskUser;
import org.talleto.schedule.TaskUtils;
import org.talleto.spring.Reloadable;
import org.jfrog.common.ExceptionLogUtils;
import org.jfrog.repomd.docker.v2.helpers.DockerTagBlobsCleaner;
import org.quartz.JobExecutionContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
@Reloadable(beanClass = DockerTagOrphanLayerCleanupService.class, initAfter = TaskService.class)
public class DockerTagOrphanLayerCleanupServiceImpl implements DockerTagOrphanLayerCleanupService {
    private static final Logger log = LoggerFactory.getLogger(DockerTagOrphanLayerCleanupServiceImpl.class);

    // Overridden manifest paths mapped to the time they were queued
    final Map<RepoPath, Long> overriddenManifests = Maps.newConcurrentMap();

    private final DockerArtifactoryServiceFactory factory;
    private final TaskService taskService;
    private final MeterRegistry meterRegistry;

    private static final String METRIC_NAME = "docker.orphan.layers.deleted";
    private static final String METRIC_DESCRIPTION = "Total number of Docker orphan layers deleted";

    @Autowired
    public DockerTagOrphanLayerCleanupServiceImpl(TaskService taskService,
            DockerArtifactoryServiceFactory factory, MeterRegistry meterRegistry) {
        this.taskService = taskService;
        this.factory = factory;
        this.meterRegistry = meterRegistry;
    }

    @Override
    public void init() {
        // The same seconds setting, converted to milliseconds, is passed for both timing
        // arguments; for example, 60 seconds becomes 60000 ms for each.
        Task cleanupTask = TaskUtils.createRepeatingTask(DockerTagOrphanLayerCleanupJob.class,
                TimeUnit.SECONDS.toMillis(ConstantValues.dockerTagsOrphanLayersCleanupIntervalSecs.getLong()),
                TimeUnit.SECONDS.toMillis(ConstantValues.dockerTagsOrphanLayersCleanupIntervalSecs.getLong()),
                "Docker Tags Orphan Layer Cleanup Job");
        taskService.startTask(cleanupTask, false);
    }

    @Override
    public void addOrphanLayersCleanupTask(RepoPath manifestPath) {
        // Queuing a path that is already present overwrites its time, so duplicates collapse into
        // one entry and the quiet period restarts.
        overriddenManifests.put(manifestPath, System.currentTimeMillis());
    }

    /**
     * Takes the queue time from the caller instead of the clock, so the quiet period is measured
     * from that value.
     */
    void addOrphanLayersCleanupTask(RepoPath manifestPath, long time) {
        overriddenManifests.put(manifestPath, time);
    }

    /**
     * Counts distinct queued paths, not the number of queuing calls.
     */
    int getCleanupTaskCount() {
        return overriddenManifests.size();
    }

    @Override
    public void cleanup() {
        log.trace("Cleanup triggered with {} items in the queue", overriddenManifests.size());
        // Iterating a concurrent map's entry set does not throw on concurrent changes; entries
        // added during the loop may or may not be seen in this run.
        for(Map.Entry<RepoPath,Long> e : overriddenManifests.entrySet()) {
            if (isQuietPeriodPassed(e)) {
                // Items that still have ignored tags stay in the queue and are retried next time.
                // An item queued again meanwhile keeps its new time and is cleaned on a later run.
                if (cleanupItem(e.getKey())) {
                    overriddenManifests.remove(e.getKey(), e.getValue());
                }
            }
        }
    }

    private boolean isQuietPeriodPassed(Map.Entry<RepoPath, Long> manifestEntry) {
        // The bound is inclusive: an entry queued at 1000 ms with a 30-second quiet period
        // qualifies once the clock reads 31000 ms or later.
        return (System.currentTimeMillis() - manifestEntry.getValue()) >=
                TimeUnit.SECONDS.toMillis(
                        ConstantValues.dockerTagsOrphanLayersCleanupQuietPeriodSecs.getLong());
    }

    private boolean cleanupItem(RepoPath manifestRepoPath) {
        try {
            // With no parent there is no tag to resolve, so returning true drops the entry without
            // any cleanup.
            if (manifestRepoPath.getParent() == null) {
                return true;
            }
            DockerTag dockerTag = DockerTag.fromRepoPath(manifestRepoPath);
            DockerArtifactoryService dockerRepoService = factory.createDockerArtifactoryService(manifestRepoPath);
            // Unlike the quiet period, which is in seconds, this setting is already in
            // milliseconds and goes to the cleaner unchanged.
            long ignorePeriod = ConstantValues.dockerTagsOrphanLayersCleanupIgnorePeriodMillis.getLong();
            //Start the process
            DockerTagBlobsCleaner cleaner = new DockerTagBlobsCleaner(ignorePeriod);
            // Runs against the tag's repository, using the manifest path together with the image
            // and tag parsed from that same path.
            cleaner.removeUnreferencedBlobs(dockerRepoService, manifestRepoPath.getPath(), dockerTag.getDockerImage(),
                    dockerTag.getTag());
            int deletedBlobs = cleaner.getNumOfDeletedUnreferencedBlobs();
            reportJobResults(deletedBlobs);
            // A false result keeps the entry in the map, so the same path is processed again on a
            // later run.
            return cleaner.isNoIgnoredTagsLeft();
        } catch (Exception e) {
            String errorMsg = "Failed orphan layer cleanup for " + manifestRepoPath;
            ExceptionLogUtils.debugOrWarn(log, errorMsg, e);
            return true;
        }
    }

    private void reportJobResults(int amountDeleted) {
        // Micrometer returns the already registered counter when the name matches, so every run
        // adds to one running total; a count of zero adds nothing.
        Counter.builder(METRIC_NAME)
                .description(METRIC_DESCRIPTION)
                .register(meterRegistry)
                .increment(amountDeleted);
    }


    @Override
    public void destroy() {
        // Stops the repeating job so that no further cleanup runs start against this bean.
        taskService.cancelTasks(DockerTagOrphanLayerCleanupJob.class, true);
    }

    @JobCommand(
            jobName = JobName.DOCKER_TAG_ORPHAN_LAYER_CLEANUP,
            schedulerUser = TaskUser.SYSTEM, manualUser = TaskUser.SYSTEM,
            singleton = true, clusterSingleton = false, allowedAffinity = false,
            description = "Docker Tags Orphan Layer Cleanup Job"
    )
    public static class DockerTagOrphanLayerCleanupJob extends QuartzCommand {
        private static final Logger log = LoggerFactory.getLogger(DockerTagOrphanLayerCleanupJob.class);

        @Override
        protected void onExecute(JobExecutionContext context) {
            log.trace("Job {} started", JobName.DOCKER_TAG_ORPHAN_LAYER_CLEANUP);

            // The job class is static and created by the scheduler, so it looks the service up
            // from the application context on each run.
            DockerTagOrphanLayerCleanupService cleanupService = ContextHelper.get().beanForType(
                    DockerTagOrphanLayerCleanupService.class);

            cleanupService.cleanup();

            log.trace("Job {} finished", JobName.DOCKER_TAG_ORPHAN_LAYER_CLEANUP);
        }
    }

}
