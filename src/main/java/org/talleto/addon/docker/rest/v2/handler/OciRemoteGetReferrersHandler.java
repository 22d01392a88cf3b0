/*
 * Serves the OCI referrers list for an image reference in a remote repository, either from a
 * cached index file or from the remote registry. getReferrers checks read permission, then hands
 * offline repos to the cache repository's own handler and rejects paths that DockerUtil marks
 * invalid. Otherwise it takes a lock keyed by the index file path, serves a valid cached index or
 * fetches the remote one and caches it when non-empty. A lock timeout answers an empty list, and
 * an interruption falls back to reading the cached file. Every list returned from here goes
 * through filterAndBuildReferrersResponse, which keeps only manifests of the requested
 * artifactType when one was given.
 */
package org.talleto.addon.docker.rest.v2.handler;

import jakarta.ws.rs.core.Response;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.talleto.addon.docker.repomd.DockerArtifactoryService;
import org.talleto.addon.docker.util.v2.DockerUtil;
import org.talleto.api.context.ContextHelper;
import org.talleto.api.repo.exception.RepoRejectException;
import org.talleto.common.ConstantValues;
import org.talleto.repo.HttpRepo;
import org.talleto.repo.RepoPath;
import org.talleto.repo.RepoPathFactory;
import org.talleto.repo.service.InternalRepositoryService;
import org.talleto.rest.common.util.PermissionHelper;
import org.talleto.security.ArtifactoryPermission;
import org.jfrog.common.ExceptionLogUtils;
import org.jfrog.common.JsonUtils;
import org.jfrog.common.concurrency.ConflictsGuard;
import org.jfrog.repomd.docker.manifest.ManifestListJson;
import org.jfrog.repomd.docker.util.DockerUtils;
import org.jfrog.repomd.docker.v2.rest.handler.OciReferrersHandler;

@Slf4j
public class OciRemoteGetReferrersHandler {

    private final String repoKey;
    private final InternalRepositoryService repoService;
    private final PermissionHelper permissionHelper;
    /**
     * Derived once in the constructor and passed into the remote referrers URL.
     */
    private final String projectId;
    /**
     * May be null, which disables filtering by artifact type.
     */
    private final String artifactType;

    /**
     * Resolves its services from the application context at construction, so an instance is built
     * per request scope rather than injected.
     */
    public OciRemoteGetReferrersHandler(String repoKey, String artifactType) {
        this.repoKey = repoKey;
        this.artifactType = artifactType;
        this.repoService = ContextHelper.get().beanForType(InternalRepositoryService.class);
        this.permissionHelper = ContextHelper.get().beanForType(PermissionHelper.class);
        this.projectId = DockerUtil.getRemoteRepoProjectId(this.repoService, repoKey);
    }

    public Response getReferrers(String dockerRepo, String reference) {
        // Runs before every branch, so the offline and forbidden answers also require read
        // permission on the remote repo.
        permissionHelper.assertPermission(repoKey, ArtifactoryPermission.READ);
        log.debug("Fetching referrers for Oci image {}:{} with artifactType '{}' in repo '{}'", dockerRepo, reference, artifactType, repoKey);
        // The cast assumes repoKey names an HTTP remote repository.
        HttpRepo remoteRepo = (HttpRepo) repoService.remoteRepositoryByKey(repoKey);
        // An offline remote gets no network call and no locking; the cache repository computes the
        // answer from what it already holds.
        if (remoteRepo.isOffline()) {
            log.debug("Repo '{}' is offline, fetching referrers from cache", repoKey);
            return getReferrersFromCacheRepo(remoteRepo, dockerRepo, reference);
        }
        if (DockerUtil.pathInvalid(repoKey, remoteRepo, dockerRepo)) {
            log.debug("{} is not accepted for this request", dockerRepo);
            return Response.status(Response.Status.FORBIDDEN).build();
        }
        // Locks are taken per index file path within the oci_referrers category, so two requests
        // for the same image reference in this repo wait on each other.
        ConflictsGuard<String> lockingMap = DockerUtil.getLockingMap("oci_referrers");
        RepoPath referrersIndexFileRepoPath = RepoPathFactory.create(repoKey, DockerUtil.getReferrersIndexFilePath(dockerRepo, reference));
        String referrersIndexFilePath = referrersIndexFileRepoPath.toPath();
        boolean lockAcquired = false;
        try {
            log.debug("Attempting to acquire a lock for {}", referrersIndexFilePath);
            // The timeout reuses the tags-catalog lock setting rather than a referrers-specific
            // one.
            long lockTimeout = ConstantValues.dockerTagsCatalogLockTimeoutMillis.getLong();
            lockAcquired = lockingMap.tryToLock(referrersIndexFilePath, lockTimeout, TimeUnit.MILLISECONDS);
            if (lockAcquired) {
                return calculateAndReturnReferrers(remoteRepo, dockerRepo, reference, referrersIndexFileRepoPath);
            } else {
                log.debug("Failed to acquire lock for oci referrers");
                // A request that cannot get the lock in time gets an empty list, not the cached
                // file.
                return filterAndBuildReferrersResponse(DockerUtils.buildEmptyListManifest());
            }
        } catch (InterruptedException e) {
            String errorMsg = "Failed to fetch referrers due to lock interruption: ";
            ExceptionLogUtils.debugOrError(log, errorMsg, e);
            // Restores the interrupt flag, then control falls through to the cache read below.
            Thread.currentThread().interrupt();
        } finally {
            // Releases only a lock this call actually took.
            if (lockAcquired) {
                lockingMap.unlock(referrersIndexFilePath);
            }
        }
        // Reached only after an interruption; if no cached file exists this yields a 500.
        return getReferrersFromCacheFile(referrersIndexFileRepoPath);
    }

