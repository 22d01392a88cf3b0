package org.talleto.addon.docker.rest.v2.repo.virtual;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.annotations.VisibleForTesting;

import jakarta.ws.rs.core.HttpHeaders;
import jakarta.ws.rs.core.Response;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Supplier;

import org.apache.commons.io.IOUtils;
import org.talleto.addon.docker.rest.v2.DockerV2RemoteRepoHandler;
import org.talleto.addon.docker.rest.v2.DockerV2RepositoryTypeHelper;
import org.talleto.addon.docker.rest.v2.handler.DockerV2RemoteGetManifestHandler;
import org.talleto.addon.docker.rest.v2.repo.virtual.paginagion.DockerVirtualCatalogMerger;
import org.talleto.addon.docker.rest.v2.repo.virtual.paginagion.DockerVirtualReferrersMerger;
import org.talleto.addon.docker.rest.v2.repo.virtual.paginagion.DockerVirtualTagsMerger;
import org.talleto.addon.docker.rest.v2.repo.virtual.traversal.DockerV2VirtualGetBlobTraversal;
import org.talleto.addon.docker.rest.v2.repo.virtual.traversal.DockerV2VirtualGetManifestTraversalFactory;
import org.talleto.addon.docker.rest.v2.repo.virtual.traversal.DockerV2VirtualIsBlobExistsTraversal;
import org.talleto.addon.docker.rest.v2.repo.virtual.traversal.DockerV2VirtualTraversal;
import org.talleto.addon.docker.util.v2.DockerUtil;
import org.talleto.api.context.ContextHelper;
import org.talleto.api.jackson.JacksonReader;
import org.talleto.common.ConstantValues;
import org.talleto.model.RemoteRepoConfig;
import org.talleto.model.RepoConfig;
import org.talleto.model.VirtualRepoConfig;
import org.talleto.repo.RepoPath;
import org.talleto.repo.RepoPathFactory;
import org.talleto.repo.packagetype.configuration.DockerConfiguration;
import org.talleto.repo.service.InternalRepositoryService;
import org.talleto.repo.virtual.VirtualRepo;
import org.talleto.rest.exception.BadRequestException;
import org.talleto.rest.exception.NotFoundException;
import org.talleto.threadlocal.cache.ReposItemsThreadLocalCacheService;
import org.talleto.util.DockerPackageTypeConfigMapper;
import org.jfrog.common.config.validation.NotUnicode;
import org.jfrog.repomd.docker.manifest.ManifestListJson;
import org.jfrog.repomd.docker.manifest.ManifestType;
import org.jfrog.repomd.docker.util.DockerUtils;
import org.jfrog.repomd.docker.v2.helpers.DockerCatalogTagsSlicer;
import org.jfrog.repomd.docker.v2.helpers.DockerPaginationElementsHolder;
import org.jfrog.repomd.docker.v2.model.DockerDigest;
import org.jfrog.repomd.docker.v2.rest.errors.DockerV2Errors;
import org.jfrog.repomd.docker.v2.rest.handler.DockerV2LocalRepoHandler;
import org.jfrog.repomd.docker.v2.rest.handler.DockerV2RepoHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handler for all Virtual Repositories PRO logic.
 */

public class DockerV2VirtualRepoHandler<T extends Comparable<T>> implements DockerV2RepoHandler {

    /**
     * Logs denied include or exclude pattern matches, missing virtual repositories and failed
     * marker creation; these record why a request got an error instead of data.
     */
    private static final Logger log = LoggerFactory.getLogger(DockerV2VirtualRepoHandler.class);

    protected final String repoKey;
    protected final HttpHeaders httpHeaders;
    protected final InternalRepositoryService repoService;
    protected final DockerV2RepositoryTypeHelper typeHelper;
    private final String artifactoryBaseUrl;
    protected final DockerVirtualCacheHandler dummyCacheHandler;


