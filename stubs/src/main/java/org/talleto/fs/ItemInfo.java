// Stand-in for the host's API: only the members the addon calls.
package org.talleto.fs;

import lombok.Getter;
import lombok.Setter;

import org.talleto.repo.RepoPath;

/** Stored item (file or folder) metadata. */
@Getter
@Setter
public abstract class ItemInfo {
    private final RepoPath repoPath;
    private long lastModified;

    protected ItemInfo(RepoPath repoPath) {
        this.repoPath = repoPath;
        this.lastModified = System.currentTimeMillis();
    }

    public abstract boolean isFolder();

    public String getRepoKey() {
        return repoPath.getRepoKey();
    }

    /** The path inside the repository. */
    public String getRelPath() {
        return repoPath.getPath();
    }

    public String getName() {
        return repoPath.getName();
    }
}
