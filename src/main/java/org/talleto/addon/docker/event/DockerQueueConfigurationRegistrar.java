/*
 * Base queue registration for Docker incremental indexing. The constructor builds one
 * QueueConfiguration: it filters create and delete events on manifest files, turns them into
 * DockerIndexEvents and passes them to the subclass's handleIndexEvents. Each trigger runs with a
 * custom executor that is bound to the queue's work-queue name and worker count. The same
 * configuration instance is returned for every repository that passes the config check.
 * shouldBeRegistered lets subclasses switch the queue off.
 */
package org.talleto.addon.docker.event;

import jakarta.annotation.Nonnull;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.talleto.addon.docker.rest.v2.repo.cleanup.DockerTag;
import org.talleto.addon.docker.util.v2.DockerUtil;
import org.talleto.async.AsyncCustomExecutorInfo;
import org.talleto.async.AsyncExecutor;
import org.talleto.async.CustomExecutor;
import org.talleto.common.repo.PackageType;
import org.talleto.common.repo.RepoType;
import org.talleto.event.EventHintType;
import org.talleto.event.EventType;
import org.talleto.event.queue.QueueBackoffSupplier;
import org.talleto.event.queue.QueueConfiguration;
import org.talleto.event.queue.QueueConfigurationRegistrar;
import org.talleto.event.queue.QueueCursorType;
import org.talleto.event.queue.QueueEvent;
import org.talleto.event.queue.QueueEventException;
import org.talleto.event.queue.QueueReductionBehaviours;
import org.talleto.model.LocalCacheRepoConfig;
import org.talleto.model.LocalConfig;
import org.talleto.repo.RepoPath;
import org.talleto.repo.RepoPathFactory;
import org.talleto.repo.service.InternalRepositoryService;
import org.jfrog.common.ExceptionLogUtils;
import org.jfrog.repomd.util.PathUtils;

@Slf4j
public abstract class DockerQueueConfigurationRegistrar implements QueueConfigurationRegistrar {
    private final InternalRepositoryService repositoryService;
    protected final QueueConfiguration configuration;

    /**
     * Subclasses can widen or narrow the accepted event types by overriding getRequeiredEventList,
     * which eventFilter consults.
     */
    private static final List<EventType> requeiredEventList = List
            .of(EventType.create, EventType.delete);

    protected DockerQueueConfigurationRegistrar(AsyncExecutor asyncExecutor, InternalRepositoryService repositoryService,
                                                DockerQueueDetails dockerQueueDetails) {
        this.repositoryService = repositoryService;

        AsyncCustomExecutorInfo customExecutor = AsyncCustomExecutorInfo.builder()
                .customKey(name -> dockerQueueDetails.workQueueName())
                .workQueueWorkers(dockerQueueDetails::maxWorkQueueWorkers)
                .executor(asyncExecutor)
                .build();

        // With the DOCKER package type and the TAGS_LIST queue, the name is "DOCKER_tags".
        QueueConfiguration.QueueConfigurationBuilder queueConfigurationBuilder = QueueConfiguration.builder()
                .name(getPackageType().name() + "_" + dockerQueueDetails.dockerQueueType().getDisplayName())
                .cursorType(QueueCursorType.INCREMENTAL_INDEX)
                .reductionBehaviours(QueueReductionBehaviours.IncrementalIndex)
                .filter(this::eventFilter)
                .fileSuffix("manifest.json")
                .enableErrorSupport(dockerQueueDetails.enableErrorSupport())
                .maxErrorRetires(2)
                .implementor((events, key) -> handleEvents(events))
                .triggerDecorator(runnable -> () -> {
                    // The custom executor is cleared in finally, so it is not left set after the
                    // run, even when the runnable throws.
                    try {
                        CustomExecutor.set(customExecutor);
                        runnable.run();
                    } finally {
                        CustomExecutor.clear();
                    }
                })
                .backoffSupplier(new QueueBackoffSupplier(2, 1))
                .resetEventMarkerOnCreation(true)
                .variant(dockerQueueDetails.dockerQueueType().getDisplayName());

        configuration = buildQueueConfiguration(queueConfigurationBuilder);
    }

    protected List<EventType> getRequeiredEventList() {
        return requeiredEventList;
    }

    /**
     * An event passes only if all four checks hold: it is not a folder, its type is required, its
     * path is a manifest (manifest lists too, unless a subclass says otherwise), and it carries no
     * RemoveRepo hint.
     */
    protected boolean eventFilter(QueueEvent event) {
        return !PathUtils.isFolderPath(event.getPath()) && getRequeiredEventList().contains(event.getType())
                && DockerUtil.isManifestPath(event.getPath(), shouldHandleManifestList())
                && !EventHintType.contains(event.getHints(), EventHintType.RemoveRepo);
    }


