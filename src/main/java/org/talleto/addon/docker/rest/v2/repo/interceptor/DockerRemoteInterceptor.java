package org.talleto.addon.docker.rest.v2.repo.interceptor;

import com.fasterxml.jackson.databind.JsonNode;

import jakarta.annotation.Nullable;

import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.Header;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpRequestBase;
import org.talleto.addon.docker.rest.v2.repo.metrics.OciBackofficeMetricsLogger;
import org.talleto.addon.docker.util.v2.DockerUtil;
import org.talleto.api.jackson.JacksonReader;
import org.talleto.api.properties.PropertiesService;
import org.talleto.api.repo.RepositoryService;
import org.talleto.api.security.SecurityService;
import org.talleto.checksum.ChecksumInfo;
import org.talleto.checksum.ChecksumType;
import org.talleto.fs.RepoResource;
import org.talleto.md.Properties;
import org.talleto.mime.NamingUtils;
import org.talleto.model.RemoteRepoConfig;
import org.talleto.repo.RepoPath;
import org.talleto.repo.remote.interceptor.ExpiryAction;
import org.talleto.repo.remote.interceptor.RemoteRepoInterceptor;
import org.talleto.request.HeadersMultiMap;
import org.talleto.request.RepoRequests;
import org.talleto.request.Request;
import org.talleto.request.RequestThreadLocal;
import org.talleto.resource.RemoteRepoResource;
import org.talleto.resource.ResourceStreamHandle;
import org.jfrog.common.ExceptionLogUtils;
import org.jfrog.metrics.backoffice.exception.BackofficeMetricsException;
import org.jfrog.repomd.docker.manifest.ManifestType;
import org.jfrog.repomd.docker.model.OciSummeryBackofficeMetricsInfo;
import org.jfrog.repomd.docker.v2.model.DockerDigest;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Handle the docker properties of {@link org.talleto.resource.RemoteRepoResource} download from an external repo.
 */
public class DockerRemoteInterceptor implements RemoteRepoInterceptor {
    private static final Logger log = LoggerFactory.getLogger(DockerRemoteInterceptor.class);
    /**
     * Spelled with this casing because it is passed to both containsHeader and getFirstHeader.
     */
    private static final String ETAG_HEADER = "Etag";
    private static final String HEADER = " header ";
    private static final String FOUND_CHECKSUM_MSG = "Docker remote interceptor found sha256 checksum '{}' from {} for path {}";
    private final RepositoryService repoService;
    private final PropertiesService propertiesService;
    private final SecurityService securityService;
    private final OciBackofficeMetricsLogger ociBackofficeMetricsLogger;

    @Autowired
    public DockerRemoteInterceptor(RepositoryService repoService, PropertiesService propertiesService,
                                   SecurityService securityService, OciBackofficeMetricsLogger ociBackofficeMetricsLogger) {
        this.repoService = repoService;
        this.propertiesService = propertiesService;
        this.securityService = securityService;
        this.ociBackofficeMetricsLogger = ociBackofficeMetricsLogger;
    }

    @Override
    public void afterRemoteDownload(RepoResource repoResource) {

        if (!shouldTakeAction(repoResource)) {
            return;
        }

        RemoteRepoResource remoteRepoResource = (RemoteRepoResource) repoResource;
        RepoPath cacheRepoPath = remoteRepoResource.getResponseRepoPath();
        // Metrics are reported before the header check, so a manifest still gets counted when the
        // response carried no headers.
        reportOciMetrics(cacheRepoPath, repoResource);
        Header[] headers = remoteRepoResource.getAllHeaders();

        if (headers == null || headers.length == 0) {
            return; //nothing to do here
        }
        // Properties are read and written as the system user because the download may run under a
        // user who cannot annotate the cache path.
        securityService.doAsSystem(() -> {
            Properties properties = propertiesService.getProperties(cacheRepoPath);
            for (Header header : headers) {
                // Both header names are matched case-insensitively, since HTTP header names carry
                // no case.
                if ("Docker-Content-Digest".equalsIgnoreCase(header.getName())) {
                    DockerDigest digest = new DockerDigest(header.getValue());
                    properties.put("sha256", digest.getHex());
                    properties.put("docker.manifest.digest", digest.toString());
                } else if ("Content-Type".equalsIgnoreCase(header.getName()) &&
                        NamingUtils.isOciManifestFile(cacheRepoPath.getName())) {
                    properties.put("docker.manifest.type", header.getValue());
                    properties.put("artifactory.content-type", header.getValue());
                }
            }
            // All headers are gathered into one property set, which is written once after the
            // loop.
            propertiesService.setProperties(cacheRepoPath, properties, false);
        });
    }