    /**
     * Without a base URL, uploads that delegate to the local repository build no foreign-layers
     * base URL from it.
     */
    public DockerV2VirtualRepoHandler(String repoKey, HttpHeaders httpHeaders) {
        this(repoKey, httpHeaders, null);
    }

    public DockerV2VirtualRepoHandler(String repoKey, HttpHeaders httpHeaders, String artifactoryBaseUrl) {
        this.repoKey = repoKey;
        this.httpHeaders = httpHeaders;
        this.artifactoryBaseUrl = artifactoryBaseUrl;
        this.repoService = ContextHelper.get().beanForType(InternalRepositoryService.class);
        this.typeHelper = ContextHelper.get().beanForType(DockerV2RepositoryTypeHelper.class);
        // This instance has a null key, file type, digest and repo, with virtual caching off, so
        // its add and delete calls skip the cache.
        this.dummyCacheHandler = new DockerVirtualCacheHandler(null, null, null, null, false);
    }

    /**
     * An endpoint for checking interface availability and version compatibility.
     *
     * @return An empty JSON object is returned.
     */
    public Response ping() {
        return Response.ok("{}")
                .header("Docker-Distribution-Api-Version", "registry/2.0")
                .build();
    }

    /**
     * A HEAD request to check for blob existence.
     *
     * @param dockerRepo The Docker image name.
     * @param digest     The unique digest of the blob to be checked.
     * @return If the image blob is present under the repository, the manager will return a 200 OK, with no content.
     */
    @Override
    public Response isBlobExists(String dockerRepo, DockerDigest digest) {
        return validateAndExecute(
                dockerRepo,
                () -> new DockerV2VirtualIsBlobExistsTraversal(repoKey, httpHeaders, dockerRepo, digest).getResult(),
                () -> DockerV2Errors.blobUnknown(digest.toString()));
    }

    /**
     * A GET request to retrieve the blob from the registry.
     *
     * @param dockerRepo The Docker image name.
     * @param digest     The unique digest of the blob to be retrieved.
     * @return If the image blob is present under the repository, the manager will return it in the response.
     */
    @Override
    public Response getBlob(String dockerRepo, DockerDigest digest) {
        return validateAndExecute(
                dockerRepo,
                () -> new DockerV2VirtualGetBlobTraversal(repoKey, httpHeaders, dockerRepo, digest).getResult(),
                () -> DockerV2Errors.blobUnknown(digest.toString()));
    }

    /**
     * A GET request to retrieve the patched blob from the registry.
     *
     * @param dockerRepo The Docker image name.
     * @return If the image blob is present under the repository, the manager will return it in the response.
     */
    @Override
    public Response getPatchedBlob(String dockerRepo, String uuid) {
        return validateAndExecute(
                dockerRepo,
                () -> new DockerV2VirtualTraversal(repoKey, httpHeaders, dh -> dh.getPatchedBlob(dockerRepo, uuid)).getResult(),
                () -> DockerV2Errors.blobUnknown(uuid));
    }

    /**
     * Get the blob InputStream from the registry.
     *
     * @param dockerRepo The Docker image name.
     * @param digest     The unique digest of the blob to be retrieved.
     */
    @Override
    public Response getBlobStream(String dockerRepo, DockerDigest digest) {
        // Blob streams are served by the real repositories; badResponse throws, so this method
        // never returns normally.
        return badResponse("This method should not be called from a virtual repository.");
    }

    /**
     * A start new POST request to the registry.
     *
     * @param dockerImage The Docker image name.
     * @param mount       (Optional) A digest of a content to stream right into the target repository.
     * @return The response should be 201 Created response.
     */
    @Override
    public Response startBlobUpload(String dockerImage, DockerDigest mount) {

        // Uploads cannot land in a virtual repository, so each upload step is sent to the default
        // deployment repository.
        DockerHandlerExecutor startBlob = dh -> dh.startBlobUpload(dockerImage, mount);

        return validateAndExecute(
                dockerImage,
                () -> delegateToLocalIfPossible(startBlob),
                () -> DockerV2Errors.buildUnauthorizedResponse("Not Permitted to upload blob"));
    }