    private void handleEvents(List<? extends QueueEvent> events) {
        // Most exceptions are only logged, so the batch counts as handled. Only a
        // DockerQueueEventException is rethrown, as a QueueEventException bound to the first event
        // of the batch. With an empty batch, nothing is rethrown.
        try {
            List<DockerIndexEvent> indexEvents = new ArrayList<>();
            events.forEach(event -> addIndexEvent(indexEvents, event));
            if (indexEvents.isEmpty()) {
                return;
            }
            handleIndexEvents(indexEvents);
        } catch (Exception e) {
            ExceptionLogUtils.debugOrWarn(log, "Caught an unexpected exception while handling " +
                    getPackageType().name().toLowerCase() + " events", e);
            if (e instanceof DockerQueueEventException dockerQueueEventException) {
                events.stream().findFirst().ifPresent(queueEvent -> {
                    throw new QueueEventException(queueEvent, dockerQueueEventException.getMessage());
                });
            }
        }
    }

    protected void addIndexEvent(List<DockerIndexEvent> indexEvents, QueueEvent event) {
        switch (event.getType()) {
            case create:
                indexEvents.add(createAddIndexEvent(event));
                break;
            case delete:
                indexEvents.add(createRemoveIndexEvent(event));
                break;
            default:
                // Types other than create and delete add nothing, so a batch made only of them
                // returns early in handleEvents.
                log.warn("No index event for {}", event.getType());
        }
    }

    protected DockerIndexEvent createAddIndexEvent(QueueEvent eventInfo) {
        log.debug("Handle create event on {}", eventInfo.getPath());
        return new DockerIndexEvent(eventInfo.getRepoKey(), eventInfo.getArtifactPath(), eventInfo.getHints(),
                DockerIndexEvent.EventType.ADD);
    }

    protected DockerIndexEvent createRemoveIndexEvent(QueueEvent eventInfo) {
        log.debug("Handle delete event on {}", eventInfo.getPath());
        return new DockerIndexEvent(eventInfo.getRepoKey(), eventInfo.getArtifactPath(), eventInfo.getHints(),
                DockerIndexEvent.EventType.REMOVE);
    }

    public PackageType getPackageType() {
        return PackageType.DOCKER;
    }

    public Set<RepoType> getRepoTypes() {
        return Set.of(RepoType.LOCAL, RepoType.REMOTE);
    }

    public List<QueueConfiguration> getConfigurations(String repoKey) {
        // A repository that fails the Docker V2 check gets no queue. For a cache repository, the
        // check also depends on the remote URL being cacheable.
        LocalConfig localConfig = repositoryService.localFederatedOrCachedRepoConfigByKey(repoKey);
        if (!shouldRegisterRepoByConfig(localConfig)) {
            return List.of();
        }
        return List.of(configuration);
    }

    private boolean shouldRegisterRepoByConfig(LocalConfig localConfig) {
        if (!DockerUtil.isDockerV2Repo(localConfig)) {
            return false;
        }

        if (localConfig instanceof LocalCacheRepoConfig localCacheRepoConfig) {
            return DockerUtil.isCacheableRepo(localCacheRepoConfig.getRemoteRepoConfig()
                    .getRepoTypeConfig().getUrl());
        }

        return true;
    }

    protected abstract void handleIndexEvents(@Nonnull List<DockerIndexEvent> indexEvents);

    protected boolean shouldHandleManifestList() {
        return true;
    }

    protected QueueConfiguration buildQueueConfiguration(QueueConfiguration.QueueConfigurationBuilder queueConfigurationBuilder) {
        return queueConfigurationBuilder.build();
    }

    /**
     * Groups events by qualified Docker repository, which is derived from the manifest's repo
     * path, so all tags of one image share a key.
     */
    protected void repoAggregator(QueueEvent queueEvent, Set<String> keys) {
        RepoPath manifestRepoPath = RepoPathFactory.create(queueEvent.getRepoKey(), queueEvent.getArtifactPath());
        DockerTag dockerTag = DockerTag.fromRepoPath(manifestRepoPath);
        keys.add(dockerTag.getQualifiedDockerRepository());
    }

    protected abstract boolean isIncrementalIndexingEnabled();

    protected abstract int getMaxWorkQueueWorkers();

    public final boolean shouldBeRegistered() {
        // Both conditions must hold. A worker count of zero or less disables the queue even when
        // incremental indexing is on.
        return isIncrementalIndexingEnabled() && getMaxWorkQueueWorkers() > 0;
    }
}
