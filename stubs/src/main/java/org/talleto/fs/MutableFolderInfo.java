// Stand-in for the host's API: only the members the addon calls.
package org.talleto.fs;

import org.talleto.repo.RepoPath;

public class MutableFolderInfo extends ItemInfo {

    public MutableFolderInfo(RepoPath repoPath) {
        super(repoPath);
    }

    @Override
    public boolean isFolder() {
        return true;
    }
}
