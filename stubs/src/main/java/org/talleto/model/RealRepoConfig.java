// Stand-in for the host's API: only the members the addon calls.
package org.talleto.model;

import lombok.Getter;
import lombok.Setter;

import org.talleto.descriptor.repo.RepoType;
import org.talleto.repo.packagetype.configuration.DockerConfiguration;

/** Configuration of a repository that holds or fetches artifacts itself. */
@Getter
@Setter
public abstract class RealRepoConfig implements RepoConfig {
    private String key;
    private RepoType packageType = RepoType.Docker;
    private RepoBaseConfig baseConfig = new RepoBaseConfig();
    private DockerConfiguration packageTypeConfig = new DockerConfiguration();

    @Override
    public abstract RealRepoConfigType getRepoTypeConfig();
}
