// Stand-in for the host's API: only the members the addon calls.
package org.talleto.resource;

import lombok.Getter;
import lombok.Setter;

import org.apache.http.Header;
import org.talleto.fs.FileInfo;
import org.talleto.fs.RepoResource;
import org.talleto.repo.RepoPath;

/** A resource found on a remote repository's remote, with the headers of the remote's answer. */
@Getter
public class RemoteRepoResource implements RepoResource {
    private final FileInfo info;
    // Where the downloaded content is stored: the path in the remote's cache repository.
    private final RepoPath responseRepoPath;
    private final Header[] allHeaders;
    // The remote URL the resource was found at.
    private final String remoteUrl;
    // The cached (expired) copy this remote resource would replace, if any.
    @Setter
    private RepoResource correspondingCachedResource;

    public RemoteRepoResource(FileInfo info, RepoPath responseRepoPath, Header[] allHeaders, String remoteUrl) {
        this.info = info;
        this.responseRepoPath = responseRepoPath;
        this.allHeaders = allHeaders;
        this.remoteUrl = remoteUrl;
    }

    @Override
    public RepoPath getRepoPath() {
        return info.getRepoPath();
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
