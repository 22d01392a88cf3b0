/*
 * Static helpers for Docker V2 repositories that turn parsed manifest metadata into view models
 * and decide whether a stored manifest was overwritten. They also compare a cached remote
 * manifest's SHA-256 with the remote Docker-Content-Digest header to decide whether the cached
 * copy may be reused. Other helpers build registry URLs for blobs, manifests, catalog paging and
 * referrers, and derive internal storage paths for catalog, tag-list and referrers index files.
 * Several answers depend on runtime settings read through ConstantValues. The only mutable shared
 * state is a static list of configured URLs, filled lazily on first use and reused afterwards.
 */
package org.talleto.addon.docker.util.v2;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.base.Strings;
import com.google.common.collect.Multimap;
import com.nimbusds.jose.util.BoundedInputStream;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;
import jakarta.ws.rs.core.Response;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import lombok.NonNull;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.Header;
import org.apache.http.HttpStatus;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.client.utils.URIUtils;
import org.talleto.addon.AddonsManager;
import org.talleto.addon.HaAddon;
import org.talleto.addon.docker.DockerBlobInfoModel;
import org.talleto.addon.docker.DockerLabel;
import org.talleto.addon.docker.DockerListManifestItem;
import org.talleto.addon.docker.DockerTagInfoModel;
import org.talleto.addon.docker.DockerV2InfoModel;
import org.talleto.addon.docker.repomd.DockerArtifactoryService;
import org.talleto.addon.docker.repomd.DockerPackageWorkContext;
import org.talleto.addon.docker.util.DockerUnits;
import org.talleto.api.context.ContextHelper;
import org.talleto.api.properties.PropertiesService;
import org.talleto.api.repo.RepositoryService;
import org.talleto.api.request.InternalArtifactoryRequest;
import org.talleto.api.request.InternalRequestFactory;
import org.talleto.api.security.AuthorizationService;
import org.talleto.api.security.SecurityService;
import org.talleto.aql.api.domain.sensitive.AqlApiItem;
import org.talleto.aql.api.internal.AqlBase;
import org.talleto.aql.result.rows.AqlItem;
import org.talleto.aql.util.AqlUtils;
import org.talleto.checksum.ChecksumType;
import org.talleto.common.ConstantValues;
import org.talleto.fs.FileInfo;
import org.talleto.fs.RepoResource;
import org.talleto.md.Properties;
import org.talleto.model.LocalConfig;
import org.talleto.model.RemoteRepoConfig;
import org.talleto.model.RepoConfig;
import org.talleto.repo.HttpRepo;
import org.talleto.repo.InternalRepoPathFactory;
import org.talleto.repo.LocalCacheRepo;
import org.talleto.repo.LocalRepo;
import org.talleto.repo.RepoPath;
import org.talleto.repo.RepoPathFactory;
import org.talleto.repo.packagetype.DockerApiVersion;
import org.talleto.repo.packagetype.configuration.DockerConfiguration;
import org.talleto.repo.service.InternalRepositoryService;
import org.talleto.request.DockerManifestResponse;
import org.talleto.request.NullRequestContext;
import org.talleto.resource.RemoteRepoResource;
import org.talleto.rest.exception.NotFoundException;
import org.talleto.sapi.fs.VfsFile;
import org.talleto.sapi.fs.VfsItem;
import org.talleto.sh.acl.ArtifactoryBinaryService;
import org.talleto.storage.fs.MutableVfsFile;
import org.talleto.throtlling.rrl.enums.RequestRateLimiterType;
import org.talleto.util.BasicHttpUtils;
import org.talleto.util.DockerPackageTypeConfigMapper;
import org.talleto.util.HttpUtils;
import org.jfrog.common.ExceptionLogUtils;
import org.jfrog.common.concurrency.ConflictsGuard;
import org.jfrog.repomd.docker.manifest.DockerManifest;
import org.jfrog.repomd.docker.manifest.ManifestListJson;
import org.jfrog.repomd.docker.manifest.ManifestType;
import org.jfrog.repomd.docker.util.DockerUtils;
import org.jfrog.repomd.docker.v2.model.DockerBlobInfo;
import org.jfrog.repomd.docker.v2.model.DockerDigest;
import org.jfrog.repomd.docker.v2.model.DockerTagInfo;
import org.jfrog.repomd.docker.v2.model.ManifestMetadata;
import org.jfrog.repomd.util.PathUtils;
import org.jfrog.storage.binstore.exceptions.BinaryNotFoundException;
import org.jfrog.storage.binstore.ifc.model.BinaryElement;
import org.jfrog.storage.binstore.ifc.model.BinaryElementHeaders;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class DockerUtil {
    private static final Logger log = LoggerFactory.getLogger(DockerUtil.class);

    /**
     * Matches a Link header value that starts with a bracketed URL and captures the text between
     * the first '<' and the next '>'; anything after the bracket, such as a rel parameter, is
     * ignored.
     */
    private static final Pattern LINK_PATTERN = Pattern.compile("<([^>]*)>.*");
    /**
     * Matches "../", "/.." or a whole value of "..", so replaceAll strips every occurrence from a
     * built path.
     */
    private static final Pattern PATH_TRAVERSAL_PATTERN = Pattern.compile("\\.\\./|/\\.\\.|^\\.\\.$");
    private static final String MANIFESTS = "manifests";
    /**
     * Stays null until readDockerRemoteRepoTagsAndCatalogUrls first runs; after that it holds the
     * parsed list, even an empty one, and the setting is not read again.
     */
    protected static List<String> catalogAndTagsReadUrlsOnlyFromCache = null;

    /**
     * Response header names that mark a 403 manifest response as a block rather than an ordinary
     * permission failure; see isManifestBlockedByXRayOrCuration.
     */
    public static final List<String> BLOCKED_HEADERS_LIST = List.of("X-Artifactory-Xray-Origin", "X-Artifactory-Curation-Origin");

    private DockerUtil() {
    }

    /**
     * Builds the model for a single-image manifest. Only the tag total size honours
     * convertSizeToHumanReadable; every blob size is always formatted as a human-readable string
     * by fromV2BlobInfo.
     */
    public static DockerV2InfoModel fromV2Info(ManifestMetadata info, ManifestType manifestType, boolean convertSizeToHumanReadable) {
        DockerV2InfoModel model = new DockerV2InfoModel();
        model.setManifestType(manifestType.toString());
        model.setListManifest(false);
        model.setTagInfo(fromV2TagInfo(info.tagInfo, convertSizeToHumanReadable));
        model.setBlobsInfo(info.blobsInfo.stream().map(DockerUtil::fromV2BlobInfo).toList());
        return model;
    }

    /**
     * Builds the model for a manifest list: there is no tag metadata to copy, so the title is
     * composed as "image:tag" (for example "app" and "1.0" give "app:1.0") and each child manifest
     * becomes a list item.
     */
    public static DockerV2InfoModel fromListInfo(ManifestListJson info, ManifestType manifestType, String imageName, String tag) {
        DockerV2InfoModel model = new DockerV2InfoModel();
        model.setManifestType(manifestType.toString());
        model.setListManifest(true);
        model.setTagInfo(DockerTagInfoModel.builder().title(imageName + ":" + tag).build());
        model.setManifests(info.manifests.stream().map(DockerUtil::fromManifestJsonInfo).toList());
        return model;
    }

    private static DockerTagInfoModel fromV2TagInfo(DockerTagInfo info, boolean convertSizeToHumanReadable) {
        DockerTagInfoModel model = DockerTagInfoModel.builder()
                .title(info.title)
                .ports(info.ports)
                .digest(info.digest.toString())
                .volumes(info.volumes)
                .labels(getLabelsFrom(info))
                .build();

        // Exactly one of the two size fields is filled: the formatted string when a human-readable
        // size is requested, otherwise the raw byte count.
        if (convertSizeToHumanReadable) {
            model.setTotalSize(DockerUnits.humanReadableByteCount(info.totalSize, true));
        } else {
            model.setTotalSizeLong(info.totalSize);
        }

        return model;
    }

    /**
     * Copies only the platform keys that are present, so missing architecture, os or variant stay
     * unset, and a child with no platform object still gets its digest and size.
     */
    static DockerListManifestItem fromManifestJsonInfo(ManifestListJson.ManifestJson info) {
        DockerListManifestItem listManifestItem = new DockerListManifestItem();

        if (info.platform == null) {
            log.debug("missing platform for child manifest {}", info.digest);
        } else {
            if (info.platform.has("architecture")) {
                listManifestItem.setArch(info.platform.get("architecture").asText());
            }
            if (info.platform.has("os")) {
                listManifestItem.setOs(info.platform.get("os").asText());
            }
            if (info.platform.has("variant")) {
                listManifestItem.setVariant(info.platform.get("variant").asText());
            }
        }
        listManifestItem.setDigest(info.digest);
        listManifestItem.setManifestSize(info.size);
        return listManifestItem;
    }

    private static DockerBlobInfoModel fromV2BlobInfo(DockerBlobInfo info) {
        DockerBlobInfoModel model = new DockerBlobInfoModel(
                info.id,
                info.digest,
                DockerUnits.humanReadableByteCount(info.size, true),
                info.created
        );
        model.command = info.command;
        model.commandText = info.commandText;
        model.shortId = info.shortId;
        return model;
    }

    /**
     * Each multimap entry becomes its own label, so a key with several values produces several
     * labels.
     */
    private static List<DockerLabel> getLabelsFrom(DockerTagInfo info) {
        return info.labels.entries().stream()
                .map(DockerLabel::new)
                .toList();
    }

    /**
     * True only for a file (not a folder) named manifest.json or list.manifest.json, in a repo
     * resolved as local, federated or cache that is a Docker V2 repo, and only when the item is a
     * MutableVfsFile whose content changed.
     */
    public static boolean isOverridesDockerManifestV2(VfsItem<?> fsItem, RepositoryService repositoryService,
                                                      boolean isPromote) {
        if (!fsItem.isFolder() && isDockerManifest(fsItem)) {
            LocalConfig localConfig = repositoryService.localFederatedOrCachedRepoConfigByKey(fsItem.getRepoKey());
            if (!isDockerV2Repo(localConfig)) return false;
            if (!(fsItem instanceof MutableVfsFile)) return false;
            return isOverride((MutableVfsFile) fsItem, isPromote);
        } else {
            return false;
        }
    }

    /**
     * A checksum change counts as an override when promoting, or when the file already existed
     * before this write; a brand new file is never an override outside promotion.
     */
    private static boolean isOverride(MutableVfsFile vfsFile, boolean isPromote) {
        return ((isPromote || !vfsFile.isOriginallyNew()) && vfsFile.isChecksumChanged());
    }

    /**
     * Null config gives false; otherwise the package type must be in the Docker group and its
     * mapped package config must declare API version V2.
     */
    public static boolean isDockerV2Repo(@Nullable RepoConfig repoConfig) {
        return repoConfig != null &&
                repoConfig.getPackageType().isDockerGroup() &&
                DockerApiVersion.V2 == DockerPackageTypeConfigMapper.INSTANCE.map(repoConfig.getPackageTypeConfig()).getDockerApiVersion();
    }

    private static boolean isDockerManifest(VfsItem<?> fsItem) {
        return "manifest.json".equals(fsItem.getName()) || "list.manifest.json".equals(fsItem.getName());
    }

    /**
     * True when the check is disabled by setting or when repo is not a federated repo. Otherwise
     * the binary is looked up by SHA-256 and counts as present only if its stream can be opened; a
     * missing record, a missing binary or a close failure all give false.
     */
    public static boolean isBinaryExistsOnFederationRepo(RepositoryService repoService, String repo, String sha2) {
        if (ConstantValues.dockerSkipFederationBinaryCheck.getBoolean()) {
            return true;
        }
        if (repoService.federatedRepoConfigByKey(repo) == null) {
            return true;
        }
        ArtifactoryBinaryService binaryService = ContextHelper.get().beanForType(ArtifactoryBinaryService.class);
        BinaryElement binaryInfo = binaryService.findBinary(ChecksumType.sha256, sha2);
        if (binaryInfo != null) {
            // Repository key and content length headers are attached to the binary element before
            // the binary is opened.
            binaryInfo.addHeader(BinaryElementHeaders.REPOSITORY_KEY, repo);
            binaryInfo.addHeader(BinaryElementHeaders.CONTENT_LENGTH, String.valueOf(binaryInfo.getLength()));
            try (InputStream binary = binaryService.getBinary(binaryInfo)) {
                return binary != null;
            } catch (BinaryNotFoundException e) {
                String errorMsg = "Binary is missing: " + sha2;
                ExceptionLogUtils.debugOrWarn(log, errorMsg, e);
                return false;
            } catch (IOException e) {
                String errorMsg = "Failed to close stream of " + binaryInfo.getSha1() + " due to:";
                ExceptionLogUtils.debugOrWarn(log, errorMsg, e);
                return false;
            }
        }
        return false;
    }

    /**
     * Extract `docker-content-digest` from the response header this is to get sha of manifest file
     *
     * @param remoteResource Remote repo download response
     */
    public static Optional<String> remoteResourceContainsDockerContentDigestHeader(RemoteRepoResource remoteResource) {
        // Lookup is case-insensitive and takes the first matching header; a blank value is treated
        // the same as an absent header.
        String digestHeader = getDigestHeader(remoteResource.getAllHeaders());
        if (StringUtils.isNotBlank(digestHeader)) {
            return Optional.of(digestHeader);
        }
        log.debug("{} is not present, trying to check schema types", "Docker-Content-Digest");
        return Optional.empty();
    }

    public static String getDigestHeader(Header[] allHeaders) {
        return getHeader("Docker-Content-Digest", allHeaders);
    }

    /**
     * Returns the value of the first header whose name matches case-insensitively, or null when
     * the array is null or has no such header.
     */
    public static String getHeader(String headerName, Header[] allHeaders) {
        if (allHeaders == null) {
            return null;
        }
        for (Header header : allHeaders) {
            if (StringUtils.equalsIgnoreCase(header.getName(), headerName)) {
                return header.getValue();
            }
        }
        return null;
    }

    /**
     * Reports a difference only when both digests are known and the remote one is a "sha256:"
     * digest; in every other case it returns false, so an uncomparable digest is never treated as
     * a change.
     */
    public static boolean isManifestDigestDifferent(RepoResource cachedResource, String remoteResourceDigestValue,
                                                    PropertiesService propertiesService) {
        String cachedSha256 = getSha256FromCachedResource(cachedResource, propertiesService);
        if (StringUtils.isNotBlank(cachedSha256) && StringUtils.isNotBlank(remoteResourceDigestValue) && remoteResourceDigestValue.startsWith("sha256:")) {
            // For example "sha256:ab12" becomes "ab12", matching the bare hex form stored for the
            // cached resource.
            String remoteSha2 = replaceSha2Prefix(remoteResourceDigestValue);
            return !cachedSha256.equals(remoteSha2);
        }
        return false;
    }

    @Nonnull
    public static String replaceSha2Prefix(@NonNull String digest) {
        // Removes every occurrence of the prefix, not just a leading one.
        return digest.replace("sha256:", "");
    }

    /**
     * Checks if expired resource is still valid
     *
     * @return true if valid or not expired
     */
    public static boolean shouldUnexpireCachedResource(RemoteRepoResource remoteRepoResource,
                                                       PropertiesService propertiesService) {
        // False when there is no cached copy or the remote response carries no digest header.
        // Otherwise the cached copy is kept unless the digests are proven different; a non-sha256
        // remote digest therefore also keeps it.
        RepoResource cachedResource = remoteRepoResource.getCorrespondingCachedResource();
        if (cachedResource != null) {
            Optional<String> remoteResourceDigestValue = remoteResourceContainsDockerContentDigestHeader(remoteRepoResource);
            if (remoteResourceDigestValue.isPresent()) {
                return !isManifestDigestDifferent(cachedResource, remoteResourceDigestValue.get(), propertiesService);
            }
        }
        return false;
    }

    public static InternalArtifactoryRequest createInternalArtifactoryRequest(RepoPath repoPath, String alternativeUrl,
                                                                              boolean replaceHeadWithGet, boolean followRedirect) {
        // Redirects are followed only when both the global setting and the caller's flag allow it;
        // otherwise a request with redirects disabled is built.
        InternalArtifactoryRequest req = ConstantValues.repoRemoteFollowRedirectSettings.getBoolean() && followRedirect
                ? InternalRequestFactory.createInternalRequestEnableRedirect(repoPath, "GET")
                : InternalRequestFactory.createInternalRequestDisableRedirect(repoPath);

        req.setAlternativeRemoteDownloadUrl(alternativeUrl);
        // The flag is only ever switched on here, never explicitly set to false.
        if (replaceHeadWithGet) {
            req.setReplaceHeadRequestWithGet(true);
        }
        return req;
    }

    /**
     * Yields a relative path such as "v2/library/ubuntu/blobs/sha256:..." with traversal sequences
     * removed; see buildDownloadUrl.
     */
    public static String downloadBlobUrl(String dockerRepo, DockerDigest digest, String projectId) {
        return buildDownloadUrl(dockerRepo, digest.toString(), "blobs", projectId);
    }

    public final static Function<AqlItem, RepoPath> AQL_TO_REPO_PATH = AqlUtils::fromAql;
    /**
     * The permission check runs at each test against the authorization service current at that
     * time, not one captured when the predicate was created.
     */
    public final static Predicate<RepoPath> CAN_READ_FILTER = input -> getAuthorizationService().canRead(input);

    public static AuthorizationService getAuthorizationService() {
        return ContextHelper.get().getAuthorizationService();
    }

    public static SecurityService getSecurityService() {
        return ContextHelper.get().beanForType(SecurityService.class);
    }

    /**
     * A null response counts as neither successful nor a redirect.
     */
    public static boolean responseIsSuccessful(Response response) {
        return Objects.nonNull(response) && BasicHttpUtils.isSuccessfulResponseCode(response.getStatus());
    }

    public static RepoPath getCachePath(RepoPath manifestPath) {
        // A repo key that already ends in "-cache" is returned unchanged; any other path is mapped
        // to its cache repo counterpart.
        return manifestPath.getRepoKey().endsWith("-cache") ? manifestPath : InternalRepoPathFactory.cacheRepoPath(manifestPath);
    }

    public static boolean responseIsRedirect(Response response) {
        return Objects.nonNull(response) && BasicHttpUtils.isRedirectionResponseCode(response.getStatus());
    }

    /**
     * Returns true when the stored values changed. With no values the new one is added; if it is
     * already among the values nothing changes; otherwise all existing values are replaced by this
     * single value. For example {"a","b"} with "c" becomes {"c"}, while {"a","b"} with "b" stays
     * as is and returns false.
     */
    public static boolean replaceOrAddPropValueIfNotExist(Properties properties, String propKey, String propValue) {
        Set<String> values = properties.get(propKey);
        if (CollectionUtils.isEmpty(values)) {
            properties.put(propKey, propValue);
            return true;
        } else if (values.stream().anyMatch(propValue::equals)) {
            return false;
        } else {
            properties.replaceValues(propKey, Set.of(propValue));
            return true;
        }
    }

    /**
     * Adds the "library/" namespace only for a single-segment name on a host ending in
     * "docker.io": "ubuntu" becomes "library/ubuntu" while "org/app" is kept. When the host cannot
     * be parsed it is empty, so no prefix is added.
     */
    public static String adjustDockerRepo(String repoKey, String dockerRepo, InternalRepositoryService repoService) {
        String host = getHost(repoKey, repoService);
        return !StringUtils.contains(dockerRepo, "/") && host.endsWith("docker.io") ? "library/" + dockerRepo : dockerRepo;
    }

    public static String getHost(String repoKey, InternalRepositoryService repoService) {
        String remoteUrl = repoService.remoteRepositoryByKey(repoKey).getUrl();
        return getHost(remoteUrl);
    }

    /**
     * Never throws: any parse failure is logged and the empty string is returned, which callers
     * then treat as matching no known domain suffix.
     */
    public static String getHost(String url) {
        String host = "";
        try {
            URI uri = new URIBuilder(url).build();
            host = URIUtils.extractHost(uri).getHostName();
        } catch (Exception e) {
            String errorMsg = "Unable to parse host from repo url" + url + ", default namespace will not be enforced.";
            ExceptionLogUtils.debugOrWarn(log, errorMsg, e);
        }
        return host;
    }

    /**
     * Picks the first constant, in declaration order, whose domain is a suffix of the URL's host;
     * if none matches, OTHER_REQUEST_OUT is used.
     */
    public static RequestRateLimiterType getRateLimiterTypeByHost(String url) {
        String host = getHost(url);
        return Arrays.stream(RequestRateLimiterType.values())
                .filter(type -> host.endsWith(type.getDomain()))
                .findFirst()
                .orElse(RequestRateLimiterType.OTHER_REQUEST_OUT);
    }

    @Nullable
    public static ManifestType getContentType(Header[] headers) {
        // Header names are compared case-insensitively; if several Content-Type headers exist any
        // one of them may be picked. The array itself must not be null, since Arrays.stream
        // rejects null.
        Header contentTypeHeader = Arrays.stream(headers).filter(header -> "Content-Type".equalsIgnoreCase(header.getName()))
                .findAny().orElse(null);
        return contentTypeHeader != null ? ManifestType.from(contentTypeHeader.getValue()) : null;
    }

    public static String downloadManifestUrl(String dockerRepo, DockerDigest digest, String projectId) {
        return buildDownloadUrl(dockerRepo, digest.toString(), MANIFESTS, projectId);
    }

    public static String downloadManifestUrl(String dockerRepo, String dockerTag, String projectId) {
        return buildDownloadUrl(dockerRepo, dockerTag, MANIFESTS, projectId);
    }

    /**
     * Builds a relative path with no leading slash, with an optional project segment: ("app",
     * "1.0", "manifests", "proj") gives "v2/proj/app/manifests/1.0". The traversal strip then
     * removes sequences such as "/.." anywhere in the joined result.
     */
    private static String buildDownloadUrl(String dockerRepo, String reference, String artifactType, String projectId) {
        String url;
        if (StringUtils.isNotBlank(projectId)) {
            url = String.join("/", "v2", projectId, dockerRepo, artifactType, reference);
        } else {
            url = String.join("/", "v2", dockerRepo, artifactType, reference);
        }
        return sanitizePathTraversal(url);
    }

    @Nullable
    private static String sanitizePathTraversal(String path) {
        if (path == null) {
            return null;
        }
        // For example "v2/a/../b" loses "/.." and becomes "v2/a/b".
        return PATH_TRAVERSAL_PATTERN.matcher(path).replaceAll("");
    }

    @Nullable
    public static String getRemoteRepoProjectId(InternalRepositoryService repositoryService, String repoKey) {
        // Null when the key is not a remote repo; otherwise the project id comes from the repo's
        // mapped Docker package config.
        RemoteRepoConfig remoteRepoConfig = repositoryService.remoteRepoConfigByKey(repoKey);
        if (remoteRepoConfig != null) {
            DockerConfiguration dockerConfiguration = DockerPackageTypeConfigMapper.INSTANCE.map(remoteRepoConfig.getPackageTypeConfig());
            return dockerConfiguration.getDockerProjectId();
        }
        return null;
    }

    /**
     * Builds an absolute paging URL on the remote. For example path P with maxEntries 100 and
     * lastEntry "x" gives ".../v2/P?n=100&last=x". The "&" is added only when "n" was written, and
     * with neither parameter the URL ends in a bare "?". The query is encoded last.
     */
    public static String buildUrl(HttpRepo remoteRepo, String path, int maxEntries, String lastEntry, String projectId) {
        StringBuilder urlBuilder = new StringBuilder(PathUtils.addTrailingSlash(remoteRepo.getUrl()));
        urlBuilder.append("v2/");
        if (StringUtils.isNotBlank(projectId)) {
            urlBuilder.append(projectId).append("/");
        }
        urlBuilder.append(path).append("?");
        if (maxEntries > 0) {
            urlBuilder.append("n=").append(maxEntries);
        }
        if (!Strings.isNullOrEmpty(lastEntry)) {
            if (urlBuilder.charAt(urlBuilder.length() - 1) != '?') {
                urlBuilder.append("&");
            }
            urlBuilder.append("last=").append(lastEntry);
        }
        return BasicHttpUtils.encodeQuery(urlBuilder.toString());
    }

    /**
     * Encodes the query only when it is not already encoded, so a next-page link returned
     * pre-encoded by the registry is not encoded twice.
     */
    public static String buildUrl(HttpRepo remoteRepo, Header link) {
        String url = extractUrlFromLinkHeader(remoteRepo, link);
        String queryParams = url.contains("?") ? url.substring(url.indexOf("?") + 1) : "";
        return BasicHttpUtils.isEncoded(queryParams) ? url : BasicHttpUtils.encodeQuery(url);
    }

    /**
     * For example repo "app" and reference "sha256:x" give ".../v2/app/referrers/sha256:x", with
     * the project segment inserted after "v2/" when set.
     */
    public static String buildReferrersUrl(HttpRepo remoteRepo, String dockerRepo, String reference, String projectId) {
        StringBuilder urlBuilder = new StringBuilder(PathUtils.addTrailingSlash(remoteRepo.getUrl()));
        urlBuilder.append("v2/");
        if (StringUtils.isNotBlank(projectId)) {
            urlBuilder.append(projectId).append("/");
        }
        urlBuilder.append(dockerRepo).append("/referrers/").append(reference);
        return BasicHttpUtils.encodeQuery(urlBuilder.toString());
    }

    @Nonnull
    private static String extractUrlFromLinkHeader(HttpRepo remoteRepo, Header link) {
        StringBuilder urlBuilder = new StringBuilder(remoteRepo.getUrl());
        Matcher matcher = LINK_PATTERN.matcher(link.getValue());
        if (matcher.matches()) {
            String matchedUrl = matcher.group(1);
            if (HttpUtils.isValidUrl(matchedUrl)) {
                return matchedUrl;
            } else {
                urlBuilder.append(matchedUrl);
            }
        }
        return urlBuilder.toString();
    }

    /**
     * The context is rooted at the repo's root path, so it addresses the whole repository rather
     * than one image.
     */
    public static DockerArtifactoryService createDockerRepoContext(String repoKey) {
        RepoPath repoPath = RepoPathFactory.create(repoKey);
        DockerPackageWorkContext ctx = new DockerPackageWorkContext(repoPath);
        return new DockerArtifactoryService(ctx, repoKey);
    }

    public static boolean pathInvalid(String repoKey, HttpRepo repo, String path) {
        return !isPathAcceptedInRepo(repoKey, repo, path);
    }

    /**
     * Defers to the repo's own include and exclude rules for the repo-relative path.
     */
    public static boolean isPathAcceptedInRepo(String repoKey, HttpRepo repo, String path) {
        return repo.accepts(RepoPathFactory.create(repoKey, path));
    }

    /**
     * True when any configured entry starts with the given URL; null input or no configured
     * entries gives false.
     */
    public static boolean isCacheableRepo(String url) {
        List<String> readUrlsOnlyFromCache = readDockerRemoteRepoTagsAndCatalogUrls();
        return readUrlsOnlyFromCache != null && url != null && readUrlsOnlyFromCache.stream().anyMatch(l -> l.startsWith(url));
    }

    /**
     * Schema 1 manifests take their SHA-256 from the "sha256" property because their stored
     * checksum is not used here; every other type uses the file's own SHA-256 checksum.
     */
    private static String getSha256FromCachedResource(RepoResource cachedResource, PropertiesService propertiesService) {
        ManifestType manifestType = ManifestType.from(cachedResource.getMimeType());
        if (manifestType.isSchema1()) {
            return String.valueOf(propertiesService.getProperties(cachedResource.getRepoPath()).getFirst("sha256"));
        }
        return cachedResource.getInfo().getSha2();
    }

    public static String buildImageTagPath(@NonNull String dockerImage, @NonNull String tag) {
        return String.join("/", dockerImage, tag);
    }

    /**
     * Returns null both when the file is absent (logged as a warning) and when it cannot be parsed
     * (logged as an error); the stream is closed in either outcome.
     */
    @Nullable
    public static ManifestListJson getManifestListJson(DockerArtifactoryService repo, String manifestListPath) {
        log.debug("Reading manifest list from repo: '{}'", repo.getId());
        Optional<InputStream> manifestListIs = repo.artifactStream(manifestListPath);
        ManifestListJson manifestListJson = null;
        if (manifestListIs.isEmpty()) {
            log.warn("The requested manifest list doesn't exist in repo: '{}'", repo.getId());
            return null;
        }
        try (InputStream stream = manifestListIs.get()){
            DockerManifest dockerManifestList = DockerManifest.fromStream(stream, null);
            manifestListJson = dockerManifestList.toManifestListJsonObject();
        } catch (RuntimeException | IOException e) {
            log.error("Error reading manifest list", e);
        }
        return manifestListJson;
    }

    /**
     * Requires both a 403 status and at least one of the blocked header names among the response
     * headers.
     */
    public static boolean isManifestBlockedByXRayOrCuration(DockerManifestResponse manifestDownloadResponse) {
        Multimap<String, Object> responseHeaders = manifestDownloadResponse.getHeaders();
        return manifestDownloadResponse.getStatus() == HttpStatus.SC_FORBIDDEN &&
                BLOCKED_HEADERS_LIST.stream().anyMatch(responseHeaders::containsKey);
    }

    /**
     * A folder counts as a digest folder only if replacing its first "__" with ":" yields a
     * parseable digest whose file name form matches the folder name exactly. Any exception,
     * including a parse failure, gives false.
     */
    public static boolean isDigestDirectory(@Nonnull String path) {
        try {
            String folderName = PathUtils.getLastPathElement(path);
            DockerDigest dockerDigest = new DockerDigest(folderName.replaceFirst("__", ":"));
            return dockerDigest.filename().equals(folderName);
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean isManifestPath(@Nonnull String path) {
        return isManifestPath(path, true);
    }

    /**
     * The path needs more than two elements, so "image/tag/manifest.json" qualifies but
     * "tag/manifest.json" does not. list.manifest.json qualifies only when includeManifestList is
     * true.
     */
    public static boolean isManifestPath(@Nonnull String path, boolean includeManifestList) {
        String filename = PathUtils.getFileName(path);
        return PathUtils.getPathElements(path).length > 2 &&
                ("manifest.json".equals(filename) || includeManifestList && "list.manifest.json".equals(filename));
    }

    /**
     * Get manifest digest from manifest path if digest is present.
     * e.g manifest-list/sha256__3890f/manifest.json -&gt; sha256:3890f
     *
     * @return manifest digest; or null, if the digest not found
     */
    @Nullable
    public static String retrieveDigestFromPath(@Nonnull String manifestPath) {
        if (manifestPath.contains("__")) {
            return PathUtils.getLastPathElement(PathUtils.getParent(manifestPath)).replaceFirst("__", ":");
        }
        return null;
    }

    @Nonnull
    public static RepoPath getCatalogFilePath(String repoKey) {
        // The incremental-index setting selects the v2 file name; switching the setting makes the
        // other catalog file the one read and written.
        String fileName = isSupportCatalogIncrementalIndex() ? ".jfrog/repository_v2.catalog" : ".jfrog/repository.catalog";
        return RepoPathFactory.create(repoKey, fileName);
    }

    @Nonnull
    public static RepoPath getTagsListFilePath(String repoKey, String imageName) {
        // The same setting switch applies per image, for example image "app" gives
        // ".jfrog/app/tags_v2.json" or ".jfrog/app/tags.json".
        String fileName = isSupportTagsListIncrementalIndex() ? "tags_v2.json" : "tags.json";
        return RepoPathFactory.create(repoKey, ".jfrog/" + imageName + "/" + fileName);
    }

    /**
     * {@code ConstantValues.dockerRemoteRepoTagsAndCatalogUrls} holds a comma separated list of full urls
     * whose tags and catalog are read only from cache
     *
     * @return a list of urls from a config string
     */
    protected static List<String> readDockerRemoteRepoTagsAndCatalogUrls() {
        // Parsed once: a value such as "u1, u2" becomes ["u1", "u2"] after splitting on commas and
        // trimming. An empty setting yields an empty list, which is also cached.
        if (catalogAndTagsReadUrlsOnlyFromCache == null) {
            catalogAndTagsReadUrlsOnlyFromCache = Stream.ofNullable(ConstantValues.dockerRemoteRepoTagsAndCatalogUrls)
                    .map(ConstantValues::getString)
                    .filter(StringUtils::isNotEmpty)
                    .map(l -> l.split(","))
                    .map(List::of)
                    .flatMap(Collection::stream)
                    .map(PathUtils::trimWhitespace)
                    .toList();
        }
        return catalogAndTagsReadUrlsOnlyFromCache;
    }

    public static boolean isSupportCatalogIncrementalIndex() {
        return ConstantValues.dockerCatalogIncrementalIndexEnabled.getBoolean();
    }

    public static boolean isSupportTagsListIncrementalIndex() {
        return ConstantValues.dockerTagsListIncrementalIndexEnabled.getBoolean();
    }

    /**
     * Returns null when the file is absent; a missing repo propagates the NotFoundException thrown
     * by getVfsFile, and malformed content raises the mapper's IOException.
     */
    @Nullable
    public static <T> T readFromLocalFedOrCachedRepo(InternalRepositoryService repositoryService, RepoPath pathToFile,
                                                     Class<T> modelClass) throws IOException {
        VfsFile<?> vfsFile = getVfsFile(repositoryService, pathToFile);
        if (vfsFile == null) {
            return null;
        }
        return DockerUtils.getObjectMapper().readValue(vfsFile.getStream(), modelClass);
    }

    @Nullable
    public static <T extends FileInfo> VfsFile<T> getVfsFile(InternalRepositoryService repositoryService, RepoPath pathToFile) {
        String repoKey = pathToFile.getRepoKey();
        // Only local, federated and cache repos are searched; a remote or virtual key is reported
        // as not found.
        LocalRepo<?, ?> localRepo = repositoryService.localFederatedOrCachedRepositoryByKey(repoKey);
        if (localRepo == null) {
            throw new NotFoundException("No repo found for key '" + repoKey + "'");
        }
        VfsFile<T> vfsFile = (VfsFile<T>) localRepo.getImmutableFile(pathToFile);
        if (vfsFile == null) {
            log.debug("The file '{}' is not exists.", pathToFile);
            return null;
        }
        return vfsFile;
    }

    /**
     * The guard comes from the HA addon, so locks taken through it apply across cluster nodes
     * according to that addon's behaviour.
     */
    public static ConflictsGuard<String> getLockingMap(String mapName) {
        HaAddon haAddon = ContextHelper.get().beanForType(AddonsManager.class).addonByType(HaAddon.class);
        return haAddon.getConflictsGuard(mapName);
    }

    /**
     * A null cache repo gives false; otherwise the cached entry must exist and not be expired.
     */
    public static boolean isCacheFileExistsAndValid(LocalCacheRepo localCacheRepo, RepoPath cacheFileRepoPath) {
        if (localCacheRepo == null) {
            return false;
        }
        RepoResource repoResourceFromCache = localCacheRepo.getInfo(new NullRequestContext(cacheFileRepoPath));
        return repoResourceFromCache != null && repoResourceFromCache.isFound() && !repoResourceFromCache.isExpired();
    }

    /**
     * For example "app" and "sha256:x" give ".jfrog/app/v1/sha256:x/referrers.json".
     */
    public static String getReferrersIndexFilePath(String dockerRepo, String reference) {
        return "%s%s/%s/%s/%s".formatted(".jfrog/", dockerRepo, "v1",
                reference, "referrers.json");
    }

    /**
     * Takes the parent folder's name: "app/1.0/manifest.json" gives "1.0".
     */
    @Nullable
    public static String extractTagNameFromManifestPath(String manifestPath) {
        return PathUtils.getLastPathElement(PathUtils.getParent(manifestPath));
    }

    /**
     * The byte limit comes from the buildInfoManifestFileSizeLimitBytes setting, read on each
     * call.
     */
    public static BoundedInputStream boundedManifestInputStream(InputStream stream) {
        long maxListManifestSize = ConstantValues.buildInfoManifestFileSizeLimitBytes.getLong();
        return new BoundedInputStream(stream, maxListManifestSize);
    }

    /**
     * Returns true if the manifest list points to another manifest-list or oci-index
     */
    public static boolean isManifestListPointToAnotherManifestList(JsonNode jsonNode) {
        // A node without a "manifests" field is not a list and gives false.
        if (!jsonNode.has(MANIFESTS)) {
            return false;
        }

        List<JsonNode> manifests = new ArrayList<>();
        jsonNode.get(MANIFESTS).forEach(manifests::add);
        // Child entries without a "mediaType" are skipped; any single child typed as a Docker
        // manifest list or an OCI index is enough for true.
        return manifests.stream()
                .anyMatch(manifest -> manifest.has("mediaType")
                        && (manifest.get("mediaType").asText().equals(ManifestType.Schema2List.toString())
                        || manifest.get("mediaType").asText().equals(ManifestType.OciIndex.toString())));
    }

    /**
     * Matches manifest.json or list.manifest.json anywhere under "<image>/" in the given repo; the
     * "*" wildcard lets tag and digest folders of any name match.
     */
    public static AqlBase.AndClause<AqlApiItem> getDockerManifestAQL(String repoKey, String dockerImage) {
        AqlBase.AndClause<AqlApiItem> and = AqlBase.and();
        and.append(AqlApiItem.repo().equal(repoKey));
        and.append(AqlApiItem.path().matches(dockerImage + "/*"));
        and.append(AqlBase.or(AqlApiItem.name().equal("manifest.json"), AqlApiItem.name().equal("list.manifest.json")));
        return and;
    }
}
