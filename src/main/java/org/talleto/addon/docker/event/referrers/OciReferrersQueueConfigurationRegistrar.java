/*
 * Runs the referrers indexing queue for OCI repositories, inheriting the filtering, event
 * splitting, aggregator and bulk size of the Docker referrers registrar.
 */
package org.talleto.addon.docker.event.referrers;

import lombok.extern.slf4j.Slf4j;

import org.talleto.addon.docker.DockerService;
import org.talleto.api.security.SecurityService;
import org.talleto.async.AsyncExecutor;
import org.talleto.common.repo.PackageType;
import org.talleto.repo.service.InternalRepositoryService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Registers a OCI referrers indexing queue.
 */
@Slf4j
@Component
public class OciReferrersQueueConfigurationRegistrar extends DockerReferrersQueueConfigurationRegistrar {

    @Autowired
    public OciReferrersQueueConfigurationRegistrar(AsyncExecutor asyncExecutor,
                                                 DockerService dockerService,
                                                 InternalRepositoryService repositoryService,
                                                 SecurityService securityService) {
        super(asyncExecutor, dockerService, repositoryService, securityService);
    }

    @Override
    public PackageType getPackageType() {
        // The package type is the only change. It is also lowercased into the aggregator
        // executor's package-type setting.
        return PackageType.OCI;
    }
}