    /**
     * A PATCH request to upload a single blob of the registry.
     *
     * @param dockerRepo   The Docker image name.
     * @param uuid         The unique uuid for the upload.
     * @param stream       InputStream of the blob.
     * @param contentRange The range of the patch number.
     * @return The response should be 202 Accepted response.
     */
    @Override
    public Response patchBlobUpload(String dockerRepo, String uuid, InputStream stream, String contentRange) {
        DockerHandlerExecutor patchBlob = dh -> dh.patchBlobUpload(dockerRepo, uuid, stream, contentRange);
        return validateAndExecute(
                dockerRepo,
                () -> delegateToLocalIfPossible(patchBlob),
                () -> DockerV2Errors.buildUnauthorizedResponse("Not Permitted to upload blob"));
    }

    /**
     * A PUT request to complete a single blob upload.
     *
     * @param dockerRepo The Docker image name.
     * @param digest     The unique digest of the blob to be uploaded.
     * @param uuid       The unique uuid for the upload.
     * @param stream     InputStream of the blob.
     * @return The response should be a 201 Created response, along with a Location header.
     */
    @Override
    public Response putBlobUploadComplete(String dockerRepo, DockerDigest digest, String uuid, InputStream stream) {
        DockerHandlerExecutor putBlobUploadComplete =
                dh -> dh.putBlobUploadComplete(dockerRepo, digest, uuid, stream);
        return validateAndExecute(
                dockerRepo,
                () -> delegateToLocalIfPossible(putBlobUploadComplete),
                () -> DockerV2Errors.buildUnauthorizedResponse("Not Permitted to upload blob"));
    }

    /**
     * A PUT Request to upload the image manifest to the registry.
     * The manifest body may be a v1 or v2 blob.
     *
     * @param dockerRepo The Docker image name.
     * @param tag        The image tag.
     * @param stream     The Docker image manifest.
     * @return On success, the response should be a 201 Created response.
     */
    @Override
    public Response uploadManifest(String dockerRepo, String tag, InputStream stream) {

        // The config is read once here and used for the package settings and the marker files.
        VirtualRepoConfig virtualRepoConfig = repoService.getVirtualRepoConfigByKey(repoKey);
        // used in caching if needed
        JsonNode manifestJsonNode = null;
        DockerConfiguration docker = DockerPackageTypeConfigMapper.INSTANCE.map(
                virtualRepoConfig.getPackageTypeConfig());
        // The manifest stream can be read only once; when foreign-layer caching is on, its bounded
        // bytes are buffered so both the upload and the marker step can use them.
        if (docker.isCachingLocalForeignLayersEnabled()) {
            try {
                byte[] tempManifestArray = IOUtils.toByteArray(
                        DockerUtil.boundedManifestInputStream(stream));
                stream = new ByteArrayInputStream(tempManifestArray);
                manifestJsonNode = JacksonReader.bytesAsTree(tempManifestArray);
            } catch (IOException e) {
                // An unreadable or oversize manifest fails here, before any upload is tried.
                return DockerV2Errors.manifestInvalid(e.getMessage());
            }
        }
        // The lambda needs an effectively final variable, and stream may have been reassigned
        // above.
        InputStream finalInputStream = stream;
        Response response = validateAndExecute(
                dockerRepo,
                () -> delegateToLocalIfPossible(dh -> dh.uploadManifest(dockerRepo, tag, finalInputStream)),
                () -> DockerV2Errors.unauthorizedManifest(tag, "No permission to write manifest"));

        if (docker.isCachingLocalForeignLayersEnabled()) {
            // Markers are made only after a 201 Created; a failed upload leaves no mapping to the
            // remote.
            if (response.getStatus() == Response.Status.CREATED.getStatusCode()) {
                Optional<RepoConfig> foreignLayersCachingRemoteRepo =
                        getForeignLayersCachingRemoteRepo(virtualRepoConfig);
                // manifestJsonNode is null only if buffering was skipped, and that cannot happen
                // while caching is on; the check guards against it anyway.
                if (foreignLayersCachingRemoteRepo.isPresent() && manifestJsonNode != null) {
                    // create the mapping to the remote in marker files
                    createMarkerFiles(dockerRepo, tag, virtualRepoConfig, foreignLayersCachingRemoteRepo.get(), manifestJsonNode);
                }
            }
        }
        return response;
    }

