/*
 * Sets up the referrers indexing queue, which keeps per-image referrer indexes in step with
 * manifest changes. Create, delete and update queue events become add and remove index events,
 * with an update becoming a remove followed by an add. Each batch is filtered to removals,
 * copy/move events and manifests whose extra-info hint names a subject. The filtered batch then
 * goes, under system privileges, to the Docker service for the repository and image of its first
 * event. The queue uses an aggregator that groups by repoAggregator and a bulk size of
 * MAX_BULK_SIZE.
 */
package org.talleto.addon.docker.event.referrers;

import com.fasterxml.jackson.core.JsonProcessingException;

import jakarta.annotation.Nonnull;

import java.util.HashMap;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.talleto.addon.docker.DockerService;
import org.talleto.addon.docker.event.DockerIndexEvent;
import org.talleto.addon.docker.event.DockerQueueConfigurationRegistrar;
import org.talleto.addon.docker.event.DockerQueueDetails;
import org.talleto.addon.docker.rest.v2.repo.cleanup.DockerTag;
import org.talleto.api.security.SecurityService;
import org.talleto.async.AsyncExecutor;
import org.talleto.common.ConstantValues;
import org.talleto.event.EventHintType;
import org.talleto.event.EventType;
import org.talleto.event.queue.QueueConfiguration;
import org.talleto.event.queue.QueueEvent;
import org.talleto.event.queue.QueueEventAggregatorConfig;
import org.talleto.repo.service.InternalRepositoryService;
import org.jfrog.common.ExceptionLogUtils;
import org.jfrog.repomd.docker.util.DockerUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Registers a Docker Referrer indexing queue.
 */
@Slf4j
@Component
public class DockerReferrersQueueConfigurationRegistrar extends DockerQueueConfigurationRegistrar {

    /**
     * Caps the events per bulk and also scales the aggregator queue capacity. For example, 4
     * workers give a capacity of 4 × 1000 = 4000.
     */
    private static final int MAX_BULK_SIZE = 1000;

    private final DockerService dockerService;
    private final SecurityService securityService;
    /**
     * Lists the event types this queue asks the base registrar for. Update is included because
     * addIndexEvent splits it into a remove and an add.
     */
    private static final List<EventType> requeiredEventList = List.of(EventType.create, EventType.delete, EventType.update);    

    @Autowired
    public DockerReferrersQueueConfigurationRegistrar(AsyncExecutor asyncExecutor,
                                                      DockerService dockerService,
                                                      InternalRepositoryService repositoryService,
                                                      SecurityService securityService) {
        super(asyncExecutor,
                repositoryService,
                new DockerQueueDetails(DockerQueueDetails.DockerQueueType.REFERRERS,
                        "Docker Referrers Index",
                        ConstantValues.ociReferrersIndexWorkers.getInt(),
                        ConstantValues.ociReferrersIncrementalIndexErrorSupport.getBoolean()));
        this.dockerService = dockerService;
        this.securityService = securityService;
    }

    @Override
    protected List<EventType> getRequeiredEventList() {
        return requeiredEventList;
    }      

    @Override
    public boolean isIncrementalIndexingEnabled() {
        // Incremental referrers indexing is tied to the referrers API setting rather than to a
        // separate incremental flag.
        return ConstantValues.ociReferrersApiEnabled.getBoolean();
    }

    @Override
    public int getMaxWorkQueueWorkers() {
        return ConstantValues.ociReferrersIndexWorkers.getInt();
    }

    @Override
    protected void handleIndexEvents(@Nonnull List<DockerIndexEvent> indexEvents) {
        // Filtering comes before choosing the repository and image. If no event passes the filter,
        // nothing is indexed.
        List<DockerIndexEvent> filteredEvents = indexEvents.stream().
                filter(this::shouldHandleEvent).
                toList();
        filteredEvents.stream()
                .findFirst()
                .ifPresent(dockerIndexEvent -> {
                    String repoKey = dockerIndexEvent.getRepoKey();
                    // The image name comes from the first filtered event's manifest path, and the
                    // whole filtered batch is indexed under that image.
                    String imageName = DockerTag.fromRepoPath(dockerIndexEvent.getManifestRepoPath()).getDockerImage();
                    // The logged count is the size of the unfiltered batch.
                    log.debug("Calculating referrers for repo '{}' image '{}' with '{}' index events", repoKey, imageName, indexEvents.size());
                    securityService.doAsSystem(() -> dockerService.executeReferrersIncrementalIndex(repoKey, imageName, filteredEvents));
                });
    }

