// Stand-in for the host's API: only the members the addon calls.
package org.talleto.repo;

import org.talleto.descriptor.repo.HttpRepoDescriptor;
import org.talleto.descriptor.repo.RepoType;
import org.talleto.model.RemoteRepoConfig;

/** Builds the remote repository of a package type. */
public interface HttpRepoFactory {

    HttpRepo build(RemoteRepoConfig repoConfig, HttpRepoDescriptor repoDescriptor, RemoteRepo oldRemoteRepo);

    RepoType getRepoType();
}
