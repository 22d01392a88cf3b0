/*
 * Tests the three incremental Docker index queues (catalog, tags list, referrers): which repos
 * they register for, which events their filters accept, and what call a batch becomes. It also
 * tests the DockerServiceImpl methods that apply such a batch to a stored index. Registrar tests
 * use JDK proxies. The docker proxy appends "method repo [image] [TYPE:path, ...]" to calls and
 * throws failure when it is set. The security proxy runs the given Runnable and then appends
 * "system". repos answers with configs by key. Handler tests run a real DockerServiceImpl over the
 * in-memory files map, and reset clears the system properties and the DockerUtil URL field after
 * every test.
 */
package org.talleto.addon.docker.event;

import static org.junit.jupiter.api.Assertions.*;
import static org.talleto.addon.docker.event.DockerIndexEvent.EventType.*;
import static org.talleto.event.EventType.*;

import io.micrometer.core.instrument.simple.SimpleMeterRegistry;
import java.io.InputStream;
import java.lang.reflect.*;
import java.util.*;
import java.util.stream.Stream;
import org.jfrog.repomd.docker.util.DockerUtils;
import org.jfrog.repomd.docker.v2.rest.handler.OciReferrersHandler;
import org.jfrog.repomd.docker.v2.rest.response.TagsResponse;
import org.junit.jupiter.api.*;
import org.talleto.addon.docker.DockerService;
import org.talleto.addon.docker.DockerServiceImpl;
import org.talleto.addon.docker.event.catalog.DockerCatalogQueueConfigurationRegistrar;
import org.talleto.addon.docker.event.referrers.OciReferrersQueueConfigurationRegistrar;
import org.talleto.addon.docker.event.tags.DockerTagsListQueueConfigurationRegistrar;
import org.talleto.addon.docker.util.v2.DockerUtil;
import org.talleto.api.security.SecurityService;
import org.talleto.event.EventType;
import org.talleto.event.queue.*;
import org.talleto.fs.FileInfo;
import org.talleto.model.*;
import org.talleto.repo.*;
import org.talleto.repo.service.InternalRepositoryService;
import org.talleto.sapi.fs.VfsFile;

/** Registrars: which events they take, what a batch becomes; handlers: how DockerServiceImpl applies it to an index. */
class DockerIncrementalIndexQueuesTest {
    /**
     * Ordered log of proxy calls, shared by the docker and security proxies; tests compare it as a
     * whole.
     */
    private final List<String> calls = new ArrayList<>();
    /**
     * Mutable so tests can add repos; "r" is the default local config that every queue registers
     * for.
     */
    private final Map<String, LocalConfig> configs = new HashMap<>(Map.of("r", new LocalConfig()));
    /**
     * When non-null, the docker proxy throws it after logging the call.
     */
    private RuntimeException failure;
    /**
     * The last argument is the event list and the first is the repo key; a third argument means
     * the middle one is the image, e.g. executeReferrersIncrementalIndex("r", "img", events) logs
     * "executeReferrersIncrementalIndex r img [...]".
     */
    private final DockerService docker = fake(DockerService.class, (p, m, a) -> {
        List<String> events = ((List<DockerIndexEvent>) a[a.length - 1]).stream()
                .map(e -> e.getType() + ":" + e.getManifestRepoPath().getPath()).toList();
        calls.add(m.getName() + " " + a[0] + (a.length > 2 ? " " + a[1] : "") + " " + events);
        if (failure != null) throw failure;
        return null;
    });
    /**
     * Runs the work synchronously before logging, so "system" right after a docker entry shows
     * that the entry ran inside this callback.
     */
    private final SecurityService security = fake(SecurityService.class, (p, m, a) -> {
        ((Runnable) a[0]).run();
        calls.add("system");
        return null;
    });
    /**
     * Unknown keys such as "x" get null.
     */
    private final InternalRepositoryService repos = fake(InternalRepositoryService.class, (p, m, a) -> configs.get(a[0]));

