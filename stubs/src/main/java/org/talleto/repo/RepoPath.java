// Stand-in for the host's API: only the members the addon calls.
package org.talleto.repo;

/** A path inside a repository: repository key plus a relative path ("" for the root). */
public interface RepoPath {

    String getRepoKey();

    String getPath();

    String getName();

    /** The parent folder, or null for the repository root. */
    RepoPath getParent();

    boolean isFile();

    boolean isFolder();

    /** True when this path lies somewhere below the given one in the same repository. */
    boolean isChildOf(RepoPath parent);

    /** "repoKey/path", with a trailing slash for folders. */
    String toPath();
}
