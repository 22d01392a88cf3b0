// Stand-in for the host's API: only the members the addon calls.
package org.talleto.resource;

import lombok.Getter;

import org.talleto.fs.RepoResource;
import org.talleto.repo.RepoPath;

/** A resource whose content was produced on request (not read from a stored file). */
public class ResolvedResource implements RepoResource {
    private final RepoResource wrappedResource;
    @Getter
    private final String content;

    public ResolvedResource(RepoResource wrappedResource, String content) {
        this.wrappedResource = wrappedResource;
        this.content = content;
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
        return true;
    }

    @Override
    public boolean isExpired() {
        return false;
    }

    @Override
    public String getMimeType() {
        return wrappedResource.getMimeType();
    }

    @Override
    public long getSize() {
        return content.length();
    }

    @Override
    public long getLastModified() {
        return wrappedResource.getLastModified();
    }
}