    /**
     * Links the uploaded manifest in the default deployment repository to the remote's "-cache"
     * path for that reference. Marker failures are logged and never fail the upload.
     */
    private void createMarkerFiles(String dockerRepo, String tag, VirtualRepoConfig virtualRepoConfig,
                                   RepoConfig foreignLayersCachingRemoteRepo, JsonNode manifestJsonNode) {
        String remoteKey = foreignLayersCachingRemoteRepo.getKey();
        // This may be null or name a missing repository; it is used as given, and any error is
        // only logged.
        String localKey = virtualRepoConfig.getRepoTypeConfig().getDefaultDeploymentRepoRef();

        DockerV2RemoteRepoHandler remoteRepoHandler = new DockerV2RemoteRepoHandler(remoteKey, httpHeaders);
        DockerV2RemoteGetManifestHandler remoteGetManifestHandler = new DockerV2RemoteGetManifestHandler(remoteKey,
                httpHeaders, remoteRepoHandler.getDownloadUrlPatterns());
        RepoPath cacheRepoPath = RepoPathFactory.create(remoteKey + "-cache",
                dockerRepo + "/" + DockerUtils.getManifestSha2FilenameFromDigest(tag));
        RepoPath manifestRepoPath = RepoPathFactory.create(localKey, dockerRepo + "/" + tag);
        try {
            // Marker creation always treats the manifest as Schema2, whatever its real media type.
            remoteGetManifestHandler.createManifestMarkers(manifestJsonNode, cacheRepoPath, manifestRepoPath,
                    ManifestType.Schema2);
        } catch (Exception e) {
            // Swallowed on purpose, so the 201 response from the upload still reaches the client.
            log.warn("Unable to create manifest markers", e);
        }
    }

    /**
     * A GET request to retrieve the image manifest from the registry.
     *
     * @param dockerRepo The Docker image name.
     * @param reference  The reference can be the image tag or the image digest.
     * @return If the image manifest is present under the repository, the manager will return it in the response.
     */
    @Override
    public Response getManifest(String dockerRepo, String reference) {
        return handleManifestRequest(dockerRepo, reference, (dh) -> dh.getManifest(dockerRepo, reference));
    }

    /**
     * A HEAD request to retrieve the image manifest from the registry.
     *
     * @param dockerRepo The Docker image name.
     * @param reference  The reference can be the image tag or the image digest.
     * @return If the image manifest is present under the repository, the manager will return it in the response.
     */
    @Override
    public Response headManifest(String dockerRepo, String reference) {
        // When the HEAD flag is off, a HEAD is served with a full GET of the manifest from the
        // members.
        DockerHandlerExecutor executor = ConstantValues.dockerHeadManifestEnabled.getBoolean()
                ? dh -> dh.headManifest(dockerRepo, reference)
                : dh -> dh.getManifest(dockerRepo, reference);

        return handleManifestRequest(dockerRepo, reference, executor);
    }

