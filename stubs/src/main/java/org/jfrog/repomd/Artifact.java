// Stand-in for the maker's Docker library: only the members the addon calls.
package org.jfrog.repomd;

/**
 * A stored file.
 */
public interface Artifact {

    String getRepoId();

    String getPath();

    String getName();

    String getSha1();

    String getSha256();

    /** The full path, "repoId/path". */
    default String toRepoPath() {
        return getRepoId() + "/" + getPath();
    }
}
