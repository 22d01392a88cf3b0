package org.talleto.addon.docker.rest.v2.repo.cleanup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.micrometer.core.instrument.simple.SimpleMeterRegistry;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.jfrog.repomd.docker.manifest.ManifestListJson;
import org.jfrog.repomd.docker.manifest.ManifestType;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.talleto.addon.docker.TestHost;
import org.talleto.api.context.ArtifactoryContext;
import org.talleto.api.context.ContextHelper;
import org.talleto.aql.AqlService;
import org.talleto.aql.result.AqlEagerResult;
import org.talleto.aql.result.rows.AqlItem;
import org.talleto.aql.result.rows.AqlProperty;
import org.talleto.model.LocalConfig;
import org.talleto.repo.RepoPath;
import org.talleto.repo.RepoPathFactory;
import org.talleto.repo.packagetype.DockerApiVersion;
import org.talleto.repo.service.InternalRepositoryService;

class DockerV2TagCleanupServiceImplTest {
    private final List<AqlItem> aqlRows = new ArrayList<>();
    private final List<String> deletedTags = new ArrayList<>();
    private final LocalConfig config = new LocalConfig();
    private final SimpleMeterRegistry meters = new SimpleMeterRegistry();
    private final ArtifactoryContext previousContext = ContextHelper.get();
    private int time;

    @AfterEach
    void restore() {
        ContextHelper.set(previousContext);
        System.clearProperty("talleto.dockerManifestsCacherEnabled");
        System.clearProperty("talleto.dockerTagsCleanupQuietPeriodSecs");
        System.clearProperty("talleto.dockerManifestsCacherMissBeforeUpdateCount");
    }