    /**
     * Shared by GET and HEAD. A missing virtual repository gives manifest-unknown before any
     * traversal is built.
     */
    private Response handleManifestRequest(String dockerRepo, String reference, DockerHandlerExecutor handlerExecutor) {
        VirtualRepo virtualRepo = repoService.virtualRepositoryByKey(repoKey);
        if (virtualRepo == null) {
            log.warn("No virtual repo found:'{}'", repoKey);
            return DockerV2Errors.manifestUnknown(dockerRepo);
        }

        DockerV2VirtualTraversal dockerV2VirtualTraversal = DockerV2VirtualGetManifestTraversalFactory
                .createManifestTraversal(virtualRepo, handlerExecutor, repoKey, dockerRepo, reference, httpHeaders);

        log.debug("Fetching manifest for repo '{}' and tag '{}'", dockerRepo, reference);
        Response response = validateAndExecute(dockerRepo,
                dockerV2VirtualTraversal::getResult,
                () -> DockerV2Errors.manifestUnknown(dockerRepo));

        // A 404 from the members is passed on unchanged and only logged at debug level.
        if (response != null && Response.Status.NOT_FOUND.getStatusCode() == response.getStatus()) {
            log.debug("Unable to find manifest for '{}:{}' in '{}'", dockerRepo, reference, repoKey);
        }
        return response;
    }

    /**
     * A DELETE request to delete the image manifest from the registry.
     *
     * @param dockerRepo The Docker image name.
     * @param reference  The reference can be the image tag or the image digest.
     */
    public Response deleteManifest(String dockerRepo, String reference) {
        return badResponse("Unable to delete a manifest from a virtual repository.");
    }

    /**
     * A GET request to retrieve the tags list of the registry.
     *
     * @param dockerRepo      The Docker image name.
     * @param repoPathRequest Whether the response is built for a repo path request.
     * @return The tags of the image found under the virtual repository.
     */
    public Response getTags(String dockerRepo, int maxEntries, String lastEntry, boolean repoPathRequest) {
        // The thread-local cache wrapper lasts for the whole tags request, so lookups of the same
        // repo items made while merging member results are shared.
        return ReposItemsThreadLocalCacheService.wrap(repoKey,
                () -> validateAndExecute(
                        dockerRepo,
                        () -> executeGetTags(dockerRepo, maxEntries, lastEntry, repoPathRequest),
                        () -> DockerV2Errors.nameUnknown(dockerRepo)));
    }

    /**
     * A GET request to retrieve catalog of the registry.
     *
     * @param maxEntries      Max images when paging.
     * @param repoPathRequest Whether the response is built for a repo path request.
     * @return The images accepted by the virtual repository.
     */
    public Response catalog(int maxEntries, String lastEntry, boolean repoPathRequest) {
        // Catalog skips validateAndExecute because it has no image name; pattern filtering is done
        // per entry in executeGetCatalog.
        return ReposItemsThreadLocalCacheService.wrap(repoKey,
                () -> executeGetCatalog(maxEntries, lastEntry, repoPathRequest));
    }

    /**
     * A GET request to retrieve list of image manifests that are associated with specific image manifest.
     * Such manifests are also called referrers.
     *
     * @return The returned response is an OCI image index of referrers.
     */
    public Response getReferrers(String dockerRepo, String reference, String artifactType) {
        // When the referrers API is disabled, the response is a bare 404 with no Docker error
        // body.
        if (!ConstantValues.ociReferrersApiEnabled.getBoolean()) {
            log.debug("Virtual - Referrers API is disabled");
            return Response.status(Response.Status.NOT_FOUND).build();
        }

        return ReposItemsThreadLocalCacheService.wrap(repoKey,
                () -> validateAndExecute(
                        dockerRepo,
                        () -> executeGetReferrers(dockerRepo, reference, artifactType),
                        () -> DockerV2Errors.nameUnknown(dockerRepo)));

    }

