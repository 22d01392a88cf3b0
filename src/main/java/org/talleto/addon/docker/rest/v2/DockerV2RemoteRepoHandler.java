/*
 * Serves Docker registry v2 calls for a remote repository. Each read call builds a new blob,
 * manifest, tag, catalog or referrers handler, and every upload and delete call ends in a
 * BadRequestException. The constructor resolves the repository service and the external-dependency
 * download patterns once, and each blob and manifest handler receives them along with the request
 * headers. Parent manifests are read from the repository whose key is this key plus "-cache". Two
 * ConstantValues flags decide whether a HEAD on a manifest uses a head lookup and whether
 * referrers are served at all.
 */
package org.talleto.addon.docker.rest.v2;

import com.google.common.annotations.VisibleForTesting;

import jakarta.ws.rs.core.HttpHeaders;
import jakarta.ws.rs.core.Response;

import java.io.InputStream;
import java.util.List;

import org.talleto.addon.docker.rest.v2.handler.DockerV2RemoteGetBlobHandler;
import org.talleto.addon.docker.rest.v2.handler.DockerV2RemoteGetCatalogHandler;
import org.talleto.addon.docker.rest.v2.handler.DockerV2RemoteGetManifestHandler;
import org.talleto.addon.docker.rest.v2.handler.DockerV2RemoteGetTagsHandler;
import org.talleto.addon.docker.rest.v2.handler.OciRemoteGetReferrersHandler;
import org.talleto.addon.docker.util.v2.DockerUtil;
import org.talleto.api.context.ContextHelper;
import org.talleto.common.ConstantValues;
import org.talleto.model.RemoteRepoConfig;
import org.talleto.repo.LocalCacheRepo;
import org.talleto.repo.packagetype.configuration.DockerConfiguration;
import org.talleto.repo.service.InternalRepositoryService;
import org.talleto.rest.exception.BadRequestException;
import org.talleto.util.DockerPackageTypeConfigMapper;
import org.jfrog.repomd.docker.v2.model.DockerDigest;
import org.jfrog.repomd.docker.v2.rest.handler.DockerGetParentManifestsHandler;
import org.jfrog.repomd.docker.v2.rest.handler.DockerV2RepoHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DockerV2RemoteRepoHandler implements DockerV2RepoHandler {

    private static final Logger log = LoggerFactory.getLogger(DockerV2RemoteRepoHandler.class);

    private final String repoKey;
    private final InternalRepositoryService repoService;
    private final HttpHeaders httpHeaders;
    private final List<String> downloadUrlPatterns;

    public DockerV2RemoteRepoHandler(String repoKey, HttpHeaders httpHeaders) {
        this.repoKey = repoKey;
        this.repoService = ContextHelper.get().beanForType(InternalRepositoryService.class);
        this.httpHeaders = httpHeaders;
        // Computed once here and kept, so later changes to the remote config's external dependency
        // settings are not picked up by this instance; null means the feature is off or no remote
        // config exists.
        this.downloadUrlPatterns = getDownloadUrlPatterns();
    }

    /**
     * Returns null rather than an empty list when no remote config matches the key or external
     * dependencies are disabled; otherwise returns the configured patterns.
     */
    public List<String> getDownloadUrlPatterns() {
        // Get the download URL patterns from the remote repo config
        RemoteRepoConfig remoteRepoConfig = repoService.remoteRepoConfigByKey(repoKey);
        if (remoteRepoConfig != null) {
            DockerConfiguration dockerConfiguration =
                    DockerPackageTypeConfigMapper.INSTANCE.map(remoteRepoConfig.getPackageTypeConfig());
            if (dockerConfiguration.getExternalDependencies().isEnabled()) {
                return dockerConfiguration.getExternalDependencies().getPatterns();
            }
        }
        return null;
    }

    @Override
    public Response ping() {
        // Answers the version check locally with an empty JSON object and the registry/2.0 header,
        // without contacting the remote.
        return Response.ok("{}").header("Docker-Distribution-Api-Version", "registry/2.0").build();
    }

    @Override
    public Response isBlobExists(String dockerRepo, DockerDigest digest) {
        DockerV2RemoteGetBlobHandler dockerV2GetBlobHandler =
                new DockerV2RemoteGetBlobHandler(repoKey, downloadUrlPatterns, httpHeaders);
        return dockerV2GetBlobHandler.isBlobExists(dockerRepo, digest);
    }

    @Override
    public Response getPatchedBlob(String dockerRepo, String uuid) {
        return badUploadBlobs();
    }

    @Override
    public Response getBlob(String dockerRepo, DockerDigest digest) {
        DockerV2RemoteGetBlobHandler dockerV2GetBlobHandler =
                new DockerV2RemoteGetBlobHandler(repoKey, downloadUrlPatterns, httpHeaders);
        return dockerV2GetBlobHandler.getBlob(dockerRepo, digest);
    }

    @Override
    public Response getBlobStream(String dockerRepo, DockerDigest digest) {
        // Only the stream download rewrites the Docker repo name through adjustDockerRepo before
        // delegating; the other blob calls pass it unchanged.
        dockerRepo = DockerUtil.adjustDockerRepo(repoKey, dockerRepo, repoService);
        DockerV2RemoteGetBlobHandler dockerV2GetBlobHandler =
                new DockerV2RemoteGetBlobHandler(repoKey, downloadUrlPatterns, httpHeaders);
        return dockerV2GetBlobHandler.downloadBlobAsStream(dockerRepo, digest);
    }

    @Override
    public Response startBlobUpload(String dockerImage, DockerDigest mount) {
        return badUploadBlobs();
    }

    @Override
    public Response patchBlobUpload(String dockerRepo, String uuid, InputStream body, String contentRange) {
        return badUploadBlobs();
    }

    @Override
    public Response putBlobUploadComplete(String dockerRepo, DockerDigest digest, String uuid, InputStream body) {
        return badUploadBlobs();
    }

    @VisibleForTesting
    Response badUploadBlobs() {
        return badResponse("Unable to upload blobs to a remote repository.");
    }

    @Override
    public Response uploadManifest(String dockerRepo, String tag, InputStream body) {
        return badResponse("Unable to upload a manifest to a remote repository.");
    }

    @Override
    public Response getManifest(String dockerRepo, String reference) {
        DockerV2RemoteGetManifestHandler handler =
                new DockerV2RemoteGetManifestHandler(repoKey, httpHeaders, downloadUrlPatterns);
        return handler.getManifest(dockerRepo, reference);
    }

    @Override
    public Response headManifest(String dockerRepo, String reference) {
        DockerV2RemoteGetManifestHandler handler =
                new DockerV2RemoteGetManifestHandler(repoKey, httpHeaders, downloadUrlPatterns);
        // With the flag off, a HEAD request follows the same path as GET through getManifest.
        if(ConstantValues.dockerHeadManifestEnabled.getBoolean()){
            return handler.headManifest(dockerRepo, reference);
        }
        return handler.getManifest(dockerRepo, reference);
    }

    public Response deleteManifest(String dockerRepo, String reference) {
        return badResponse("Unable to delete a manifest from a remote repository.");
    }

    public Response getTags(String dockerRepo, int maxEntries, String lastEntry, boolean repoPathRequest) {
        // The tags and catalog handlers receive only the repo key, not the headers or download
        // patterns.
        DockerV2RemoteGetTagsHandler handler = new DockerV2RemoteGetTagsHandler(repoKey);
        return handler.getTags(dockerRepo, maxEntries, lastEntry, repoPathRequest);
    }

    public Response catalog(int maxEntries, String lastEntry, boolean repoPathRequest) {
        DockerV2RemoteGetCatalogHandler handler = new DockerV2RemoteGetCatalogHandler(repoKey);
        return handler.catalog(maxEntries, lastEntry, repoPathRequest);
    }

    public Response getReferrers(String dockerRepo, String reference, String artifactType) {
        // When the flag is off this answers 404 with no body instead of raising an error.
        if (!ConstantValues.ociReferrersApiEnabled.getBoolean()) {
            log.debug("Referrers API is disabled");
            return Response.status(Response.Status.NOT_FOUND).build();
        }

        OciRemoteGetReferrersHandler handler = new OciRemoteGetReferrersHandler(repoKey, artifactType);
        return handler.getReferrers(dockerRepo, reference);
    }

    public Response getParentManifests(String dockerRepo, String tag) {
        // The cache repository is found by suffix: for repoKey "docker-remote" the lookup key is
        // "docker-remote-cache".
        String cacheRepoKey = repoKey + "-cache";
        LocalCacheRepo cacheRepo = (LocalCacheRepo) repoService.localFederatedOrCachedRepositoryByKey(cacheRepoKey);
        // A key that matches no repository yields null, which is answered with 404 after a
        // warning.
        if (cacheRepo == null) {
            log.warn("No cache repo found for remote cache key: {}", cacheRepoKey);
            return Response.status(Response.Status.NOT_FOUND).build();
        }

        // The handler works on a repo context built for the cache key, not for the remote key.
        DockerGetParentManifestsHandler handler =
                new DockerGetParentManifestsHandler(DockerUtil.createDockerRepoContext(cacheRepoKey));
        return handler.getParentManifests(dockerRepo, tag);
    }

    @Override
    public String repoKey() {
        return repoKey;
    }

    /**
     * Logs at warn and then throws BadRequestException, so the exception, not a Response, carries
     * the message to the caller.
     */
    private Response badResponse(String message) {
        log.warn(message);
        throw new BadRequestException(message);
    }
}
