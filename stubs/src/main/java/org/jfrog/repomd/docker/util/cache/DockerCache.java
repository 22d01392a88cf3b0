// Stand-in for the maker's Docker library: only the members the addon calls.
package org.jfrog.repomd.docker.util.cache;

import java.util.Optional;
import java.util.Set;

import org.jfrog.repomd.Artifact;
import org.jfrog.repomd.docker.v2.model.DockerDigest;

/**
 * Caches where blobs live, and which member repositories of a virtual repository hold an image's
 * blob or manifest.
 */
public interface DockerCache {

    void putBlob(Artifact artifact);

    /**
     * A blob with this sha256 (bare hex) that the current user may read.
     */
    Optional<Artifact> getBlob(String sha256);

    void addRepoToVirtualIndexCache(String virtualRepoKey, String dockerImage, DockerDigest digest, String realRepoKey,
            DockerFileType dockerFileType);

    /**
     * The member repositories known to hold the file, or null when unknown.
     */
    Set<String> getReposIndexFromVirtualCache(String virtualRepoKey, String dockerImage, DockerDigest digest,
            DockerFileType dockerFileType);

    void removeRepoFromVirtualIndexCache(String virtualRepoKey, String dockerImage, DockerDigest digest,
            String realRepoKey, DockerFileType dockerFileType);

    void invalidateEntriesOfVirtualRepo(String virtualRepoKey);
}