    /**
     * Members are merged first, then entries outside the virtual include/exclude patterns are
     * dropped, and only then is the page sliced. Filtering after slicing would return short pages.
     */
    private Response executeGetCatalog(int maxEntries, String lastEntry, boolean includeRepoPath) {
        DockerVirtualCatalogMerger catalogMerger = new DockerVirtualCatalogMerger(repoKey, maxEntries, lastEntry);
        DockerPaginationElementsHolder<String> elementsHolder = catalogMerger.getResult(false);

        // remove from catalog result images that are not under virtual include pattern
        if (!elementsHolder.getElements().isEmpty()) {
            // This is not null-checked; a repository removed between calls would throw here.
            VirtualRepo virtualRepo = repoService.virtualRepositoryByKey(repoKey);
            elementsHolder.getElements().removeIf(item -> !virtualRepo.accepts(virtualRepo.getRepoPath(item)));
        }

        boolean lastEntryAsInt = ConstantValues.dockerPaginationLastEntryAsIntEnabled.getBoolean();
        // Slicing comes after filtering, so maxEntries counts only accepted images.
        DockerCatalogTagsSlicer.sliceCatalog(elementsHolder, maxEntries, lastEntry, lastEntryAsInt);

        return DockerUtils.getCatalogResponse(maxEntries, elementsHolder, repoKey, includeRepoPath);
    }

    @Override
    public String repoKey() {
        return repoKey;
    }

    @VisibleForTesting
    Response validateAndExecute(
            String dockerRepo, Supplier<Response> responseDelegateSupplier, Supplier<Response> errorSupplier) {
        VirtualRepo virtualRepo = repoService.virtualRepositoryByKey(repoKey);
        if (virtualRepo == null) {
            log.warn("Unable to find the virtual repository '{}'", repoKey);
            return errorSupplier.get();
        }

        RepoPath virtualPath = virtualRepo.getRepoPath(dockerRepo);
        if (!virtualRepo.accepts(virtualPath)) {
            log.info("Deny access to the file because of include/exclude patterns. " +
                            "Repo key: {}, path {}, include pattern '{}', exclude pattern {}.",
                    repoKey, virtualPath.getPath(),
                    virtualRepo.getRepoConfig().getBaseConfig().getIncludesPattern(),
                    virtualRepo.getRepoConfig().getBaseConfig().getExcludesPattern());
            return errorSupplier.get();
        }

        // Runs only after both checks pass, so no member is searched for a denied path.
        Response response = responseDelegateSupplier.get();
        if (response == null) {
            return errorSupplier.get();
        }

        return response;
    }

    @VisibleForTesting
    Response delegateToLocalIfPossible(DockerHandlerExecutor handlerExecutor) {
        VirtualRepoConfig virtualRepoConfig = repoService.getVirtualRepoConfigByKey(repoKey);
        if (virtualRepoConfig == null) {
            log.error("Failed to retrieve the virtual repository configuration for repoKey '{}'.", repoKey);
            throw new NotFoundException("The requested virtual repository configuration could not be found.");
        }

        String defaultDeploymentRepoRef = virtualRepoConfig.getRepoTypeConfig().getDefaultDeploymentRepoRef();
        RepoConfig defaultDeploymentRepo = repoService.getRepoConfigByKey(defaultDeploymentRepoRef);
        if (defaultDeploymentRepo == null) {
            // A null reference means none is configured, which is normal, so only a dangling
            // reference is logged.
            if (defaultDeploymentRepoRef != null) {
                log.debug("Default deployment repository reference {} in repository {} doesn't exist",
                        defaultDeploymentRepoRef, virtualRepoConfig.getKey());
            }
            return badResponse("Unable to upload into a virtual repository without default local deployment configured.");
        }

        String localKey = defaultDeploymentRepo.getKey();
        String foreignLayersRemoteRepoBaseUrl = null;
        var remoteRepoConfig = getForeignLayersCachingRemoteRepo(virtualRepoConfig);
        DockerConfiguration docker = DockerPackageTypeConfigMapper.INSTANCE.map(
                virtualRepoConfig.getPackageTypeConfig());
        // When foreign-layer caching is on, a caching remote is a member and a base URL is known,
        // the local handler gets this virtual repository's v2 URL, such as
        // base + "/api/docker/my-virtual/v2".
        if (artifactoryBaseUrl != null && docker.isCachingLocalForeignLayersEnabled() && remoteRepoConfig.isPresent()) {
            foreignLayersRemoteRepoBaseUrl =
                    artifactoryBaseUrl + "/api/docker/" + virtualRepoConfig.getKey() + "/v2";
        }

        DockerV2LocalRepoHandler handler = new DockerV2LocalRepoHandler(DockerUtil.createDockerRepoContext(localKey),
                httpHeaders, foreignLayersRemoteRepoBaseUrl);
        return handlerExecutor.execute(handler);
    }

