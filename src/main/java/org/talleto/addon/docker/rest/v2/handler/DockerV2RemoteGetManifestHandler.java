/*
 * Serves Docker registry v2 manifest GET and HEAD requests for a remote repository. A reference
 * that contains a colon is treated as a digest and anything else as a tag, and each is mapped to a
 * manifest.json path under the repository. A tag maps to list.manifest.json instead when the
 * client accepts a list type. HEAD first tries to answer from the cached copy using headers only;
 * on a miss, and for every GET, getManifest downloads through the download service and resolves
 * the resulting resource before returnResponseGettingManifest parses the bytes. That method may
 * convert schema2 or a schema2 list to schema1, copies or marks missing layer blobs under the
 * docker_markers conflicts guard, and writes docker.* properties on the cached file. The Accept
 * set, computed once in the constructor, drives the path choice, the Accept headers sent upstream,
 * the HEAD type check and the conversion decision.
 */
package org.talleto.addon.docker.rest.v2.handler;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.annotations.VisibleForTesting;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;
import jakarta.ws.rs.core.HttpHeaders;
import jakarta.ws.rs.core.MultivaluedMap;
import jakarta.ws.rs.core.Response;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import lombok.NonNull;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpStatus;
import org.apache.http.client.utils.DateUtils;
import org.talleto.addon.AddonsManager;
import org.talleto.addon.HaAddon;
import org.talleto.addon.docker.DockerHttpRepo;
import org.talleto.addon.docker.repomd.DockerArtifactoryService;
import org.talleto.addon.docker.util.v2.DockerUtil;
import org.talleto.api.config.CentralConfigService;
import org.talleto.api.context.ContextHelper;
import org.talleto.api.jackson.JacksonReader;
import org.talleto.api.metrics.FeatureAdoptionAction;
import org.talleto.api.metrics.FeatureAdoptionFeature;
import org.talleto.api.properties.PropertiesService;
import org.talleto.api.repo.exception.RepoRejectException;
import org.talleto.api.request.ConditionalInternalArtifactoryRequest;
import org.talleto.api.request.DownloadService;
import org.talleto.api.request.InternalArtifactoryRequest;
import org.talleto.api.security.SecurityService;
import org.talleto.common.ConstantValues;
import org.talleto.download.RateLimiterException;
import org.talleto.fs.RepoResource;
import org.talleto.io.NullResourceStreamHandle;
import org.talleto.md.Properties;
import org.talleto.metrics.framework.adoption.FeatureAdoptionService;
import org.talleto.metrics.framework.adoption.packages.PackagesLabels;
import org.talleto.model.RemoteRepoConfig;
import org.talleto.model.common.RepoPathImpl;
import org.talleto.properties.PropertiesImpl;
import org.talleto.repo.InternalRepoPathFactory;
import org.talleto.repo.LocalRepo;
import org.talleto.repo.RemoteRepo;
import org.talleto.repo.RepoPath;
import org.talleto.repo.RepoPathFactory;
import org.talleto.repo.packagetype.DockerApiVersion;
import org.talleto.repo.packagetype.configuration.DockerConfiguration;
import org.talleto.repo.service.InternalRepositoryService;
import org.talleto.request.DockerManifestResponse;
import org.talleto.request.DownloadRequestContext;
import org.talleto.resource.FileResource;
import org.talleto.resource.RemoteRepoResource;
import org.talleto.resource.ResolvedResource;
import org.talleto.resource.ResourceStreamHandle;
import org.talleto.resource.UnfoundRepoResource;
import org.talleto.resource.UnfoundRepoResourceReason;
import org.talleto.rest.exception.ForbiddenException;
import org.talleto.storage.db.InternalDbService;
import org.talleto.storage.spring.StorageContextHelper;
import org.talleto.util.DockerPackageTypeConfigMapper;
import org.jfrog.client.util.PathUtils;
import org.jfrog.common.ExceptionLogUtils;
import org.jfrog.common.concurrency.ConflictsGuard;
import org.jfrog.repomd.Artifact;
import org.jfrog.repomd.DownloadContext;
import org.jfrog.repomd.docker.manifest.ManifestType;
import org.jfrog.repomd.docker.util.DockerUtils;
import org.jfrog.repomd.docker.v2.convertion.provider.DockerSchemaProvider;
import org.jfrog.repomd.docker.v2.helpers.DockerSearchBlobPolicy;
import org.jfrog.repomd.docker.v2.model.DockerBlobInfo;
import org.jfrog.repomd.docker.v2.model.DockerDigest;
import org.jfrog.repomd.docker.v2.rest.errors.DockerV2Errors;
import org.jfrog.repomd.util.http.HttpUtils;
import org.jfrog.storage.binstore.common.InternalEmptyInputStream;
import org.jfrog.storage.binstore.exceptions.BinaryRejectedException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds per-request state (repo key, request headers, parsed Accept set, download URL patterns)
 * next to service beans looked up once at construction, so each instance reflects one client
 * request.
 */
public class DockerV2RemoteGetManifestHandler {
    private static final Logger log = LoggerFactory.getLogger(DockerV2RemoteGetManifestHandler.class);
    /**
     * Used when the upstream registry answered 429, either as an unfound resource or during the
     * manifest download with no cached copy to fall back on; handleMaxRequestsResponse prefixes it
     * with the quoted repo key.
     */
    public static final String RATE_LIMIT_FROM_REMOTE = "Docker remote repository reached the request rate limit set by the Docker registry. Please contact " +
            "Artifactory admin.";
    /**
     * Used when the local download service throws RateLimiterException, meaning the limit is
     * enforced on this side rather than by the upstream registry.
     */
    public static final String RATE_LIMIT_FROM_INTERNAL = "You reached the request rate limit set by the Artifactory registry. Please contact Artifactory admin.";

    private final String repoKey;
    private final HttpHeaders httpHeaders;
    /**
     * Manifest types parsed from the client's Accept header, empty when none were sent; read by
     * path creation, upstream Accept population, the HEAD type check and the schema1 conversion
     * decision.
     */
    private final Set<ManifestType> acceptHeaders;
    private final InternalRepositoryService repoService;
    private final DownloadService downloadService;
    private final CentralConfigService centralConfigService;
    private final PropertiesService propertiesService;
    /**
     * A non-empty list enables markers with a urls property for foreign layers; null or empty
     * turns that off and foreign layers are skipped.
     */
    private final List<String> downloadUrlPatterns;
    private final SecurityService securityService;
    private final FeatureAdoptionService featureAdoptionService;
    /**
     * Resolved once for the repository and passed into every remote manifest and blob URL built by
     * this handler.
     */
    private final String projectId;

    public DockerV2RemoteGetManifestHandler(String repoKey, HttpHeaders httpHeaders, List<String> downloadUrlPatterns) {
        this.repoKey = repoKey;
        this.httpHeaders = httpHeaders;
        this.downloadUrlPatterns = downloadUrlPatterns;
        // Must run after httpHeaders is assigned, because getAcceptHeaders reads that field.
        this.acceptHeaders = getAcceptHeaders();
        this.repoService = ContextHelper.get().beanForType(InternalRepositoryService.class);
        this.downloadService = ContextHelper.get().beanForType(DownloadService.class);
        this.centralConfigService = ContextHelper.get().beanForType(CentralConfigService.class);
        this.propertiesService = ContextHelper.get().beanForType(PropertiesService.class);
        this.securityService = ContextHelper.get().beanForType(SecurityService.class);
        this.featureAdoptionService = ContextHelper.get().beanForType(FeatureAdoptionService.class);
        this.projectId = DockerUtil.getRemoteRepoProjectId(repoService, repoKey);
    }

    /**
     * Entry point for GET: normalizes the docker repo name for this repo key, then dispatches on
     * the reference form. Example: 'sha256:abc' goes to the digest branch, 'latest' to the tag
     * branch.
     */
    public Response getManifest(String dockerRepo, String reference) {
        dockerRepo = DockerUtil.adjustDockerRepo(repoKey, dockerRepo, repoService);
        log.trace("Fetching manifest for {}:'{}' '{}'", repoKey, dockerRepo, reference);
        return isDigestRequest(reference) ? getManifestByDigest(dockerRepo, reference) : getManifestByTag(dockerRepo, reference);
    }

    /**
     * Same dispatch as the GET entry point, but both branches first try to answer from the cache
     * with headers only and fall back to the full download flow on a miss.
     */
    public Response headManifest(String dockerRepo, String reference) {
        dockerRepo = DockerUtil.adjustDockerRepo(repoKey, dockerRepo, repoService);
        log.trace("Fetching manifest metadata for {}:'{}' '{}'", repoKey, dockerRepo, reference);
        return isDigestRequest(reference) ? headManifestByDigest(dockerRepo, reference) : headManifestByTag(dockerRepo, reference);
    }

    private boolean isDigestRequest(String reference) {
        // A valid Docker tag never contains ':', while a digest always has the algorithm:hex form,
        // so the presence of a colon is enough to tell them apart.
        return reference.contains(":");
    }

