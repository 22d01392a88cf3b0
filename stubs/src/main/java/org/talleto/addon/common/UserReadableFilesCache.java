// Stand-in for the host's API: only the members the addon calls.
package org.talleto.addon.common;

import org.talleto.repo.RepoPath;

/**
 * Remembers, per user, where a readable file with a given name was found.
 */
public interface UserReadableFilesCache {

    /** The path of the file inside the repository, or null when unknown. */
    String get(String repoKey, String fileName, String username);

    void put(String fileName, RepoPath fileRepoPath, String username);

    void remove(String repoKey, String fileName, String username);
}
