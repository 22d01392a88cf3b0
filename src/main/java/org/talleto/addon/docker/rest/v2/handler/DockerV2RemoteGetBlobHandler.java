/*
 * Serves GET and HEAD requests for blobs of a remote Docker repository. A blob already stored is
 * found by file name and downloaded through the download service. Otherwise the first readable
 * ".marker" under the image path in the repo's "-cache" repository is used: the blob is downloaded
 * from the marker's pattern-accepted urls or from the remote's default blob url, and then the
 * marker is removed. After a successful GET, other markers for the same digest anywhere in the
 * cache are replaced by copies of the blob. When neither works and the streaming flag is on, the
 * blob is fetched with a direct HTTP GET, without the download service. Cache writes, checks and
 * deletes run as the system user.
 */
package org.talleto.addon.docker.rest.v2.handler;

import com.google.common.annotations.VisibleForTesting;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;
import jakarta.ws.rs.core.HttpHeaders;
import jakarta.ws.rs.core.Response;

import java.io.Closeable;
import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.NonNull;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.talleto.addon.common.path.FileFinderService;
import org.talleto.addon.docker.DockerService;
import org.talleto.addon.docker.util.v2.DockerUtil;
import org.talleto.api.context.ContextHelper;
import org.talleto.api.properties.PropertiesService;
import org.talleto.api.request.DownloadService;
import org.talleto.api.request.InternalArtifactoryRequest;
import org.talleto.api.request.JerseyArtifactoryResponse;
import org.talleto.api.security.SecurityService;
import org.talleto.aql.AqlService;
import org.talleto.aql.api.AqlApiElement;
import org.talleto.aql.api.domain.sensitive.AqlApiItem;
import org.talleto.aql.api.internal.AqlBase;
import org.talleto.aql.result.AqlEagerResult;
import org.talleto.aql.result.rows.AqlItem;
import org.talleto.common.ConstantValues;
import org.talleto.fs.FileInfo;
import org.talleto.md.Properties;
import org.talleto.properties.PropertiesImpl;
import org.talleto.repo.HttpRepo;
import org.talleto.repo.RepoPath;
import org.talleto.repo.RepoPathFactory;
import org.talleto.repo.service.InternalRepositoryService;
import org.talleto.rest.exception.ForbiddenException;
import org.talleto.util.BasicHttpUtils;
import org.talleto.util.PathMatcher;
import org.talleto.util.StreamUtils;
import org.jfrog.common.ExceptionLogUtils;
import org.jfrog.repomd.DownloadContext;
import org.jfrog.repomd.docker.util.DockerSchemaUtils;
import org.jfrog.repomd.docker.v2.model.DockerDigest;
import org.jfrog.repomd.docker.v2.rest.errors.DockerV2Errors;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * Serves blobs of a remote Docker repository, falling back to 'marker' blobs.
 *
 * A marker stands for a blob that is not cached yet, for example
 * repo-cache/library/debian/blobs/1ea1532a4385.marker
 *
 * The marker may carry the property `urls` with external download urls for the blob. These urls are used
 * only when they are accepted by the configured download url patterns; otherwise the blob is downloaded
 * from the remote repository itself.
 */
public class DockerV2RemoteGetBlobHandler {

    private static final Logger log = LoggerFactory.getLogger(DockerV2RemoteGetBlobHandler.class);

    /**
     * Marker property holding external download urls; it is read as a set, so each url is tried at
     * most once per marker download.
     */
    public static final String BLOB_MARKER_URLS_PROPERTY = "urls";

    private final String repoKey;
    private final DockerService dockerService;
    private final FileFinderService fileFinderService;
    private final InternalRepositoryService repoService;
    private final DownloadService downloadService;
    private final AqlService aqlService;
    /**
     * Null or empty disables marker urls entirely, so every marker download then uses the remote's
     * default blob url.
     */
    private final List<String> downloadUrlPatterns;
    private final PropertiesService propertiesService;
    private final SecurityService securityService;
    /**
     * Resolved once from the remote repository and put into every default blob url built here.
     */
    private final String projectId;
    /**
     * Headers of the incoming client request; each download forwards the request headers a
     * DownloadContext derives from them.
     */
    private final HttpHeaders httpHeaders;

