// Stand-in for the maker's Docker library: only the members the addon calls.
package org.jfrog.repomd.docker.v2.rest.handler;

import java.util.Optional;

import org.jfrog.repomd.Artifact;
import org.jfrog.repomd.Repo;
import org.jfrog.repomd.docker.DockerWorkContext;
import org.jfrog.repomd.docker.v2.model.DockerDigest;

/**
 * Manifest lookups by content.
 */
public final class DockerSearchHelper {

    private DockerSearchHelper() {
    }

    /**
     * A readable manifest of the image whose sha256 is the digest's, looking at single manifests
     * and, when asked, manifest lists too.
     */
    public static Optional<Artifact> searchManifestBySha256(Repo<DockerWorkContext> repo, String dockerImage,
            DockerDigest digest, boolean includeManifestList) {
        return repo.getWorkContext().getDockerSearcher()
                .getManifests(repo.getId(), dockerImage, true, includeManifestList).stream()
                .filter(manifest -> digest.getHex().equals(manifest.getSha256()))
                .findFirst();
    }
}
