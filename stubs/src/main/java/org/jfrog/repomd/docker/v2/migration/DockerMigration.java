// Stand-in for the maker's Docker library: only the members the addon calls.
package org.jfrog.repomd.docker.v2.migration;

/**
 * The body of a V1 to V2 migration request.
 */
public class DockerMigration {
    public String targetRepo;
}
