// Stand-in for the maker's Docker library: only the members the addon calls.
package org.jfrog.repomd.docker.v2.model;

import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.Multimap;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * What a manifest tells about its image as a whole.
 */
public class DockerTagInfo {
    /** "image:tag" */
    public String title;
    public DockerDigest digest;
    /** Sum of the layer and config sizes, in bytes. */
    public long totalSize;
    public Set<String> ports = new LinkedHashSet<>();
    public Set<String> volumes = new LinkedHashSet<>();
    public Multimap<String, String> labels = LinkedHashMultimap.create();
}