    /**
     * Services are looked up from the application context, so the handler can only be built where
     * ContextHelper has one.
     */
    public DockerV2RemoteGetBlobHandler(String repoKey, List<String> downloadUrlPatterns, HttpHeaders httpHeaders) {
        this.repoKey = repoKey;
        this.downloadUrlPatterns = downloadUrlPatterns;
        this.httpHeaders = httpHeaders;
        repoService = ContextHelper.get().beanForType(InternalRepositoryService.class);
        downloadService = ContextHelper.get().beanForType(DownloadService.class);
        dockerService = ContextHelper.get().beanForType(DockerService.class);
        fileFinderService = ContextHelper.get().beanForType(FileFinderService.class);
        aqlService = ContextHelper.get().beanForType(AqlService.class);
        propertiesService = ContextHelper.get().beanForType(PropertiesService.class);
        securityService = ContextHelper.get().beanForType(SecurityService.class);
        projectId = DockerUtil.getRemoteRepoProjectId(repoService, repoKey);
    }

    public Response getBlob(String dockerRepo, DockerDigest digest) {
        log.debug("Fetching blob '{}'", digest);
        // The empty layer is answered at once, with no repository lookup or download.
        if (DockerSchemaUtils.isEmptyBlob(digest)) {
            log.debug("Request for empty layer for image {}, returning dummy GET response.", dockerRepo);
            return DockerSchemaUtils.emptyBlobGetResponse();
        }

        // Lookup is by file name only, before the docker repo is adjusted; null means missing or
        // forbidden alike.
        RepoPath blobPath = findBlob(digest.filename());
        boolean isBlobFound = blobPath != null;

        try {
            dockerRepo = DockerUtil.adjustDockerRepo(repoKey, dockerRepo, repoService);
            Response dlResponse = isBlobFound ?
                    downloadBlob(blobPath, DockerUtil.downloadBlobUrl(dockerRepo, digest, projectId)) :
                    downloadBlobFromMarker(dockerRepo, digest);
            // A redirect counts as success. replaceRepoMarkers runs here even when the blob came
            // from a marker, in which case blobPath is null and it looks the blob up again.
            if (DockerUtil.responseIsSuccessful(dlResponse) || DockerUtil.responseIsRedirect(dlResponse)) {
                replaceRepoMarkers(digest, blobPath);
                return buildSuccessfulBlobResponse(dlResponse, digest);
            } else if (ConstantValues.dockerRemoteBlobStreamingEnabled.getBoolean()) {
                log.debug("Blob {} wasn't found in cache or in a Marker under specific tag, trying to stream blob",
                        digest.toString());
                dlResponse = downloadBlobAsStream(dockerRepo, digest);
                if (DockerUtil.responseIsSuccessful(dlResponse)) {
                    log.debug("Blob {} was downloaded successfully", digest.toString());
                    return buildSuccessfulBlobResponse(dlResponse, digest);
                }
            }
        } catch (IOException e) {
            String errorMsg = "Unable to download blob '" + digest + "' for repo '" + dockerRepo + "': ";
            ExceptionLogUtils.debugOrError(log, errorMsg, e);
        }
        return DockerV2Errors.blobUnknown(digest.toString());
    }

    /**
     * Keeps the download's status, entity and headers and adds the Docker headers; putSingle
     * replaces any Content-Type the download set, so exactly one value remains.
     */
    private Response buildSuccessfulBlobResponse(Response dlResponse, DockerDigest digest) {
        Response response = Response.fromResponse(dlResponse)
                .header("Docker-Distribution-Api-Version", "registry/2.0")
                .header("Docker-Content-Digest", digest)
                .build();
        response.getHeaders().putSingle("Content-Type", "application/octet-stream");
        return response;
    }

    /**
     * HEAD handling: a stored blob is answered from its file info with no body, but without one a
     * marker download is run, which may fetch the blob and remove the marker.
     */
    public Response isBlobExists(String dockerRepo, DockerDigest digest) {
        if (DockerSchemaUtils.isEmptyBlob(digest)) {
            log.debug("Request for empty layer for image {}, returning dummy HEAD response.", dockerRepo);
            return DockerSchemaUtils.emptyBlobHeadResponse();
        }

        Response foundResponse = getResponseIfBlobFound(digest);
        if (foundResponse != null) {
            return foundResponse;
        }

        try {
            dockerRepo = DockerUtil.adjustDockerRepo(repoKey, dockerRepo, repoService);
            Response response = downloadBlobFromMarker(dockerRepo, digest);
            if (DockerUtil.responseIsSuccessful(response)) {
                return buildSuccessfulBlobResponse(response, digest);
            } else if (DockerUtil.responseIsRedirect(response)) {
                log.debug("Got redirect response from storage, trying to find the blob {} locally", digest);
                foundResponse = getResponseIfBlobFound(digest);
                if (foundResponse != null) {
                    return foundResponse;
                }
                log.debug("Failed to find the blob {} locally after redirect response", digest);
            }
        } catch (IOException e) {
            String errorMsg = "Unable to download blob " + digest + " for repo " + dockerRepo + ":";
            ExceptionLogUtils.debugOrError(log, errorMsg, e);
        }

        return DockerV2Errors.blobUnknown(digest.toString());
    }