    private Response headManifestByDigest(String dockerRepo, String reference) {
        DockerDigest digest = new DockerDigest(reference);
        log.debug("Fetching manifest metadata by digest for {}:{}:{}", repoKey, dockerRepo, digest.filename());
        // Digest paths always end in manifest.json; unlike tag paths they are not chosen from the
        // Accept set.
        RepoPath manifestPath = getManifestPath(dockerRepo, digest.filename());
        RepoResource manifestResource = getManifestResourceFromCache(manifestPath);
        // Unlike the tag branch, no expiry check is made, so a cached manifest addressed by digest
        // answers the HEAD even when its cache entry has expired.
        if (manifestResource != null && manifestResource.isFound() && manifestResource.getInfo() != null) {
            Response response = buildSuccessfulHeadManifestResponseIfValid(manifestResource);
            if (response != null) {
                log.debug("Manifest was found in the cache: {}", manifestResource.getRepoPath().toPath());
                return response;
            }
        }

        // A null tag marks this as a digest pull for the later steps; schema conversion and
        // logging receive null as the tag.
        return getManifest(dockerRepo, manifestPath, null, DockerUtil.downloadManifestUrl(dockerRepo, digest, projectId));
    }

    /**
     * Asks the remote repository for cached info only, using a request built without a URL. Any
     * failure, including the cast when the repo is not a DockerHttpRepo, is logged and reported as
     * null so the caller treats it as a cache miss and goes to the remote path.
     */
    @Nullable
    private RepoResource getManifestResourceFromCache(RepoPath manifestPath) {
        try {
            DockerHttpRepo dockerHttpRepo = (DockerHttpRepo) repoService.remoteRepositoryByKey(repoKey);
            DownloadRequestContext manifestDownloadRequest = createManifestDownloadRequest(manifestPath, null);
            return dockerHttpRepo.getInfoFromCache(manifestDownloadRequest);
        } catch (Exception e) {
            log.warn("Error while fetching manifest resource from docker repo: {}", e.getMessage());
            return null;
        }
    }

    /**
     * GET by digest skips the cache-only lookup used for HEAD; getManifest still lets the remote
     * repository resolve cache versus upstream.
     */
    private Response getManifestByDigest(String dockerRepo, String reference) {
        DockerDigest digest = new DockerDigest(reference);
        if (log.isDebugEnabled()) {
            log.debug("Fetching manifest by digest for {}:{}:{}", repoKey, dockerRepo, digest.filename());
        }
        RepoPath manifestPath = getManifestPath(dockerRepo, digest.filename());
        return getManifest(dockerRepo, manifestPath, null, DockerUtil.downloadManifestUrl(dockerRepo, digest, projectId));
    }

    private Response headManifestByTag(String dockerRepo, String tag) {
        log.debug("Fetching manifest metadata by tag for {}:{}:{}", repoKey, dockerRepo, tag);
        // The file name depends on the Accept set: list.manifest.json when any accepted type is a
        // list, otherwise manifest.json.
        RepoPath manifestPath = createManifestPath(dockerRepo, tag);
        RepoResource manifestResource = getManifestResourceFromCache(manifestPath);

        // Expired entries are excluded here, so a cached tag whose entry has expired is
        // revalidated through the download path, which may refresh it.
        if (manifestResource != null && manifestResource.isFound() &&
                !manifestResource.isExpired() && manifestResource.getInfo() != null) {
            Response response = buildSuccessfulHeadManifestResponseIfValid(manifestResource);
            if (response != null) {
                log.debug("Manifest was found in the cache: {}", manifestResource.getRepoPath().toPath());
                return response;
            }
        }

        log.debug("Manifest was not found in the cache, trying to download it from remote");
        // The tag is passed on so that schema conversion and the docker.manifest property can use
        // it.
        return getManifest(dockerRepo, manifestPath, tag, DockerUtil.downloadManifestUrl(dockerRepo, tag, projectId));
    }

    /**
     * Returns null whenever the cached entry cannot answer the HEAD on its own: unknown manifest
     * type, a type the client did not accept, or no digest available. Callers treat null as a miss
     * and download from remote.
     */
    @Nullable
    private Response buildSuccessfulHeadManifestResponseIfValid(RepoResource manifestResource) {
        ManifestType manifestType = getManifestTypeWithFallback(manifestResource);
        if (manifestType != null && isContentTypeAcceptableForHeadResponse(manifestType)) {
            String digestHeader = getManifestDigest(manifestResource.getRepoPath(), manifestType);

            // Without a digest the manifest is fetched from remote instead
            if (StringUtils.isBlank(digestHeader)) {
                return null;
            }

            // Size and Last-Modified come from the cached resource, the content type from the
            // resolved manifest type, and the digest from getManifestDigest.
            return Response.ok()
                    .header(HttpHeaders.LAST_MODIFIED, new Date(manifestResource.getLastModified()))
                    .header("Docker-Content-Digest", digestHeader)
                    .header(HttpHeaders.CONTENT_LENGTH, manifestResource.getSize())
                    .header(HttpHeaders.CONTENT_TYPE, manifestType.toString())
                    .header("Docker-Distribution-Api-Version", "registry/2.0")
                    .build();
        }
        return null;
    }

    private boolean isContentTypeAcceptableForHeadResponse(ManifestType manifestType) {
        // No Accept header means any type is acceptable. Otherwise an exact type match is
        // required, so a client accepting only schema2 gets a miss for a cached entry of another
        // type.
        if (CollectionUtils.isEmpty(this.acceptHeaders)) {
            return true;
        }
        return this.acceptHeaders.contains(manifestType);
    }

    /**
     * Resolves the type from the stored MIME type first and falls back to the docker.manifest.type
     * property written by setManifestPropertiesAsSystem; null when neither matches a known type
     * exactly.
     */
    @Nullable
    private ManifestType getManifestTypeWithFallback(RepoResource manifestResource) {
        ManifestType manifestType = ManifestType.fromExactMatch(manifestResource.getMimeType());
        if (manifestType == null) {
            RepoPath manifestPath = manifestResource.getRepoPath();
            Properties properties = propertiesService.getProperties(manifestPath);
            manifestType = ManifestType.fromExactMatch(properties.getFirst("docker.manifest.type"));
        }
        return manifestType;
    }

    private Response getManifestByTag(String dockerRepo, String tag) {
        log.debug("Fetching manifest by tag for {}:{}:{}", repoKey, dockerRepo, tag);
        RepoPath manifestPath = createManifestPath(dockerRepo, tag);
        return getManifest(dockerRepo, manifestPath, tag, DockerUtil.downloadManifestUrl(dockerRepo, tag, projectId));
    }

    /**
     * Core download flow shared by GET and by HEAD misses. Order: check that the repo caches
     * locally, download into the cache, check for a blocked response, then ask the remote
     * repository for the resolved resource and derive the content type from it before building the
     * final response. Exceptions other than the schema1 block and local rate limiting are logged
     * and yield null.
     */
    public Response getManifest(String dockerRepo, RepoPath manifestPath, @Nullable String tag, String url) {
        RemoteRepo remoteRepo = repoService.remoteRepositoryByKey(manifestPath.getRepoKey());
        // Throws UnsupportedOperationException when the repo does not store artifacts locally;
        // this happens before the try block, so it reaches the caller instead of becoming a null
        // response.
        validateRemoteRepo(remoteRepo);
        // Built before the download and reused by getInfo below; it carries the client's Accept
        // types so the info lookup asks for the same media types.
        DownloadRequestContext manifestDownloadRequest = createManifestDownloadRequest(manifestPath, url);
        try {
            // Download the manifest to the cache
            DockerManifestResponse manifestDownloadResponse = downloadManifest(manifestPath, url);
            // Checked before anything else about the response, so a blocked manifest is reported
            // with the blocking headers rather than as not found.
            Response blockedResourceResponse = getManifestBlockedByXRayOrCuration(manifestDownloadResponse, tag, dockerRepo);
            if (blockedResourceResponse != null) {
                log.warn("Unable to download manifest '{}': '{}'", manifestPath, manifestDownloadResponse.getStatusMessage());
                return blockedResourceResponse;
            }

            RepoResource manifestResource = remoteRepo.getInfo(manifestDownloadRequest);
            // An unfound resource is answered from its reason: a 429 becomes a rate-limit
            // response, anything else a Docker error response.
            if (!manifestResource.isFound()) {
                return handleUnfoundResource(dockerRepo, url, manifestResource);
            }

            ManifestType contentType = null;
            // A RemoteRepoResource means the info came from upstream; the content type is taken
            // from its headers, and the path may switch between list.manifest.json and
            // manifest.json to match what upstream returned.
            if (this.downloadedFromRemote(manifestResource)) {
                RemoteRepoResource remoteManifestResource = (RemoteRepoResource) manifestResource;
                contentType = DockerUtil.getContentType(remoteManifestResource.getAllHeaders());
                manifestPath = updateManifestPathIfNeeded(contentType, manifestPath);

                // fail pull operation if fail schema1 pull property is set
                if (isForbiddenSchema1Pull(contentType)) {
                    return forbiddenSchema1PullResponse(manifestPath);
                }
            } else if (this.downloadedFromCache(manifestResource)) {
                // The manifest path may need to point to the cache folder. We'll check the cache resource and take its final path.
                manifestPath = manifestResource.getRepoPath();

                // An exact match is required; a MIME type that is not a known manifest type leaves
                // contentType null and triggers the property fallback below.
                contentType = ManifestType.fromExactMatch(manifestResource.getMimeType());

                // if mimetype is missing for some reason, try to get the media-type from manifest properties
                if (contentType == null) {
                    Properties properties = propertiesService.getProperties(manifestPath);
                    contentType = ManifestType.fromExactMatch(properties.getFirst("docker.manifest.type"));
                }
            }
            if (log.isDebugEnabled()) {
                log.debug("Using manifest from {}", manifestPath.toPath());
            }
            // getPath keeps the relative path but rekeys it to this handler's repoKey, so a path
            // taken from a cache-folder resource is addressed through the remote repository again.
            return returnResponseGettingManifest(dockerRepo, tag, url, getPath(manifestPath), contentType, manifestResource,
                    manifestDownloadResponse);
        } catch (ForbiddenException fe) {
            return forbiddenSchema1PullResponse(manifestPath);
        } catch (RateLimiterException e) {
            return handleMaxRequestsResponse(RATE_LIMIT_FROM_INTERNAL);
        } catch (Exception e) {
            String path = manifestPath.toPath();
            String errorMsg = "Error occurred while trying to download manifest " + path;
            ExceptionLogUtils.debugOrWarn(log, errorMsg, e);

            // A null result signals to the caller that no response could be built, rather than
            // returning an error response.
            return null;
        }
    }

