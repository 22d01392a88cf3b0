/*
 * Contract for per-registry defaults: test a remote repo config, then adjust it in place.
 */
package org.talleto.addon.docker.rest.v2.repo.provider;

import javax.annotation.Nonnull;

import org.talleto.model.RemoteRepoConfig;

public interface DockerRemoteRepoSettingsProvider {
    boolean isApplicable(@Nonnull RemoteRepoConfig config);

    void applySettings(@Nonnull RemoteRepoConfig config);
}