    /**
     * Cache first: a cached index that DockerUtil judges existing and valid in the local cache
     * repo avoids any remote call.
     */
    private Response calculateAndReturnReferrers(HttpRepo remoteRepo, String dockerRepo, String reference, RepoPath referrersIndexFileRepoPath) {
        if (DockerUtil.isCacheFileExistsAndValid(remoteRepo.getLocalCacheRepo(), referrersIndexFileRepoPath)) {
            return getReferrersFromCacheFile(referrersIndexFileRepoPath);
        }
        return calculateAndReturnReferrersMetadataFile(remoteRepo, dockerRepo, reference, referrersIndexFileRepoPath);
    }

    /**
     * Reads the index through a context for the path's own repo key; an absent stream or a parse
     * failure both become a 500, otherwise the parsed index is filtered and returned.
     */
    private Response getReferrersFromCacheFile(RepoPath referrersIndexFileRepoPath) {
        DockerArtifactoryService dockerRepoContext = DockerUtil.createDockerRepoContext(referrersIndexFileRepoPath.getRepoKey());
        Optional<InputStream> referrersInputStreamOpt = dockerRepoContext.artifactStream(referrersIndexFileRepoPath.getPath());
        if (referrersInputStreamOpt.isEmpty()) {
            log.debug("Failed to read referrers cached file from path: '{}'", referrersIndexFileRepoPath);
            return Response.serverError().status(Response.Status.INTERNAL_SERVER_ERROR).build();
        }
        try (InputStream referrersInputStream = referrersInputStreamOpt.get()) {
            ManifestListJson referrersIndex = DockerUtils.objectMapper.readValue(referrersInputStream, ManifestListJson.class);
            return filterAndBuildReferrersResponse(referrersIndex);
        } catch (Exception e) {
            String errorMsg = "Failed to read referrers index file from cache: ";
            ExceptionLogUtils.debugOrError(log, errorMsg, e);
            return Response.serverError().status(Response.Status.INTERNAL_SERVER_ERROR).build();
        }
    }

    /**
     * The cache repo key is null when the remote has no local cache repo; it is passed on
     * unchanged, and the generic handler applies artifactType itself.
     */
    private Response getReferrersFromCacheRepo(HttpRepo remoteRepo, String dockerRepo, String reference) {
        String cacheRepoKey = remoteRepo.getLocalCacheRepo() == null ? null : remoteRepo.getLocalCacheRepo().getKey();
        log.debug("Fetching tags for '{}' from cache repo '{}'", dockerRepo, cacheRepoKey);
        return new OciReferrersHandler(DockerUtil.createDockerRepoContext(cacheRepoKey))
                .getReferrers(dockerRepo, reference, artifactType);
    }

