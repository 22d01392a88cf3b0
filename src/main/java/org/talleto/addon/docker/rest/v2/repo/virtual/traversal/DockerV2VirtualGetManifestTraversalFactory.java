/*
 * Picks the traversal for a manifest GET on a virtual repo based on the reference and a repo
 * setting. A valid digest gets a plain traversal with a manifest cache handler keyed by that
 * digest. A tag gets a plain traversal without a cache handler when timestamp resolution is off,
 * and the latest-timestamp traversal when it is on. The class has only a static method and a
 * private constructor, so it cannot be instantiated.
 */
package org.talleto.addon.docker.rest.v2.repo.virtual.traversal;

import jakarta.ws.rs.core.HttpHeaders;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

import org.talleto.addon.docker.rest.v2.repo.virtual.DockerHandlerExecutor;
import org.talleto.addon.docker.rest.v2.repo.virtual.DockerVirtualCacheHandler;
import org.talleto.common.ConstantValues;
import org.talleto.repo.virtual.VirtualRepo;
import org.jfrog.repomd.docker.util.cache.DockerFileType;
import org.jfrog.repomd.docker.v2.model.DockerDigest;

@NoArgsConstructor(access = AccessLevel.PRIVATE)
public class DockerV2VirtualGetManifestTraversalFactory {

    public static DockerV2VirtualTraversal createManifestTraversal(VirtualRepo virtualRepo,
                                                                   DockerHandlerExecutor handlerExecutor,
                                                                   String virtualRepoKey, String dockerRepo, String reference,
                                                                   HttpHeaders httpHeaders) {
        DockerV2VirtualTraversal dockerV2VirtualTraversal;
        // Check if the reference is a valid digest
        if (DockerDigest.isValidDigest(reference)) {
            dockerV2VirtualTraversal = new DockerV2VirtualTraversal(virtualRepoKey, httpHeaders, handlerExecutor,
                    new DockerVirtualCacheHandler(virtualRepoKey,
                            DockerFileType.MANIFEST, DockerDigest.fromSha2(reference), dockerRepo,
                            ConstantValues.dockerVirtualManifestCacheEnabled.getBoolean()));
        } else if (!virtualRepo.isResolveDockerTagsByTimestamp()) {
            dockerV2VirtualTraversal = new DockerV2VirtualTraversal(virtualRepoKey, httpHeaders, handlerExecutor);
        } else {
            dockerV2VirtualTraversal = new DockerV2VirtualGetManifestLatestTimestampTraversal(virtualRepoKey, httpHeaders, dockerRepo, reference, handlerExecutor);
        }
        return dockerV2VirtualTraversal;
    }
}
