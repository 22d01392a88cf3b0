// Stand-in for the host's API: only the members the addon calls.
package org.talleto.repo.virtual;

import java.util.Set;

import org.talleto.model.VirtualRepoConfig;
import org.talleto.repo.LocalRepo;
import org.talleto.repo.RemoteRepo;
import org.talleto.repo.RepoPath;

/** A repository that aggregates other repositories. */
public interface VirtualRepo {

    VirtualRepoConfig getRepoConfig();

    RepoPath getRepoPath(String path);

    /** Whether the include/exclude patterns let the path in. */
    boolean accepts(RepoPath repoPath);

    /** The members, resolved through nested virtual repositories, in resolution order. */
    Set<LocalRepo> getResolvedLocalRepos();

    Set<LocalRepo> getResolvedLocalAndFederatedRepos();

    Set<RemoteRepo> getResolvedRemoteRepos();

    boolean isResolveDockerTagsByTimestamp();
}