    @Override
    public void beforeRemoteHttpMethodExecution(HttpRequestBase outgoingRequest, @Nullable Request incomingRequest,
                                                HeadersMultiMap headers, RepoPath repoPath) {
        if (!shouldTakeAction(repoPath)) {
            return;
        }

        // A null incoming request adds nothing to the outgoing headers.
        if (incomingRequest != null) {
            // Add the user's Accept header to headers sent to remote
            headers.addAll("Accept",
                    incomingRequest.getHeaderValues("Accept"));
        }
    }

    /**
     * Resolve checksum information for a docker resource.
     *
     * @param repoPath            The repo path of the requested resource.
     * @param response            The response from the external repository.
     * @param resultingChecksums  Pointer to the calculated checksums.
     */
    @Override
    public void resolveChecksumInformation(RepoPath repoPath, CloseableHttpResponse response,
                                           Set<ChecksumInfo> resultingChecksums) {
        if (!shouldTakeAction(repoPath)) {
            return;
        }

        // A sha256 sent in the X-Checksum-Sha256 header takes priority and ends resolution, so the
        // digest and Etag headers are not read in that case.
        String artChecksumHeader = DockerUtil.getHeader("X-Checksum-Sha256", response.getAllHeaders());
        if (StringUtils.isNotBlank(artChecksumHeader)) {
            resultingChecksums.add(new ChecksumInfo(ChecksumType.sha256, artChecksumHeader, null));
            if (log.isDebugEnabled()) {
                log.debug(FOUND_CHECKSUM_MSG, artChecksumHeader, "X-Checksum-Sha256" + HEADER, repoPath.toPath());
            }
            return;
        }
        // The file name is lower-cased before the suffix check, so "Manifest.JSON" still counts as
        // a manifest.
        if (repoPath.getName().toLowerCase().endsWith("manifest.json")) {
            // A schema 1 manifest should not be validated with the Docker-Content-Digest header
            ManifestType manifestType = getManifestType(response.getAllHeaders());
            if (log.isDebugEnabled()) {
                log.debug("Resolved incoming manifest type '{}' for path '{}'.", manifestType, repoPath.toPath());
            }
            // In this case resultingChecksums stays untouched, because the digest header of a
            // schema 1 manifest does not match the stored bytes.
            if (manifestType.isSchema1()) {
                if (log.isDebugEnabled()) {
                    log.debug("Found schema type {}, cannot use digest header to validate checksum.", manifestType);
                }
                return;
            }
        }
        resolveChecksumFromHeaders(repoPath, response, resultingChecksums);
    }


    /**
     * Decides whether the cached resource should be expired in favour of the remote one.
     * If the remote response has a digest header, the cached manifest digest is compared with it.
     * Otherwise the cached content-type is checked against the remote response content-type:
     *
     *       Case A
     *       current cached content-type is Schema1
     *       and the remote response header content-type is Schema2 - expire
     *
     *       Case B
     *       remote response header content-type is application/json only - don't expire
     *
     *       Case C
     *       remote response header content-type is schema1 - don't expire
     *
     * @return the expiry action for the cached resource
     */
    @Override
    public ExpiryAction shouldExpireCachedResource(RepoResource cachedResource, RepoResource remoteResource) {
        if (!shouldTakeAction(remoteResource)) {
            //Won't act on the resource since this is not a docker remote repo or the resource is not found
            log.debug("The remote repository is not from type docker/oci or the remote resource is not found");
            return ExpiryAction.DONT_EXPIRE_CONTINUE_NEXT;
        }
        // An unexpired cache entry ends the whole interceptor chain, and the remote headers are
        // not inspected at all.
        if (!cachedResource.isExpired()) {
            //Don't bother checking if the cache resource is not expired
            log.debug("Cached resource is not expired");
            return ExpiryAction.DONT_EXPIRE_STOP;
        }
        Optional<String> remoteResourceDigestValue =
                DockerUtil.remoteResourceContainsDockerContentDigestHeader((RemoteRepoResource) remoteResource);
        //The remote response contains digest header, compare it with the cached content
        if (remoteResourceDigestValue.isPresent()) {
            // The DONT_EXPIRE_STOP below ends the chain when the digests match, so later
            // interceptors cannot expire this entry.
            if (DockerUtil.isManifestDigestDifferent(cachedResource, remoteResourceDigestValue.get(), propertiesService)) {
                return ExpiryAction.EXPIRE;
            }
            //Manifest digest same, no need to refresh
            return ExpiryAction.DONT_EXPIRE_STOP;
        }

        return isSchema1CachedAndRemoteIsSchema2(cachedResource, remoteResource);
    }

