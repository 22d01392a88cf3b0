// Stand-in for the host: its event log and event queues, fed by storage events and drained on one worker thread.
package org.talleto.host;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import jakarta.annotation.PreDestroy;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;
import org.talleto.api.events.EventLogHintManager;
import org.talleto.common.MutableStatusHolder;
import org.talleto.event.EventHintType;
import org.talleto.event.EventType;
import org.talleto.event.queue.QueueConfiguration;
import org.talleto.event.queue.QueueConfigurationRegistrar;
import org.talleto.event.queue.QueueCursorType;
import org.talleto.event.queue.QueueCursorUtils;
import org.talleto.event.queue.QueueEvent;
import org.talleto.event.queue.QueueEventException;
import org.talleto.event.queue.QueueService;
import org.talleto.fs.ItemInfo;
import org.talleto.md.Properties;
import org.talleto.model.RemoteRepoConfig;
import org.talleto.model.RepoConfig;
import org.talleto.repo.RepoPath;
import org.talleto.repo.interceptor.storage.StorageInterceptorAdapter;
import org.talleto.sapi.fs.VfsItem;
import org.talleto.sapi.interceptor.context.DeleteContext;
import org.talleto.sapi.interceptor.context.InterceptorCreateContext;
import org.talleto.sapi.interceptor.context.InterceptorMoveCopyContext;

/**
 * Listens to storage events like the addon's interceptors do, logs them, and hands them to the queues that the
 * registrars configured for each repository (see {@link #registerQueues()}), in batches on a worker thread.
 */
