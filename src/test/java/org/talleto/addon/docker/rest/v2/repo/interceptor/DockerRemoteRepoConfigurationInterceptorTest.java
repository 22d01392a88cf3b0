/*
 * Checks when DockerRemoteRepoConfigurationInterceptor applies registry-specific defaults before a
 * remote repo config is saved. save builds a config with the given type and URL, runs onBeforeSave
 * through an anonymous subclass that fixes whether defaults are enforced, and reports which of two
 * flags ended up set.
 */
package org.talleto.addon.docker.rest.v2.repo.interceptor;

import static org.junit.jupiter.api.Assertions.*;
import static org.talleto.descriptor.repo.RepoType.*;
import static org.talleto.repo.RepoConfigChange.ConfigAction.*;

import java.util.List;
import org.junit.jupiter.api.Test;
import org.talleto.addon.docker.rest.v2.repo.provider.*;
import org.talleto.descriptor.repo.RepoType;
import org.talleto.model.RemoteRepoConfig;
import org.talleto.repo.RepoConfigChange;
import org.talleto.repo.interceptor.RepoConfigChanges;

class DockerRemoteRepoConfigurationInterceptorTest {

    @Test
    void registryDefaultsGoByUrlOnCreatedDockerGroupRemotesWhenEnforced() {
        // Matching registry URLs set one flag each; the cases span Docker, OCI and HelmOCI types.
        assertEquals("no-url-normalization", save(true, REPO_CREATE, Docker, "https://mcr.microsoft.com/v2"));
        assertEquals("no-url-normalization", save(true, REPO_CREATE, OCI, "https://myreg1.azurecr.io"));
        assertEquals("mime-blocked", save(true, REPO_CREATE, HelmOCI, "https://cgr.dev/chainguard"));
        // No match for plain http, for two labels before the suffix host, for the host as the
        // start of a longer name, for the host inside the path, or for no URL.
        for (String url : new String[]{"http://mcr.microsoft.com", "https://my.reg.azurecr.io",
                "https://cgr.dev.example.com", "https://example.com/mcr.microsoft.com", null}) {
            assertEquals("", save(true, REPO_CREATE, Docker, url), url);
        }
        // An update, a non-Docker-family type or defaults that are not enforced leave both flags
        // unset.
        assertEquals("", save(true, REPO_UPDATE, Docker, "https://cgr.dev"));
        assertEquals("", save(true, REPO_CREATE, Generic, "https://cgr.dev"));
        assertEquals("", save(false, REPO_CREATE, Docker, "https://cgr.dev"));
    }

    private static String save(boolean enforced, RepoConfigChange.ConfigAction action, RepoType type, String url) {
        RemoteRepoConfig config = new RemoteRepoConfig();
        config.setPackageType(type);
        config.getRepoTypeConfig().setUrl(url);
        // The change carries only the new config, and its second argument is null.
        new DockerRemoteRepoConfigurationInterceptor(
                List.of(new AcrMcrRegistrySettingsProvider(), new ChainguardRegistrySettingsProvider())) {
            @Override
            protected boolean isDefaultConfigurationEnforced() {
                return enforced;
            }
        }.onBeforeSave(new RepoConfigChanges(List.of(new RepoConfigChange(action, null, config))));
        // The flags are concatenated, so a URL that set both would show both.
        return (config.getRepoTypeConfig().isDisableUrlNormalization() ? "no-url-normalization" : "")
                + (config.getRepoTypeConfig().isBlockMismatchingMimeTypes() ? "mime-blocked" : "");
    }
}
