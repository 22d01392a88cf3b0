/*
 * Supplies the Docker cleanup work context for a repository path; its maximum age is the
 * configured Docker cleanup max-age setting, read as milliseconds.
 */
package org.talleto.addon.docker.repomd;

import org.talleto.addon.common.repomd.PackageWorkContext;
import org.talleto.common.ConstantValues;
import org.talleto.repo.RepoPath;
import org.jfrog.repomd.docker.v2.DockerCleanupWorkContext;

public class DockerCleanupWorkContextImpl extends PackageWorkContext implements DockerCleanupWorkContext {
    public DockerCleanupWorkContextImpl(RepoPath repoPath) {
        super(repoPath);
    }

    @Override
    public long maxAge() {
        return ConstantValues.dockerCleanupMaxAgeMillis.getLong();
    }
}
