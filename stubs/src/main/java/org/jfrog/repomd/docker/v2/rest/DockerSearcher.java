// Stand-in for the maker's Docker library: only the members the addon calls.
package org.jfrog.repomd.docker.v2.rest;

import java.util.Set;

import org.jfrog.repomd.Artifact;
import org.jfrog.repomd.v2.ArtifactSearcher;

/**
 * Searches Docker files.
 */
public interface DockerSearcher extends ArtifactSearcher {

    /** Readable manifest files under the path, single manifests and/or manifest lists. */
    Set<Artifact> getManifests(String repoKey, String path, boolean includeManifest, boolean includeManifestList);
}
