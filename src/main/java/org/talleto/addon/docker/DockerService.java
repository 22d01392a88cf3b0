/*
 * Declares the Docker package operations: uploads cleanup, migration between two Docker services,
 * catalog, tags-list and referrers indexing, key creation, cache access, promotion and repository
 * lookups. Work meant to run in the background is marked with @Async, and each @Async index method
 * sets authenticateAsSystem and delayUntilAfterCommit. The Sync and Async index variants of one
 * kind share a named work queue and differ only by blockUntilFinished = true on the Sync one. The
 * incremental index methods take a snapshot list of DockerIndexEvent items and carry no
 * annotation.
 */
package org.talleto.addon.docker;

import java.security.KeyPair;
import java.util.List;

import org.talleto.activity.ActivityDetails;
import org.talleto.addon.docker.event.DockerIndexEvent;
import org.talleto.addon.docker.indexer.CatalogIndexWorkItem;
import org.talleto.addon.docker.indexer.ReferrersIndexWorkItem;
import org.talleto.addon.docker.indexer.TagsListIndexWorkItem;
import org.talleto.addon.docker.repomd.DockerArtifactoryService;
import org.talleto.async.Async;
import org.talleto.async.WorkQueueConfig;
import org.talleto.common.repo.PackageType;
import org.talleto.descriptor.repo.RepoDescriptor;
import org.talleto.repo.RepoPath;
import org.jfrog.repomd.docker.util.cache.DockerCache;
import org.jfrog.repomd.docker.v2.migration.DockerMigration;
import org.jfrog.storage.hqc.model.HeavyQueryCache;

@ActivityDetails(PackageType.DOCKER)
public interface DockerService {

    /**
     * Async counterpart of cleanup, taking the same arguments.
     */
    @Async
    void cleanupAsync(String repoKey, String uploadsPath);

    /**
     * Lower and upper expiry bounds are both 5 * 60 * 1000 = 300000 ms, so the allowed expiry
     * range collapses to exactly five minutes.
     */
    @HeavyQueryCache(hqcType = "hqc_docker_uploads_cleanup",
                     minCallableDurationMillis = 0,
                     expiryFactor = 1,
                     expiryUpperBound = 5 * 60 * 1000,
                     expiryLowerBound = 5 * 60 * 1000,
                     threadLockPeriod = 0)
    int cleanup(String repoKey, String uploadsPath);

    @SuppressWarnings({"rawtypes", "ParameterClassType"})
    void requestAsyncMigration(DockerArtifactoryService fromDockerService, DockerArtifactoryService toDockerService, DockerMigration dockerMigration);

    @SuppressWarnings("rawtypes")
    @Async
    void executeAsyncMigration(DockerArtifactoryService fromDockerService, DockerArtifactoryService toDockerService, DockerMigration dockerMigration);

    @Async(authenticateAsSystem = true,
            workQueue = @WorkQueueConfig(name = "Docker Catalog Index"),
            delayUntilAfterCommit = true
    )
    void executeAsyncCatalogIndexFromScratch(CatalogIndexWorkItem workItem);

    /**
     * Uses the same queue as executeAsyncCatalogIndexFromScratch, with blockUntilFinished set.
     */
    @Async(authenticateAsSystem = true,
            workQueue = @WorkQueueConfig(name = "Docker Catalog Index", blockUntilFinished = true),
            delayUntilAfterCommit = true
    )
    void executeSyncCatalogIndexFromScratch(CatalogIndexWorkItem workItem);

    /**
     * Incremental updates take a snapshot of events rather than a work item; the tags-list and
     * referrers variants also name the image.
     */
    void executeCatalogIncrementalIndex(String repoKey, List<DockerIndexEvent> eventsSnapshot);

    void executeReferrersIncrementalIndex(String repoKey, String imageName, List<DockerIndexEvent> eventsSnapshot);

    void executeTagsListIncremental(String repoKey, String imageName, List<DockerIndexEvent> eventsSnapshot);

    KeyPair createDockerKey();

    DockerCache getDockerCache();

    DockerBlobsRepoPathCache getBlobsRepoPathCache();

    void dockerV2promote(String targetRepo, DockerV2Promotion promotion);

    @Async(authenticateAsSystem = true,
            workQueue = @WorkQueueConfig(name = "Docker Tags List Index", blockUntilFinished = true),
            delayUntilAfterCommit = true
    )
    void executeSyncTagsListIndex(final TagsListIndexWorkItem tagsListWorkItem);

    @Async(authenticateAsSystem = true,
            workQueue = @WorkQueueConfig(name = "Docker Tags List Index"),
            delayUntilAfterCommit = true
    )
    void executeAsyncTagsListIndex(TagsListIndexWorkItem tagsListWorkItem);

    /**
     * Only a blocking variant is declared for the referrers index.
     */
    @Async(authenticateAsSystem = true, workQueue = @WorkQueueConfig(name = "Docker Referrers Index", blockUntilFinished = true), delayUntilAfterCommit = true)
    void executeSyncReferrersIndex(ReferrersIndexWorkItem referrersIndexWorkItem);

    boolean isDockerManifestFolder(RepoPath repoPath);

    /**
     * The descriptor of a repository that can hold Docker images (a Docker or Distribution repository);
     * null when there is no such repository.
     */
    RepoDescriptor getRepoDescriptor(String repoKey);
}
