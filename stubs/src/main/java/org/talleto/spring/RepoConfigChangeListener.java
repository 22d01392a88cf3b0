// Stand-in for the host's API: only the members the addon calls.
package org.talleto.spring;

import org.talleto.repo.RepoConfigChangesReload;

/**
 * Told by the host about repository configuration changes after they are reloaded.
 */
public interface RepoConfigChangeListener {

    void onRepoConfigReload(RepoConfigChangesReload repoConfigChangesReload);
}
