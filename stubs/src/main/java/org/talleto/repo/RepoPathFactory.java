// Stand-in for the host's API: only the members the addon calls.
package org.talleto.repo;

import org.talleto.model.common.RepoPathImpl;

public final class RepoPathFactory {

    private RepoPathFactory() {
    }

    public static RepoPath create(String repoKey, String path) {
        return new RepoPathImpl(repoKey, path);
    }

    /** Parses "repoKey/path" or "repoKey:path"; a bare key gives the repository root. */
    public static RepoPath create(String id) {
        String s = id.startsWith("/") ? id.substring(1) : id;
        int colon = s.indexOf(':');
        int slash = s.indexOf('/');
        int sep = colon >= 0 && (slash < 0 || colon < slash) ? colon : slash;
        if (sep < 0) {
            return new RepoPathImpl(s, "");
        }
        return new RepoPathImpl(s.substring(0, sep), s.substring(sep + 1));
    }
}
