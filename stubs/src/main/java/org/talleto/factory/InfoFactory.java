// Stand-in for the host's API: only the members the addon calls.
package org.talleto.factory;

import org.talleto.fs.MutableFolderInfo;
import org.talleto.repo.RepoPath;

/** Creates item infos. */
public class InfoFactory {

    public MutableFolderInfo createFolderInfo(RepoPath repoPath) {
        return new MutableFolderInfo(repoPath);
    }
}
