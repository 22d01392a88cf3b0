package org.talleto.addon.docker.rest.v2.repo.cleanup.layer;

import org.talleto.async.Async;
import org.talleto.repo.RepoPath;
import org.talleto.spring.ReloadableBean;

/**
 * A service for asynchronous handling of the cleanup of orphan layers caused by overridden Docker tags
 */
public interface DockerTagOrphanLayerCleanupService extends ReloadableBean {
    /**
     * Runs asynchronously and only after the surrounding transaction commits, so the queued path
     * reflects committed data.
     */
    @Async(delayUntilAfterCommit = true)
    void addOrphanLayersCleanupTask(RepoPath repoPath);

    /**
     * Iterate over the cleanup-queue and cleanup items that have passed the quiet-period
     */
    void cleanup();
}
