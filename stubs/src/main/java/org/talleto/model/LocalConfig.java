// Stand-in for the host's API: only the members the addon calls.
package org.talleto.model;

import lombok.Getter;
import lombok.Setter;

import org.talleto.repo.RepoDetailsType;

/** Configuration of a local (or federated, or remote cache) repository. */
@Getter
@Setter
public class LocalConfig extends RealRepoConfig {
    private RepoDetailsType repoType = RepoDetailsType.LOCAL;
    private RealRepoConfigType repoTypeConfig = new RealRepoConfigType();
}
