// Stand-in for the host's API: only the members the addon calls.
package org.talleto.model;

import lombok.Getter;
import lombok.Setter;

import org.talleto.descriptor.repo.RepoType;
import org.talleto.repo.RepoDetailsType;
import org.talleto.repo.packagetype.configuration.DockerConfiguration;

@Getter
@Setter
public class VirtualRepoConfig implements RepoConfig {
    private String key;
    private RepoType packageType = RepoType.Docker;
    private RepoBaseConfig baseConfig = new RepoBaseConfig();
    private VirtualRepoConfigType repoTypeConfig = new VirtualRepoConfigType();
    private DockerConfiguration packageTypeConfig = new DockerConfiguration();

    @Override
    public RepoDetailsType getRepoType() {
        return RepoDetailsType.VIRTUAL;
    }
}
