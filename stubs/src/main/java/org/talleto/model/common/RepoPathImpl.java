// Stand-in for the host's API: only the members the addon calls.
package org.talleto.model.common;

import java.util.Objects;

import org.talleto.repo.RepoPath;

/** Immutable repo path; a path given with a trailing slash, the root and any parent are folders. */
public class RepoPathImpl implements RepoPath {
    private final String repoKey;
    private final String path;
    private final boolean folder;

    public RepoPathImpl(String repoKey, String path) {
        this(repoKey, path, path == null || path.isEmpty() || path.endsWith("/"));
    }

    public RepoPathImpl(RepoPath parent, String child) {
        this(parent.getRepoKey(), join(parent.getPath(), child));
    }

    public RepoPathImpl(String repoKey, String path, boolean folder) {
        this.repoKey = repoKey;
        this.path = normalize(path);
        this.folder = folder || this.path.isEmpty();
    }

    private static String join(String parent, String child) {
        String p = normalize(parent);
        String c = child == null ? "" : child;
        return p.isEmpty() ? c : p + "/" + c;
    }

    private static String normalize(String path) {
        if (path == null) {
            return "";
        }
        String p = path.replace('\\', '/').replaceAll("/{2,}", "/");
        while (p.startsWith("/")) {
            p = p.substring(1);
        }
        while (p.endsWith("/")) {
            p = p.substring(0, p.length() - 1);
        }
        return p;
    }

    @Override
    public String getRepoKey() {
        return repoKey;
    }

    @Override
    public String getPath() {
        return path;
    }

    @Override
    public String getName() {
        int i = path.lastIndexOf('/');
        return i < 0 ? path : path.substring(i + 1);
    }

    @Override
    public RepoPath getParent() {
        if (path.isEmpty()) {
            return null;
        }
        int i = path.lastIndexOf('/');
        return new RepoPathImpl(repoKey, i < 0 ? "" : path.substring(0, i), true);
    }

    @Override
    public boolean isFile() {
        return !folder;
    }

    @Override
    public boolean isFolder() {
        return folder;
    }

    @Override
    public boolean isChildOf(RepoPath parent) {
        if (parent == null || !Objects.equals(repoKey, parent.getRepoKey()) || path.isEmpty()) {
            return false;
        }
        String parentPath = normalize(parent.getPath());
        return parentPath.isEmpty() || path.startsWith(parentPath + "/");
    }

    @Override
    public String toPath() {
        return repoKey + "/" + path + (folder && !path.isEmpty() ? "/" : "");
    }

    // Equality ignores the folder flag: one location is one path.
    @Override
    public boolean equals(Object o) {
        return o instanceof RepoPath other && Objects.equals(repoKey, other.getRepoKey())
                && Objects.equals(path, normalize(other.getPath()));
    }

    @Override
    public int hashCode() {
        return Objects.hash(repoKey, path);
    }

    @Override
    public String toString() {
        return repoKey + ":" + path;
    }
}