    /**
     * Only a 429 carried by an UnfoundRepoResource becomes a rate-limit response; every other
     * unfound case, including other status codes, goes to manifestNotFoundResponse.
     */
    private Response handleUnfoundResource(String dockerRepo, String url, RepoResource manifestResource) {
        if (manifestResource instanceof UnfoundRepoResource) {
            UnfoundRepoResource unfoundRepoResource = (UnfoundRepoResource) manifestResource;
            int statusCode = unfoundRepoResource.getStatusCode();
            if (statusCode == Response.Status.TOO_MANY_REQUESTS.getStatusCode()) {
                return handleMaxRequestsResponse(RATE_LIMIT_FROM_REMOTE);
            }
        }
        return this.manifestNotFoundResponse(manifestResource, dockerRepo, url);
    }

    /**
     * Example: dockerRepo 'library/nginx' and tag 'latest' give
     * 'library/nginx/latest/list.manifest.json' when the Accept set contains a list type,
     * otherwise 'library/nginx/latest/manifest.json'. updateManifestPathIfNeeded may flip this
     * once the returned type is known.
     */
    private RepoPath createManifestPath(String dockerRepo, String tag) {
        String path;
        if (acceptHeaders.stream().anyMatch(ManifestType::isList)) {
            path = String.join("/", dockerRepo, tag, "list.manifest.json");
        } else {
            path = String.join("/", dockerRepo, tag, "manifest.json");
        }
        return RepoPathFactory.create(repoKey, path);
    }

    /**
     * For digests, the digest's filename becomes the folder, giving dockerRepo, then that
     * filename, then manifest.json, all under this handler's repo key.
     */
    private RepoPath getManifestPath(String dockerRepo, String blobName) {
        String manifestPathSuffix = String.join("/", dockerRepo, blobName, "manifest.json");
        return RepoPathFactory.create(repoKey, manifestPathSuffix);
    }

    /**
     * Maps each acceptable media type through ManifestType.from; types that map to the same
     * ManifestType collapse into one set entry. Without headers or an acceptable-types list, an
     * immutable empty set is returned, never null.
     */
    @Nonnull
    private Set<ManifestType> getAcceptHeaders() {
        if (httpHeaders != null && httpHeaders.getAcceptableMediaTypes() != null) {
            return httpHeaders.getAcceptableMediaTypes().stream()
                    .map(ManifestType::from)
                    .collect(Collectors.toSet());
        }
        return Set.of();
    }

    private void validateRemoteRepo(RemoteRepo remoteRepo) {
        // Docker remote handling relies on the cache folder for manifests, markers and properties,
        // so a repo that does not store artifacts locally is refused outright.
        if (!remoteRepo.isStoreArtifactsLocally()) {
            log.warn("Docker prerequisite - artifacts must be stored locally in cache. Operation is not supported ");
            throw new UnsupportedOperationException("Docker prerequisite - artifacts must be stored locally in cache. Operation is not supported ");
        }
    }

    /**
     * Manifest requests forward the client's Accept types and keep a HEAD as a HEAD.
     */
    public DownloadRequestContext createManifestDownloadRequest(RepoPath manifestPathParam, String url) {
        return createDownloadRequest(manifestPathParam, url, true, false);
    }

    /**
     * Config blob requests send no Accept types and turn a HEAD into a GET, because getConfigBlob
     * needs the config bytes for schema conversion.
     */
    private DownloadRequestContext createConfigDownloadRequest(RepoPath configPathParam, String url) {
        return createDownloadRequest(configPathParam, url, false, true);
    }

    private DownloadRequestContext createDownloadRequest(RepoPath pathParam, String url, boolean populateHeaders, boolean replaceHeadWithGet) {
        InternalArtifactoryRequest request = createInternalDownloadRequest(pathParam, url, populateHeaders, replaceHeadWithGet);
        return new DownloadRequestContext(request);
    }

    /**
     * Every request built here skips package usage tracking and forwards the client's User-Agent
     * when present; Accept types are added only when asked for.
     */
    InternalArtifactoryRequest createInternalDownloadRequest(RepoPath pathParam, String url, boolean populateAcceptHeaders, boolean replaceHeadWithGet) {
        InternalArtifactoryRequest request = DockerUtil.createInternalArtifactoryRequest(pathParam, url, replaceHeadWithGet, true);
        request.setSkipPackageUsageTrack(true);
        populateUserAgentHeaders(request);
        if (populateAcceptHeaders) {
            populateAcceptHeaders(request);
        }
        return request;
    }

    /**
     * Adds one Accept header per accepted type. Example: when the client accepts only schema1
     * types, or sent no Accept header at all, Schema2 is appended, so upstream is asked for
     * schema2 and handleManifestSchema can convert back to schema1 later.
     */
    public void populateAcceptHeaders(InternalArtifactoryRequest manifestRequest) {
        boolean hasNewManifest = false;
        for (ManifestType mediaType : acceptHeaders) {
            manifestRequest.addHeader(HttpHeaders.ACCEPT, mediaType.toString());
            hasNewManifest = hasNewManifest || mediaType.isNewManifest();
        }

        // if this client accepts only schema1 better add schema2 for fetching than directly fetching the schema
        if (!hasNewManifest) {
            manifestRequest.addHeader(HttpHeaders.ACCEPT, ManifestType.Schema2.toString());
        }
    }

    /**
     * A blank or missing User-Agent is not forwarded. Unlike getAcceptHeaders, this reads
     * httpHeaders without a null check, so the handler must have been built with request headers.
     */
    void populateUserAgentHeaders(@NonNull InternalArtifactoryRequest request) {
        String userAgentHeader = httpHeaders.getHeaderString(HttpHeaders.USER_AGENT);
        if (StringUtils.isNotBlank(userAgentHeader)) {
            request.addHeader(HttpHeaders.USER_AGENT, userAgentHeader);
        }
    }

    /**
     * Runs the download through the download service with a conditional request. The first
     * callback runs on the upstream response: it picks the storage path from the returned content
     * type (list or single) and aborts a success or redirect response with ForbiddenException when
     * schema1 pulls are blocked. The second decides through DockerUtil whether an expired cached
     * resource may be unexpired.
     */
    public DockerManifestResponse downloadManifest(RepoPath manifestPath, String url) throws IOException {
        InternalArtifactoryRequest req = new ConditionalInternalArtifactoryRequest(
                manifestPath,
                resp -> {
                    ManifestType manifestType = DockerUtil.getContentType(resp.getAllHeaders());
                    RepoPath repoPath = updateManifestPathIfNeeded(manifestType, manifestPath);
                    int responseStatusCode = resp.getStatusLine().getStatusCode();
                    if (HttpUtils.isInSuccessOrRedirectResponseCodeRange(responseStatusCode) && isForbiddenSchema1Pull(manifestType)) {
                        throw new ForbiddenException("Forbidden v1");
                    }
                    return repoPath.getPath();
                },
                resource -> DockerUtil.shouldUnexpireCachedResource((RemoteRepoResource) resource, propertiesService)
        );
        DownloadContext downloadContext = new DownloadContext(manifestPath.getPath(), httpHeaders);

        // Range is dropped so a client's partial-content request never yields a partial manifest
        // in the cache; all other client headers are copied onto the request.
        Map<String, String> requestHeaders = downloadContext.getRequestHeaders().entrySet().stream()
                .filter(headerName -> !headerName.getKey().equalsIgnoreCase(org.apache.http.HttpHeaders.RANGE))
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
        req.addHeaders(requestHeaders);
        // The caller-built registry URL replaces the default remote URL, and redirects are not
        // followed for this request.
        req.setAlternativeRemoteDownloadUrl(url);
        req.setDisableRedirect(true);
        req.setSkipPackageUsageTrack(true);
        populateUserAgentHeaders(req);
        // Accept is added after the copied client headers, adding the manifest types and the
        // schema2 fallback on top.
        populateAcceptHeaders(req);
        return doDownload(req);
    }

