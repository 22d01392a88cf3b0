// Stand-in for the maker's Docker library: only the members the addon calls.
package org.jfrog.repomd.docker.util.cache;

/**
 * The kinds of files the Docker caches index.
 */
public enum DockerFileType {
    BLOB("blob"),
    MANIFEST("manifest");

    private final String fileName;

    DockerFileType(String fileName) {
        this.fileName = fileName;
    }

    public String getFileName() {
        return fileName;
    }
}