    /**
     * Return check whether remote resource's content-type is Schema1
     * At this point the remote had no digest header, so we need to verify if the the content-type returned by the remote is Schema1
     * @return TRUE if the remote resource has content-type of Schema1 value
     *         FALSE if the remote resource does not have content type value of Schema1
     *         FALSE if remote resource content-type list is empty
     */
    private boolean remoteResponseContainsSchema1(List<String> remoteResourceContentTypes) {
        // Null entries are dropped before matching, so a list holding only nulls yields false.
        return !remoteResourceContentTypes.isEmpty() && remoteResourceContentTypes.stream()
                .filter(Objects::nonNull).anyMatch(this::isMatchingSchema1);
    }

    /**
     * Return check whether remote response header only contains application/json
     * @return TRUE if the remote resource has only one content-type value of application/json
     *         FALSE if the remote resource does not have content type value of one application/json
     */
    private boolean isOnlyApplicationJson(List<String> remoteResourceContentTypes) {
        // This holds only when the list has exactly one element. For example, ["application/json",
        // "application/vnd.docker.distribution.manifest.v2+json"] has two elements and yields
        // false.
        return remoteResourceContentTypes.size() == 1 &&
                remoteResourceContentTypes.get(0).equals("application/json");
    }

    /**
     * Retrieve remote resource content-type header value
     * @return the non blank content-type header values of the remote resource
     */
    List<String> getRemoteResourceContentType(@NonNull RemoteRepoResource remoteResource) {
        // Header values that are blank are dropped, so a Content-Type header with an empty value
        // adds nothing to the list.
        return Arrays.stream(remoteResource.getAllHeaders()).filter(Objects::nonNull)
                .filter(header -> header.getName().equalsIgnoreCase("Content-Type"))
                .map(NameValuePair::getValue).filter(StringUtils::isNotBlank).collect(Collectors.toList());
    }

    /**
     * Compare the cached resource and remote content-type to see if it matches
     *       if the remote response content-type is schema1 or only json application then no action
     *       or else check mimetype of the cached manifest file.
     * @return EXPIRE if manifest.json content-type of the cached is Schema1
     *         and the remote response header content-type is Schema2
     *       DONT_EXPIRE_CONTINUE_NEXT otherwise
     */
    private ExpiryAction isSchema1CachedAndRemoteIsSchema2(@NonNull RepoResource cachedResource,
                                                @NonNull RepoResource remoteResource) {
        var remoteResourceContentTypes = getRemoteResourceContentType((RemoteRepoResource) remoteResource);

        // The schema 1 check runs first, so a remote that sends schema 1 is never used to replace
        // the cache.
        if (remoteResponseContainsSchema1(remoteResourceContentTypes)) {
            log.debug("Remote response header contains schema 1 content-type");
            return ExpiryAction.DONT_EXPIRE_CONTINUE_NEXT;
        }
        // We expect the content-type list to contain both application/json and another type,
        // like application/vnd.docker.distribution.manifest.v2+json. If not, ignore.
        if (isOnlyApplicationJson(remoteResourceContentTypes)) {
            log.debug("Remote response header contains only application/json, returning");
            return ExpiryAction.DONT_EXPIRE_CONTINUE_NEXT;
        }
        // This point is reached only when the remote sent no schema 1 type and more than a bare
        // application/json.
        boolean shouldReplaceManifest = isCachedManifestIsSchema1(cachedResource);
        if (shouldReplaceManifest) {
            String msg = "Found manifest with cached Content-Type of Schema 1 and remote of Schema2 at path: "
                    + cachedResource.getRepoPath() + ". Marking as expired and will attempt to download from remote";
            logReplacingManifest(msg);
            return ExpiryAction.EXPIRE;
        }
        return ExpiryAction.DONT_EXPIRE_CONTINUE_NEXT;
    }

