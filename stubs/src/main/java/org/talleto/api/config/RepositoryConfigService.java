// Stand-in for the host's API: only the members the addon calls.
package org.talleto.api.config;

import org.talleto.model.RepoConfig;

public interface RepositoryConfigService {

    RepoConfig getRepoConfigByKey(String repoKey);
}
