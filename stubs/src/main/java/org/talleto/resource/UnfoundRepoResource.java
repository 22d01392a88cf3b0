// Stand-in for the host's API: only the members the addon calls.
package org.talleto.resource;

import lombok.Getter;

import org.talleto.fs.RepoResource;
import org.talleto.repo.RepoPath;

@Getter
public class UnfoundRepoResource implements RepoResource, UnfoundRepoResourceReason {
    private final RepoPath repoPath;
    private final String detail;
    private final int statusCode;

    public UnfoundRepoResource(RepoPath repoPath, String detail, int statusCode) {
        this.repoPath = repoPath;
        this.detail = detail;
        this.statusCode = statusCode;
    }

    @Override
    public RepoResourceInfo getInfo() {
        return null;
    }

    @Override
    public boolean isFound() {
        return false;
    }

    @Override
    public boolean isExpired() {
        return false;
    }

    @Override
    public String getMimeType() {
        return null;
    }

    @Override
    public long getSize() {
        return 0;
    }

    @Override
    public long getLastModified() {
        return 0;
    }
}
