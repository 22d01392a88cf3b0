// Stand-in for the host's API: only the members the addon calls.
package org.talleto.model;

import lombok.Getter;
import lombok.Setter;

import org.talleto.repo.RepoDetailsType;

@Getter
@Setter
public class RemoteRepoConfig extends RealRepoConfig {
    private RemoteRepoConfigType repoTypeConfig = new RemoteRepoConfigType();

    @Override
    public RepoDetailsType getRepoType() {
        return RepoDetailsType.REMOTE;
    }
}
