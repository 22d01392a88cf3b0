// Stand-in for the host's API: only the members the addon calls.
package org.talleto.repo;

import com.jfrog.ph.acl.virtual.resolution.PackageRepo;

import org.talleto.descriptor.repo.RepoDescriptor;
import org.talleto.model.RepoConfig;

/** A real repository: local, federated, remote cache or remote. */
public interface Repo extends PackageRepo {

    RepoDescriptor getDescriptor();

    RepoConfig getRepoConfig();

    boolean isBlackedOut();

    /** True for local, federated and cache repositories. */
    boolean isLocal();

    boolean isPriorityResolution();
}
