/*
 * Reuses the whole Docker tags-list queue setup for OCI repositories. Only the package type
 * changes, and the parent uses it in its lowercased form to name the aggregator executor and in
 * its error log.
 */
package org.talleto.addon.docker.event.tags;

import org.talleto.addon.docker.DockerService;
import org.talleto.api.security.SecurityService;
import org.talleto.async.AsyncExecutor;
import org.talleto.common.repo.PackageType;
import org.talleto.repo.service.InternalRepositoryService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class OciTagsListQueueConfigurationRegistrar extends DockerTagsListQueueConfigurationRegistrar {
    @Autowired
    public OciTagsListQueueConfigurationRegistrar(AsyncExecutor asyncExecutor, DockerService dockerService, InternalRepositoryService repositoryService, SecurityService securityService) {
        super(asyncExecutor, dockerService, repositoryService, securityService);
    }

    @Override
    public PackageType getPackageType() {
        // This value takes the place of the parent's package type wherever the inherited queue
        // configuration reads getPackageType.
        return PackageType.OCI;
    }
}
