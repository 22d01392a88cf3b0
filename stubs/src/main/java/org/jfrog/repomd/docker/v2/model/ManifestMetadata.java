// Stand-in for the maker's Docker library: only the members the addon calls.
package org.jfrog.repomd.docker.v2.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A single-image manifest read together with its image config: the image and its layers (base
 * layer first).
 */
public class ManifestMetadata {
    public DockerTagInfo tagInfo = new DockerTagInfo();
    public List<DockerBlobInfo> blobsInfo = new ArrayList<>();
}
