/*
 * Before a repository configuration is saved, picks the remote changes that create Docker, OCI or
 * HelmOCI repositories, but only while the enforce-default-configuration constant is on. For each
 * such new RemoteRepoConfig, every injected settings provider that reports itself applicable
 * changes that config in place, in list order.
 */
package org.talleto.addon.docker.rest.v2.repo.interceptor;

import java.util.List;

import org.talleto.addon.docker.rest.v2.repo.provider.DockerRemoteRepoSettingsProvider;
import org.talleto.common.ConstantValues;
import org.talleto.descriptor.repo.RepoType;
import org.talleto.model.RemoteRepoConfig;
import org.talleto.repo.RepoConfigChange;
import org.talleto.repo.RepoDetailsType;
import org.talleto.repo.interceptor.RepoConfigChangeInterceptor;
import org.talleto.repo.interceptor.RepoConfigChanges;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Remote Docker repository configuration interceptor.
 *
 */
@Component
public class DockerRemoteRepoConfigurationInterceptor implements RepoConfigChangeInterceptor {

    private final List<DockerRemoteRepoSettingsProvider> settingsProviders;

    @Autowired
    public DockerRemoteRepoConfigurationInterceptor(List<DockerRemoteRepoSettingsProvider> settingsProviders) {
        this.settingsProviders = settingsProviders;
    }

    @Override
    public void onBeforeSave(RepoConfigChanges repoConfigChanges) {
        // Filters run in order, so the constant and create-action check comes first; updates to
        // existing repositories never reach the providers.
        repoConfigChanges.filterBy(RepoDetailsType.REMOTE).stream()
                .filter(this::isApplicableConfigAction)
                .filter(this::isSupportedRepoType)
                .filter(repoConfigChange -> repoConfigChange.getNewRepoConfig() instanceof RemoteRepoConfig)
                .forEach(change -> {
                    // The cast relies on the instanceof filter above; providers write straight
                    // into this new config before it is saved.
                    RemoteRepoConfig remoteConfig = (RemoteRepoConfig) change.getNewRepoConfig();
                    // Iterate all providers and apply settings
                    settingsProviders.stream()
                            .filter(provider -> provider.isApplicable(remoteConfig))
                            .forEach(provider -> provider.applySettings(remoteConfig));
                });
    }

    private boolean isApplicableConfigAction(RepoConfigChange configChange) {
        // If EnforceDefaultConfiguration is not enabled, then this interceptor should not be applied
        return isDefaultConfigurationEnforced() && configChange.getConfigAction() == RepoConfigChange.ConfigAction.REPO_CREATE;
    }

    /**
     * Protected, so a subclass can replace the constant lookup; when it returns false, no change
     * passes the filter.
     */
    protected boolean isDefaultConfigurationEnforced() {
        return ConstantValues.dockerRemoteEnforceDefaultConfigurationEnabled.getBoolean();
    }

    /**
     * Checks the package type recorded on the change itself, not on the config object.
     */
    private boolean isSupportedRepoType(RepoConfigChange configChange) {
        return  (configChange.getPackageType() == RepoType.Docker) ||
                (configChange.getPackageType() == RepoType.OCI) ||
                (configChange.getPackageType() == RepoType.HelmOCI);
    }
}
