/*
 * Sets up the Docker catalog indexing queue. The constructor gives the base registrar a CATALOG
 * queue description with a display name, a worker count and an error-support flag, all read from
 * configuration. Each batch of index events is handed, under system privileges, to the Docker
 * service's incremental catalog index for the repository of the batch's first event. Manifest
 * lists are excluded from this queue. The Helm OCI and OCI subclasses reuse all of this and change
 * only the package type.
 */
package org.talleto.addon.docker.event.catalog;

import jakarta.annotation.Nonnull;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.talleto.addon.docker.DockerService;
import org.talleto.addon.docker.event.DockerIndexEvent;
import org.talleto.addon.docker.event.DockerQueueConfigurationRegistrar;
import org.talleto.addon.docker.event.DockerQueueDetails;
import org.talleto.api.security.SecurityService;
import org.talleto.async.AsyncExecutor;
import org.talleto.common.ConstantValues;
import org.talleto.repo.service.InternalRepositoryService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Registers a Docker Catalog indexing queue.
 */
@Slf4j
@Component
public class DockerCatalogQueueConfigurationRegistrar extends DockerQueueConfigurationRegistrar {

    private final DockerService dockerService;
    private final SecurityService securityService;

    @Autowired
    public DockerCatalogQueueConfigurationRegistrar(AsyncExecutor asyncExecutor,
                                                    DockerService dockerService,
                                                    InternalRepositoryService repositoryService,
                                                    SecurityService securityService) {
        // The worker count and error-support flag are read once, when the component is
        // constructed, and stored in the queue details.
        super(asyncExecutor,
                repositoryService,
                new DockerQueueDetails(DockerQueueDetails.DockerQueueType.CATALOG,
                        "Docker Catalog Index",
                        ConstantValues.dockerCatalogIndexWorkers.getInt(),
                        ConstantValues.dockerCatalogIncrementalIndexErrorSupport.getBoolean()));
        this.dockerService = dockerService;
        this.securityService = securityService;
    }

    @Override
    public boolean isIncrementalIndexingEnabled() {
        return ConstantValues.dockerCatalogIncrementalIndexEnabled.getBoolean();
    }

    @Override
    public int getMaxWorkQueueWorkers() {
        // Reads the setting on every call rather than reusing the value captured in the
        // constructor.
        return ConstantValues.dockerCatalogIndexWorkers.getInt();
    }

    @Override
    protected void handleIndexEvents(@Nonnull List<DockerIndexEvent> indexEvents) {
        // The whole list is indexed against the repository of its first event. An empty list does
        // nothing.
        indexEvents.stream()
                .findFirst()
                .ifPresent(dockerIndexEvent -> {
                    String repoKey = dockerIndexEvent.getRepoKey();
                    log.debug("Calculating catalog for repo '{}' with '{}' index events", repoKey, indexEvents.size());
                    // The index update runs as the system identity, not as the caller.
                    securityService.doAsSystem(() -> dockerService.executeCatalogIncrementalIndex(repoKey, indexEvents));
                });
    }

    @Override
    protected boolean shouldHandleManifestList() {
        // Returning false keeps manifest-list events out of this queue.
        return false;
    }
}
