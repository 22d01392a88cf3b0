/*
 * Caches, per blob file name and user, the repository path where that user's blob was found, so
 * later lookups can skip a search. If the enable flag is off at construction, no cache exists and
 * every method only logs and returns, with get giving null. Reads also feed a throttled statistics
 * logger.
 */
package org.talleto.addon.docker;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import org.talleto.addon.docker.util.v2.DockerCacheSizeUtils;
import org.talleto.common.ConstantValues;
import org.talleto.repo.RepoPath;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DockerBlobsCache {
    private static final Logger log = LoggerFactory.getLogger(DockerBlobsCache.class);

    @SuppressWarnings({"ConstantConditions", "unused"})
    private Cache<String, RepoPath> blobsToUsersRepoPathCache = null;
    /**
     * Created only together with the cache, so it is non-null whenever the cache is.
     */
    private CacheStatisticsPrintScheduledLogger statisticsPrintScheduledLogger;


    public DockerBlobsCache() {
        if (ConstantValues.dockerBlobsCachesEnabled.getBoolean()) {
            // Entries are weighed by their byte size and kept under the resolved maximum weight by
            // eviction. Stats recording is needed for the statistics logger to report anything.
            blobsToUsersRepoPathCache = CacheBuilder.newBuilder()
                    .weigher(new RepoPathBytesWeigher())
                    .recordStats()
                    .maximumWeight(DockerCacheSizeUtils.resolveCacheSize())
                    .build();
            statisticsPrintScheduledLogger = new CacheStatisticsPrintScheduledLogger("Blobs cache", ConstantValues.dockerBlobsCacheStatsPrintIntervalMillis.getLong());
        }
    }

    @SuppressWarnings("ConstantConditions")
    public RepoPath get(String blobFilename, String username) {
        if (blobsToUsersRepoPathCache == null) {
            log.debug("Cache is disabled, couldn't find blob {}", blobFilename);
            return null;
        }

        RepoPath blobPath = blobsToUsersRepoPathCache.getIfPresent(constructKey(blobFilename, username));
        if (blobPath != null) {
            log.debug("Found blob {} under path {} for user: '{}' in cache", blobFilename, blobPath.getRepoKey() + "/" + blobPath.getPath(), username);
        }
        // Stats are checked on every enabled lookup, hit or miss, but printed at most once per
        // interval.
        statisticsPrintScheduledLogger.logStats(blobsToUsersRepoPathCache);
        return blobPath;
    }

    @SuppressWarnings("ConstantConditions")
    public void update(RepoPath blobPath, String username) {
        if (blobsToUsersRepoPathCache == null) {
            log.debug("Cache is disabled, no update was made for {}", blobPath.getName());
            return;
        }

        String artifactName = blobPath.getName();
        blobsToUsersRepoPathCache.put(constructKey(artifactName, username), blobPath);
        log.debug("Blob {} for user: '{}' added to cache", blobPath.getName(), username);
    }

    @SuppressWarnings("ConstantConditions")
    public void remove(String blobFileName, String username) {
        if (blobsToUsersRepoPathCache == null) {
            log.debug("Cache is disabled, no delete was made for {}", blobFileName);
            return;
        }

        String key = constructKey(blobFileName, username);
        // The presence check only decides which message to log, since invalidate alone does
        // nothing for a missing key.
        RepoPath usersBlob = blobsToUsersRepoPathCache.getIfPresent(key);
        if (usersBlob == null) {
            log.debug("Blob {} does not exist in cache, nothing to delete", blobFileName);
            return;
        }
        blobsToUsersRepoPathCache.invalidate(key);
        log.debug("Blob {} for user: '{}' was deleted from cache", blobFileName, username);
    }

    private String constructKey(String blobFileName, String username) {
        // For blob abc and user bob the key is abc_bob, so the same blob is cached separately for
        // each user.
        return blobFileName + "_" + username;
    }
}
