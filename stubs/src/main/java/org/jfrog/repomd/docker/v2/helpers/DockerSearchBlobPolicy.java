// Stand-in for the maker's Docker library: only the members the addon calls.
package org.jfrog.repomd.docker.v2.helpers;

/**
 * How a blob is looked up: by its sha256 checksum, by its file name, or as the host prefers.
 */
public enum DockerSearchBlobPolicy {
    SHA_256, NODE_NAME, EITHER
}