    /**
     * In-memory storage for the handler tests, keyed by RepoPath and holding file text.
     */
    private final Map<RepoPath, String> files = new HashMap<>();
    /**
     * Every call returns a file for a stored path and null otherwise; the fixed sha2 "f00d" is
     * what appears as a referrer digest "sha256:f00d".
     */
    private final LocalRepo<?, ?> localRepo = fake(LocalRepo.class, (p, m, a) -> files.containsKey(a[0])
            ? new VfsFile<>(new FileInfo((RepoPath) a[0]) {
                public String getSha2() {
                    return "f00d";
                }
            }, null, files.get(a[0]).getBytes()) : null);
    /**
     * Methods whose names start with "save" store the stream's text under the given path; every
     * other call on this repo service yields localRepo.
     */
    private final DockerServiceImpl service = new DockerServiceImpl(fake(InternalRepositoryService.class, (p, m, a) ->
            m.getName().startsWith("save") ? files.put((RepoPath) a[0], new String(((InputStream) a[1]).readAllBytes()))
                    : localRepo), null, null, null, null, new SimpleMeterRegistry());

    /**
     * No hints becomes a null hint set rather than an empty one.
     */
    private static DockerIndexEvent index(DockerIndexEvent.EventType type, String path, String... hints) {
        return new DockerIndexEvent("r", path, hints.length == 0 ? null : Set.of(hints), type);
    }

