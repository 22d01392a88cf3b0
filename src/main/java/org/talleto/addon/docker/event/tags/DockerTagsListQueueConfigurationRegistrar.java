/*
 * Registers the queue that rebuilds Docker tags lists incrementally. Queue events first go through
 * the base filter and then a tag-validity check. An aggregator with its own thread pool groups
 * them into bulks of at most 1000, and each bulk is handed to the Docker service under the system
 * identity. The worker count and the enabled and error-support flags come from configuration
 * constants. The aggregator's executor is stopped when the bean is destroyed.
 */
package org.talleto.addon.docker.event.tags;

import jakarta.annotation.Nonnull;
import jakarta.annotation.PreDestroy;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.talleto.addon.docker.DockerService;
import org.talleto.addon.docker.event.DockerIndexEvent;
import org.talleto.addon.docker.event.DockerQueueConfigurationRegistrar;
import org.talleto.addon.docker.event.DockerQueueDetails;
import org.talleto.addon.docker.rest.v2.repo.cleanup.DockerTag;
import org.talleto.addon.docker.util.v2.DockerUtil;
import org.talleto.api.security.SecurityService;
import org.talleto.async.AsyncExecutor;
import org.talleto.common.ConstantValues;
import org.talleto.event.queue.QueueConfiguration;
import org.talleto.event.queue.QueueEvent;
import org.talleto.event.queue.QueueEventAggregatorConfig;
import org.talleto.repo.service.InternalRepositoryService;
import org.jfrog.common.ExceptionLogUtils;
import org.jfrog.repomd.docker.util.DockerUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class DockerTagsListQueueConfigurationRegistrar extends DockerQueueConfigurationRegistrar {

    /**
     * Caps each bulk, and together with the worker count it also sets the aggregator queue
     * capacity.
     */
    private static final int MAX_BULK_SIZE = 1000;
    private final DockerService dockerService;
    private final SecurityService securityService;

    @Autowired
    public DockerTagsListQueueConfigurationRegistrar(AsyncExecutor asyncExecutor,
                                                     DockerService dockerService,
                                                     InternalRepositoryService repositoryService,
                                                     SecurityService securityService) {
        super(asyncExecutor, repositoryService,
                new DockerQueueDetails(DockerQueueDetails.DockerQueueType.TAGS_LIST, "Docker Tags List Index",
                        ConstantValues.dockerTagsListIndexWorkers.getInt(),
                        ConstantValues.dockerTagsListIncrementalIndexErrorSupport.getBoolean()));
        this.dockerService = dockerService;
        this.securityService = securityService;
    }

    @Override
    public void handleIndexEvents(@Nonnull List<DockerIndexEvent> indexEvents) {
        // Every event in the list is applied against the repo key and image of the first event. An
        // empty list does nothing.
        indexEvents.stream().findFirst().ifPresent(dockerIndexEvent -> {
            String repoKey = dockerIndexEvent.getRepoKey();
            String imageName = DockerTag.fromRepoPath(dockerIndexEvent.getManifestRepoPath()).getDockerImage();
            log.debug("Calculating tags list for repo '{}' image '{}' with '{}' index events", repoKey, imageName,
                    indexEvents.size());
            // Runs as the system user, so the tags-list rewrite does not depend on the permissions
            // of the thread that delivers the events.
            securityService.doAsSystem(() -> dockerService.executeTagsListIncremental(repoKey, imageName, indexEvents));
        });
    }

    @Override
    protected QueueConfiguration buildQueueConfiguration(QueueConfiguration.QueueConfigurationBuilder queueConfigurationBuilder) {
        QueueEventAggregatorConfig.QueueEventAggregatorExecutorConfig queueEventAggregatorExecutorConfig =
                QueueEventAggregatorConfig.QueueEventAggregatorExecutorConfig.builder()
                        .packageType(getPackageType().name().toLowerCase())
                        .maxThreads(ConstantValues.dockerTagsListIndexWorkers.getInt())
                        .corePoolSize(3)
                        .queueMaxSize(ConstantValues.dockerTagsListIndexWorkers.getInt() * MAX_BULK_SIZE)
                        .build();
        // If the aggregator config rejects its arguments, the failure is only logged and the queue
        // is still built without an aggregator. The null checks in shutdown cover this case.
        try {
            queueConfigurationBuilder.aggregatorConfig(
                    new QueueEventAggregatorConfig(queueEventAggregatorExecutorConfig,
                            (first, second) -> repoAggregator(first, second)));
        } catch (IllegalArgumentException e) {
            ExceptionLogUtils.debugOrWarn(log,
                            "Caught an exception while building queue configuration: "
                                    + getPackageType().name().toLowerCase() + " tags list",
                    e);
        }
        queueConfigurationBuilder.maxBulkSize(MAX_BULK_SIZE);
        return queueConfigurationBuilder.build();
    }

    @Override
    public boolean isIncrementalIndexingEnabled() {
        return ConstantValues.dockerTagsListIncrementalIndexEnabled.getBoolean();
    }

    @Override
    public int getMaxWorkQueueWorkers() {
        return ConstantValues.dockerTagsListIndexWorkers.getInt();
    }

    @Override
    protected boolean eventFilter(QueueEvent event) {
        // An event passes only if the base filter accepts it and the tag name taken from its
        // manifest path is valid. The digest-filter flag is passed to the validity check.
        return super.eventFilter(event) &&
                DockerUtils.isValidTag(DockerUtil.extractTagNameFromManifestPath(event.getPath()),
                        ConstantValues.dockerFilterDigestsFromTagsListEnabled.getBoolean());
    }

    @PreDestroy
    private void shutdown() {
        // Either the configuration or its aggregator may be missing, for example when the
        // aggregator could not be built, so both are checked before the executor is stopped with
        // shutdownNow.
        if (this.configuration != null && this.configuration.getAggregatorConfig() != null) {
            this.configuration.getAggregatorConfig().getExecutorService().shutdownNow();
        }
    }
}
