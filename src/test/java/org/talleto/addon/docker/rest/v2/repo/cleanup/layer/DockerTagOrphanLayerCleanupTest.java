/*
 * Checks that replacing a Docker tag's manifest queues an orphan-layer cleanup task, and that
 * running the task removes only the blob the new manifest no longer references. Four blobs and a
 * manifest go into one tag folder, and the task count is sampled after each save and after each
 * cleanup.
 */
package org.talleto.addon.docker.rest.v2.repo.cleanup.layer;

import static org.junit.jupiter.api.Assertions.assertEquals;

import io.micrometer.core.instrument.MeterRegistry;
import java.io.ByteArrayInputStream;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.talleto.api.context.ContextHelper;
import org.talleto.host.*;
import org.talleto.repo.*;
import org.talleto.repo.service.InternalRepositoryService;

class DockerTagOrphanLayerCleanupTest {

    @Test
    void overriddenTagLosesOnlyUnreferencedBlobsOnceTheQuietPeriodPassed() throws Exception {
        try (HostServer ignored = HostMain.start(0)) {
            InternalRepositoryService repos = ContextHelper.get().beanForType(InternalRepositoryService.class);
            DockerTagOrphanLayerCleanupServiceImpl service = (DockerTagOrphanLayerCleanupServiceImpl)
                    ContextHelper.get().beanForType(DockerTagOrphanLayerCleanupService.class);
            RepoPath manifest = RepoPathFactory.create("docker-local", "app/1.0/manifest.json");
            // c1 is the config blob and l1 to l3 are layers; each is stored as sha256__<name>
            // beside the manifest.
            List<String> blobs = List.of("c1", "l1", "l2", "l3");
            for (String blob : blobs) {
                repos.saveFileInternal(RepoPathFactory.create("docker-local", "app/1.0/sha256__" + blob),
                        new ByteArrayInputStream(blob.getBytes()));
            }
            // Only the first layer varies through %s; config c1 and second layer l3 stay the same
            // in every version.
            String json = "{\"schemaVersion\":2,\"mediaType\":\"application/vnd.docker.distribution.manifest.v2+json\","
                    + "\"config\":{\"digest\":\"sha256:c1\"},\"layers\":[{\"digest\":\"sha256:%s\"},{\"digest\":\"sha256:l3\"}]}";
            List<Integer> queued = new java.util.ArrayList<>();
            // Trace: the first save creates the tag (0 tasks), the second writes identical content
            // (still 0), and the third swaps l1 for l2 (1 task).
            for (String layer : List.of("l1", "l1", "l2")) {
                repos.saveFileInternal(manifest, new ByteArrayInputStream(json.formatted(layer).getBytes()));
                queued.add(service.getCleanupTaskCount());
            }
            // Running cleanup at once keeps the count at 1, so the fresh task is not yet due.
            service.cleanup();
            queued.add(service.getCleanupTaskCount());
            assertEquals(List.of(0, 0, 1, 1), queued);
            // Re-queued with 0 as its second argument, the task is expected to run on the next
            // cleanup and leave the queue empty.
            service.addOrphanLayersCleanupTask(manifest, 0);
            service.cleanup();
            assertEquals(0, service.getCleanupTaskCount());
            // Existence of c1, l1, l2 and l3 in that order: only l1, which the overwritten
            // manifest referenced and the current one does not, is deleted, so the deletion
            // counter reads 1.
            assertEquals(List.of(true, false, true, true), blobs.stream()
                    .map(b -> repos.exists(RepoPathFactory.create("docker-local", "app/1.0/sha256__" + b))).toList());
            assertEquals(1, ContextHelper.get().beanForType(MeterRegistry.class).counter("docker.orphan.layers.deleted").count());
        }
    }
}
