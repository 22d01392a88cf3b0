// Stand-in for the maker's Docker library: only the members the addon calls.
package org.jfrog.repomd.docker.v2;

/**
 * Settings of a cleanup run.
 */
public interface DockerCleanupWorkContext {

    /** Upload leftovers older than this many milliseconds are removed. */
    long maxAge();
}
