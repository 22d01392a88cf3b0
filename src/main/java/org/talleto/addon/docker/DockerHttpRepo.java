/*
 * Serves Docker content for a remote HTTP repository, mainly by choosing which cached manifest
 * answers a request and by fetching registry auth tokens. getInfoFromCache sends manifest paths
 * either to a digest search over the "<repoKey>-cache" repository or to a tag lookup. The tag
 * lookup swaps between manifest.json and list.manifest.json according to the client's Accept
 * headers and, for smart remotes, also tries a "library/" prefixed path. Other paths go straight
 * to the local cache repo. By-path cache lookups build an internal GET download request under this
 * repo's key and ask the local cache repo for it. Token fetching uses a second HTTP client,
 * created lazily on first use and released in destroy.
 */
package org.talleto.addon.docker;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.annotations.VisibleForTesting;

import jakarta.annotation.Nonnull;
import jakarta.ws.rs.core.Response;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Objects;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.talleto.addon.AddonsManager;
import org.talleto.addon.docker.repomd.DockerArtifactoryService;
import org.talleto.addon.docker.repomd.DockerPackageWorkContext;
import org.talleto.addon.docker.rest.DockerTokenCacheKey;
import org.talleto.addon.docker.util.v2.DockerUtil;
import org.talleto.api.config.CentralConfigService;
import org.talleto.api.jackson.JacksonReader;
import org.talleto.api.repo.ResearchService;
import org.talleto.api.request.InternalArtifactoryRequest;
import org.talleto.api.request.InternalRequestFactory;
import org.talleto.common.ConstantValues;
import org.talleto.common.crypto.CryptoHelper;
import org.talleto.common.home.ArtifactoryHome;
import org.talleto.descriptor.repo.HttpRepoDescriptor;
import org.talleto.download.RateLimiterException;
import org.talleto.fs.RepoResource;
import org.talleto.model.RemoteRepoConfig;
import org.talleto.model.common.RepoPathImpl;
import org.talleto.repo.HttpRepo;
import org.talleto.repo.RemoteRepo;
import org.talleto.repo.RepoPath;
import org.talleto.repo.RepoPathFactory;
import org.talleto.repo.service.InternalRepositoryService;
import org.talleto.request.DownloadRequestContext;
import org.talleto.request.InternalRequestContext;
import org.talleto.resource.ExpiredRepoResource;
import org.talleto.resource.UnfoundRepoResource;
import org.talleto.schedule.monitor.OnlineMonitorService;
import org.talleto.throtlling.generic.rrl.service.IRequestRateLimiterService;
import org.talleto.util.StreamUtils;
import org.jfrog.client.http.CloseableHttpClientDecorator;
import org.jfrog.client.util.PathUtils;
import org.jfrog.common.ExceptionLogUtils;
import org.jfrog.repomd.Artifact;
import org.jfrog.repomd.docker.manifest.ManifestType;
import org.jfrog.repomd.docker.v2.model.DockerDigest;
import org.jfrog.repomd.docker.v2.rest.handler.DockerSearchHelper;
import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DockerHttpRepo extends HttpRepo {
    private static final Logger log = LoggerFactory.getLogger(DockerHttpRepo.class);

    /**
     * Dedicated client for token requests; it stays null until getTokenClient first runs, and it
     * is volatile so the double-checked creation there publishes a fully built client to other
     * threads.
     */
    private volatile CloseableHttpClient tokenClient;

    DockerHttpRepo(HttpRepoDescriptor descriptor,
                   RemoteRepoConfig repoConfig,
                   InternalRepositoryService repositoryService,
                   AddonsManager addonsManager,
                   ResearchService researchService,
                   RemoteRepo oldRemoteRepo,
                   OnlineMonitorService onlineMonitorService,
                   CentralConfigService configService,
                   IRequestRateLimiterService rateLimiterService) {
        super(descriptor, repoConfig, repositoryService, addonsManager, researchService, oldRemoteRepo, onlineMonitorService, configService, rateLimiterService);
    }

    @Override
    public void init(boolean existenceValidated) {
        super.init(existenceValidated);
    }

    @Override
    public void close() {
        super.close();
        // Only the decorator's close callback runs here; the token client itself is closed in
        // destroy.
        if (tokenClient instanceof CloseableHttpClientDecorator) {
            ((CloseableHttpClientDecorator) tokenClient).onClose();
        }
    }

    @Override
    public void destroy() {
        super.destroy();
        // Null when no token was ever requested, since the client is created only on demand.
        if (tokenClient != null) {
            StreamUtils.close(tokenClient);
        }
    }

    /**
     * Picks one of three lookups: a digest search when the search-by-digest flag is on and the
     * manifest's parent is a digest directory, a tag lookup for any other manifest path, and a
     * plain local cache lookup for everything else. The result may be an UnfoundRepoResource.
     */
    public RepoResource getInfoFromCache(InternalRequestContext context) {
        String resourcePath = context.getResourcePath();
        // We need to check if the search by digest feature is enabled
        // to connect it with the cache
        boolean isSearchByDigestEnabled = ConstantValues.dockerRemoteCacheSearchByDigestEnabled.getBoolean();
        if (DockerUtil.isManifestPath(resourcePath)) {
            // We handle the manifest path case carefully because of the
            // most complicated case in this function
            if (isSearchByDigestEnabled && DockerUtil.isDigestDirectory(PathUtils.getParent(resourcePath))) {
                // This is the case when the manifest path is in the format of
                // <DOCKER_IMAGE_NAME>/manifest/sha256:<HASHED_BY_SHA256_MANIFEST_DIGEST>
                // Here we try to find exact manifest in the cache by the digest.
                log.trace("Searching manifest in remote cache by digest for '{}'", resourcePath);
                return getInfoFromCacheByDigest(context);
            }
            // When the feature is disabled or it is a manifest that is not in digest format,
            // we search for the manifest in the cache by tag.
            log.trace("Searching manifest in remote cache by tag for '{}'", resourcePath);
            return getInfoFromCacheByTag(context);
        }
        // In the case that it isn't even a manifest file in the format
        // <DOCKER_IMAGE_NAME>/manifest/<ANYTHING>
        // we are just trying to get it in the super way.
        log.trace("Not a manifest download request, trying to serve from local cache in '{}'", resourcePath);
        return getLocalCacheRepo().getInfo(context);
    }

    @Override
    protected HttpRequestInterceptor getHttpRequestInterceptor() {
        // The parent's interceptor is used only when the preemptive-auth flag is set and the repo
        // has content synchronisation enabled; in every other case null is returned in its place.
        if (ConstantValues.dockerPreemptiveAuthOnSmartReposEnabled.getBoolean() && isSmartRemote()) {
            log.debug("Preemptive authentication is enabled for smart remote docker repo '{}'", getKey());
            return super.getHttpRequestInterceptor();
        }
        return null;
    }

    /**
     * Wraps the given key, as a repo-root path, in a Docker work context and service; the digest
     * search passes "<repoKey>-cache" here.
     */
    private DockerArtifactoryService createDockerRepoContext(String repoKey) {
        RepoPath repoPath = RepoPathFactory.create(repoKey);
        DockerPackageWorkContext context = new DockerPackageWorkContext(repoPath);
        return new DockerArtifactoryService(context, repoKey);
    }

    /**
     * This function intend to get the manifest from the cache by its digest.
     * 1. We make a search in the cache for the manifest file by the digest.
     * 2. Invoke the getInfo function for exact artifact path that we got from the search.
     * In that function we check in the file system if the file with the path exist.
     * 3. An expired resource is unwrapped and its wrapped resource is returned.
     * If nothing is found, the manifest is looked up by its request path.
     **/
    private RepoResource getInfoFromCacheByDigest(InternalRequestContext context) {
        String resourcePath = context.getResourcePath();
        try {
            Optional<Artifact> optionalArtifact = searchManifestInRemoteCacheBySha256(context);
            if (optionalArtifact.isPresent()) {
                Artifact manifestCacheArtifact = optionalArtifact.get();
                log.trace("Found manifest in '{}'", manifestCacheArtifact.getPath());
                // Looks up the found artifact's own path rather than the request path, through a
                // GET download request built for this repo.
                RepoResource cachedResource = getInfo(manifestCacheArtifact.getPath(), context);
                // An expired entry is returned unwrapped instead of falling through to the
                // request-path lookup below.
                if (cachedResource instanceof ExpiredRepoResource expiredRepoResource) {
                    log.trace("Returning manifest expired resource from '{}'", cachedResource.getRepoPath().getPath());
                    return expiredRepoResource.getWrappedResource();
                }
                if (cachedResource.isFound()) {
                    log.trace("Returning manifest resource from '{}'", cachedResource.getRepoPath().getPath());
                    return cachedResource;
                }
            }
        } catch (Exception e) {
            String errorMsg = "Could not get manifest by digest in " + resourcePath + " from cache because of the following:";
            ExceptionLogUtils.debugOrWarn(log, errorMsg, e);
        }
        log.trace("Manifest was not found by its digest, searching it by repoPath in '{}'", resourcePath);
        // Also reached when the search finds nothing or the found resource reports isFound false.
        return getLocalCacheRepo().getInfo(context);
    }

    private RepoResource getInfoFromCacheByTag(InternalRequestContext context) {
        // A hit on the exact requested path wins before any Accept header is considered.
        RepoResource cachedResource = getLocalCacheRepo().getInfo(context);
        if (resourceFound(cachedResource)) {
            log.trace("Returning cached manifest resource from '{}'", cachedResource.getRepoPath().getPath());
            return cachedResource;
        }
        String repoPath = context.getResourcePath();
        // The list check needs an Accept value exactly equal to the Schema2List type string, while
        // the new-manifest check takes any value that ManifestType.from classifies as a new
        // manifest.
        boolean acceptListManifest = acceptManifestType(context, ManifestType.Schema2List);
        boolean acceptNewManifest = acceptNewManifest(context);
        String fileName = RepoPathFactory.create(repoPath).getName();
        // A client asking for list.manifest.json that accepts a newer single manifest is given the
        // sibling manifest.json, e.g. "img/1.0/list.manifest.json" is looked up as
        // "img/1.0/manifest.json"; it is returned only if its MIME type maps to an accepted type,
        // with an unrecognised type treated as Schema2.
        if (fileName.equals("list.manifest.json") && acceptNewManifest) {
            RepoResource manifestResource = getManifestInfo(repoPath, context);
            if (resourceFound(manifestResource)) {
                ManifestType manifestType = ManifestType.fromExactMatch(manifestResource.getMimeType());
                if(acceptManifestType(context, Objects.requireNonNullElse(manifestType, ManifestType.Schema2))) {
                    log.trace("Returning manifest resource from '{}'", manifestResource.getRepoPath().getPath());
                    return manifestResource;
                }
            }
        } else if (fileName.equals("manifest.json") && acceptListManifest) {
            // Reached for a manifest.json request from a client that accepts Schema2List; the
            // list.manifest.json sibling is tried and, on a miss, its unfound result replaces
            // cachedResource.
            cachedResource = getManifestListInfo(context);
            if (resourceFound(cachedResource)) {
                log.trace("Returning fat manifest resource from '{}'", cachedResource.getRepoPath().getPath());
                return cachedResource;
            }
        }
        // For smart remote repos the manifest may also be stored under library/<repoPath>;
        // if that folder exists, it is looked up there as well
        String manifestLibraryPath = getLibraryPath(repoPath);
        // Needs both a smart remote and an existing parent folder of the library path in this
        // repo; otherwise the result so far, found or not, is returned.
        if (shouldHandleSmartRemote(manifestLibraryPath)) {
            cachedResource = handleSmartRemote(context, cachedResource, repoPath, acceptNewManifest, manifestLibraryPath);
        }
        return cachedResource;
    }

    /**
     * Searches the "<repoKey>-cache" repository for a manifest with the digest taken from the
     * request path, scoped to the image name that PathUtils.getAncesstor(resourcePath, 2) yields.
     */
    private Optional<Artifact> searchManifestInRemoteCacheBySha256(InternalRequestContext context) {
        String resourcePath = context.getResourcePath();
        DockerArtifactoryService dockerService = createDockerRepoContext(context.getRepoKey() + "-cache");
        String digestValue = DockerUtil.retrieveDigestFromPath(resourcePath);
        DockerDigest digest = new DockerDigest(digestValue);
        String dockerImage = PathUtils.getAncesstor(resourcePath, 2);
        log.trace("Searching manifest in remote cache repo '{}' by digest '{}' in image '{}'", context.getRepoKey(), digestValue, dockerImage);
        return DockerSearchHelper.searchManifestBySha256(dockerService, dockerImage, digest, false);
    }

    // Looks up the manifest (or manifest list) under the library path of a smart remote repo
    protected RepoResource handleSmartRemote(InternalRequestContext context, RepoResource cachedResource, String repoPath,
                                           boolean acceptNewManifest, String manifestLibraryPath) {
        // The list.manifest.json check must come first, because a path ending in
        // list.manifest.json also ends in manifest.json; a plain manifest.json is looked up only
        // at the library path, and paths with neither ending return cachedResource unchanged.
        if (repoPath.endsWith("list.manifest.json")) {
            cachedResource = getManifestInfo(context, manifestLibraryPath, acceptNewManifest);
        } else if (repoPath.endsWith("manifest.json")) {
            cachedResource = getInfo(manifestLibraryPath, context);
        }
        return cachedResource;
    }

    @Nonnull
    @Override
    protected UnfoundRepoResource returnUnfoundResource(RepoPath repoPath, CloseableHttpResponse response) {
        int statusCode = response.getStatusLine().getStatusCode();
        // If the response status code for a manifest is 429 (aka too many requests), we return an UnfoundRepoResource
        // that keeps the 429 status code and reason phrase.
        if (statusCode == Response.Status.TOO_MANY_REQUESTS.getStatusCode() && (repoPath.getName().equals("manifest.json") || repoPath.getName().equals("list.manifest.json"))) {
            return new UnfoundRepoResource(repoPath, response.getStatusLine().getReasonPhrase(), statusCode);
        }
        // Any other status, or a 429 for a file other than the two manifest names, gets the
        // parent's handling.
        return super.returnUnfoundResource(repoPath, response);
    }

    /**
     * True as soon as one Accept value is classified as a new manifest type; a missing header
     * gives false. Each value is passed whole to ManifestType.from.
     */
    private boolean acceptNewManifest(InternalRequestContext context) {
        Enumeration<String> acceptHeaders = context.getRequest().getHeaderValues("Accept");
        if (acceptHeaders != null) {
            for (Iterator<String> headers = acceptHeaders.asIterator(); headers.hasNext();) {
                String acceptHeader = headers.next();
                if (ManifestType.from(acceptHeader).isNewManifest()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Needs an Accept value equal, as a whole string, to manifestType.toString(); a value with
     * extra parameters or several comma-joined types does not match.
     */
    private boolean acceptManifestType(InternalRequestContext context, ManifestType manifestType) {
        Enumeration<String> acceptHeaders = context.getRequest().getHeaderValues("Accept");
        if (acceptHeaders != null) {
            for (Iterator<String> headers = acceptHeaders.asIterator(); headers.hasNext(); ) {
                String acceptHeader = headers.next();
                if (manifestType.toString().equals(acceptHeader)) {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean resourceFound(RepoResource cachedResource) {
        // Anything that is not an UnfoundRepoResource counts as found, including an expired
        // resource; this is a type check only, unlike isFound().
        return !(cachedResource instanceof UnfoundRepoResource);
    }

    private String getLibraryPath(String repoPath) {
        // For example "busybox/latest/manifest.json" becomes
        // "library/busybox/latest/manifest.json".
        return "library/" + repoPath;
    }

    private boolean isSmartRemote() {
        // Smart remote here means content synchronisation is enabled on the descriptor; this also
        // gates the preemptive-auth interceptor.
        return getDescriptor().isContentSynchronisationEnabled();
    }

    private boolean shouldHandleSmartRemote(String manifestLibraryPath) {
        // Checks the parent folder of the library path under this repo's key, e.g.
        // "library/busybox/latest" for "library/busybox/latest/manifest.json".
        RepoPath libraryPath = new RepoPathImpl(getKey(), PathUtils.getParent(manifestLibraryPath));
        return isSmartRemote() && getRepositoryService().exists(libraryPath);
    }

    private RepoResource getManifestInfo(String listManifestPath, InternalRequestContext context) {
        // String.replace swaps every occurrence, so "img/1.0/list.manifest.json" becomes
        // "img/1.0/manifest.json".
        String manifestPath = listManifestPath.replace("list.manifest.json", "manifest.json");

        return getInfo(manifestPath, context);
    }

    private RepoResource getManifestListInfo(InternalRequestContext context) {
        String listManifestPath = context.getResourcePath();
        // Only reached for paths whose file name is manifest.json, e.g. "img/1.0/manifest.json"
        // becomes "img/1.0/list.manifest.json"; every occurrence is replaced.
        String manifestPath = listManifestPath.replace("manifest.json", "list.manifest.json");

        return getInfo(manifestPath, context);
    }

    protected RepoResource getManifestInfo(InternalRequestContext context, String manifestLibraryPath, boolean acceptNewManifest) {
        // The library list is tried first; the library manifest.json is tried only when that
        // misses and the client accepts a new manifest, and it must also pass the Accept type
        // check. Otherwise the list result, possibly unfound, is returned.
        RepoResource cachedListResource = getInfo(manifestLibraryPath, context);
        if (!resourceFound(cachedListResource) && acceptNewManifest) {
            RepoResource cachedResource = getManifestInfo(manifestLibraryPath, context);
            if (resourceFound(cachedResource)) {
                ManifestType manifestType = ManifestType.fromExactMatch(cachedResource.getMimeType());
                if (acceptManifestType(context, Objects.requireNonNullElse(manifestType, ManifestType.Schema2))) {
                    return cachedResource;
                }
            }
        }

        return cachedListResource;
    }

    /**
     * Every by-path cache lookup in this class goes through here, so the request always targets
     * this repo's key, whatever key the original context carries.
     */
    private RepoResource getInfo(String repoPath, InternalRequestContext context) {
        DownloadRequestContext manifestDownloadRequest = createManifestDownloadRequest(repoPath, context);
        return getLocalCacheRepo().getInfo(manifestDownloadRequest);
    }

    private DownloadRequestContext createManifestDownloadRequest(String manifestPath, InternalRequestContext context) {
        // Redirects are disabled on the internal request built for the manifest path under this
        // repo's key.
        InternalArtifactoryRequest request = InternalRequestFactory.createInternalRequestDisableRedirect(new RepoPathImpl(getKey(), manifestPath));

        // Force the details request to be a GET request instead of a HEAD request.
        request.setReplaceHeadRequestWithGet(true);

        // Pass on an alternative remote download URL if the original request has one
        String alterUrl = context.getRequest().getParameter("artifactory.alternativeRemoteDownloadUrl");
        if (alterUrl != null) {
            request.setAlternativeRemoteDownloadUrl(alterUrl);
        }

        return new DownloadRequestContext(request);
    }

    @VisibleForTesting
    CloseableHttpClient getTokenClient() {
        // Offline repos fail fast with an IllegalStateException; in fetchDockerAuthToken that
        // exception is caught and turns into an empty token.
        if (isOffline()) {
            throw new IllegalStateException("Repo is offline. Cannot use the token fetching" +
                    " HTTP client.");
        }
        // Client used exclusively for requesting tokens.
        if (tokenClient == null) {
            // The second null check inside the lock stops two threads that both saw null from each
            // creating a client.
            synchronized (this) {
                if (tokenClient == null) {
                    // The connection limit comes from the Docker token connection setting,
                    // separate from the repo's main client.
                    tokenClient = createHttpClient(ConstantValues.HttpClientMaxDockerTokenConnections.getInt(),
                            false, isNeedToNormalize(), "token-client");
                }
            }
        }
        return tokenClient;
    }

    /**
     * Returns the token string, or "" when the URL cannot be built, the response is not 200, or a
     * request or parsing error occurs; only RateLimiterException reaches the caller.
     */
    String fetchDockerAuthToken(DockerTokenCacheKey tokenCacheKey) {
        String url = getUrl(tokenCacheKey);
        if (StringUtils.isBlank(url)) {
            return "";
        }
        HttpGet getMethod = new HttpGet(url);
        addBasicCredentialsToRequestIfNeeded(getMethod);
        log.trace("Requesting token from url '{}'", url);
        // Try-with-resources closes the response on every exit path, including the early returns
        // below.
        try (CloseableHttpResponse response = interceptResponse(doExecuteMethod(getMethod, null, null
                , getTokenClient()))) {
            if (HttpStatus.SC_OK == response.getStatusLine().getStatusCode()) {
                InputStream stream = response.getEntity().getContent();
                JsonNode jsonResponse = JacksonReader.streamAsTree(stream);

                // The token may be returned either in the 'token' or in the 'access_token' field
                if (jsonResponse.get("token") != null) {
                    // "token" is preferred when both fields are present.
                    return jsonResponse.get("token").textValue();
                } else {
                    if (jsonResponse.get("access_token") != null) {
                        return jsonResponse.get("access_token").textValue();
                    } else {
                        if (log.isWarnEnabled()) {
                            log.warn("Received bad token response from {}. Response: {}", url, jsonResponse.asText());
                        }
                        // This exception is thrown inside the try, so the generic catch below logs
                        // it and the method returns "".
                        throw new IllegalStateException("Got a successful response code from token endpoint with URL: " + url +
                                " but no 'token' or 'access_token' fields were found");
                    }
                }
            }
        } catch (RateLimiterException e) {
            // Rate-limit failures are rethrown instead of being reduced to an empty token.
            throw e;
        } catch (Exception e) {
            String errorMsg = "Error occurred while retrieving token from " + url ;
            ExceptionLogUtils.debugOrWarn(log, errorMsg, e);
        }
        return "";
    }

    /**
     * Builds "<realm>?scope=<scope>&service=<service>", leaving out blank parameters and letting
     * URIBuilder encode the values; returns null when the realm is not a valid URI or building
     * fails.
     */
    private @Nullable String getUrl(DockerTokenCacheKey tokenCacheKey) {
        String url = null;
        try {
            URIBuilder uriBuilder = new URIBuilder(tokenCacheKey.getRealm());

            String scope = tokenCacheKey.getScope();
            if (StringUtils.isNotBlank(scope)) {
                uriBuilder.addParameter("scope", scope);
            }

            String service = tokenCacheKey.getService();
            if (StringUtils.isNotBlank(service)) {
                uriBuilder.addParameter("service", service);
            }

            url = uriBuilder.build().toString();
        } catch (Exception e) {
            log.warn("Invalid token realm URI '{}': {}", tokenCacheKey.getRealm(), e.getMessage(), e);
        }
        return url;
    }

    private void addBasicCredentialsToRequestIfNeeded(HttpGet getMethod) {
        // Send the repo's basic-auth credentials with the token request when they are configured
        if (StringUtils.isNotBlank(getUsername()) && StringUtils.isNotBlank(getPassword())) {
            // Both username and password must be non-blank; the stored password is decrypted if
            // needed, then "user:password" is UTF-8 and Base64 encoded, e.g. "u:p" becomes "Basic
            // dTpw".
            log.debug("Repo has basic auth configured - sending token request with basic auth.");
            String decryptedPassword = CryptoHelper.decryptIfNeeded(ArtifactoryHome.get(), getPassword());
            String credentialsString = getUsername() + ":" + decryptedPassword;
            byte[] encoded = Base64.getEncoder().encode(credentialsString.getBytes(StandardCharsets.UTF_8));
            getMethod.addHeader("Authorization", "Basic " + new String(encoded));
        }
    }
}
