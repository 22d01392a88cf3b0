// Stand-in for the host's API: only the members the addon calls.
package org.talleto.repo;

import org.talleto.descriptor.repo.RepoType;
import org.talleto.model.RepoConfig;

/** One repository configuration change: the config before (null on create) and after. */
public class RepoConfigChange {

    public enum ConfigAction {
        REPO_CREATE, REPO_UPDATE
    }

    private final ConfigAction configAction;
    private final RepoConfig oldRepoConfig;
    private final RepoConfig newRepoConfig;

    public RepoConfigChange(ConfigAction configAction, RepoConfig oldRepoConfig, RepoConfig newRepoConfig) {
        this.configAction = configAction;
        this.oldRepoConfig = oldRepoConfig;
        this.newRepoConfig = newRepoConfig;
    }

    public ConfigAction getConfigAction() {
        return configAction;
    }

    public RepoConfig getOldRepoConfig() {
        return oldRepoConfig;
    }

    public RepoConfig getNewRepoConfig() {
        return newRepoConfig;
    }

    private RepoConfig current() {
        return newRepoConfig != null ? newRepoConfig : oldRepoConfig;
    }

    public String getRepoKey() {
        return current().getKey();
    }

    public RepoType getPackageType() {
        return current().getPackageType();
    }

    public RepoDetailsType getRepoType() {
        return current().getRepoType();
    }
}
