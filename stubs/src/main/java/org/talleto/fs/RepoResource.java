// Stand-in for the host's API: only the members the addon calls.
package org.talleto.fs;

import org.talleto.repo.RepoPath;
import org.talleto.resource.RepoResourceInfo;

/** The answer to "what is at this path": a stored file, a remote resource, or nothing. */
public interface RepoResource {

    RepoPath getRepoPath();

    default String getRepoKey() {
        return getRepoPath().getRepoKey();
    }

    /** Null when not found. */
    RepoResourceInfo getInfo();

    boolean isFound();

    boolean isExpired();

    String getMimeType();

    long getSize();

    long getLastModified();
}