    @VisibleForTesting
    Response executeGetTags(String image, int maxEntries, String lastEntry, boolean repoPathRequest) {
        VirtualRepo virtualRepo = repoService.virtualRepositoryByKey(repoKey);
        if (virtualRepo == null) {
            return null;
        }

        DockerVirtualTagsMerger tagsMerger = new DockerVirtualTagsMerger(repoKey, image, maxEntries, lastEntry);

        DockerPaginationElementsHolder<String> holder = tagsMerger.getResult(true);

        if (holder.getElements().isEmpty()) {
            return DockerV2Errors.nameUnknown(image);
        }

        boolean lastEntryAsInt = ConstantValues.dockerPaginationLastEntryAsIntEnabled.getBoolean();
        // The merger result is sliced again to apply maxEntries and lastEntry over the merged set.
        DockerCatalogTagsSlicer.sliceCatalog(holder, maxEntries, lastEntry, lastEntryAsInt);
        return DockerUtils.getTagsResponse(maxEntries, holder, image, repoKey, repoPathRequest);
    }

    /**
     * Referrers are merged from all members into one OCI index without slicing, so every element
     * is returned.
     */
    private Response executeGetReferrers(String image, String digest, String artifactType) {
        VirtualRepo virtualRepo = repoService.virtualRepositoryByKey(repoKey);
        if (virtualRepo == null) {
            return null;
        }

        DockerPaginationElementsHolder<ManifestListJson.ManifestJson> holder = new DockerVirtualReferrersMerger(repoKey, image, digest, artifactType).getResult(true);

        ManifestListJson manifestListResponse = DockerUtils.buildEmptyListManifest();
        // toList gives an unmodifiable list.
        manifestListResponse.manifests = holder.getElements().stream().toList();
        return DockerUtils.buildReferrersResponse(manifestListResponse, artifactType);
    }

    /**
     * Declared to return a Response so callers can write return, but it always throws.
     */
    private Response badResponse(String message) {
        log.warn(message);
        throw new BadRequestException(message);
    }

    /**
     * Picks any member remote repository with external dependencies enabled. The set has no order,
     * so if several match, which one is chosen is undefined.
     */
    private Optional<RepoConfig> getForeignLayersCachingRemoteRepo(VirtualRepoConfig virtualRepoConfig) {
        List<@NotUnicode String> repositoryRefs = virtualRepoConfig.getRepoTypeConfig().getRepositoryRefs();
        Set<RepoConfig> repositoryConfigsByKeys = repoService.getRepoConfigsByKeys(new HashSet<>(repositoryRefs));
        return repositoryConfigsByKeys.stream()
                .filter(repoConfig -> repoConfig instanceof RemoteRepoConfig && DockerPackageTypeConfigMapper.INSTANCE.map(
                                repoConfig.getPackageTypeConfig())
                        .getExternalDependencies().isEnabled())
                .findAny();
    }

    /**
     * Always throws; virtual repositories do not serve this call.
     */
    public Response getParentManifests(String dockerRepo, String tag) {
        return badResponse("This method should not be called from a local/remote repository.");
    }
}