    /**
     * The response object collects the status, headers and body written by the download service;
     * callers inspect its status instead of catching errors.
     */
    private DockerManifestResponse doDownload(InternalArtifactoryRequest request) throws IOException {
        DockerManifestResponse response = new DockerManifestResponse();
        this.downloadService.process(request, response);
        return response;
    }

    /**
     * Keeps the file name consistent with the actual type. Example:
     * '.../latest/list.manifest.json' with a non-list or unknown type becomes
     * '.../latest/manifest.json', and '.../latest/manifest.json' with a list type becomes
     * '.../latest/list.manifest.json'.
     */
    private RepoPath updateManifestPathIfNeeded(@Nullable ManifestType manifestType, RepoPath manifestPathParam) {
        if (manifestPathParam.getPath().endsWith("list.manifest.json")) {
            if (manifestType == null || !manifestType.isList()) {
                manifestPathParam = RepoPathFactory.create(manifestPathParam.getRepoKey(),
                        manifestPathParam.getPath().replace("list.manifest.json", "manifest.json"));
            }
        } else {
            if ((manifestType != null && manifestType.isList())) {
                manifestPathParam = RepoPathFactory.create(manifestPathParam.getRepoKey(),
                        manifestPathParam.getPath().replace("manifest.json", "list.manifest.json"));
            }
        }
        return manifestPathParam;
    }

    /**
     * An unknown (null) type is treated like schema1. Blocking applies only when the repo config
     * exists, its Docker API version is V2 and its block-pushing-schema1 flag is set; the same
     * flag governs pulls here.
     */
    private boolean isForbiddenSchema1Pull(ManifestType contentType) {
        if (contentType == null || contentType.isSchema1()) {
            RemoteRepoConfig remoteRepoConfig = repoService.remoteRepoConfigByKey(repoKey);
            if (remoteRepoConfig != null) {
                DockerConfiguration dockerConfiguration = DockerPackageTypeConfigMapper.INSTANCE.map(remoteRepoConfig.getPackageTypeConfig());
                return DockerApiVersion.V2.equals(dockerConfiguration.getDockerApiVersion()) && dockerConfiguration.isBlockPushingSchema1();
            }
        }
        return false;
    }

    /**
     * Answers 429 with a body made of the quoted repo key followed by the given message, and logs
     * the same text.
     */
    private Response handleMaxRequestsResponse(String msg) {
        log.warn("'{}' {}", repoKey, msg);
        return Response.status(Response.Status.TOO_MANY_REQUESTS)
                .entity("'" + repoKey + "' " + msg)
                .build();
    }

    /**
     * A 403 from upstream is surfaced as unauthorized only when the security configuration does
     * not hide unauthorized resources; otherwise it looks like an unknown manifest. Project admins
     * of this repo see an invalid-credentials error when the detail mentions token fetching. All
     * other cases return manifest-unknown.
     */
    private Response manifestNotFoundResponse(RepoResource resource, String dockerRepo, String url) {
        log.trace("Missing Manifest from {} '{}' not found at {}", repoKey, url, resource.getRepoPath());
        if (resource instanceof UnfoundRepoResourceReason) {
            UnfoundRepoResourceReason unfoundResource = (UnfoundRepoResourceReason) resource;
            if (unfoundResource.getStatusCode() == HttpStatus.SC_FORBIDDEN && !centralConfigService.getDescriptor().getSecurity().isHideUnauthorizedResources()) {
                return DockerV2Errors.unauthorizedManifest(dockerRepo, unfoundResource.getDetail());
            }
            if (DockerUtil.getSecurityService().isProjectAdmin(repoKey) && unfoundResource.getDetail().contains("Can't fetch token for repo: ")) {
                return DockerV2Errors.invalidCredentials(dockerRepo, unfoundResource.getDetail());
            }
        }
        return DockerV2Errors.manifestUnknown(dockerRepo);
    }

    private boolean downloadedFromRemote(RepoResource manifestResource) {
        return manifestResource instanceof RemoteRepoResource;
    }

    private boolean downloadedFromCache(RepoResource manifestResource) {
        // A ResolvedResource counts as cached only when the reserved-resource handling constant is
        // enabled; when neither check matches, contentType stays null and the type is later
        // detected from the bytes.
        return manifestResource instanceof FileResource || (ConstantValues.dockerRemoteEnableReservedResourceHandling.getBoolean() && manifestResource instanceof ResolvedResource);
    }

    private Response forbiddenSchema1PullResponse(RepoPath manifestPathParam) {
        if (log.isDebugEnabled()) {
            log.debug("Attempt to pull manifest from remote to {} failed - pulling manifest schema1 is blocked.",
                    manifestPathParam.toPath());
        }

        // Answers with an unauthorized Docker error whose message tells the client that schema1
        // pulls are blocked for this repository.
        return DockerV2Errors.buildUnauthorizedResponse("Pulling Docker images with manifest v2 schema 1 to this repository is blocked. " +
                "For more information visit https://www.jfrog.com/confluence/display/RTF/Advanced+Topics#AdvancedTopics-DockerManifestV2Schema1Deprecation");
    }

    /**
     * Turns the download response into the client response. 403, 429 and 304 return before any
     * parsing. On 200 the bytes are parsed, the type is settled, the body may be converted,
     * missing blobs get markers, OCI downloads are tracked and docker.* properties are written on
     * the cache path. Storage rejections produce a 403 without a body.
     */
    public Response returnResponseGettingManifest(String dockerRepo, @Nullable String tag, String url, RepoPath manifestPath,
            ManifestType contentType, RepoResource manifestHeadResource, DockerManifestResponse manifestDownloadResponse) throws IOException {
        RepoPath manifestFolder = getFolder(manifestPath);
        // Markers and properties are written against the cache path; getManifestDigest also reads
        // from the cache path.
        RepoPath manifestCachePath = DockerUtil.getCachePath(manifestPath);
        Response manifestResponse = null;
        try {
            if (downloadForbidden(manifestDownloadResponse)) {
                // Even though the download was refused, markers are created from any previously
                // cached manifest before the 403 with the upstream message is returned.
                return handleForbiddenResponse(manifestPath, manifestFolder, manifestDownloadResponse.getStatusMessage(), contentType);
            } else if (downloadMaxManifestRequestsReached(manifestDownloadResponse)) {
                // An upstream rate limit is not final: a cached copy, if one exists, is served
                // instead.
                return handleTooManyRequestsOnManifestDownload(dockerRepo, tag, url, manifestHeadResource, contentType);
            } else if (manifestDownloadResponse.getStatus() == HttpStatus.SC_NOT_MODIFIED) {
                // 304 is returned with only the API version header; the client's conditional
                // headers were forwarded in downloadManifest.
                return notModifiedResponse();
            }

            byte[] manifestBytes = getManifestBytes(manifestPath, url, manifestDownloadResponse);
            JsonNode manifest = JacksonReader.bytesAsTree(manifestBytes);
            ManifestType manifestType = getManifestType(manifestBytes, contentType);
            // Conversion is decided before markers are created, but markers always follow the
            // original parsed manifest and type, so a schema2 manifest converted to schema1 still
            // gets markers for its schema2 layers.
            manifestResponse = handleManifestSchema(manifestBytes, manifest, manifestPath, manifestFolder, manifestType, dockerRepo, tag);

            createManifestMarkers(manifest, manifestCachePath, manifestFolder, manifestType);
            log.trace("Manifest {} '{}' found and downloaded successfully", repoKey, url);

            if (manifestType.isOci()) {
                featureAdoptionService.trackAdoption(FeatureAdoptionFeature.OCI_IMAGE, FeatureAdoptionAction.DOWNLOADED, true,
                        PackagesLabels.SUB_FEATURE_REMOTE_PACKAGE);
            }

            // The last element of the manifest URL is stored as the docker.manifest property, with
            // the settled type as docker.manifest.type.
            setManifestPropertiesAsSystem(manifestCachePath, dockerRepo, PathUtils.getLastPathElement(url),
                    manifestType);

            /* if request was a HEAD, response doesn't have any entity, and we should set the headers from the head
               response that return */
            return populateResponseHeadersIfNeeded(manifestResponse, manifestDownloadResponse, manifestType);

        } catch (RepoRejectException e) {
            // force mark repo with skip download
            createManifestMarkersSkipDownloadAllowed(manifestCachePath, manifestFolder, contentType);

            log.error("Unable to download manifest '{}': '{}'", manifestPath, e.getMessage());
            log.trace("", e);

            // Any response already built is closed so its entity is released before the body-less
            // 403 below is returned.
            closeQuietly(manifestResponse);
        } catch (BinaryRejectedException e) {
            log.error("Unable to create manifest markers for '{}': '{}'", manifestPath, e.getMessage());
            log.trace("", e);

            closeQuietly(manifestResponse);
        }
        // Reached only after a RepoRejectException or BinaryRejectedException; the client gets a
        // 403 without a body.
        return errorResponse();
    }