    @Nullable
    private Response getResponseIfBlobFound(DockerDigest digest) {
        RepoPath blobPath = findBlob(digest.filename());
        if (blobPath != null) {
            return createFoundBlobResponse(digest, blobPath);
        }
        return null;
    }

    /**
     * Content-Length and checksums come from the stored file; the ETag is the SHA-1, not the
     * digest.
     */
    private Response createFoundBlobResponse(DockerDigest digest, @NonNull RepoPath blobPath) {
        FileInfo fileInfo = repoService.getFileInfo(blobPath);
        Response response = Response.ok()
                .header("Docker-Distribution-Api-Version", "registry/2.0")
                .header("Docker-Content-Digest", digest)
                .header("Content-Length", fileInfo.getSize())
                .header("X-Checksum-Md5", fileInfo.getMd5())
                .header("ETag", fileInfo.getSha1())
                .header("X-Checksum-Sha1", fileInfo.getSha1())
                .header("X-Checksum-Sha256", fileInfo.getSha2())
                .build();
        response.getHeaders().putSingle("Content-Type", "application/octet-stream");
        return response;
    }

    /**
     * Searches by file name within repoKey for the current user, using the docker service's cache
     * of blob paths; ForbiddenException becomes null so callers treat it as not found.
     */
    private RepoPath findBlob(String filename) {
        try {
            return fileFinderService.findFile(repoKey, filename,
                    ContextHelper.get().beanForType(SecurityService.class).currentUsername(),
                    dockerService.getBlobsRepoPathCache());
        } catch (ForbiddenException e) {
            return null;
        }
    }

    @VisibleForTesting
    Response downloadBlob(RepoPath repoPath, String url) throws IOException {
        InternalArtifactoryRequest req = DockerUtil.createInternalArtifactoryRequest(repoPath, url, true, true);
        DownloadContext downloadContext = new DownloadContext(repoPath.getPath(), httpHeaders);
        Map<String, String> requestHeaders = downloadContext.getRequestHeaders();
        req.addHeaders(requestHeaders);
        JerseyArtifactoryResponse res = new JerseyArtifactoryResponse();
        downloadService.process(req, res); // might redirect or not

        return res.build();
    }

    private Response downloadBlobFromMarker(String dockerRepo, DockerDigest digest) throws IOException {
        Iterable<RepoPath> blobMarkers = findBlobMarkers(dockerRepo, digest.filename());
        // No readable marker under dockerRepo means the blob is unknown.
        if (!blobMarkers.iterator().hasNext()) {
            return DockerV2Errors.blobUnknown(digest.toString());
        }

        // Only the first marker is used. Its blob path drops ".marker" in repoKey, e.g.
        // "library/debian/blobs/1ea1532a4385.marker" gives "library/debian/blobs/1ea1532a4385".
        RepoPath markerPath = blobMarkers.iterator().next();
        RepoPath blobPath = RepoPathFactory.create(repoKey, StringUtils.removeEnd(markerPath.getPath(), ".marker"));
        Set<String> downloadUrls = getDownloadUrls(markerPath, dockerRepo, digest);
        // The fallback always adds one url, so the set is empty only when the marker lists urls
        // and none match the patterns; that yields 403.
        if (downloadUrls.isEmpty()) {
            JerseyArtifactoryResponse res = new JerseyArtifactoryResponse();
            res.sendError(HttpStatus.SC_FORBIDDEN, "External URLs were not accepted by patterns whitelist", log);
            return res.build();
        }

        // Holds the latest attempt; the loop runs at least once because the set is not empty here.
        Response response = null;
        for (String url : downloadUrls) {
            response = downloadBlob(blobPath, url);
            if (DockerUtil.responseIsSuccessful(response) || DockerUtil.responseIsRedirect(response)) {
                // A corrupted download is closed and removed from the cache and the next url is
                // tried; the marker is kept, so a later request can retry the download.
                if (isCorruptedBlob(blobPath, digest)) {
                    if (response.getEntity() instanceof Closeable entity) {
                        StreamUtils.close(entity);
                    }
                    deleteBlobFromCacheAsSystem(blobPath);
                    response = DockerV2Errors.blobUnknown(digest.toString());
                    continue;
                }
                // The digest property is written before the marker is removed, so a failure in
                // between leaves the marker for a retry.
                setBlobPropertiesAsSystem(blobPath, digest);
                removeMarkerAsSystem(markerPath);
                return response;
            }
        }

        // Every url failed: returns the last download's failure, or blob-unknown if the last
        // download was corrupted.
        return response;
    }

