// Stand-in for the host's API: only the members the addon calls.
package org.talleto.repo;

/** A configuration change that was saved and is being reloaded. */
public class RepoConfigChangeReload {
    private final RepoConfigChange repoConfigChange;

    public RepoConfigChangeReload(RepoConfigChange repoConfigChange) {
        this.repoConfigChange = repoConfigChange;
    }

    public RepoConfigChange getRepoConfigChange() {
        return repoConfigChange;
    }
}
