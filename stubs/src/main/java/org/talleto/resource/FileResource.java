// Stand-in for the host's API: only the members the addon calls.
package org.talleto.resource;

import lombok.Getter;
import lombok.Setter;

import org.talleto.fs.FileInfo;
import org.talleto.fs.RepoResource;
import org.talleto.repo.RepoPath;

/** A file found in storage. */
public class FileResource implements RepoResource {
    private final FileInfo info;
    // A cached remote file past its retrieval period.
    @Getter
    @Setter
    private boolean expired;

    public FileResource(FileInfo info) {
        this.info = info;
    }

    @Override
    public RepoPath getRepoPath() {
        return info.getRepoPath();
    }

    @Override
    public FileInfo getInfo() {
        return info;
    }

    @Override
    public boolean isFound() {
        return true;
    }

    @Override
    public String getMimeType() {
        return info.getMimeType();
    }

    @Override
    public long getSize() {
        return info.getSize();
    }

    @Override
    public long getLastModified() {
        return info.getLastModified();
    }
}
