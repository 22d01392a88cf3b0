/*
 * Maps a blob file name, repository and user to that blob's path inside the repository, so
 * repeated blob lookups can be answered from memory. The Guava cache is created only if the
 * blobs-cache setting is on at construction. Without it, get returns null and put and remove only
 * log. Entries are weighed by StringWeigher against a maximum from DockerCacheSizeUtils, and
 * statistics are recorded for the global metrics and handed to a scheduled logger on each get.
 */
package org.talleto.addon.docker;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import org.talleto.addon.common.UserReadableFilesCache;
import org.talleto.addon.docker.util.v2.DockerCacheSizeUtils;
import org.talleto.common.ConstantValues;
import org.talleto.metrics.cache.GlobalCacheMetrics;
import org.talleto.repo.RepoPath;
import org.talleto.addon.docker.util.cache.CacheStatisticsPrintScheduledLogger;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DockerBlobsRepoPathCache implements UserReadableFilesCache {

    private static final Logger log = LoggerFactory.getLogger(DockerBlobsRepoPathCache.class);

    /**
     * Stays null when caching is disabled, and every method checks it first.
     * statisticsPrintScheduledLogger is set only together with it, so it is never used while this
     * is null.
     */
    private Cache<String, String> cache = null;
    private CacheStatisticsPrintScheduledLogger statisticsPrintScheduledLogger;

    public DockerBlobsRepoPathCache() {
        if (ConstantValues.dockerBlobsCachesEnabled.getBoolean()) {
            cache = CacheBuilder.newBuilder()
                    .weigher(new StringWeigher())
                    .recordStats()
                    .maximumWeight(DockerCacheSizeUtils.resolveCacheSize()).build();
            statisticsPrintScheduledLogger = new CacheStatisticsPrintScheduledLogger(
                    "Blobs repo path cache", ConstantValues.dockerBlobsCacheStatsPrintIntervalMillis.getLong());
            GlobalCacheMetrics.monitor(cache, "docker.blobs.path", getClass());
        }
    }

    @Override
    public String get(String repoKey, String blobFileName, String username) {
        if (cache == null) {
            log.debug("Cache is disabled, couldn't find blob repo path for {}", blobFileName);
            return null;
        }
        // The stored value is only the path inside the repo; the log adds the repo key to show the
        // full location.
        String usersBlobRepoPath = cache.getIfPresent(constructKey(blobFileName, repoKey, username));
        if (usersBlobRepoPath != null) {
            log.debug("Found blob {} under path {} for user: '{}' in cache", blobFileName, repoKey +
                    "/" + usersBlobRepoPath, username);
        }
        // Runs on every enabled get, whether it is a hit or a miss, using the print interval given
        // at construction.
        statisticsPrintScheduledLogger.logStats(cache);
        return usersBlobRepoPath;
    }

    @Override
    public void put(String blobFileName, RepoPath blobRepoPath, String username) {
        if (cache == null) {
            log.debug("Cache is disabled, no update was made for {}", blobFileName);
            return;
        }
        // The repo key and the user are part of the key, so the same blob in two repos, or for two
        // users, gives two separate entries.
        cache.put(constructKey(blobFileName, blobRepoPath.getRepoKey(), username), blobRepoPath.getPath());
        log.debug("Blob {} for user: '{}' added to cache", blobFileName, username);
    }

    @Override
    public void remove(String repoKey, String blobFileName, String username) {
        if (cache == null) {
            log.debug("Cache is disabled, no delete was made for {}", blobFileName);
            return;
        }
        String key = constructKey(blobFileName, repoKey, username);
        // The lookup only decides which debug message to log; the entry is invalidated only if it
        // is present.
        String blobPath =  cache.getIfPresent(key);
        if (blobPath == null) {
            log.debug("Blob {} does not exist in cache, nothing to delete", blobFileName);
            return;
        }
        cache.invalidate(key);
        log.debug("Blob {} for user: '{}' was deleted from cache", blobFileName, username);
    }

    /**
     * For example, blob "b1", repo "docker-local" and user "admin" give the key
     * "b1_docker-local_admin".
     */
    private String constructKey(String blobFilename, String repoKey, String username) {
        return blobFilename + "_" + repoKey + "_" + username;
    }
}