    /**
     * Returns whether the manifest cached is in schema1.
     * @return TRUE if the cached manifest.json content-type is Schema1
     *         FALSE if the cached manifest.json content-type is not Schema1
     */
    private boolean isCachedManifestIsSchema1(@NonNull RepoResource cachedResource) {
        Properties properties = propertiesService.getProperties(cachedResource.getRepoPath());
        Set<String> manifestTypeProps = properties.get("docker.manifest.type");
        // A missing or empty docker.manifest.type property counts as not schema 1, so that cached
        // entry is kept.
        return manifestTypeProps != null && !manifestTypeProps.isEmpty() &&
                manifestTypeProps.stream().anyMatch(this::isMatchingSchema1);
    }

    /**
     * Returns true if the content-type matches the SCHEMA1 manifest MIMETYPE
     * @return TRUE if matches
     *         FALSE if does not match
     */
    private boolean isMatchingSchema1(String contentType) {
        // Matching is exact and case-sensitive against both the plain and the signed schema 1
        // types.
        return ManifestType.Schema1.toString().equals(contentType) ||
                        ManifestType.Schema1Signed.toString().equals(contentType);
    }

    private void logReplacingManifest(String msg) {
        log.debug(msg);
        // The fixed message is written to the request context, so the expiry decision shows in the
        // request log.
        RepoRequests.logToContext("DockerRemoteInterceptor has expired manifest.json");
    }

    private void resolveChecksumFromHeaders(RepoPath repoPath, CloseableHttpResponse response, Set<ChecksumInfo> resultingChecksums) {
        String digest = DockerUtil.getDigestHeader(response.getAllHeaders());
        // The digest header is used before the Etag, and the Etag is read only when no digest
        // header is present.
        if (StringUtils.isNotBlank(digest)) {
            resolveFromDigestHeader(repoPath, resultingChecksums, digest);
        } else if (response.containsHeader(ETAG_HEADER)) {
            resolveFromEtag(repoPath, response, resultingChecksums);
        }
    }

    private void resolveFromDigestHeader(RepoPath repoPath, Set<ChecksumInfo> resultingChecksums, String digest) {
        if (log.isDebugEnabled()) {
            log.debug("Resolved digest header {} on response for path {}, Using it to validate checksum.", digest, repoPath.toPath());
        }
        // A digest that does not start with "sha256:" adds no checksum and is not handled as any
        // other algorithm.
        if (digest.startsWith("sha256:")) {
            String sha2 = DockerUtil.replaceSha2Prefix(digest);
            resultingChecksums.add(new ChecksumInfo(ChecksumType.sha256, sha2, null));
            if (log.isDebugEnabled()) {
                log.debug(FOUND_CHECKSUM_MSG, sha2, "Docker-Content-Digest" + HEADER, repoPath.toPath());
            }
        }
    }

    private void resolveFromEtag(RepoPath repoPath, CloseableHttpResponse response, Set<ChecksumInfo> resultingChecksums) {
        // getFirstHeader is not null here because the caller checked containsHeader for the same
        // name first.
        String etag = response.getFirstHeader(ETAG_HEADER).getValue();
        if (log.isDebugEnabled()) {
            log.debug("Resolved etag header {} on response for path {}, Using it to validate checksum.", etag, repoPath.toPath());
        }
        // A weak Etag works here because only the prefix and quotes are stripped. For example,
        // "\"sha256:abc\"" becomes "abc", and a W/ prefix would stay in the result.
        if (etag.contains("sha256:")) {
            String sha2 = etag.replace("sha256:", "").replace("\"", "");
            resultingChecksums.add(new ChecksumInfo(ChecksumType.sha256, sha2, null));
            if (log.isDebugEnabled()) {
                log.debug(FOUND_CHECKSUM_MSG, sha2, ETAG_HEADER+HEADER, repoPath.toPath());
            }
        }
    }

    private ManifestType getManifestType(Header[] allHeaders) {
        String contentHeader = DockerUtil.getHeader("Content-Type", allHeaders);
        return ManifestType.from(contentHeader);
    }

    private boolean shouldTakeAction(RepoResource remoteResource) {
        if (!(remoteResource instanceof RemoteRepoResource)) {
            return false;
        }
        return shouldTakeAction(remoteResource.getRepoPath());
    }

    private boolean shouldTakeAction(RepoPath path) {
        RemoteRepoConfig repoConfig = repoService.remoteRepoConfigByKey(path.getRepoKey());
        // A missing config means the repository is not remote, so nothing is done for it.
        return repoConfig != null && repoConfig.getPackageType().isDockerGroup();
    }

