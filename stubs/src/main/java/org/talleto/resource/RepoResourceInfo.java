// Stand-in for the host's API: only the members the addon calls.
package org.talleto.resource;

import org.talleto.repo.RepoPath;

/** Metadata of a resolved resource. */
public interface RepoResourceInfo {

    RepoPath getRepoPath();

    long getSize();

    long getLastModified();

    String getSha1();

    String getSha2();
}