    @SuppressWarnings("unchecked")
    private static <T> T fake(Class<T> type, java.lang.reflect.InvocationHandler handler) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, handler);
    }

    private DockerV2TagCleanupServiceImpl service(Map<String, List<String>> listChildren) {
        config.setKey("docker-local");
        System.setProperty("talleto.dockerManifestsCacherEnabled", "false");
        AqlService aql = fake(AqlService.class, (p, m, a) -> new AqlEagerResult<>(aqlRows));
        InternalRepositoryService repos = fake(InternalRepositoryService.class, (p, m, a) -> switch (m.getName()) {
            case "localFederatedOrCachedRepoConfigByKey" -> "docker-local".equals(a[0]) ? config : null;
            default -> throw new UnsupportedOperationException(m.getName());
        });
        DockerV2TagCleanupService recorder = fake(DockerV2TagCleanupService.class, (p, m, a) -> {
            if (!m.getName().equals("deleteDockerTag")) throw new UnsupportedOperationException(m.getName());
            deletedTags.add(((DockerTag) a[0]).getTag());
            return null;
        });
        ContextHelper.set(fake(ArtifactoryContext.class, (p, m, a) -> recorder));
        return new DockerV2TagCleanupServiceImpl(aql, repos, null, meters) {
            @Override
            ManifestListJson getManifestListJson(RepoPath repoPath) {
                ManifestListJson list = new ManifestListJson();
                listChildren.getOrDefault(repoPath.getPath(), List.of()).forEach(digest -> {
                    ManifestListJson.ManifestJson child = new ManifestListJson.ManifestJson();
                    child.mediaType = ManifestType.Schema2.toString();
                    child.digest = digest;
                    list.manifests.add(child);
                });
                return list;
            }
        };
    }

    private AqlItem row(String path, String name, String sha2, String propValue) {
        AqlProperty item = new AqlProperty();
        item.setRepo("docker-local");
        item.setPath(path);
        item.setName(name);
        item.setSha2(sha2);
        item.setValue(propValue);
        item.setModified(new Date(++time));
        aqlRows.add(item);
        return item;
    }

    private static List<String> paths(List<AqlItem> items) {
        return items.stream().map(i -> i.getPath() + "/" + i.getName()).toList();
    }

    @Test
    void dryRunPicksOldestTagsBeyondTheLimitAndDeletesNothing() {
        for (int i = 1; i <= 4; i++) {
            row("img/t" + i, "manifest.json", "s" + i, null);
        }
        DockerV2TagCleanupServiceImpl service = service(Map.of());
        List<DockerTag> deployed = List.of(new DockerTag("docker-local", "img", "t4"));

        assertEquals(List.of("img/t1/manifest.json", "img/t2/manifest.json"),
                paths(service.cleanupDockerRepo(deployed, 2, false)));
        assertEquals(List.of(), service.cleanupDockerRepo(deployed, 0, false));
        assertEquals(List.of(), service.cleanupDockerRepo(deployed, 5, false));
        assertEquals(List.of(), service.cleanupDockerRepo(List.of(new DockerTag("other", "img", "t4")), 2, false));
        assertTrue(deletedTags.isEmpty());
    }

    @Test
    void oldestListManifestGoesWithItsOwnChildrenButKeepsChildrenSharedWithAnotherList() {
        row("img/sha256__a", "manifest.json", "a", null);
        row("img/sha256__b", "manifest.json", "b", null);
        row("img/sha256__c", "manifest.json", "c", null);
        row("img/v1", "list.manifest.json", "l1", null);
        row("img/v2", "list.manifest.json", "l2", null);
        DockerV2TagCleanupServiceImpl service = service(Map.of(
                "img/v1/list.manifest.json", List.of("sha256:a", "sha256:b"),
                "img/v2/list.manifest.json", List.of("sha256:b", "sha256:c")));

        List<AqlItem> removed = service.cleanupDockerRepo(List.of(new DockerTag("docker-local", "img", "v2")), 1, false);

        assertEquals(List.of("img/sha256__a/manifest.json", "img/v1/list.manifest.json"), paths(removed));
        assertEquals(1.0, meters.get("docker.tags.deleted").tags("job", "unique.tags", "top.level", "y").counter().count());
        assertEquals(1.0, meters.get("docker.tags.deleted").tags("job", "unique.tags", "top.level", "n").counter().count());
        assertEquals(1.0, meters.get("docker.sub.tags.skipped").tags("job", "unique.tags").counter().count());
    }

    @Test
    void unreadableManifestsCacheFileOnlyTurnsTheLookupsIntoMisses() throws Exception {
        try (TestHost host = new TestHost("Docker:docker-local")) {
            host.pushList("docker-local", "img", "A1", "v1");
            host.pushList("docker-local", "img", "A2", "v2");
            ContextHelper.get().beanForType(InternalRepositoryService.class).saveFileInternal(
                    RepoPathFactory.create("docker-local", ".jfrog/img/manifests.json"),
                    new ByteArrayInputStream("not json lines".getBytes()));

            List<AqlItem> removed = ContextHelper.get().beanForType(DockerV2TagCleanupService.class)
                    .cleanupDockerRepo(List.of(new DockerTag("docker-local", "img", "v2")), 1, false);
            assertTrue(paths(removed).contains("img/v1/list.manifest.json"), paths(removed).toString());
        }
    }

    @Test
    void cacherKeepsNoFailedReadAndReadsNestedListsFromTheirFiles() throws Exception {
        System.setProperty("talleto.dockerManifestsCacherMissBeforeUpdateCount", "1");
        try (TestHost host = new TestHost("Docker:docker-local")) {
            String child = host.pushList("docker-local", "img", "A1", "inner"), type = ManifestType.Schema2List.toString();
            String inner = new String(host.send("GET", "docker-local/v2/img/manifests/inner", null, null).body());
            String sha2 = TestHost.digest(inner.getBytes()).substring(7), path = "img/inner/list.manifest.json";
            InternalRepositoryService repos = ContextHelper.get().beanForType(InternalRepositoryService.class);
            repos.undeploy(RepoPathFactory.create("docker-local", path));  // not readable during one pass
            DockerManifestCacher cacher = new DockerManifestCacher("docker-local", "img", repos, meters);
            cacher.init();
            assertEquals(List.of(), cacher.getManifestsChildren(sha2, path));
            cacher.finalizeCache(List.of(sha2));
            host.send("PUT", "docker-local/v2/img/manifests/inner", inner, type);
            cacher = new DockerManifestCacher("docker-local", "img", repos, meters);
            cacher.init();
            assertEquals(List.of(child), cacher.getManifestsChildren(sha2, path));

            // v1 lists the inner list, which is then pushed again and so read first as a child of v1
            host.send("PUT", "docker-local/v2/img/manifests/v1", "{\"schemaVersion\":2,\"mediaType\":\"" + type
                    + "\",\"manifests\":[{\"mediaType\":\"" + type + "\",\"digest\":\"sha256:" + sha2 + "\"}]}", type);
            host.send("PUT", "docker-local/v2/img/manifests/inner", inner, type);
            host.push("docker-local", "img", "B", "v2");
            host.push("docker-local", "img", "C", "v3");
            assertEquals(List.of(), ContextHelper.get().beanForType(DockerV2TagCleanupService.class)
                    .cleanupDockerRepo(List.of(new DockerTag("docker-local", "img", "v3")), 3, false));
        }
    }

    @Test
    void retentionDeletesOldestSurplusReplicasOfTheSameImageOnceOnNextRun() {
        config.getPackageTypeConfig().setDockerTagRetention(2);
        row("img/sub/latest", "manifest.json", "x", "latest");
        row("img/_retention_1", "manifest.json", "r1", "latest");
        row("img/_retention_2", "manifest.json", "r2", "latest");
        row("img/latest", "manifest.json", "r3", "latest");
        DockerV2TagCleanupServiceImpl service = service(Map.of());

        service.handleDockerTagRetention(new DockerTag("docker-local", "img", "latest"));
        service.handleDockerTagRetention(new DockerTag("docker-local", "img", "latest"));
        service.cleanup();
        assertEquals(List.of("_retention_1"), deletedTags);
        service.cleanup();
        assertEquals(List.of("_retention_1"), deletedTags);
    }

    @Test
    void maxTagsRunWaitsForTheQuietPeriodAndOnlyAcceptsDockerV2Repos() {
        config.getPackageTypeConfig().setMaxUniqueTags(1);
        row("img/t1", "manifest.json", "s1", null);
        row("img/t2", "manifest.json", "s2", null);
        DockerV2TagCleanupServiceImpl service = service(Map.of());
        assertThrows(IllegalArgumentException.class,
                () -> service.handleDockerTagDeployed(new DockerTag("unknown", "img", "t2")));

        service.handleDockerTagDeployed(new DockerTag("docker-local", "img", "t2"));
        service.cleanup();
        assertTrue(deletedTags.isEmpty());

        System.setProperty("talleto.dockerTagsCleanupQuietPeriodSecs", "-1");
        service.cleanup();
        assertEquals(List.of("t1"), deletedTags);

        config.getPackageTypeConfig().setDockerApiVersion(DockerApiVersion.V1);
        assertThrows(IllegalArgumentException.class,
                () -> service.handleDockerTagDeployed(new DockerTag("docker-local", "img", "t2")));
    }
}
