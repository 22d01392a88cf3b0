// Stand-in for the host's API: only the members the addon calls.
package org.talleto.repo;

import java.util.List;
import java.util.Set;

/** The configuration changes of one reload. */
public class RepoConfigChangesReload {
    private final List<RepoConfigChangeReload> changes;

    public RepoConfigChangesReload(List<RepoConfigChangeReload> changes) {
        this.changes = List.copyOf(changes);
    }

    public List<RepoConfigChangeReload> filterBy(RepoDetailsType repoType, RepoConfigChange.ConfigAction action) {
        return filterBy(Set.of(repoType), action);
    }

    public List<RepoConfigChangeReload> filterBy(Set<RepoDetailsType> repoTypes, RepoConfigChange.ConfigAction action) {
        return changes.stream()
                .filter(c -> repoTypes.contains(c.getRepoConfigChange().getRepoType())
                        && c.getRepoConfigChange().getConfigAction() == action)
                .toList();
    }
}
