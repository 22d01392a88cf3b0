// Stand-in for the host's API: only the members the addon calls.
package org.talleto.addon.common.path;

import org.talleto.addon.common.UserReadableFilesCache;
import org.talleto.repo.RepoPath;

/**
 * Finds a file by name in the repository and the repositories it may share files with.
 */
public interface FileFinderService {

    /**
     * A file of that name the user can read, looked up in the cache first; null when there is
     * none. Throws ForbiddenException when only unreadable copies exist.
     */
    RepoPath findFile(String repoKey, String fileName, String username, UserReadableFilesCache cache);
}