    /**
     * Matches markers in repoKey+"-cache" whose path starts with dockerRepo and whose name is
     * filename plus ".marker"; an empty dockerRepo matches every path. Results are limited to
     * paths the current user can read.
     */
    private List<RepoPath> findBlobMarkers(String dockerRepo, String filename) {
        AqlApiItem query = AqlApiItem.create()
                .filter(
                        AqlBase.and(
                                AqlApiItem.repo().equal(repoKey + "-cache"),
                                AqlApiItem.path().matches(dockerRepo + "*"),
                                AqlApiItem.name().equal(filename + ".marker")
                        ))
                .distinct(false);
        AqlEagerResult<AqlItem> aqlResults = aqlService.executeQueryEager(query);
        return aqlResults.getResults().stream()
                .map(DockerUtil.AQL_TO_REPO_PATH)
                .filter(DockerUtil.CAN_READ_FILTER)
                .toList();
    }

    @Nonnull
    private Set<String> getDownloadUrls(RepoPath markerPath, String dockerRepo, DockerDigest digest) {
        if (cachingForeignLayersEnabled()) {
            Properties properties = propertiesService.getProperties(markerPath);
            Set<String> urls = properties.get(BLOB_MARKER_URLS_PROPERTY);
            // A missing or empty urls property falls back to the default url; an accepted set may
            // still be empty.
            if (CollectionUtils.isNotEmpty(urls)) {
                return urls.stream()
                        .filter(this::acceptedByPatterns)
                        .collect(Collectors.toSet());
            }
        }
        Set<String> downloadUrls = new HashSet<>();
        downloadUrls.add(DockerUtil.downloadBlobUrl(dockerRepo, digest, projectId));
        return downloadUrls;
    }

    private boolean cachingForeignLayersEnabled() {
        return CollectionUtils.isNotEmpty(downloadUrlPatterns);
    }

    /**
     * A url is accepted when any configured pattern matches it.
     */
    private boolean acceptedByPatterns(String url) {
        return downloadUrlPatterns.stream().anyMatch(pattern -> PathMatcher.matches(pattern, url));
    }

    /**
     * True only when verification is enabled, the digest is SHA-256 and the cached file's SHA-256
     * differs; any error while checking gives false. The check runs as system, and the caller's
     * authentication is restored in finally.
     */
    public boolean isCorruptedBlob(RepoPath blobPath, DockerDigest digest) {
        if (!ConstantValues.dockerVerifyBlobChecksumBeforeCaching.getBoolean()) {
            return false;
        }

        boolean result = false;
        RepoPath cacheBlobPath = DockerUtil.getCachePath(blobPath);
        // Saved so the system authentication set below never outlives this call.
        Authentication originalAuthentication = SecurityContextHolder.getContext().getAuthentication();
        try {
            securityService.authenticateAsSystem();
            FileInfo fileInfo = repoService.getFileInfo(cacheBlobPath);
            if (digest.isSha2() && !digest.getHex().equals(fileInfo.getSha2())) {
                log.warn("Downloaded a corrupted layer. Expected to download {} but got {}", digest.getHex(),
                        fileInfo.getSha2());
                result = true;
            }
        } catch (Exception e) {
            String errorMsg = "An error occurred when tried to verify blob checksum at " + cacheBlobPath + ":";
            ExceptionLogUtils.debugOrWarn(log, errorMsg, e);
            return result;
        } finally {
            SecurityContextHolder.getContext().setAuthentication(originalAuthentication);
        }
        return result;
    }

    /**
     * Empty docker repo prefix: markers for this digest under every image path are replaced, not
     * just the requested one.
     */
    private void replaceRepoMarkers(DockerDigest digest, RepoPath blobPath) {
        List<RepoPath> blobMarkers = findBlobMarkers("", digest.filename());
        if (blobMarkers.isEmpty()) {
            log.trace("No markers found for blob {}", digest);
            return;
        }
        // When the blob came from a marker download, the path passed in is null, so it is looked
        // up again; if still null, each marker is skipped.
        if (blobPath == null) {
            blobPath = findBlob(digest.filename());
        }

        Properties properties = new PropertiesImpl();

        // One property map, digest algorithm to hex, is attached to every copy.
        properties.put(digest.getAlg(), digest.getHex());

        for (RepoPath blobMarker : blobMarkers) {
            replaceMarkerAsSystemIfNeeded(properties, blobPath, blobMarker);
        }
    }

