// Stand-in for the host's API: only the members the addon calls.
package org.talleto.api.security;

import org.talleto.repo.RepoPath;

public interface AuthorizationService {

    boolean canRead(RepoPath repoPath);

    boolean canManage(RepoPath repoPath);

    // How strong the current user's strongest read permission on the repository is.
    PermissionHeuristicScore getStrongestReadPermissionTarget(String repoKey);
}
