// Stand-in for the host: its task scheduler, running each scheduled job as the system user on a small thread pool.
package org.talleto.host;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import jakarta.annotation.PreDestroy;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.talleto.schedule.QuartzCommand;
import org.talleto.schedule.Task;
import org.talleto.schedule.TaskService;

@Slf4j
@Component
public class HostTaskService implements TaskService {
    private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1, runnable -> {
        Thread thread = new Thread(runnable, "host-tasks");
        thread.setDaemon(true);
        return thread;
    });
    private final Map<Class<? extends QuartzCommand>, List<ScheduledFuture<?>>> tasks = new ConcurrentHashMap<>();

    @Autowired
    private HostSecurityService security;

    @Override
    public void startTask(Task task, boolean waitForRunning) {
        Runnable run = () -> {
            try {
                QuartzCommand command = task.getType().getDeclaredConstructor().newInstance();
                security.doAsSystem(() -> command.execute(null));
            } catch (Exception e) {
                log.warn("Task '{}' failed", task.getDescription(), e);
            }
        };
        ScheduledFuture<?> future = task.getIntervalMillis() > 0
                ? scheduler.scheduleWithFixedDelay(run, task.getInitialDelayMillis(), task.getIntervalMillis(),
                TimeUnit.MILLISECONDS)
                : scheduler.schedule(run, task.getInitialDelayMillis(), TimeUnit.MILLISECONDS);
        tasks.computeIfAbsent(task.getType(), k -> new CopyOnWriteArrayList<>()).add(future);
        log.debug("Scheduled task '{}'", task.getDescription());
    }

    @Override
    public void cancelTasks(Class<? extends QuartzCommand> command, boolean wait) {
        List<ScheduledFuture<?>> futures = tasks.remove(command);
        if (futures != null) {
            futures.forEach(future -> future.cancel(false));
        }
    }

    @PreDestroy
    public void stop() {
        scheduler.shutdownNow();
    }
}