@Slf4j
@Component
public class HostQueueService extends StorageInterceptorAdapter implements QueueService {
    private final Map<String, Queue> queues = new ConcurrentHashMap<>();
    private final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "host-event-queues");
        thread.setDaemon(true);
        return thread;
    });

    @Autowired
    private ApplicationContext spring;
    @Autowired
    private HostSettings settings;

    /** A logged event; its hints are taken from the hint manager once, when it is first handed to a queue. */
    private static final class LoggedEvent {
        final RepoPath repoPath;
        final String path;
        final EventType type;
        final Set<String> extraHints;
        Set<String> hints;

        LoggedEvent(RepoPath repoPath, String path, EventType type, Set<String> extraHints) {
            this.repoPath = repoPath;
            this.path = path;
            this.type = type;
            this.extraHints = extraHints;
        }

        synchronized QueueEvent toQueueEvent() {
            if (hints == null) {
                hints = new HashSet<>(extraHints);
                EventLogHintManager.take(repoPath).forEach((hintType, value) ->
                        hints.add(value == null ? hintType.name() : hintType.name() + "=" + value));
            }
            return new QueueEvent(path, type, hints);
        }
    }

    private static final class Queue {
        final String repoKey;
        final QueueConfiguration config;
        final List<LoggedEvent> pending = new ArrayList<>();
        int failures;

        Queue(String repoKey, QueueConfiguration config) {
            this.repoKey = repoKey;
            this.config = config;
        }
    }

    /** Registers the queues of every registrar for each repository (a remote one by its cache), and starts draining. */
    public void registerQueues() {
        for (QueueConfigurationRegistrar registrar : spring.getBeansOfType(QueueConfigurationRegistrar.class).values()) {
            if (!registrar.shouldBeRegistered()) {
                continue;
            }
            for (RepoConfig repo : settings.getRepositories()) {
                if (!registrar.getPackageType().name().equalsIgnoreCase(repo.getPackageType().name())) {
                    continue;
                }
                String repoKey = repo instanceof RemoteRepoConfig ? repo.getKey() + "-cache" : repo.getKey();
                for (QueueConfiguration config : registrar.getConfigurations(repoKey)) {
                    String name = QueueCursorUtils.getCursorName(repoKey, config.getCursorType(), config.getVariant());
                    queues.putIfAbsent(name, new Queue(repoKey, config));
                    log.info("Registered event queue '{}' ({})", name, config.getName());
                }
            }
        }
        worker.scheduleWithFixedDelay(this::drain, 200, 200, TimeUnit.MILLISECONDS);
    }

    @Override
    public void resetQueueIfExist(String repoKey, QueueCursorType cursorType, String variant) {
        Queue queue = queues.get(QueueCursorUtils.getCursorName(repoKey, cursorType, variant));
        if (queue != null) {
            synchronized (queue) {
                queue.pending.clear();
                queue.failures = 0;
            }
        }
    }

    @Override
    public void afterCreate(VfsItem<? extends ItemInfo> fsItem, MutableStatusHolder statusHolder,
            InterceptorCreateContext ctx) {
        log(fsItem, EventType.create, Set.of());
    }

    @Override
    public void afterDelete(VfsItem<? extends ItemInfo> fsItem, MutableStatusHolder statusHolder, DeleteContext ctx) {
        log(fsItem, EventType.delete, Set.of());
    }

    @Override
    public void afterMove(VfsItem<? extends ItemInfo> sourceItem, VfsItem<? extends ItemInfo> targetItem,
            MutableStatusHolder statusHolder, Properties properties, InterceptorMoveCopyContext ctx) {
        log(sourceItem, EventType.delete, Set.of(EventHintType.CopyMoveArtifact.name()));
        log(targetItem, EventType.create, Set.of(EventHintType.CopyMoveArtifact.name()));
    }

    @Override
    public void afterCopy(VfsItem<? extends ItemInfo> sourceItem, VfsItem<? extends ItemInfo> targetItem,
            MutableStatusHolder statusHolder, Properties properties, InterceptorMoveCopyContext ctx) {
        log(targetItem, EventType.create, Set.of(EventHintType.CopyMoveArtifact.name()));
    }

    @Override
    public void afterPropertyCreate(VfsItem<? extends ItemInfo> fsItem, MutableStatusHolder statusHolder, String key,
            String... values) {
        log(fsItem, EventType.update, Set.of());
    }

    private void log(VfsItem<? extends ItemInfo> item, EventType type, Set<String> hints) {
        RepoPath repoPath = item.getRepoPath();
        String path = repoPath.getRepoKey() + "/" + repoPath.getPath() + (item.getInfo().isFolder() ? "/" : "");
        LoggedEvent event = new LoggedEvent(repoPath, path, type, hints);
        for (Queue queue : queues.values()) {
            String suffix = queue.config.getFileSuffix();
            if (queue.repoKey.equals(repoPath.getRepoKey()) && (suffix == null || path.endsWith(suffix))) {
                synchronized (queue) {
                    queue.pending.add(event);
                }
            }
        }
    }

    private void drain() {
        for (Queue queue : queues.values()) {
            List<LoggedEvent> logged;
            synchronized (queue) {
                logged = new ArrayList<>(queue.pending);
                queue.pending.clear();
            }
            if (logged.isEmpty()) {
                continue;
            }
            try {
                run(queue, logged);
                queue.failures = 0;
            } catch (QueueEventException e) {
                // the batch failed from this event on: retried on the next rounds while retries are left
                if (queue.config.isEnableErrorSupport() && queue.failures++ < queue.config.getMaxErrorRetires()) {
                    List<LoggedEvent> retry = logged.stream()
                            .dropWhile(event -> !event.path.equals(e.getEvent().getPath())).toList();
                    synchronized (queue) {
                        queue.pending.addAll(0, retry);
                    }
                } else {
                    log.warn("Queue '{}' dropped events after: {}", queue.config.getName(), e.getMessage());
                    queue.failures = 0;
                }
            } catch (RuntimeException e) {
                log.warn("Queue '{}' failed", queue.config.getName(), e);
            }
        }
    }

    private void run(Queue queue, List<LoggedEvent> logged) {
        QueueConfiguration config = queue.config;
        // an incremental index needs one event per path: the last one, where a create followed by updates stays a
        // create; the hints of all are kept
        Map<String, QueueEvent> folded = new LinkedHashMap<>();
        for (LoggedEvent event : logged) {
            QueueEvent queueEvent = event.toQueueEvent();
            if (config.getFilter() == null || config.getFilter().test(queueEvent)) {
                QueueEvent previous = folded.remove(queueEvent.getPath());
                if (previous != null) {
                    Set<String> hints = new HashSet<>(previous.getHints());
                    hints.addAll(queueEvent.getHints());
                    EventType type = previous.getType() == EventType.create && queueEvent.getType() == EventType.update
                            ? EventType.create : queueEvent.getType();
                    queueEvent = new QueueEvent(queueEvent.getPath(), type, hints);
                }
                folded.put(queueEvent.getPath(), queueEvent);
            }
        }
        Map<String, List<QueueEvent>> batches = new LinkedHashMap<>();
        for (QueueEvent event : folded.values()) {
            if (config.getAggregatorConfig() == null) {
                batches.computeIfAbsent(null, k -> new ArrayList<>()).add(event);
            } else {
                Set<String> keys = new HashSet<>();
                config.getAggregatorConfig().getAggregator().accept(event, keys);
                keys.forEach(key -> batches.computeIfAbsent(key, k -> new ArrayList<>()).add(event));
            }
        }
        int bulk = config.getMaxBulkSize() > 0 ? config.getMaxBulkSize() : Integer.MAX_VALUE;
        batches.forEach((key, events) -> {
            for (int from = 0; from < events.size(); from += bulk) {
                List<QueueEvent> batch = events.subList(from, Math.min(events.size(), from + bulk));
                Runnable implementor = () -> config.getImplementor().accept(batch, key);
                (config.getTriggerDecorator() == null ? implementor
                        : config.getTriggerDecorator().apply(implementor)).run();
            }
        });
    }

    @PreDestroy
    public void stop() {
        worker.shutdownNow();
    }
}
