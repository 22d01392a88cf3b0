// Stand-in for the host's API: only the members the addon calls.
package org.talleto.repo.interceptor;

import java.util.List;

import org.talleto.repo.RepoConfigChange;
import org.talleto.repo.RepoDetailsType;

/** The configuration changes about to be saved; interceptors may still modify the new configs. */
public class RepoConfigChanges {
    private final List<RepoConfigChange> changes;

    public RepoConfigChanges(List<RepoConfigChange> changes) {
        this.changes = List.copyOf(changes);
    }

    public List<RepoConfigChange> filterBy(RepoDetailsType repoType) {
        return changes.stream().filter(c -> c.getRepoType() == repoType).toList();
    }
}