    private void closeQuietly(@Nullable Response r) {
        // Failures while closing are only logged at debug level, so they never replace the error
        // response being returned.
        if (r != null) {
            try {
                r.close();
            } catch (Exception e) {
                log.debug("Failed to close response: " + r, e);
            }
        }
    }

    /**
     * A manifest path always has a folder holding its blobs and markers; a path with no parent
     * throws instead of returning null.
     */
    private RepoPath getFolder(RepoPath manifestPath) {
        RepoPath manifestFolder = manifestPath.getParent();
        if (manifestFolder == null) {
            throw new RuntimeException("Invalid path: " + manifestPath.toPath());
        }
        return manifestFolder;
    }

    private boolean downloadForbidden(DockerManifestResponse manifestDownloadResponse) {
        return manifestDownloadResponse.getStatus() == HttpStatus.SC_FORBIDDEN;
    }

    private Response handleForbiddenResponse(RepoPath manifestPath, RepoPath manifestFolder, String errMsg, ManifestType contentType) {
        log.warn("Unable to download manifest '{}': '{}'", manifestPath, errMsg);
        RepoPath manifestCachePath = DockerUtil.getCachePath(manifestPath);
        // The cache path is derived again here from the manifest path, so markers go to the same
        // cache folder as in the main flow.
        createManifestMarkersSkipDownloadAllowed(manifestCachePath, manifestFolder, contentType);
        return errorResponse(errMsg);
    }

    /**
     * Reads whatever manifest is already cached and creates markers from it. A
     * NullResourceStreamHandle means nothing is cached and nothing is done; any other error is
     * logged and swallowed so the caller's 403 still goes out.
     */
    private void createManifestMarkersSkipDownloadAllowed(RepoPath manifestCachePath, RepoPath manifestFolder, ManifestType contentType) {
        LocalRepo localRepository = repoService.getLocalRepository(manifestCachePath);
        try (ResourceStreamHandle handle = localRepository.getFileContent(manifestCachePath)) {
            if (handle instanceof NullResourceStreamHandle) {
                // no cached manifest content to create markers from
                return;
            }

            byte[] manifestBytes = IOUtils.toByteArray(handle.getInputStream());

            ManifestType manifestType = getManifestType(manifestBytes, contentType);
            JsonNode manifest = JacksonReader.bytesAsTree(manifestBytes);
            createManifestMarkers(manifest, manifestCachePath, manifestFolder, manifestType);
        } catch (Exception e) {
            log.error("Unable to create manifest markers", e);
        }
    }

    private Response errorResponse(String message) {
        // 403 carrying the given message as body, plus the registry API version header.
        return Response.status(HttpStatus.SC_FORBIDDEN)
                .header("Docker-Distribution-Api-Version", "registry/2.0")
                .entity(message)
                .build();
    }

    private Response errorResponse() {
        // Same 403 with the API version header but no body.
        return Response.status(HttpStatus.SC_FORBIDDEN)
                .header("Docker-Distribution-Api-Version", "registry/2.0").build();
    }

    // Detects the type from the manifest body, but an OCI Content-Type takes precedence
    private ManifestType getManifestType(byte[] manifestBytes, @Nullable ManifestType contentType) throws IOException {
        ManifestType manifestType = ManifestType.from(manifestBytes);
        // Example: if the body is detected as type A and the Content-Type is an OCI type B, B is
        // returned; if B is not OCI, A is kept and the mismatch is only logged. A null
        // Content-Type always keeps the detected type.
        if (contentType != null && !manifestType.equals(contentType)) {
            if (contentType.isOci()) {
                return contentType;
            }
            log.debug("Returned Content-Type {} differs from extracted {}", contentType, manifestType);
        }
        return manifestType;
    }

    /**
     * A cheap unlocked check runs first; only when some layer blob is missing from the manifest
     * folder is the docker_markers lock taken for the cache path, waiting up to the configured
     * timeout. If the lock is not obtained in time, nothing is done and no error is raised.
     * handleManifestMarkerFiles checks each blob again under the lock.
     */
    public void createManifestMarkers(JsonNode manifest, RepoPath manifestCachePath, RepoPath manifestFolder, @Nonnull ManifestType manifestType)
            throws IOException, RepoRejectException {
        log.debug("Checking if markers creation is required for {}", manifestCachePath);
        if (!missingManifestBlobs(manifest, manifestType, manifestFolder)) {
            log.debug("All blobs and markers exists for {}", manifestCachePath);
            return;
        }

        ConflictsGuard<String> lockingMap = getMarkersLockingMap();
        String pathToLock = manifestCachePath.toPath();
        boolean lockAcquired = false;
        try {
            log.debug("Attempting to acquire a lock for {}", pathToLock);
            long lockTimeout = ConstantValues.dockerManifestMarkerLockTimeoutMillis.getLong();
            lockAcquired = lockingMap.tryToLock(pathToLock, lockTimeout, TimeUnit.MILLISECONDS);
            if (lockAcquired) {
                handleManifestMarkerFiles(manifestCachePath, manifestType, manifest);
            }
        } catch (InterruptedException e) {
            String errorMsg = "Error occurred while acquiring lock on " + pathToLock;
            ExceptionLogUtils.debugOrWarn(log, errorMsg, e);
        } finally {
            // Unlock only what was locked; a timed-out or interrupted attempt must not release
            // another request's lock.
            if (lockAcquired) {
                lockingMap.unlock(pathToLock);
            }
        }
    }

