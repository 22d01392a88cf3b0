// Stand-in for the host's API: only the members the addon calls.
package org.talleto.model;

import org.talleto.descriptor.repo.RepoType;
import org.talleto.repo.RepoDetailsType;
import org.talleto.repo.packagetype.configuration.DockerConfiguration;

/** A repository's configuration: common part, kind-specific part and package-specific part. */
public interface RepoConfig {

    String getKey();

    RepoType getPackageType();

    RepoDetailsType getRepoType();

    RepoBaseConfig getBaseConfig();

    Object getRepoTypeConfig();

    DockerConfiguration getPackageTypeConfig();
}
