// Stand-in for the host's API: only the members the addon calls.
package org.talleto.sapi.interceptor.context;

import lombok.Getter;

import org.talleto.repo.RepoPath;

/** What a delete is about. */
@Getter
public class DeleteContext {
    private final RepoPath repoPath;

    public DeleteContext(RepoPath repoPath) {
        this.repoPath = repoPath;
    }
}
