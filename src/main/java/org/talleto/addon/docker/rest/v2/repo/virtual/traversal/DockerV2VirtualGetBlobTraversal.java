/*
 * Resolves a Docker blob GET across the member repos of a virtual repository. The base traversal
 * runs the loop over the repos, and the constructor builds a blob cache handler for it. When
 * remote blob streaming is turned on and the first non-cached repo is a remote, this class makes
 * two passes over the same set. The first pass only takes what a remote already holds in its cache
 * or can serve from a marker file. The second pass, run only if the first found nothing, streams
 * the blob. In every other case the plain getBlob executor runs once. Both passes write to the
 * same responses model, so the second pass can see what the first one found.
 */
package org.talleto.addon.docker.rest.v2.repo.virtual.traversal;

import jakarta.ws.rs.core.HttpHeaders;
import jakarta.ws.rs.core.Response;

import java.util.Optional;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.talleto.addon.docker.rest.v2.repo.virtual.DockerHandlerExecutor;
import org.talleto.addon.docker.rest.v2.repo.virtual.DockerVirtualCacheHandler;
import org.talleto.addon.docker.rest.v2.repo.virtual.DockerVirtualResponsesModel;
import org.talleto.common.ConstantValues;
import org.talleto.model.RepoConfig;
import org.talleto.repo.RepoDetailsType;
import org.jfrog.repomd.docker.util.cache.DockerFileType;
import org.jfrog.repomd.docker.v2.model.DockerDigest;
import org.jfrog.repomd.docker.v2.rest.handler.DockerV2RepoHandler;

@Slf4j
public class DockerV2VirtualGetBlobTraversal extends DockerV2VirtualTraversal {

    private final String dockerRepo;
    private final DockerDigest digest;

    public DockerV2VirtualGetBlobTraversal(
            String virtualRepoKey,
            HttpHeaders httpHeaders,
            String dockerRepo,
            DockerDigest digest) {
        // The executor lambda and the cache handler use the constructor parameters, not the
        // fields, because the fields are only assigned after super returns. The cache-enabled flag
        // is read once, here, when the object is built.
        super(virtualRepoKey, httpHeaders, dockerHandler -> dockerHandler.getBlob(dockerRepo, digest),
                new DockerVirtualCacheHandler(virtualRepoKey, DockerFileType.BLOB, digest, dockerRepo,
                        ConstantValues.dockerVirtualBlobCacheEnabled.getBoolean()));
        this.digest = digest;
        this.dockerRepo = dockerRepo;
    }

    @Override
    protected void executeOnRepos(
            DockerHandlerExecutor dockerHandlerExecutor,
            DockerVirtualResponsesModel responsesModel,
            Set<RepoConfig> allNonCachedRepoConfigs,
            DockerVirtualCacheHandler dockerVirtualCacheHandler, boolean returnFirstFound) {
        // The two-pass path replaces the executor the caller supplied. That executor is used only
        // on the else branch.
        if (shouldConsiderDockerRemoteBlobStreamingEnabled(allNonCachedRepoConfigs)) {
            // Trying first to get the blob from the remote caches or marker files
            super.executeOnRepos(this::getBlobFromRemotesWithStreamEnabled, responsesModel, allNonCachedRepoConfigs, dockerVirtualCacheHandler, returnFirstFound);
            // Trying now to stream the blob from the remote repos
            if (responsesModel.getSuccessfulResponse() == null) {
                log.trace("Trying to stream blob from remote repositories");
                super.executeOnRepos(dockerV2RepoHandler -> dockerV2RepoHandler.getBlobStream(dockerRepo, digest), responsesModel, allNonCachedRepoConfigs, dockerVirtualCacheHandler, returnFirstFound);
            }
        } else {
            super.executeOnRepos(dockerHandlerExecutor, responsesModel, allNonCachedRepoConfigs, dockerVirtualCacheHandler, returnFirstFound);
        }
    }
    /**
     * The check looks only at the first element in the set's iteration order. If the first repo is
     * local, a mixed set takes the plain path. An empty set also returns false.
     */
    private boolean shouldConsiderDockerRemoteBlobStreamingEnabled(Set<RepoConfig> repoConfigs) {
        Optional<RepoConfig> firstRepo = repoConfigs.stream().findFirst();
        return ConstantValues.dockerRemoteBlobStreamingEnabled.getBoolean() && firstRepo.isPresent() && RepoDetailsType.REMOTE.equals(firstRepo.get().getRepoType());
    }

    /**
     * Serves as the executor for the first pass. It calls isBlobExists first, and calls getBlob
     * only when the repo reports the blob as present.
     */
    private Response getBlobFromRemotesWithStreamEnabled(DockerV2RepoHandler dockerV2RepoHandler) {
        String remoteRepoKey = dockerV2RepoHandler.repoKey();
        log.debug("Trying to download blob {} from remote repository cache or marker file '{}'", digest.filename(), remoteRepoKey);
        // No stream enabled by default, it will check cache and marker file
        Response response = dockerV2RepoHandler.isBlobExists(dockerRepo, digest);

        // Any response that is neither OK nor a redirect is returned unchanged, and the base
        // traversal deals with it.
        if (responseIsOkOrRedirected(response)) {
            if (response.hasEntity()) {
                // If hasEntity() is true probably it was downloaded from marker file so we don't need to do anything else
                log.trace("Blob {} was downloaded from marker file in '{}'", digest.filename(), remoteRepoKey);
            } else {
                log.trace("Blob {} is cached in '{}', executing 'getBlob' to fetch the blob", digest.filename(), remoteRepoKey);
                // An OK or redirect response with no entity means the blob is present but no body
                // came back. The full getBlob result takes its place, so the caller receives the
                // content.
                response = dockerV2RepoHandler.getBlob(dockerRepo, digest);
            }
        }
        return response;
    }
}
