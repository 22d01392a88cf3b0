/*
 * Removes stale blobs from a Docker uploads folder and reports the outcome as Micrometer counters.
 * clean finds every item directly under the given folder whose modified time is at or before now
 * minus the configured max age, using one eager AQL query. It then undeploys each item in turn and
 * counts the successes. Each undeploy attempt increments a "handled" counter tagged delete or
 * skip. A run that removes nothing increments a separate "skipped" counter instead.
 */
package org.talleto.addon.docker;

import io.micrometer.core.instrument.Counter;
import io.micrometer.core.instrument.MeterRegistry;

import java.util.List;

import org.talleto.addon.docker.util.v2.DockerUtil;
import org.talleto.api.common.BasicStatusHolder;
import org.talleto.aql.AqlService;
import org.talleto.aql.api.domain.sensitive.AqlApiItem;
import org.talleto.aql.api.internal.AqlBase;
import org.talleto.aql.result.AqlEagerResult;
import org.talleto.aql.result.rows.AqlItem;
import org.talleto.common.ConstantValues;
import org.talleto.repo.RepoPath;
import org.talleto.repo.service.InternalRepositoryService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DockerV2UploadsCleaner {
    private static final Logger log = LoggerFactory.getLogger(DockerV2UploadsCleaner.class);
    private final InternalRepositoryService repoService;
    private final AqlService aqlService;
    private final MeterRegistry meterRegistry;

    DockerV2UploadsCleaner(InternalRepositoryService repoService, AqlService aqlService, MeterRegistry meterRegistry) {
        this.repoService = repoService;
        this.aqlService = aqlService;
        this.meterRegistry = meterRegistry;
    }

    /**
     * Removes the files in the uploads folder that are older than the configured max age.
     *
     * @param repoPath the uploads folder path
     * @return the total number of blobs that were removed from the uploads folder
     */
    public int clean(RepoPath repoPath) {
        log.debug("Starting cleanup of idle uploads folder for path: {}", repoPath);
        int totalRemovedFiles = 0;

        // The query result is never null here, because toList on the stream always returns a list,
        // possibly empty.
        List<RepoPath> expiredTmpFiles = findExpiredArtifactsToDelete(repoPath);
        if (!expiredTmpFiles.isEmpty()) {
            totalRemovedFiles = undeployExpiredArtifacts(expiredTmpFiles);
        }
        // This covers two cases: nothing matched the age filter, or some blobs matched but every
        // undeploy failed. The reason tag tells them apart: "empty" in the first case, "filtered"
        // in the second.
        if (totalRemovedFiles == 0) {
            reportToSkippedMetric(expiredTmpFiles.isEmpty());
        }
        log.debug("Completed idle uploads folder cleanup for path {}, removed {} blobs.", repoPath, totalRemovedFiles);
        return totalRemovedFiles;
    }

    private List<RepoPath> findExpiredArtifactsToDelete(RepoPath repoPath) {
        // Example: a max age of 3,600,000 ms with the clock at 10,000,000 gives an expiryTime of
        // 6,400,000. Items last modified at or before 6,400,000 are selected.
        long maxAge = ConstantValues.dockerCleanupMaxAgeMillis.getLong();
        log.debug("Max age for cleanup is '{}'", maxAge);
        long expiryTime = System.currentTimeMillis() - maxAge;

        // The path filter matches items whose parent path equals the folder's path, so only direct
        // children are found, not nested ones.
        AqlApiItem query = AqlApiItem.create()
                .filter(AqlBase.and(AqlApiItem.repo().equal(repoPath.getRepoKey()),
                        AqlApiItem.path().equal(repoPath.getPath()),
                        AqlApiItem.modified().lessEquals(expiryTime)))
                .distinct(false);
        AqlEagerResult<AqlItem> aqlResults = aqlService.executeQueryEager(query);
        log.debug("Found {} expired artifacts to cleanup for path {}", aqlResults.getSize(), repoPath);
        return aqlResults.getResults().stream().map(DockerUtil.AQL_TO_REPO_PATH).toList();
    }

    private int undeployExpiredArtifacts(List<RepoPath> children) {
        int totalRemovedFiles = 0;
        for (RepoPath path : children) {
            log.debug("Deleting idle upload blob '{}'", path);
            BasicStatusHolder undeployStatus = repoService.undeploy(path, false, true);
            // A failed undeploy is logged and counted as "skip", and the loop moves on to the
            // rest. It does not abort the loop, and the failure is not added to the returned
            // total.
            if (undeployStatus.hasErrors()) {
                log.info("Failed to undeploy blob '{}', error: {}", path, undeployStatus.getLastError());
                reportToHandledMetric("skip");
            } else {
                log.info("Deleted idle upload blob '{}'", path);
                totalRemovedFiles++;
                reportToHandledMetric("delete");
            }
        }
        return totalRemovedFiles;
    }

    private void reportToHandledMetric(String result) {
        // Micrometer returns the already registered counter when the name and tags match, so
        // building the counter on every call reuses one counter per result value.
        Counter.builder("docker.uploads.cleanup.items.handled")
                .description("Number of blobs in uploads directory that were treated by the cleaner")
                .tag("result", result)
                .register(meterRegistry)
                .increment();
    }

    private void reportToSkippedMetric(boolean isEmptyUploads) {
        String reason = isEmptyUploads ? "empty" : "filtered";
        Counter.builder("docker.uploads.cleanup.triggered.skipped")
                .description("Number of docker uploads cleanup runs that didn't delete any blob")
                .tag("reason", reason)
                .register(meterRegistry)
                .increment();
    }

}
