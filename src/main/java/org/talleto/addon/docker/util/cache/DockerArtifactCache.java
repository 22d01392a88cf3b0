/*
 * Caches Docker blobs and manifests in layers: a shared artifact cache keyed by sha256, a shared
 * manifest cache, and per-user blob and manifest caches whose keys carry the current username.
 * Reads try the per-user cache first and then the shared layer. Each hit is checked again for read
 * permission and against the stored sha1 before it is returned, and stale entries are evicted
 * along the way. Two virtual index caches map a virtual repo, image and digest to the set of real
 * repo keys holding it, and each set is changed only under its cache's write lock. User caches are
 * used only for authenticated callers.
 */
package org.talleto.addon.docker.util.cache;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import jakarta.annotation.Nonnull;

import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.stream.Collectors;

import org.talleto.addon.docker.util.v2.DockerUtil;
import org.talleto.api.security.AuthorizationService;
import org.talleto.api.security.SecurityService;
import org.talleto.common.ConstantValues;
import org.talleto.fs.FileInfo;
import org.talleto.metrics.cache.GlobalCacheMetrics;
import org.talleto.repo.RepoPathFactory;
import org.talleto.repo.service.InternalRepositoryService;
import org.jfrog.repomd.Artifact;
import org.jfrog.repomd.docker.util.DockerUtils;
import org.jfrog.repomd.docker.util.cache.ArtifactCache;
import org.jfrog.repomd.docker.util.cache.DockerCache;
import org.jfrog.repomd.docker.util.cache.DockerFileType;
import org.jfrog.repomd.docker.v2.model.DockerDigest;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DockerArtifactCache implements DockerCache {
    private final static Logger log = LoggerFactory.getLogger(DockerArtifactCache.class);

    /**
     * Blob lookups log under this separate name, so their trace output can be enabled apart from
     * the class logger.
     */
    private final static Logger blobLog = LoggerFactory.getLogger("DockerArtifactCache.BlobCacheLog");

    /**
     * Holds both blobs and manifests, since putBlob and putManifest both add to it, and is looked
     * up by sha256.
     */
    final ArtifactCache artifactCache;
    final Cache<String, Artifact> sharedManifestCache;
    /**
     * Keys are prefixed with the username, so each user's entries stay apart from other users'
     * entries.
     */
    final Cache<String, Artifact> usersManifestCache;
    /**
     * Keys are "username-sha256". For example, user "admin" and sha256 "abc" give "admin-abc".
     */
    final Cache<String, Artifact> usersBlobCache;
    /**
     * Both index caches map "virtualRepo:image:digestFilename" to the set of real repo keys known
     * to hold that blob or manifest.
     */
    private final DockerVirtualIndexCache virtualBlobsIndexCache;
    private final DockerVirtualIndexCache virtualManifestIndexCache;

    private final AuthorizationService authService;
    private final SecurityService securityService;
    private final InternalRepositoryService repoService;
    private CacheStatisticsPrintScheduledLogger sharedManifestCacheStats;
    private CacheStatisticsPrintScheduledLogger usersManifestCacheStats;
    private CacheStatisticsPrintScheduledLogger usersBlobCacheStats;
    private CacheStatisticsPrintScheduledLogger artifactCacheStats;

    public DockerArtifactCache(AuthorizationService authService,
                               SecurityService securityService,
                               InternalRepositoryService repoService) {
        this.authService = authService;
        this.securityService = securityService;
        this.repoService = repoService;
        // One size setting bounds every cache. With 1000, the artifact cache is built with 2000
        // and each of the three Guava caches is bounded at 1000 entries.
        int dockerCacheSize = ConstantValues.dockerArtifactCacheSize.getInt();
        this.artifactCache = new ArtifactCache(dockerCacheSize * 2);
        this.sharedManifestCache = initCache(dockerCacheSize);
        this.usersManifestCache = initCache(dockerCacheSize);
        this.usersBlobCache = initCache(dockerCacheSize);
        this.virtualBlobsIndexCache = initVirtualIndexCache(DockerFileType.BLOB);
        this.virtualManifestIndexCache = initVirtualIndexCache(DockerFileType.MANIFEST);
        // Stats loggers and metric registration come after every cache field is set, because
        // monitorCacheMetrics reads those fields.
        initCacheStatistics();
        monitorCacheMetrics();
    }

    private DockerVirtualIndexCache initVirtualIndexCache(DockerFileType dockerFileType) {
        // The blob and manifest index caches take expiry and size from the same settings. Entries
        // expire a fixed time after their last write, so each add or remove that puts the set back
        // restarts its timer.
        int virtualBlobsIndexCacheExpiryTime = ConstantValues.dockerVirtualBlobCacheExpiryTimeMinutes.getInt();
        int virtualBlobsIndexCacheSize = ConstantValues.dockerVirtualBlobCacheSize.getInt();
        long printIntervalMillis = ConstantValues.dockerCacheStatsPrintIntervalMillis.getLong();
        // recordStats supplies the hit and miss counts that the stats logger and
        // GlobalCacheMetrics report.
        Cache<String, Set<String>> cache = CacheBuilder.newBuilder()
                .expireAfterWrite(virtualBlobsIndexCacheExpiryTime, TimeUnit.MINUTES)
                .maximumSize(virtualBlobsIndexCacheSize)
                .recordStats()
                .build();
        return new DockerVirtualIndexCache(cache,
                new CacheStatisticsPrintScheduledLogger(
                        "Virtual " + dockerFileType.name().toLowerCase() + " index cache",
                        printIntervalMillis),
                new ReentrantReadWriteLock());
    }

    private Cache<String, Artifact> initCache(int cacheSize) {
        // These caches are bounded by size only, with no expiry. Stale entries are caught on read
        // by the sha1 check in existsAndMatchesDb.
        return CacheBuilder.newBuilder()
                .maximumSize(cacheSize)
                .recordStats()
                .build();
    }

    private void initCacheStatistics() {
        long printIntervalMillis = ConstantValues.dockerCacheStatsPrintIntervalMillis.getLong();
        this.sharedManifestCacheStats = new CacheStatisticsPrintScheduledLogger(
                "Shared manifest cache",
                printIntervalMillis);
        this.usersManifestCacheStats = new CacheStatisticsPrintScheduledLogger(
                "Users manifest cache",
                printIntervalMillis);
        this.usersBlobCacheStats = new CacheStatisticsPrintScheduledLogger(
                "Users blob cache",
                printIntervalMillis);
        this.artifactCacheStats = new CacheStatisticsPrintScheduledLogger(
                "Docker artifact cache",
                printIntervalMillis);
    }

    private void monitorCacheMetrics() {
        // Each cache is registered under its own metric name. The index caches are registered
        // through their inner Guava cache.
        GlobalCacheMetrics.monitor(artifactCache.getCacheBySha256(), "docker.artifacts.sha256", getClass());
        GlobalCacheMetrics.monitor(sharedManifestCache, "docker.shared.manifests", getClass());
        GlobalCacheMetrics.monitor(usersManifestCache, "docker.user.manifests", getClass());
        GlobalCacheMetrics.monitor(usersBlobCache, "docker.user.blobs", getClass());
        GlobalCacheMetrics.monitor(virtualManifestIndexCache.virtualIndexCache(),
                "docker.virtual.manifests-index", getClass());
        GlobalCacheMetrics.monitor(virtualBlobsIndexCache.virtualIndexCache(),
                "docker.virtual.blobs-index", getClass());
    }

    @Override
    public void putBlob(Artifact artifact) {
        // The guard keeps the sha256 formatting off the path when tracing is off.
        if (blobLog.isTraceEnabled()) {
            String artifactSha256 = DockerUtils.getSha256Value(artifact.getSha256());
            blobLog.trace("Adding artifact: {}, path: {} to artifact blob cache",
                    artifactSha256, artifact.getPath());
        }
        // The blob goes to the shared cache for all users and, when the caller is authenticated,
        // to the caller's user cache as well.
        artifactCache.put(artifact);
        addBlobToUserCache(artifact);
    }

    @Override
    public void addRepoToVirtualIndexCache(String virtualRepoKey,
                                           String dockerImage,
                                           DockerDigest digest,
                                           String realRepoKey,
                                           DockerFileType dockerFileType) {
        String virtualCacheKey = constructKeyForVirtualIndexCache(virtualRepoKey, dockerImage, digest);
        DockerVirtualIndexCache dockerVirtualIndexCache = getIndexCacheByType(dockerFileType);
        // Unlocked fast path: if the real repo is already listed, nothing changes and the write
        // lock is never taken.
        Set<String> reposIndex = dockerVirtualIndexCache.virtualIndexCache().getIfPresent(virtualCacheKey);
        if (reposIndex != null && reposIndex.contains(realRepoKey)) {
            return;
        }
        try {
            dockerVirtualIndexCache.reentrantReadWriteLock().writeLock().lock();
            // The entry is read again under the write lock, because another thread may have added,
            // removed or evicted it after the unlocked check.
            reposIndex = dockerVirtualIndexCache.virtualIndexCache().getIfPresent(virtualCacheKey);
            if (reposIndex == null) {
                // A missing entry starts a new set. The set instance is changed in place and put
                // back, which also resets its expiry.
                reposIndex = new HashSet();
            }
            log.trace("Adding realRepo '{}' to virtual blob index cache entry: '{}'", realRepoKey, virtualCacheKey);
            reposIndex.add(realRepoKey);
            dockerVirtualIndexCache.virtualIndexCache().put(virtualCacheKey, reposIndex);
        } finally {
            dockerVirtualIndexCache.reentrantReadWriteLock().writeLock().unlock();
        }
    }

    @VisibleForTesting
    DockerVirtualIndexCache getIndexCacheByType(DockerFileType dockerFileType) {
        // Any type other than BLOB, null included, selects the manifest index.
        return DockerFileType.BLOB.equals(dockerFileType) ? virtualBlobsIndexCache : virtualManifestIndexCache;
    }

    @Override
    public Set<String> getReposIndexFromVirtualCache(String virtualRepoKey,
                                                     String dockerImage,
                                                     DockerDigest digest,
                                                     DockerFileType dockerFileType) {
        String cacheKey = constructKeyForVirtualIndexCache(virtualRepoKey, dockerImage, digest);
        DockerVirtualIndexCache dockerVirtualIndexCache = getIndexCacheByType(dockerFileType);
        // The read lock keeps this read from interleaving with in-place set changes made under the
        // write lock. The returned set is a copy taken under the lock, since the cached instance is
        // changed in place later, and is null on a miss.
        try {
            dockerVirtualIndexCache.reentrantReadWriteLock().readLock().lock();
            Set<String> reposIndexFromCache = dockerVirtualIndexCache.virtualIndexCache().getIfPresent(cacheKey);
            dockerVirtualIndexCache.virtualIndexCacheStats().logStats(dockerVirtualIndexCache.virtualIndexCache());
            return reposIndexFromCache == null ? null : new HashSet<>(reposIndexFromCache);
        } finally {
            dockerVirtualIndexCache.reentrantReadWriteLock().readLock().unlock();
        }
    }

    @Override
    public void removeRepoFromVirtualIndexCache(String virtualRepoKey,
                                                String dockerImage,
                                                DockerDigest digest,
                                                String realRepoKey,
                                                DockerFileType dockerFileType) {
        String virtualCacheKey = constructKeyForVirtualIndexCache(virtualRepoKey, dockerImage, digest);
        DockerVirtualIndexCache dockerVirtualIndexCache = getIndexCacheByType(dockerFileType);
        // This follows the add path: an unlocked check returns early when there is nothing to
        // remove, and the entry is read again under the write lock.
        Set<String> value = dockerVirtualIndexCache.virtualIndexCache().getIfPresent(virtualCacheKey);
        if (value == null || !value.contains(realRepoKey)) {
            return;
        }
        try {
            dockerVirtualIndexCache.reentrantReadWriteLock().writeLock().lock();
            value = dockerVirtualIndexCache.virtualIndexCache().getIfPresent(virtualCacheKey);
            if (value == null) {
                return;
            }
            log.trace("Removing realRepo '{}' from virtual {} index cache entry: '{}'", realRepoKey, dockerFileType.getFileName(), virtualCacheKey);
            value.remove(realRepoKey);
            // A set emptied by this removal is invalidated rather than stored, so later reads see
            // a miss (null) instead of an empty set.
            if (!value.isEmpty()) {
                dockerVirtualIndexCache.virtualIndexCache().put(virtualCacheKey, value);
            } else {
                dockerVirtualIndexCache.virtualIndexCache().invalidate(virtualCacheKey);
            }
        } finally {
            dockerVirtualIndexCache.reentrantReadWriteLock().writeLock().unlock();
        }
    }

    @Override
    public void invalidateEntriesOfVirtualRepo(String virtualRepoKey) {
        // Both index types are cleared, the blob index first, each under its own write lock.
        invalidateEntriesOfVirtualRepo(virtualRepoKey, virtualBlobsIndexCache, DockerFileType.BLOB);
        invalidateEntriesOfVirtualRepo(virtualRepoKey, virtualManifestIndexCache, DockerFileType.MANIFEST);
    }

    private void invalidateEntriesOfVirtualRepo(String virtualRepoKey,
                                                DockerVirtualIndexCache dockerVirtualIndexCache,
                                                DockerFileType dockerFileType) {
        try {
            dockerVirtualIndexCache.reentrantReadWriteLock().writeLock().lock();
            // Keys start with the virtual repo key and a colon, as built by
            // constructKeyForVirtualIndexCache. The colon stops repo "virt" from matching keys of
            // "virt2". Matching keys are collected first and then invalidated, so the map view is
            // not changed while it is being streamed.
            Set<String> virtualRepoKeys = dockerVirtualIndexCache.virtualIndexCache().asMap().keySet().stream()
                    .filter(key -> key.startsWith(virtualRepoKey + ":"))
                    .collect(Collectors.toSet());
            log.trace("About to delete {} entries in virtual {} index cache for virtual repo: {}",
                    virtualRepoKeys.size(), dockerFileType.getFileName(), virtualRepoKey);
            virtualRepoKeys.forEach(dockerVirtualIndexCache.virtualIndexCache()::invalidate);
        } finally {
            dockerVirtualIndexCache.reentrantReadWriteLock().writeLock().unlock();
        }
    }

    String constructKeyForVirtualIndexCache(String virtualRepoKey, String dockerRepo, DockerDigest digest) {
        // The virtual repo key comes first, and it is the prefix invalidateEntriesOfVirtualRepo
        // matches on. The same image and digest in two virtual repos gives two separate entries.
        return String.join(":", virtualRepoKey, dockerRepo, digest.filename());
    }

    @Override
    public Optional<Artifact> getBlob(String sha256) {
        blobLog.trace("Getting blob with sha256: {} from user cache", sha256);
        // The user cache is tried first. An empty result there, which is always the case for
        // anonymous callers, falls through to the shared sha256 lookup.
        Optional<Artifact> blob = getBlobFromUserCache(sha256);
        if (blob.isEmpty()) {
            Set<Artifact> blobs = artifactCache.getBySha256(sha256);
            artifactCache.printSha256CacheStats(cache -> artifactCacheStats.logStats(cache));
            // Several repos may hold the same sha256, so candidates pass three checks in order:
            // read permission, a DB sha1 check that evicts mismatches from the artifact cache, and
            // presence on the federation repo. The first candidate to pass wins.
            blob = blobs.stream()
                    .filter(b -> hasReadPermissions(b.toRepoPath()))
                    .filter(this::existsInDbInvalidateOtherwise)
                    .filter(b -> DockerUtil.isBinaryExistsOnFederationRepo(repoService, b.getRepoId(), sha256))
                    .findFirst();
            // The chosen blob is copied into the caller's user cache, so the next lookup by the
            // same user is served from there.
            blob.ifPresent(this::addBlobToUserCache);
        } else {
            if (blobLog.isTraceEnabled()){
                blobLog.trace("Found blob in user cache with repo path: {}", blob.get().getPath());
            }
        }
        return blob;
    }

    public void putManifest(String dockerImage, Artifact manifest) {
        // The key is "repo-image-sha256"; for example, repo "docker-local", image "alpine" and
        // sha256 "abc" give "docker-local-alpine-abc". Reads build the key from digest.getHex(),
        // so a hit needs the stored sha256 in that same form.
        String key = buildManifestCacheKey(manifest.getRepoId(), dockerImage, manifest.getSha256());
        artifactCache.put(manifest);
        // The manifest is stored three ways: in the artifact cache by sha256, in the shared
        // manifest cache by repo, image and digest, and in the caller's user cache when
        // authenticated.
        sharedManifestCache.put(key, manifest);
        addManifestToUserCache(manifest.getRepoId(), dockerImage, manifest.getSha256(), manifest);
        log.trace("Added manifest with cache key '{}' with repo path '{}'", key, manifest.toRepoPath());
    }

    public Optional<Artifact> getManifest(String repo, String dockerImage, DockerDigest digest) {
        Optional<Artifact> artifact = getManifestFromUserCache(repo, dockerImage, digest);
        // On a user-cache miss, a valid shared hit is copied into the caller's user cache under
        // the requested digest's hex.
        if (artifact.isEmpty()) {
            log.trace("Manifest was not found in manifest user cache");
            artifact = getManifestFromSharedCache(repo, dockerImage, digest);
            artifact.ifPresentOrElse(
                    a -> addManifestToUserCache(repo, dockerImage, digest.getHex(), a),
                    () -> log.trace("Manifest was not found in manifest shared cache"));

        }
        return artifact;
    }

    private Optional<Artifact> getManifestFromUserCache(String repo, String dockerImage, DockerDigest digest) {
        // Anonymous callers have no user entries, since additions also require authentication.
        if (!securityService.isAuthenticated()) {
            return Optional.empty();
        }

        // The key is "username-repo-image-hex"; for example, user "admin" with the key above gives
        // "admin-docker-local-alpine-abc".
        String key = buildUserManifestCacheKey(buildManifestCacheKey(repo, dockerImage, digest.getHex()));
        return getManifestFromCache(usersManifestCache, key, usersManifestCacheStats);
    }

    private Optional<Artifact> getManifestFromSharedCache(String repo, String dockerImage, DockerDigest digest) {
        String key = buildManifestCacheKey(repo, dockerImage, digest.getHex());
        return getManifestFromCache(sharedManifestCache, key, sharedManifestCacheStats);
    }

    private Optional<Artifact> getManifestFromCache(Cache<String, Artifact> manifestCache,
                                                    String key,
                                                    CacheStatisticsPrintScheduledLogger statsLogger) {
        Optional<Artifact> artifact = Optional.empty();
        log.trace("Trying to get manifest for key: {}", key);
        Artifact cachedManifest = manifestCache.getIfPresent(key);
        // Stats are logged on each lookup, hit or miss.
        statsLogger.logStats(manifestCache);
        if (cachedManifest != null) {
            log.trace("Found cached manifest repo path in cache: {} by key: {}", cachedManifest.getPath(), key);
            // A failed permission check returns empty but keeps the entry, since the shared cache
            // also serves other users. Only a sha1 mismatch or a failed DB check evicts it.
            if (hasReadPermissions(cachedManifest)) {
                if (existsAndMatchesDb(cachedManifest, log)) {
                    artifact = Optional.of(cachedManifest);
                } else {
                    manifestCache.invalidate(key);
                    log.trace("Manifest invalidated from manifest cache: '{}'", key);
                }
            } else {
                log.trace("User does not have permissions for path");
            }
        } else {
            log.trace("Could not find cached manifest repo path for key: '{}'", key);
        }
        return artifact;
    }

    Optional<Artifact> getBlobFromUserCache(String sha256) {
        Optional<Artifact> artifact = Optional.empty();
        // Unauthenticated callers always get empty here.
        if (securityService.isAuthenticated()) {
            String userCacheKey = buildUserBlobsCacheKey(sha256);
            blobLog.trace("User cache key for a blob: '{}'", userCacheKey);
            Artifact userCachedArtifact = usersBlobCache.getIfPresent(userCacheKey);
            usersBlobCacheStats.logStats(usersBlobCache);
            if (userCachedArtifact != null) {
                blobLog.trace("Found a cached path: '{}' for user cache key: '{}'", userCachedArtifact.getPath(), userCacheKey);
                // A hit must pass the same three checks as the shared path in getBlob. If any
                // check fails, the user entry is dropped, and a DB mismatch also evicts the
                // artifact from the shared artifact cache.
                artifact = Optional.of(userCachedArtifact)
                        .filter(this::hasReadPermissions)
                        .filter(this::existsInDbInvalidateOtherwise)
                        .filter(cachedArtifact -> DockerUtil.isBinaryExistsOnFederationRepo(repoService, cachedArtifact.getRepoId(), sha256));
                if (artifact.isEmpty()) {
                    usersBlobCache.invalidate(userCacheKey);
                }
            } else {
                blobLog.trace("Could not find a cached repo path for cache key: '{}'", userCacheKey);
            }
        }
        return artifact;
    }

    private boolean existsInDbInvalidateOtherwise(Artifact artifact) {
        // Serves as a stream filter: it returns whether the cached artifact matches the DB, and
        // evicts the artifact from the shared artifact cache when it does not.
        if (existsAndMatchesDb(artifact, blobLog)) {
            blobLog.trace("Found matching artifact in the database: {}.", artifact.getPath());
            return true;
        }

        blobLog.trace("Artifact {} doesn't match the one in the database. Invalidating the cache.", artifact.getPath());
        artifactCache.invalidate(artifact);
        return false;
    }

    private void addBlobToUserCache(Artifact artifact) {
        // Anonymous callers get no user cache entry.
        if (securityService.isAuthenticated()) {
            String userCacheKey = buildUserBlobsCacheKey(artifact);
            usersBlobCache.put(userCacheKey, artifact);
            if (blobLog.isTraceEnabled()) {
                String artifactSha256 = DockerUtils.getSha256Value(artifact.getSha256());
                blobLog.trace("Added blob: '{}', path: '{}', cache key: '{}' to user blob cache",
                        artifactSha256, artifact.toRepoPath(), userCacheKey);
            }
        }
    }

    private void addManifestToUserCache(String repo, String dockerImage, String digest, Artifact manifest) {
        if (securityService.isAuthenticated()) {
            String userCacheKey = buildUserManifestCacheKey(buildManifestCacheKey(repo, dockerImage, digest));
            usersManifestCache.put(userCacheKey, manifest);
            if (log.isTraceEnabled()) {
                log.trace("Added manifest: '{}', path: '{}', cache key: '{}' to user manifest cache", digest, manifest.toRepoPath(), userCacheKey);
            }
        }
    }

    private boolean existsAndMatchesDb(Artifact artifact, Logger logger) {
        try {
            // The cached sha1 is compared with the sha1 stored for the same path, so a path whose
            // content has changed reads as a mismatch.
            FileInfo dbFileInfo = repoService.getFileInfo(RepoPathFactory.create(artifact.toRepoPath()));
            String dbArtifactSha1 = dbFileInfo.getChecksumsInfo().getSha1();
            String artifactSha1 = artifact.getSha1();
            printTraceLog(artifact, logger, dbFileInfo, dbArtifactSha1, artifactSha1);
            return artifactSha1.equals(dbArtifactSha1);
        } catch (Exception e) {
            logger.debug("Unable to validate '{}' checksum", artifact.toRepoPath(), e);
            artifactCache.invalidate(artifact);
            return false;
        }
    }

    private void printTraceLog(Artifact artifact, Logger logger, FileInfo dbFileInfo, String dbArtifactSha1, String artifactSha1) {
        // The sha256 values are formatted only when tracing is on.
        if (logger.isTraceEnabled()) {
            String dbArtifactSha256 = DockerUtils.getSha256Value(dbFileInfo.getChecksumsInfo().getSha256());
            String artifactSha256 = DockerUtils.getSha256Value(artifact.getSha256());
            logger.trace("Cached artifact's sha1 is: '{}', sha256 is: '{}'. Stored artifact's sha1 is: '{}', sha256 is: '{}'",
                    artifactSha1, artifactSha256, dbArtifactSha1, dbArtifactSha256);
        }
    }

    private boolean hasReadPermissions(Artifact artifact) {
        return hasReadPermissions(artifact.toRepoPath());
    }

    private boolean hasReadPermissions(String repoPath) {
        // Permission is checked for the current caller on every call, including on cache hits.
        return authService.canRead(RepoPathFactory.create(repoPath));
    }

    private String buildUserBlobsCacheKey(Artifact artifact) {
        return buildUserBlobsCacheKey(artifact.getSha256());
    }

    private String buildUserBlobsCacheKey(String sha256) {
        // The same sha256 gives one key per user, for example "admin-abc" and "user1-abc".
        return String.join("-", securityService.currentUsername(), sha256);
    }

    private String buildManifestCacheKey(String repo, String dockerImage, String sha256) {
        return String.join("-", repo, dockerImage, sha256);
    }

    private String buildUserManifestCacheKey(String manifestCacheKey) {
        return String.join("-", securityService.currentUsername(), manifestCacheKey);
    }

    /**
     * Bundles one index cache with its stats logger and the read-write lock that guards in-place
     * changes to its sets. Adds, removes and prefix clears take the write lock; reads take the
     * read lock and return a copy.
     */
    record DockerVirtualIndexCache(@Nonnull Cache<String, Set<String>> virtualIndexCache,
                                   CacheStatisticsPrintScheduledLogger virtualIndexCacheStats,
                                   ReentrantReadWriteLock reentrantReadWriteLock) {
    }
}