    @Override
    protected QueueConfiguration buildQueueConfiguration(QueueConfiguration.QueueConfigurationBuilder queueConfigurationBuilder) {
            // The aggregator executor's maximum threads equal the worker setting and its core pool
            // is fixed at 3. Its queue holds workers × MAX_BULK_SIZE events.
            QueueEventAggregatorConfig.QueueEventAggregatorExecutorConfig queueEventAggregatorExecutorConfig = QueueEventAggregatorConfig.QueueEventAggregatorExecutorConfig.builder().
            packageType(getPackageType().name().toLowerCase()).
            maxThreads(ConstantValues.ociReferrersIndexWorkers.getInt()).
            corePoolSize(3).
            queueMaxSize(ConstantValues.ociReferrersIndexWorkers.getInt()*MAX_BULK_SIZE).
            build();
        try {
            // If building the aggregator config throws IllegalArgumentException, the error is only
            // logged. The queue is then built without an aggregator but still with the bulk size.
            queueConfigurationBuilder.aggregatorConfig(
                    new QueueEventAggregatorConfig(
                            queueEventAggregatorExecutorConfig,
                            this::repoAggregator
                    )
            );
        } catch (IllegalArgumentException e) {
            ExceptionLogUtils.debugOrWarn(log, "Caught an exception while building queue configuration: " + getPackageType().name().toLowerCase() + " referrers", e);
        }
        queueConfigurationBuilder.maxBulkSize(MAX_BULK_SIZE);
        return queueConfigurationBuilder.build();
    }

   /*
      * Check if the event should be handled or not: removals, copy/move events
      * and manifests whose extra info contains a subject are handled.
      */
    private boolean shouldHandleEvent(DockerIndexEvent event) {
        // Removals pass without any hint check, so deleted manifests always reach the index.
        if(DockerIndexEvent.EventType.REMOVE.equals(event.getType())) {
            return true;
        }
        if (EventHintType.contains(event.getHints(), EventHintType.CopyMoveArtifact)) {
            return true;
        }
        // A create or update that is not a copy/move and lacks the extra-info hint is dropped.
        if (!EventHintType.contains(event.getHints(), EventHintType.PackageIndexExtraInfo)) {
            return false;
        }
        String hintsStr = EventHintType.getValue(event.getHints(), EventHintType.PackageIndexExtraInfo);
        try {
            // The hint is parsed as a JSON map, and only the presence of the "subject" key
            // matters. A parse failure logs a warning and drops the event.
            HashMap hintsMap = DockerUtils.objectMapper.readValue(hintsStr, HashMap.class);
            if (hintsMap.containsKey("subject")) {
                return true;
            }
        } catch (JsonProcessingException e) {
            log.warn("Failed to parse hints: {}", hintsStr);
        }
        return false;
    }


    // An update is indexed as a remove followed by an add
    @Override
    protected void addIndexEvent(List<DockerIndexEvent> indexEvents, QueueEvent event) { 
            // Event types outside create, delete and update are logged and add nothing to the
            // list.
            switch (event.getType()) { 
                case create: 
                indexEvents.add(createAddIndexEvent(event));
                   break; 
                case delete: 
                indexEvents.add(createRemoveIndexEvent(event));
                   break; 
                case update:
                indexEvents.add(createRemoveIndexEvent(event));
                indexEvents.add(createAddIndexEvent(event));
                break;
                default: 
                    log.warn("No index event for {}", event.getType());
                   break; 
            } 
    }          
}