    private void reportOciMetrics(RepoPath cacheRepoPath, RepoResource remoteRepoResource) {
        //check if manifest metric update is required
        if (!cacheRepoPath.toPath().endsWith("manifest.json") && !cacheRepoPath.toPath().endsWith("list.manifest.json")) {
            return;
        }
        // The manifest is read back from the cache after the download, not from the remote
        // response.
        try (ResourceStreamHandle handle = repoService.getResourceStreamHandle(cacheRepoPath)) {
            if (handle == null) {
                log.warn("Can't retrieve {}:{} :", cacheRepoPath.getRepoKey(), cacheRepoPath.getPath());
                return;
            }
            // Any failure while parsing or reporting is logged and swallowed, so a metrics failure
            // never fails the download.
            try {
                try (InputStream inputStream = handle.getInputStream()) {
                    if (inputStream == null) {
                        log.warn("Can't get input stream for {}", cacheRepoPath.getPath());
                        return;
                    }
                    // The config is looked up by the resource's repository key, which can differ
                    // from the key of the cache path.
                    RemoteRepoConfig remoteRepoConfig = repoService.remoteRepoConfigByKey(remoteRepoResource.getRepoKey());
                    JsonNode jsonNode = JacksonReader.streamAsTree(inputStream);
                    // Every manifest reports manifests_created. Only a list that points to another
                    // list also reports list_of_list_manifest_created.
                    reportManifestCreatedMetric(jsonNode, remoteRepoConfig);
                    reportManifestListOfList(jsonNode, remoteRepoConfig);
                }
            } catch (Exception e) {
                String errorMsg = "Failed to report oci metric from repo: %s, path: %s"
                        .formatted(cacheRepoPath.getRepoKey(), cacheRepoPath.getPath());
                ExceptionLogUtils.debugOrWarn(log, errorMsg, e);
            }
        }
    }

    private void reportManifestListOfList(JsonNode jsonNode, RemoteRepoConfig remoteRepoConfig) throws BackofficeMetricsException {
        boolean isListOfListManifest = DockerUtil.isManifestListPointToAnotherManifestList(jsonNode);
        if (isListOfListManifest) {
            var ociMetricInfo =
                    OciSummeryBackofficeMetricsInfo.builder()
                            .isListOfListManifest(isListOfListManifest)
                            .mediaType(getChildAsTextIfExist(jsonNode, "mediaType"))
                            .packageType(remoteRepoConfig.getPackageType().name())
                            .repoType(remoteRepoConfig.getRepoType().getConfigName())
                            .build();
            ociBackofficeMetricsLogger.logOciMetric(OciBackofficeMetricsLogger.LIST_OF_LIST_METRIC_SUFFIX, ociMetricInfo);
        }
    }

    private void reportManifestCreatedMetric(JsonNode jsonNode, RemoteRepoConfig remoteRepoConfig) throws BackofficeMetricsException {
        OciSummeryBackofficeMetricsInfo ociSummeryBackofficeMetricsInfo =
                OciSummeryBackofficeMetricsInfo.builder()
                        .mediaType(getChildAsTextIfExist(jsonNode, "mediaType"))
                        .configMediaType(getSecondChildAsTextIfExist(jsonNode, "config", "mediaType"))
                        .hasSubject(jsonNode.get("subject") != null)
                        .artifactType(getChildAsTextIfExist(jsonNode, "artifactType"))
                        .packageType(remoteRepoConfig.getPackageType().name())
                        .repoType(remoteRepoConfig.getRepoType().getConfigName())
                        .userAgent(RequestThreadLocal.getUserAgent())
                        .build();

        ociBackofficeMetricsLogger.logOciMetric(OciBackofficeMetricsLogger.MANIFESTS_CREATED_METRIC_SUFFIX, ociSummeryBackofficeMetricsInfo);
    }

    private static String getChildAsTextIfExist(JsonNode jsonNode, String fieldName) {
        // A field that is missing or explicitly null yields null rather than the text "null".
        return jsonNode.hasNonNull(fieldName) ? jsonNode.get(fieldName).asText() : null;
    }

    private static String getSecondChildAsTextIfExist(JsonNode jsonNode, String firstFieldName,
                                                      String secondFieldName) {
        // A missing parent or child yields null. An explicit JSON null child yields the text
        // "null", because asText is applied to a NullNode.
        return Optional.ofNullable(jsonNode.get(firstFieldName))
                .map(node -> node.get(secondFieldName))
                .map(JsonNode::asText)
                .orElse(null);
    }
}
