/*
 * Runs the catalog indexing queue for Helm OCI repositories, with the same queue details, worker
 * count and event handling as the Docker catalog registrar.
 */
package org.talleto.addon.docker.event.catalog;

import org.talleto.addon.docker.DockerService;
import org.talleto.api.security.SecurityService;
import org.talleto.async.AsyncExecutor;
import org.talleto.common.repo.PackageType;
import org.talleto.repo.service.InternalRepositoryService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Registers a Helm OCI catalog indexing queue.
 */
@Component
public class HelmOciCatalogQueueConfigurationRegistrar extends DockerCatalogQueueConfigurationRegistrar {

    @Autowired
    public HelmOciCatalogQueueConfigurationRegistrar(AsyncExecutor asyncExecutor,
                                                     DockerService dockerService,
                                                     InternalRepositoryService repositoryService,
                                                     SecurityService securityService) {
        super(asyncExecutor, dockerService, repositoryService, securityService);
    }

    @Override
    public PackageType getPackageType() {
        // The package type is the only difference from the Docker and OCI catalog registrars,
        // because the parent constructor builds identical queue details.
        return PackageType.HELMOCI;
    }
}
