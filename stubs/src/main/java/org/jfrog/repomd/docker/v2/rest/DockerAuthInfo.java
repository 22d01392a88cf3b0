// Stand-in for the maker's Docker library: only the members the addon calls.
package org.jfrog.repomd.docker.v2.rest;

/**
 * What a request path names in the registry API: an image resource (manifests, blobs, tags,
 * referrers), the catalog, or neither.
 */
public class DockerAuthInfo {

    private final boolean v2Resource;
    // the image of an image resource, null otherwise
    final String dockerRepo;
    final boolean catalog;

    DockerAuthInfo(boolean v2Resource, String dockerRepo, boolean catalog) {
        this.v2Resource = v2Resource;
        this.dockerRepo = dockerRepo;
        this.catalog = catalog;
    }

    public boolean isV2Resource() {
        return v2Resource;
    }
}