    private void replaceMarkerAsSystemIfNeeded(Properties properties, RepoPath blobPath, RepoPath blobMarker) {

        // The blob goes where the marker sat, minus the ".marker" suffix.
        RepoPath targetBlobPath = RepoPathFactory.create(repoKey, StringUtils.removeEnd(blobMarker.getPath(), ".marker"));

        // Skipped when no source blob is known or the target already exists. A failed copy or
        // undeploy is logged and the loop goes on with the next marker, so one marker's failure
        // leaves the others unaffected.
        if (blobPath != null && !repoService.exists(targetBlobPath)) {

            log.trace("Replacing marker blob at '{}', target is '{}'", blobMarker, targetBlobPath);
            securityService.doAsSystem(() -> {
                try {
                    repoService.copyToCache(blobPath, DockerUtil.getCachePath(targetBlobPath), false, true, true,
                            false, properties, true);
                    repoService.undeploy(blobMarker);
                } catch (Exception e) {
                    String errorMsg = "Unable to copy blob from " + blobPath + " to " + targetBlobPath + ":";
                    ExceptionLogUtils.debugOrWarn(log, errorMsg, e);
                }
            });
        } else {
            log.trace("Skip Replacing marker for blob at '{}', target is '{}'", blobMarker, targetBlobPath);
        }
    }

    /**
     * Adds or updates the digest property on the cached blob and writes properties only when that
     * call reports a change.
     */
    private void setBlobPropertiesAsSystem(RepoPath blobPath, DockerDigest digest) {
        securityService.doAsSystem(() -> {
            RepoPath cacheBlobPath = DockerUtil.getCachePath(blobPath);
            Properties properties = propertiesService.getProperties(cacheBlobPath);
            if (DockerUtil.replaceOrAddPropValueIfNotExist(properties, digest.getAlg(), digest.getHex())){
                propertiesService.setProperties(cacheBlobPath, properties, false);
            }
        });
    }

    private void removeMarkerAsSystem(RepoPath markerPath) {
        securityService.doAsSystem(() -> {
            // Checks existence first so a marker already removed, for example by
            // replaceRepoMarkers, is skipped without an undeploy.
            if (repoService.exists(markerPath)) {
                repoService.undeploy(markerPath);
            }
        });
    }

    /**
     * Deletion errors are logged, not thrown, so the caller goes on to the next url.
     */
    private void deleteBlobFromCacheAsSystem(RepoPath blobPath) {
        securityService.doAsSystem(() -> {
            RepoPath cacheBlobPath = DockerUtil.getCachePath(blobPath);
            try {
                repoService.delete(Set.of(cacheBlobPath));
            } catch (Exception e) {
                String errorMsg = "An error occurred when tried to delete blob from remote-cache " + cacheBlobPath + ":";
                ExceptionLogUtils.debugOrError(log, errorMsg, e);
            }
        });
    }


    /**
     * On success the HTTP response stays open because its content stream is the entity; on a
     * non-success code or any exception it is closed and 404 is returned.
     */
    public Response downloadBlobAsStream(String dockerRepo, DockerDigest digest) {
        CloseableHttpResponse closeableHttpResponse = null;
        try {
            closeableHttpResponse = executeGet(repoKey, DockerUtil.downloadBlobUrl(dockerRepo, digest, projectId));
            int statusCode = closeableHttpResponse.getStatusLine().getStatusCode();
            if (BasicHttpUtils.isSuccessfulResponseCode(statusCode)) {
                log.debug("Blob {} for repo {} was downloaded successfully, streaming...", digest.filename(), repoKey);
                HttpEntity entity = closeableHttpResponse.getEntity();
                return Response.status(statusCode).entity(entity.getContent()).build();
            } else
                StreamUtils.close(closeableHttpResponse);
        } catch (Exception e) {
            String errorMsg = "Could not download blob as stream because of the following: ";
            ExceptionLogUtils.debugOrWarn(log, errorMsg, e);
            StreamUtils.close(closeableHttpResponse);
        }
        return Response.status(HttpStatus.SC_NOT_FOUND).build();
    }

    /**
     * Executes a GET request for the given url relative to the url of the remote repository.
     */
    private CloseableHttpResponse executeGet(@NonNull String repoKey, @NonNull String url) throws IOException {
        // The cast requires repoKey to name an HTTP remote repository; the relative url is joined
        // to the remote url with "/".
        HttpRepo remoteRepo = (HttpRepo) repoService.remoteRepositoryByKey(repoKey);
        HttpGet getMethod = new HttpGet(String.join("/", remoteRepo.getUrl(), url));
        return remoteRepo.executeMethod(getMethod);
    }
}