    /**
     * Outcomes by remote status: 404 becomes a 404 with an explanatory body, 200 is parsed, cached
     * and returned, any other status goes to the cache repo when
     * ociFetchReferrersFromRemoteCacheEnabled is set. For example a 401 with that flag off is
     * logged and answered with an empty list, as is any exception.
     */
    private Response calculateAndReturnReferrersMetadataFile(HttpRepo remoteRepo, String dockerRepo, String reference, RepoPath referrersIndexFileRepoPath) {
        String referrersUrl = DockerUtil.buildReferrersUrl(remoteRepo, dockerRepo, reference, projectId);
        HttpGet getMethod = new HttpGet(referrersUrl);
        // The remote response is closed when this block ends, after its body has been read.
        try (CloseableHttpResponse response = remoteRepo.executeMethod(getMethod)) {
            if (isReferrersApiNotSupportedInRemoteRegistry(response)) {
                log.debug("Referrers API not supported in remote registry");
                return Response.status(Response.Status.NOT_FOUND).entity("Referrers API not supported in remote registry").build();
            }
            if (HttpStatus.SC_OK == response.getStatusLine().getStatusCode()) {
                try (InputStream content = response.getEntity().getContent();
                        BufferedReader reader = new BufferedReader(new InputStreamReader(content, StandardCharsets.UTF_8))) {
                    ManifestListJson referrersIndex = DockerUtils.objectMapper.readValue(reader, ManifestListJson.class);
                    // Written before filtering, which replaces the manifests list, so the cache
                    // holds the full index and later requests with another artifactType can still
                    // filter it.
                    writeReferrersIndexFile(referrersIndex, referrersIndexFileRepoPath);
                    return filterAndBuildReferrersResponse(referrersIndex);
                }
            } else if (ConstantValues.ociFetchReferrersFromRemoteCacheEnabled.getBoolean()) {
                log.debug("Fetching referrers from '{}' from remote cache", remoteRepo);
                return getReferrersFromCacheRepo(remoteRepo, dockerRepo, reference);
            }
            log.debug("Failed to fetch referrers for '{}': {}", dockerRepo, response.getStatusLine());
        } catch (Exception e) {
            String errorMsg = "Unable to fetch referrers for '" + dockerRepo + "': ";
            ExceptionLogUtils.debugOrWarn(log, errorMsg, e);
        }
        return filterAndBuildReferrersResponse(DockerUtils.buildEmptyListManifest());
    }

    /**
     * Replaces referrersIndex.manifests in place; a null index or empty list passes through
     * unchanged. With artifactType "a", manifests typed "a", "b" and null keep only the "a" entry;
     * with artifactType null all three stay.
     */
    private Response filterAndBuildReferrersResponse(ManifestListJson referrersIndex) {
        if (referrersIndex != null && CollectionUtils.isNotEmpty(referrersIndex.manifests)) {
            referrersIndex.manifests = referrersIndex.manifests.stream()
                    .filter(referrer -> artifactType == null || artifactType.equals(referrer.artifactType))
                    .toList();
        }
        return DockerUtils.buildReferrersResponse(referrersIndex, artifactType);
    }

    /**
     * Errors are logged and swallowed, so a failed write never changes the response.
     */
    private void writeReferrersIndexFile(ManifestListJson referrersIndex, RepoPath referrersIndexFileRepoPath) {
        // An empty index is not cached, so the next request goes to the remote again.
        if (CollectionUtils.isEmpty(referrersIndex.getManifests())) {
            log.debug("Referrers index is empty, not writing to cache");
            return;
        }
        log.debug("Writing referrers index file to '{}'", referrersIndexFileRepoPath.toPath());
        try (ByteArrayInputStream referrersIndexInputStream =
                     new ByteArrayInputStream(JsonUtils.getInstance().valueToByteArray(referrersIndex))) {
            repoService.saveFileInternal(referrersIndexFileRepoPath, referrersIndexInputStream);
        } catch (IOException | RepoRejectException e) {
            String errorMsg = "Failed referrers index file to " + referrersIndexFileRepoPath.toPath() + ": ";
            ExceptionLogUtils.debugOrError(log, errorMsg, e);
        }
    }

    /**
     * Only a 404 counts as the remote not supporting the referrers API; other error codes are
     * handled by the caller.
     */
    private boolean isReferrersApiNotSupportedInRemoteRegistry(HttpResponse httpResponse) {
        return HttpStatus.SC_NOT_FOUND == httpResponse.getStatusLine().getStatusCode();
    }

}
