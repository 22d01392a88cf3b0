// Stand-in for the host's API: only the members the addon calls.
package org.talleto.resource;

import lombok.Getter;

import org.talleto.fs.RepoResource;
import org.talleto.repo.RepoPath;

/** A cached resource that expired: not a usable hit, but its wrapped resource still holds the old content. */
public class ExpiredRepoResource implements RepoResource {
    @Getter
    private final RepoResource wrappedResource;

    public ExpiredRepoResource(RepoResource wrappedResource) {
        this.wrappedResource = wrappedResource;
    }

    @Override
    public RepoPath getRepoPath() {
        return wrappedResource.getRepoPath();
    }

    @Override
    public RepoResourceInfo getInfo() {
        return wrappedResource.getInfo();
    }

    @Override
    public boolean isFound() {
        return false;
    }

    @Override
    public boolean isExpired() {
        return true;
    }

    @Override
    public String getMimeType() {
        return wrappedResource.getMimeType();
    }

    @Override
    public long getSize() {
        return wrappedResource.getSize();
    }

    @Override
    public long getLastModified() {
        return wrappedResource.getLastModified();
    }
}