    /**
     * New-style manifests list blobs under layers[].digest, schema1 under fsLayers[].blobSum.
     * Returns true at the first layer whose blob file is absent from the manifest folder; a type
     * with neither field, such as a list, returns false. Only the blob file itself is checked, so
     * a folder holding only .marker files still counts as missing.
     */
    public boolean missingManifestBlobs(JsonNode manifest, @Nonnull ManifestType manifestType, RepoPath manifestFolder) {
        if (manifestType.isNewManifest() && manifest.has("layers")) {
            for (JsonNode layer : manifest.get("layers")) {
                String digest = layer.get("digest").asText();
                DockerDigest blobDigest = new DockerDigest(digest);
                String blobFilename = blobDigest.filename();
                if (blobIsMissing(manifestFolder, blobFilename)) {
                    return true;
                }
            }
        } else if (manifestType.isSchema1() && manifest.has("fsLayers")) {
            for (JsonNode fsLayer : manifest.get("fsLayers")) {
                DockerDigest blobDigest = new DockerDigest(fsLayer.get("blobSum").asText());
                String blobFilename = blobDigest.filename();
                if (blobIsMissing(manifestFolder, blobFilename)) {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean blobIsMissing(RepoPath manifestFolder, String blobFileName) {
        // The blob is looked up directly under the manifest folder by its digest filename.
        RepoPath blobPath = new RepoPathImpl(manifestFolder, blobFileName);
        return !repoService.exists(blobPath);
    }

    /**
     * Returns the Docker marker file locking map
     *
     * @return - The locking map
     */
    private ConflictsGuard<String> getMarkersLockingMap() {
        // Looked up on each call. Marker creation and config copying both use this same
        // docker_markers guard, keyed by path string.
        HaAddon haAddon = ContextHelper.get().beanForType(AddonsManager.class).addonByType(HaAddon.class);
        return haAddon.getConflictsGuard("docker_markers");
    }


    /**
     * For each missing layer blob of a new-style manifest, a regular layer is searched by SHA-256
     * in the repo context and copied in, or marked when not found. A foreign layer gets a marker
     * with a urls property only when downloadUrlPatterns is non-empty and the layer lists urls;
     * otherwise it is skipped. Schema1 layers always get plain markers when missing.
     */
    public void handleManifestMarkerFiles(RepoPath manifestCachePath, ManifestType manifestType, JsonNode manifest)
            throws RepoRejectException, IOException {
        RepoPath manifestFolder = getFolder(manifestCachePath);
        log.debug("Handling missing blobs for {}", manifestCachePath);
        if (manifestType.isNewManifest()) {
            for (JsonNode layer : manifest.get("layers")) {
                String digest = getLayerDigest(layer);
                String mediaType = getLayerMediaType(layer);
                DockerDigest blobDigest = new DockerDigest(digest);
                if (blobIsMissing(manifestFolder, blobDigest.filename())) {
                    if (!DockerBlobInfo.isForeignLayer(mediaType)) {
                        // The search context is built from the cache path's repo key, so the blob
                        // search is scoped to that repository context.
                        DockerArtifactoryService repoContext = DockerUtil.createDockerRepoContext(manifestCachePath.getRepoKey());

                        String blobFilename = blobDigest.filename();
                        Artifact blob = repoContext.getWorkContext()
                                .findBlob(repoContext.getId(), blobFilename, DockerSearchBlobPolicy.SHA_256);
                        copyBlobToCache(manifestFolder, blobDigest, blob);
                    } else if (cachingForeignLayersEnabled()) {
                        JsonNode urlsJson = layer.get("urls");
                        if (urlsJson != null) {
                            createMarkerBlobWithProperty(manifestFolder, blobDigest, extractUrls(urlsJson));
                        }
                    } else {
                        log.debug("Skipping marker for foreign layer: {}", digest);
                    }
                }
            }
        } else if (manifestType.isSchema1()) {
            JsonNode fsLayers = manifest.get("fsLayers");
            for (JsonNode fsLayer : fsLayers) {
                DockerDigest blobDigest = new DockerDigest(fsLayer.get("blobSum").asText());
                createMarkerBlobIfNotExist(manifestFolder, blobDigest);
            }
        }
    }

    private String getLayerMediaType(JsonNode layer) {
        // A layer without mediaType yields an empty string, which is what isForeignLayer then
        // receives.
        return layer.has("mediaType") ? layer.get("mediaType").asText() : "";
    }

    private String getLayerDigest(JsonNode layer) {
        return layer.get("digest").asText();
    }

    /**
     * The target is the manifest folder path followed by the blob filename. When no blob was found
     * or the copy reports failure, a .marker file is left in its place.
     */
    private void copyBlobToCache(RepoPath manifestFolder, DockerDigest blobDigest, Artifact blobToCopy)
            throws IOException, RepoRejectException {
        DockerArtifactoryService repoContext = DockerUtil.createDockerRepoContext(manifestFolder.getRepoKey());
        String blobFilename = blobDigest.filename();
        String targetPath = Objects.requireNonNull(manifestFolder).toPath() + blobFilename;
        if (copyIfNotNull(blobToCopy, targetPath, repoContext)) {
            log.debug("blob {} copied to {}", blobFilename, targetPath);
        } else {
            createMarkerBlobIfNotExist(manifestFolder, blobDigest);
        }
    }

    /**
     * Returns true without copying when the found blob already lives at the target path, false
     * when no blob was found, and otherwise the result of copyToCache.
     */
    private boolean copyIfNotNull(Artifact blob, String targetPath, DockerArtifactoryService repoContext) {
        if (blob != null) {
            String sourcePath = DockerUtils.getFullPath(blob, repoContext.getWorkContext());
            if (targetPath.equals(sourcePath)) {
                return true;
            }
            log.debug("Found {} in path {}, copying over to {}", blob.getName(), sourcePath, targetPath);
            return repoContext.getWorkContext().copyToCache(sourcePath, targetPath);
        }
        return false;
    }

    /**
     * The marker is an empty file named after the digest filename plus '.marker', next to the
     * manifest. An existing marker is left untouched, so repeated calls do no extra writes; the
     * marker path is returned either way.
     */
    private RepoPath createMarkerBlobIfNotExist(RepoPath manifestFolder, DockerDigest blobDigest)
            throws RepoRejectException, IOException {
        RepoPathImpl markerRepoPath = new RepoPathImpl(manifestFolder, blobDigest.filename() + ".marker");
        if (!repoService.exists(markerRepoPath)) {
            repoService.saveFileInternal(markerRepoPath, new InternalEmptyInputStream());
        }
        return markerRepoPath;
    }

    private boolean cachingForeignLayersEnabled() {
        // Foreign-layer caching is switched on purely by having at least one download URL pattern
        // configured.
        return CollectionUtils.isNotEmpty(this.downloadUrlPatterns);
    }

    private List<String> extractUrls(@Nonnull JsonNode urlsJson) {
        // textValue gives null for any non-text array entry, so such entries appear as null in the
        // list.
        return StreamSupport.stream(urlsJson.spliterator(), false)
                .map(JsonNode::textValue)
                .collect(Collectors.toList());
    }

    /**
     * The urls property is written as system, so it does not depend on the requesting user's
     * permission to annotate the marker.
     */
    private void createMarkerBlobWithProperty(RepoPath manifestFolder, DockerDigest blobDigest, List<String> urls)
            throws RepoRejectException, IOException {
        RepoPath markerRepoPath = createMarkerBlobIfNotExist(manifestFolder, blobDigest);
        Properties properties = new PropertiesImpl();
        properties.putAll("urls", urls);
        securityService.doAsSystem(() -> propertiesService.setProperties(markerRepoPath, properties, false));
    }

    /**
     * When no conversion happened, every header entry from the upstream download is copied onto
     * the response with putSingle, which overwrites same-named headers set by manifestResponse and
     * keeps the last value per name. A converted response keeps its own headers, since the
     * upstream ones describe the original manifest.
     */
    private Response populateResponseHeadersIfNeeded(Response schemaResponse, DockerManifestResponse downloadResponse,
            ManifestType manifestType) {
        if (schemaConversionWasMade(schemaResponse, manifestType)) {
            return schemaResponse;
        }

        for (Map.Entry<String, Object> entry : downloadResponse.getHeaders().entries()) {
            schemaResponse.getHeaders().putSingle(entry.getKey(), entry.getValue());
        }
        return schemaResponse;
    }

    /**
     * Detects conversion by comparing the response's first Content-Type value with the manifest
     * type; manifestResponse stores the ManifestType object itself as that value, so an
     * unconverted response compares equal. A missing Content-Type counts as not converted.
     */
    private boolean schemaConversionWasMade(Response schemaResponse, ManifestType manifestType) {
        List<Object> contentTypeHeaders = schemaResponse.getHeaders().get(HttpHeaders.CONTENT_TYPE);
        if (CollectionUtils.isEmpty(contentTypeHeaders)) {
            log.warn("Manifest response does not contain {} header", HttpHeaders.CONTENT_TYPE);
            return false;
        }
        return !manifestType.equals(schemaResponse.getHeaders().get(HttpHeaders.CONTENT_TYPE).getFirst());
    }

    public boolean downloadMaxManifestRequestsReached(DockerManifestResponse manifestDownloadResponse) {
        // Either a 429 status or a status message containing 'Too Many Requests', in any letter
        // case, counts as rate limited.
        return manifestDownloadResponse.getStatus() == Response.Status.TOO_MANY_REQUESTS.getStatusCode() ||
                StringUtils.containsIgnoreCase(manifestDownloadResponse.getStatusMessage(),
                        Response.Status.TOO_MANY_REQUESTS.getReasonPhrase());
    }

    /**
     * Writes docker.repoName, docker.manifest and docker.manifest.type on the cache path, saving
     * only when a helper reports that at least one value changed, so an unchanged manifest causes
     * no property write. Runs as system.
     */
    public void setManifestPropertiesAsSystem(RepoPath manifestCachePath, String dockerRepo, String tagName,
            ManifestType manifestType) {
        securityService.doAsSystem(() -> {
            Properties properties = propertiesService.getProperties(manifestCachePath);
            boolean isRepoPropAdded = DockerUtil.replaceOrAddPropValueIfNotExist(properties, "docker.repoName", dockerRepo);
            boolean isManifestPropAdded = DockerUtil.replaceOrAddPropValueIfNotExist(properties, "docker.manifest", tagName);
            boolean isManifestTypePropAdded = DockerUtil.replaceOrAddPropValueIfNotExist(properties, "docker.manifest.type",
                    manifestType.toString());

            if (isRepoPropAdded || isManifestPropAdded || isManifestTypePropAdded) {
                propertiesService.setProperties(manifestCachePath, properties, false);
            }
        });
    }

    /**
     * Serves the cached manifest when the remote registry rate-limits the manifest download.
     */
    private Response handleTooManyRequestsOnManifestDownload(String dockerRepo, String tag, String url,
            RepoResource manifestHeadResource, ManifestType contentType) throws IOException {
        RepoPath manifestPath = null;
        RepoPath manifestCachePath = null;
        try {
            // Only a RemoteRepoResource knows its cached counterpart; any other head resource, no
            // cached copy, or no readable bytes ends in the upstream rate-limit response at the
            // bottom.
            if (manifestHeadResource instanceof RemoteRepoResource) {
                RepoResource cachedResource = ((RemoteRepoResource) manifestHeadResource).getCorrespondingCachedResource();
                if (cachedResource != null) {
                    manifestCachePath = cachedResource.getRepoPath();
                    // The cache path is used both as the manifest path and as the marker location,
                    // since no freshly downloaded path exists in this branch.
                    manifestPath = manifestCachePath;
                    log.debug("Cached manifest found in {}", manifestPath);

                    // Reads the cached bytes and unexpires the cache entry, so later requests can
                    // use it without contacting upstream.
                    byte[] manifestBytes = unexpireManifestAndGetCachedBytes(url, manifestPath, cachedResource);
                    if (manifestBytes != null) {
                        JsonNode manifest = JacksonReader.bytesAsTree(manifestBytes);
                        ManifestType manifestType = getManifestType(manifestBytes, contentType);
                        Response manifestResponse = handleManifestSchema(manifestBytes, manifest, manifestPath,
                                manifestCachePath.getParent(), manifestType, dockerRepo, tag);
                        log.trace("Creating markers for cached manifest: {}", manifestCachePath);
                        // The parent of the cache path serves as the manifest folder, matching
                        // where the cached manifest actually lives.
                        createManifestMarkers(manifest, manifestCachePath, manifestCachePath.getParent(), manifestType);
                        log.trace("Manifest {} '{}' found in cache and downloaded successfully", repoKey, url);
                        setManifestPropertiesAsSystem(manifestCachePath, dockerRepo, PathUtils.getLastPathElement(url),
                                manifestType);

                        if (schemaConversionWasMade(manifestResponse, manifestType)) {
                            return manifestResponse;
                        }

                        // Only Last-Modified from the cached entry is added; upstream headers are
                        // not copied because the upstream response was a 429.
                        addHeadersOnFallbackResponse(cachedResource, manifestResponse);
                        return manifestResponse;
                    }
                }
            }
        } catch (RepoRejectException e) {
            // force mark repo with skip download
            createManifestMarkersSkipDownloadAllowed(manifestCachePath, manifestCachePath.getParent(), contentType);

            log.error("Unable to download manifest '{}': '{}'", manifestPath, e.getMessage());
            log.trace("", e);
            // Storage rejection while serving the fallback yields a body-less 403 rather than the
            // rate-limit response.
            return errorResponse();
        } catch (BinaryRejectedException e) {
            log.error("Unable to create manifest markers for '{}': '{}'", manifestPath, e.getMessage());
            log.trace("", e);
            return errorResponse();
        }

        // No usable cached copy: the client sees the upstream rate limit with the remote message.
        return handleMaxRequestsResponse(RATE_LIMIT_FROM_REMOTE);
    }

    /**
     * The cache repository is looked up by adding '-cache' to the repo key; when none exists, null
     * is returned and the caller answers 429. Bytes are read fully before the entry is unexpired,
     * while the stream handle is still open.
     */
    private byte[] unexpireManifestAndGetCachedBytes(String url, RepoPath manifestPath, RepoResource cachedResource)
            throws IOException, RepoRejectException {
        byte[] manifestBytes = null;
        LocalRepo localRepo = repoService.localFederatedOrCachedRepositoryByKey(repoKey + "-cache");
        if (localRepo != null) {
            DownloadRequestContext downloadRequestContext = createManifestDownloadRequest(manifestPath, url);
            try (ResourceStreamHandle resourceStreamHandle = localRepo.getResourceStreamHandle(downloadRequestContext, cachedResource)) {
                manifestBytes = IOUtils.toByteArray(resourceStreamHandle.getInputStream());
                log.debug("Unexpire resource: {}", manifestPath);
                repoService.unexpireIfExists(localRepo, manifestPath.getPath());
            }
        }
        return manifestBytes;
    }

    /**
     * Decides on conversion before building the plain response. A new-style manifest is converted
     * to schema1 when shouldConvertToSchema1 says so; otherwise a marker for its config blob is
     * created. A Schema2List is converted with the list converter under the same rule. An
     * IOException during conversion is logged and the unconverted manifest is returned;
     * RepoRejectException propagates.
     */
    @VisibleForTesting
    Response handleManifestSchema(byte[] manifestBytes, JsonNode manifest, RepoPath manifestPath,
            RepoPath manifestFolder, ManifestType manifestType, String dockerRepo, String tag) throws RepoRejectException {
        try {
            DockerSchemaProvider dockerSchemaProvider = createDockerSchemaProvider(manifestPath);
            if (manifestType.isNewManifest()) {
                DockerDigest configDigest = new DockerDigest(
                        manifest.get("config").get("digest").asText());

                if (shouldConvertToSchema1(manifestType)) {
                    return convertSchema2To1(dockerSchemaProvider, manifestBytes, manifest, configDigest,
                            manifestPath, manifestFolder, manifestType, dockerRepo, tag);
                }

                // Reached only when no conversion happens, so a converted manifest gets no config
                // marker here.
                createConfigMarker(manifestFolder, configDigest);
            } else if (ManifestType.Schema2List.equals(manifestType)) {
                if (shouldConvertToSchema1(ManifestType.Schema2List)) {
                    return convertSchema2ListToSchema1(dockerSchemaProvider, manifestBytes, dockerRepo, tag);
                }
            }
        } catch (IOException e) {
            String errorMsg = "Error Converting manifest " + manifestPath + " to version 1, returning schema version 2.";
            ExceptionLogUtils.debugOrWarn(log, errorMsg, e);
        }
        return manifestResponse(manifestBytes, manifestPath, manifestType);
    }

    private DockerSchemaProvider createDockerSchemaProvider(RepoPath manifestPath) {
        LocalRepo repo = repoService.localFederatedOrCachedRepositoryByKey(manifestPath.getRepoKey());
        String cacheKey = repo == null ? "" : repo.getKey();
        return new DockerSchemaProvider(DockerUtil.createDockerRepoContext(cacheKey));
    }

    /**
     * OCI types are never converted. Otherwise conversion happens exactly when the type is absent
     * from the client's Accept set, so an empty set converts every non-OCI schema2 manifest or
     * list. Example: Accept lists only schema1 and upstream returns Schema2, so the result is
     * true.
     */
    private boolean shouldConvertToSchema1(ManifestType currentManifestType) {
        if (currentManifestType.isOci()) return false;

        for (ManifestType mediaType : acceptHeaders) {
            if (currentManifestType.equals(mediaType)) {
                return false;
            }
        }
        return true;
    }

    /**
     * The config blob is looked up next to the manifest under this repo key; conversion needs its
     * bytes, and without them the original schema2 response is returned.
     */
    private Response convertSchema2To1(DockerSchemaProvider dockerSchemaProvider, byte[] manifestBytes,
            JsonNode manifest, DockerDigest configDigest, RepoPath manifestPath, RepoPath manifestFolder,
            ManifestType manifestType, String dockerRepo, String tag) throws RepoRejectException, IOException {
        log.info("Converting manifest schema2 to schema1 for repo '{}' and tag '{}' in repo '{}'", dockerRepo, tag, repoKey);
        RepoPath configBlobPath = new RepoPathImpl(repoKey, manifestFolder.getPath() + "/" + configDigest.filename());

        byte[] configBytes = getConfigBlob(configBlobPath, dockerRepo, configDigest, dockerSchemaProvider);
        if (configBytes == null) {
            log.warn("Error Converting manifest {} to version 1, returning schema version 2.", manifestPath);
            return manifestResponse(manifestBytes, manifestPath, manifestType);
        }

        return dockerSchemaProvider.convertSchema2ToSchema1(dockerRepo, tag, configBytes, manifest, manifestPath.getPath());
    }

    /**
     * Download the manifest config blob, falling back to a config blob found in another repository.
     *
     * @param configBlobPath The manifest config blob path
     * @param dockerRepo     The docker repo name
     * @param configDigest   The manifest config digest
     * @return The configuration blob bytes
     */
    private byte[] getConfigBlob(RepoPath configBlobPath, String dockerRepo, DockerDigest configDigest, DockerSchemaProvider dockerSchemaProvider)
            throws RepoRejectException {
        try {
            // Config requests use GET and send no Accept types; the URL targets the remote blob
            // endpoint for the config digest.
            DownloadRequestContext configDownloadRequest = createConfigDownloadRequest(configBlobPath,
                    DockerUtil.downloadBlobUrl(dockerRepo, configDigest, projectId));
            RemoteRepo remoteRepo = repoService.remoteRepositoryByKey(configBlobPath.getRepoKey());
            RepoResource configResource = remoteRepo.getInfo(configDownloadRequest);
            // Found: the bytes are read through the repository's stream handle, then a digest
            // property is written on the blob's cache path.
            if (configResource.isFound()) {
                try (ResourceStreamHandle handle = repoService.getResourceStreamHandle(configDownloadRequest, remoteRepo, configResource)) {
                    byte[] configBytes = getBytes(handle);
                    setBlobPropertiesAsSystem(configBlobPath, configDigest);
                    return configBytes;
                }
            }

            log.warn("Could not download configuration blob with digest {} from remote endpoint", configDigest);
            // Fallback: the schema provider looks for a blob with the same filename elsewhere; it
            // is copied into this repo's cache path and then read back from its original location.
            Artifact configBlob = dockerSchemaProvider.fetchConfigGlobally(dockerRepo, configDigest.filename());
            if (configBlob == null) {
                return null;
            }

            RepoPath cacheBlobPathCache = InternalRepoPathFactory.cacheRepoPath(configBlobPath);
            copyManifestConfigToCache(cacheBlobPathCache, configDigest, configBlob);
            setBlobPropertiesAsSystem(cacheBlobPathCache, configDigest);
            // Bytes come from the source artifact's location, not from the cache copy, so the
            // returned config does not depend on the copy having succeeded.
            try (ResourceStreamHandle handle = repoService
                    .getResourceStreamHandle(RepoPathFactory.create(configBlob.getRepoId(), configBlob.getPath()));
                 InputStream manifestStream = handle.getInputStream()) {
                return IOUtils.toByteArray(manifestStream);
            }
        } catch (IOException e) {
            String errorMsg = "Could not find configuration blob with digest " + configDigest;
            // An IOException at any step is logged and treated like a missing config, giving null;
            // RepoRejectException propagates to the caller.
            ExceptionLogUtils.debugOrError(log, errorMsg, e);
            return null;
        }
    }

    private byte[] getBytes(ResourceStreamHandle handle) throws IOException {
        return IOUtils.toByteArray(handle.getInputStream());
    }

    /**
     * Stores the digest as a property named by its algorithm with the hex as value, for example
     * sha256 set to the hex string, on the cache path; saved only when it changed.
     * getManifestDigest reads the same sha256 property.
     */
    private void setBlobPropertiesAsSystem(RepoPath blobPath, DockerDigest digest) {
        securityService.doAsSystem(() -> {
            RepoPath cacheBlobPath = DockerUtil.getCachePath(blobPath);
            Properties properties = propertiesService.getProperties(cacheBlobPath);
            if (DockerUtil.replaceOrAddPropValueIfNotExist(properties, digest.getAlg(), digest.getHex())) {
                propertiesService.setProperties(cacheBlobPath, properties, false);
            }
        });
    }

    /**
     * Check, lock, check again: the unlocked exists call avoids locking in the common case, and
     * the second check under the lock keeps two concurrent requests from both copying. A lock
     * timeout or interruption skips the copy without failing.
     */
    private void copyManifestConfigToCache(RepoPath configBlobPath, DockerDigest configDigest, Artifact configBlob)
            throws IOException, RepoRejectException {
        if (!repoService.exists(configBlobPath)) {
            ConflictsGuard<String> lockingMap = getMarkersLockingMap();
            String pathToLock = configBlobPath.toPath();
            boolean lockAcquired = false;
            try {
                log.debug("Attempting to acquire a lock for {}", pathToLock);
                long lockTimeout = ConstantValues.dockerManifestMarkerLockTimeoutMillis.getLong();
                lockAcquired = lockingMap.tryToLock(pathToLock, lockTimeout, TimeUnit.MILLISECONDS);
                if (lockAcquired && !repoService.exists(configBlobPath)) {
                    copyBlobToCache(getFolder(configBlobPath), configDigest, configBlob);
                }
            } catch (InterruptedException e) {
                String errorMsg = "Error occurred while acquiring lock on " + pathToLock;
                ExceptionLogUtils.debugOrWarn(log, errorMsg, e);
            } finally {
                if (lockAcquired) {
                    lockingMap.unlock(pathToLock);
                }
            }
        }
    }

    /**
     * The body is the bytes as received or cached, and Content-Type holds the ManifestType object
     * itself, which schemaConversionWasMade relies on. When getManifestDigest returns null, the
     * JAX-RS builder leaves the digest header out.
     */
    private Response manifestResponse(byte[] manifestBytes, RepoPath manifestPath, ManifestType manifestType) {
        return Response.ok(manifestBytes)
                .header("Docker-Distribution-Api-Version", "registry/2.0")
                .header("Docker-Content-Digest", getManifestDigest(manifestPath, manifestType))
                .header(HttpHeaders.CONTENT_TYPE, manifestType)
                .build();
    }

    /**
     * For non-schema1 types on a SHA-256-ready database, the digest is the stored file's SHA-256
     * checksum. Otherwise the sha256 property is used, giving 'sha256:' followed by its value, and
     * null when it is blank.
     */
    private String getManifestDigest(RepoPath manifestPath, ManifestType manifestType) {
        RepoPath manifestCachePath = DockerUtil.getCachePath(manifestPath);

        if (!shouldUseDigestFromProp(manifestType) && StorageContextHelper.get().beanForType(InternalDbService.class).isSha256Ready()) {
            return "sha256:" + repoService.getFileInfo(manifestCachePath).getSha2();
        }

        Properties properties = propertiesService.getProperties(manifestCachePath);
        String sha256 = properties.getFirst("sha256");
        if (StringUtils.isNotBlank(sha256)) {
            return "sha256:" + sha256;
        }
        return null;
    }

    private boolean shouldUseDigestFromProp(@Nonnull ManifestType manifestType) {
        // schema1 digests are read from the sha256 property
        return manifestType.isSchema1();
    }

    /**
     * Create a marker for the manifest config blob, to use it for upcoming requests.
     *
     * @param manifestFolder       The manifest folder path
     * @param configDigest         The manifest config digest
     */
    private void createConfigMarker(RepoPath manifestFolder, DockerDigest configDigest) throws IOException, RepoRejectException {
        RepoPathImpl configRepoPath = new RepoPathImpl(manifestFolder, configDigest.filename());
        // The config blob itself is checked first; createMarkerBlobIfNotExist then checks the
        // .marker file, so neither the blob nor its marker is written twice.
        if (!repoService.exists(configRepoPath)) {
            createMarkerBlobIfNotExist(manifestFolder, configDigest);
        }
    }

    private Response convertSchema2ListToSchema1(DockerSchemaProvider dockerSchemaProvider, byte[] manifestBytes, String dockerRepo, String tag)
            throws IOException {
        log.info("Converting manifest list to schema1 for repo '{}' and tag '{}' in repo '{}'", dockerRepo, tag, repoKey);
        // The list conversion works on the raw list bytes and needs no config blob, unlike the
        // single-manifest conversion.
        return dockerSchemaProvider.convertSchema2ListToSchema1(dockerRepo, tag, manifestBytes);
    }

    private void addHeadersOnFallbackResponse(RepoResource manifestCachedResource, Response manifestResponse) {
        MultivaluedMap<String, Object> responseHeaders = manifestResponse.getHeaders();
        // Formatted as an HTTP date, replacing any Last-Modified already present on the response.
        String formattedDate = DateUtils.formatDate(new Date(manifestCachedResource.getLastModified()));
        responseHeaders.putSingle(HttpHeaders.LAST_MODIFIED, formattedDate);
    }

    private byte[] getManifestBytes(RepoPath manifestPath, String url, DockerManifestResponse response) {
        // Only a 200 carries a usable body here because 304, 403 and 429 were handled earlier; any
        // other status throws a RuntimeException that returnResponseGettingManifest does not
        // catch, so getManifest's generic handler logs it and returns null.
        if (response.getStatus() != HttpStatus.SC_OK) {
            throw new RuntimeException("Failed to download manifest: " + manifestPath.toPath() + " at url: " + url + " status: " + response.getStatus());
        }
        byte[] manifestBytes = response.getResultAsByteArray();
        assertManifestBytes(manifestBytes, manifestPath);
        return manifestBytes;
    }

    private Response notModifiedResponse() {
        return Response.status(HttpStatus.SC_NOT_MODIFIED).header("Docker-Distribution-Api-Version", "registry/2.0").build();
    }

    private void assertManifestBytes(byte[] manifestBytes, RepoPath manifestPath) {
        // A 200 with no collected body is treated the same way as a failed status: a
        // RuntimeException reaches getManifest's generic handler.
        if (manifestBytes == null) {
            throw new RuntimeException("Null manifest bytes  " + manifestPath);
        }
    }

    private RepoPath getPath(RepoPath manifestPath) {
        // Keeps the relative path but places it under this handler's repo key, whatever key the
        // given path had.
        return RepoPathFactory.create(repoKey, manifestPath.getPath());
    }

    /**
     * When DockerUtil classifies the download as blocked, the first non-null value of each header
     * in DockerUtil.BLOCKED_HEADERS_LIST present on the response is forwarded into the
     * blocked-resource error together with the status message; null means not blocked.
     */
    @Nullable
    private Response getManifestBlockedByXRayOrCuration(DockerManifestResponse manifestDownloadResponse, String tag, String dockerRepo) {
        if (DockerUtil.isManifestBlockedByXRayOrCuration(manifestDownloadResponse)) {
            Map<String, Object> extraHeaders = new HashMap<>();
            for (String blockedHeader : DockerUtil.BLOCKED_HEADERS_LIST) {
                if (manifestDownloadResponse.getHeaders().containsKey(blockedHeader)) {
                    extraHeaders.put(blockedHeader, manifestDownloadResponse.getHeaders().get(blockedHeader)
                            .stream()
                            .filter(Objects::nonNull)
                            .findFirst()
                            .orElse(null));
                }
            }
            return DockerV2Errors.blockedResource(dockerRepo, tag, manifestDownloadResponse.getStatusMessage(), extraHeaders);
        }
        return null;
    }
}