    @SuppressWarnings("unchecked")
    private static <T> T fake(Class<T> type, InvocationHandler handler) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, handler);
    }

    /**
     * Queue event paths carry the repo key, so "img/1/manifest.json" becomes
     * "r/img/1/manifest.json".
     */
    private static QueueEvent event(String path, EventType type, String... hints) {
        return new QueueEvent("r/" + path, type, Set.of(hints));
    }

    private QueueConfiguration queue(DockerQueueConfigurationRegistrar registrar) {
        return registrar.getConfigurations("r").getFirst();
    }

    /**
     * Writes a private static field through reflection; reset writes null back.
     */
    private static void cacheOnlyUrls(List<String> urls) throws Exception {
        Field field = DockerUtil.class.getDeclaredField("catalogAndTagsReadUrlsOnlyFromCache");
        field.setAccessible(true);
        field.set(null, urls);
    }

    @AfterEach
    void reset() throws Exception {
        List.of("dockerCatalogIncrementalIndexEnabled", "dockerCatalogIndexWorkers", "dockerFilterDigestsFromTagsListEnabled")
                .forEach(name -> System.clearProperty("talleto." + name));
        cacheOnlyUrls(null);
    }

    @Test
    void catalogTakesTagManifestEventsAndIndexesABatchAsSystemWhereOnlyIoFailuresFailTheQueue() {
        QueueConfiguration config = queue(new DockerCatalogQueueConfigurationRegistrar(null, docker, repos, security));
        // Only create and delete of a tag's manifest.json pass, namespaced or not; an update, a
        // list manifest, a folder path with a trailing slash, and a delete hinted RemoveRepo are
        // all rejected.
        assertEquals(List.of(true, true, false, false, false, false), List.of(event("img/1/manifest.json", create),
                event("ns/img/1/manifest.json", delete), event("img/1/manifest.json", update),
                event("img/1/list.manifest.json", create), event("img/1/manifest.json/", create),
                event("img/1/manifest.json", delete, "RemoveRepo")).stream().map(config.getFilter()::test).toList());
        assertEquals("DOCKER_catalog", config.getName());
        // create becomes ADD and delete becomes REMOVE, in batch order, in one call for the whole
        // batch.
        List<QueueEvent> batch = List.of(event("img/1/manifest.json", create), event("img/2/manifest.json", delete));
        config.getImplementor().accept(batch, "k");
        assertEquals(List.of("executeCatalogIncrementalIndex r [ADD:img/1/manifest.json, REMOVE:img/2/manifest.json]",
                "system"), calls);
        // A plain runtime failure from the handler is absorbed; this accept must not throw.
        failure = new IllegalStateException("boom");
        config.getImplementor().accept(batch, "k");
        // A DockerQueueEventException fails the queue as a QueueEventException that carries the
        // first event of the batch.
        failure = new DockerQueueEventException("io");
        QueueEventException thrown = assertThrows(QueueEventException.class, () -> config.getImplementor().accept(batch, "k"));
        assertSame(batch.getFirst(), thrown.getEvent());
    }

    @Test
    void registersForDockerV2ReposAndCacheableRemoteCachesWhenEnabledWithWorkers() throws Exception {
        // A Helm-type local repo, an unknown key, and a remote cache whose URL is not in the
        // cache-only list must all get no configuration.
        configs.put("helm", new LocalConfig());
        configs.get("helm").setPackageType(org.talleto.descriptor.repo.RepoType.Helm);
        LocalCacheRepoConfig cache = new LocalCacheRepoConfig();
        cache.setRemoteRepoConfig(new RemoteRepoConfig());
        cache.getRemoteRepoConfig().getRepoTypeConfig().setUrl("https://registry.example");
        configs.put("cache", cache);
        DockerQueueConfigurationRegistrar registrar = new DockerCatalogQueueConfigurationRegistrar(null, docker, repos, security);
        cacheOnlyUrls(List.of("https://other.example"));
        assertEquals(List.of(0, 0, 0, 1), List.of("helm", "x", "cache", "r").stream()
                .map(key -> registrar.getConfigurations(key).size()).toList());
        cacheOnlyUrls(List.of("https://registry.example/v2"));
        assertEquals(1, registrar.getConfigurations("cache").size());
        // Registration needs the incremental-index property, and zero workers turns it off again.
        assertFalse(registrar.shouldBeRegistered());
        System.setProperty("talleto.dockerCatalogIncrementalIndexEnabled", "true");
        assertTrue(registrar.shouldBeRegistered());
        System.setProperty("talleto.dockerCatalogIndexWorkers", "0");
        assertFalse(registrar.shouldBeRegistered());
    }

    @Test
    void tagsListDropsDigestTagsAndGroupsEventsByQualifiedRepo() {
        // Unlike the catalog queue, the tags-list filter accepts list manifests.
        QueueConfiguration config = queue(new DockerTagsListQueueConfigurationRegistrar(null, docker, repos, security));
        // A tag folder named "sha256__" plus 64 hex chars, i.e. a digest rather than a tag name.
        String digestTag = "img/sha256__" + "ab".repeat(32) + "/manifest.json";
        assertTrue(config.getFilter().test(event("img/1/list.manifest.json", create)));
        assertFalse(config.getFilter().test(event(digestTag, create)));
        // With digest filtering turned off, the digest tag passes.
        System.setProperty("talleto.dockerFilterDigestsFromTagsListEnabled", "false");
        assertTrue(config.getFilter().test(event(digestTag, delete)));
        // The aggregator keys events by "repo:image", so two events for ns/img collapse to the
        // single key "r:ns/img".
        Set<String> keys = new HashSet<>();
        List<QueueEvent> batch = List.of(event("ns/img/1/manifest.json", create), event("ns/img/2/list.manifest.json", delete));
        batch.forEach(e -> config.getAggregatorConfig().getAggregator().accept(e, keys));
        assertEquals(Set.of("r:ns/img"), keys);
    }

    @Test
    void referrersTurnUpdatesIntoRemoveThenAddAndKeepOnlyRemovalsCopiesAndSubjectManifests() {
        // Unlike the catalog queue, this registrar is on without any system property.
        DockerQueueConfigurationRegistrar registrar = new OciReferrersQueueConfigurationRegistrar(null, docker, repos, security);
        QueueConfiguration config = queue(registrar);
        assertTrue(registrar.shouldBeRegistered());
        assertTrue(config.getFilter().test(event("img/a/manifest.json", update)));
        String info = "PackageIndexExtraInfo=";
        // a (update, extra info with subject) gives REMOVE then ADD; b (no hints), c (extra info
        // without subject) and d (unparseable extra info) are dropped; e (CopyMoveArtifact) gives
        // ADD; f (delete) gives REMOVE.
        config.getImplementor().accept(List.of(event("img/a/manifest.json", update, info + "{\"subject\":{}}"),
                event("img/b/manifest.json", create), event("img/c/manifest.json", create, info + "{\"x\":1}"),
                event("img/d/manifest.json", create, info + "{bad"), event("img/e/manifest.json", create, "CopyMoveArtifact"),
                event("img/f/manifest.json", delete)), "k");
        // A batch that keeps no event makes no call and runs no system callback, so calls still
        // holds one entry and one "system".
        config.getImplementor().accept(List.of(event("img/b/manifest.json", create)), "k");
        assertEquals(List.of("executeReferrersIncrementalIndex r img [REMOVE:img/a/manifest.json, ADD:img/a/manifest.json, "
                + "ADD:img/e/manifest.json, REMOVE:img/f/manifest.json]", "system"), calls);
    }

    @Test
    void eventsApplyInOrderToAnExistingIndexOnlyAndUnreadableIndexFailsTheBatch() throws Exception {
        RepoPath tags = DockerUtil.getTagsListFilePath("r", "ns/img");
        // The index starts with tag 1.0; adding 2.0 and then removing 1.0 must leave only 2.0.
        files.put(tags, "{\"name\":\"ns/img\",\"tags\":[\"1.0\"]}");
        service.executeTagsListIncremental("r", "ns/img", List.of(index(ADD, "ns/img/2.0/manifest.json"),
                index(REMOVE, "ns/img/1.0/manifest.json")));
        assertEquals(List.of("2.0"), DockerUtils.objectMapper.readValue(files.get(tags), TagsResponse.class).tags);
        // With no stored index for "other", nothing is created.
        service.executeTagsListIncremental("r", "other", List.of(index(ADD, "other/1.0/manifest.json")));
        assertFalse(files.containsKey(DockerUtil.getTagsListFilePath("r", "other")));

        RepoPath catalog = DockerUtil.getCatalogFilePath("r");
        files.put(catalog, "{\"manifests\":[\"a/1/manifest.json\"]}");
        service.executeCatalogIncrementalIndex("r", List.of(index(REMOVE, "a/1/manifest.json"), index(ADD, "b/1/manifest.json")));
        assertEquals("{\"manifests\":[\"b/1/manifest.json\"]}", files.get(catalog));
        // An index that cannot be parsed fails the batch with DockerQueueEventException.
        files.put(catalog, "not json");
        assertThrows(DockerQueueEventException.class, () -> service.executeCatalogIncrementalIndex("r",
                List.of(index(ADD, "e/1/manifest.json"))));
    }

    @Test
    void referrersRemoveByTagDropsEmptySubjectsAndAddTakesSubjectFromTheStoredManifest() {
        // The referrers index is JSON lines, one per subject; s1 has only sig1, and s2 has only
        // sig2.
        RepoPath index = RepoPathFactory.create("r", DockerUtils.getReferrersIndexFilePath("img"));
        files.put(index, "{\"subject\":\"sha256:s1\",\"referrers\":[{\"digest\":\"sha256:x\",\"tag\":\"sig1\"}]}\n"
                + "{\"subject\":\"sha256:s2\",\"referrers\":[{\"digest\":\"sha256:y\",\"tag\":\"sig2\"}]}\n");
        // sig3 points at s2 and gives its config digest; sig4 points at s9, which has no line.
        files.put(RepoPathFactory.create("r", "img/sig3/manifest.json"),
                "{\"config\":{\"digest\":\"sha256:cfg\"},\"subject\":{\"digest\":\"sha256:s2\"}}");
        files.put(RepoPathFactory.create("r", "img/sig4/manifest.json"), "{\"subject\":{\"digest\":\"sha256:s9\"}}");
        // After the batch s1 is gone because its only referrer was removed, no line for s9
        // appears, and sig3 joins s2 with digest sha256:f00d and its config digest as
        // artifactType.
        service.executeReferrersIncrementalIndex("r", "img", List.of(index(REMOVE, "img/sig1/manifest.json"),
                index(ADD, "img/sig3/manifest.json", "CopyMoveArtifact"),
                index(ADD, "img/sig4/manifest.json")));
        String line = files.get(index);
        assertEquals(1, line.lines().count(), line);
        assertTrue(line.startsWith("{\"subject\":\"sha256:s2\"") && line.contains("\"tag\":\"sig2\"")
                && line.contains("{\"digest\":\"sha256:f00d\",\"size\":") && line.contains("\"artifactType\":\"sha256:cfg\"")
                && line.contains("\"tag\":\"sig3\""), line);
    }

    @Test
    void referrersIndexIsSavedWithItsLengthInBytes() {
        long[] saved = new long[2];
        // Records the bytes actually streamed and the length argument passed with them.
        InternalRepositoryService storage = fake(InternalRepositoryService.class, (p, m, a) -> {
            saved[0] = ((InputStream) a[1]).readAllBytes().length;
            saved[1] = (long) a[2];
            return null;
        });
        OciReferrersHandler.OciReferrersDescriptor referrer = new OciReferrersHandler.OciReferrersDescriptor();
        // Each Ü/ü is two bytes in UTF-8, so the character count and the byte count differ; the
        // declared and returned lengths must both equal the bytes written.
        referrer.setAnnotations(Map.of("org.opencontainers.image.title", "Überprüfung"));
        long written = DockerServiceImpl.writeStreamToFileInJsonLFormat(storage, RepoPathFactory.create("r", "index"),
                Stream.of(new OciReferrersHandler.OciReferrerItem("sha256:s", Set.of(referrer))));
        assertEquals(List.of(saved[0], saved[0]), List.of(saved[1], written));
    }
}
