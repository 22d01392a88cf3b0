// Stand-in for the host's API: only the members the addon calls.
package org.talleto.repo;

import org.talleto.model.common.RepoPathImpl;

public final class InternalRepoPathFactory {
    private static final String CACHE_SUFFIX = "-cache";

    private InternalRepoPathFactory() {
    }

    public static RepoPath create(String repoKey, String path) {
        return new RepoPathImpl(repoKey, path);
    }

    public static RepoPath create(RepoPath parent, String child) {
        return new RepoPathImpl(parent, child);
    }

    /** The same path in the cache repository of a remote ("key" -> "key-cache"). */
    public static RepoPath cacheRepoPath(RepoPath repoPath) {
        String key = repoPath.getRepoKey();
        String cacheKey = key.endsWith(CACHE_SUFFIX) ? key : key + CACHE_SUFFIX;
        return new RepoPathImpl(cacheKey, repoPath.getPath(), repoPath.isFolder());
    }
}
