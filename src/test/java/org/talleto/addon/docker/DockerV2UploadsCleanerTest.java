package org.talleto.addon.docker;

import static org.junit.jupiter.api.Assertions.assertEquals;

import io.micrometer.core.instrument.simple.SimpleMeterRegistry;
import java.io.ByteArrayInputStream;
import java.lang.reflect.Proxy;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.talleto.api.common.BasicStatusHolder;
import org.talleto.api.context.ContextHelper;
import org.talleto.aql.AqlService;
import org.talleto.host.*;
import org.talleto.repo.*;
import org.talleto.repo.service.InternalRepositoryService;

class DockerV2UploadsCleanerTest {

    @Test
    void removesOnlyExpiredDirectChildrenOfTheUploadsFolderAndCountsFailedAndEmptyRuns() throws Exception {
        try (HostServer ignored = HostMain.start(0)) {
            InternalRepositoryService host = ContextHelper.get().beanForType(InternalRepositoryService.class);
            BasicStatusHolder locked = new BasicStatusHolder();
            locked.error("locked", 409, org.slf4j.LoggerFactory.getLogger(getClass()));
            List<String> paths = List.of("app/_uploads/a", "app/_uploads/locked", "app/_uploads/sub/b", "app/1.0/c");
            for (String path : paths) {
                host.saveFileInternal(RepoPathFactory.create("docker-local", path), new ByteArrayInputStream(new byte[1]));
            }
            Object repos = Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{InternalRepositoryService.class},
                    (p, m, a) -> m.getName().equals("undeploy") && a[0].toString().endsWith("locked") ? locked : m.invoke(host, a));
            SimpleMeterRegistry meters = new SimpleMeterRegistry();
            DockerV2UploadsCleaner cleaner = new DockerV2UploadsCleaner((InternalRepositoryService) repos,
                    ContextHelper.get().beanForType(AqlService.class), meters);
            RepoPath uploads = RepoPathFactory.create("docker-local", "app/_uploads");
            assertEquals(0, cleaner.clean(uploads));
            System.setProperty("talleto.dockerCleanupMaxAgeMillis", "0");
            Thread.sleep(2);
            assertEquals(List.of(1, 0), List.of(cleaner.clean(uploads), cleaner.clean(uploads)));
            assertEquals(List.of(false, true, true, true),
                    paths.stream().map(p -> host.exists(RepoPathFactory.create("docker-local", p))).toList());
            assertEquals(List.of(1.0, 2.0, 1.0, 1.0), List.of(
                    meters.counter("docker.uploads.cleanup.items.handled", "result", "delete").count(),
                    meters.counter("docker.uploads.cleanup.items.handled", "result", "skip").count(),
                    meters.counter("docker.uploads.cleanup.triggered.skipped", "reason", "empty").count(),
                    meters.counter("docker.uploads.cleanup.triggered.skipped", "reason", "filtered").count()));
        } finally {
            System.clearProperty("talleto.dockerCleanupMaxAgeMillis");
        }
    }
}
