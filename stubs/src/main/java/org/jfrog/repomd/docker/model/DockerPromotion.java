// Stand-in for the maker's Docker library: only the members the addon calls.
package org.jfrog.repomd.docker.model;

/**
 * The body of a promotion (copy or move) or delete request. A blank tag means the whole image;
 * targetDockerRepository and targetTag rename on the way.
 */
public class DockerPromotion {
    public String targetRepo;
    public String dockerRepository;
    public String tag;
    public String targetDockerRepository;
    public String targetTag;
    public boolean copy;
}
