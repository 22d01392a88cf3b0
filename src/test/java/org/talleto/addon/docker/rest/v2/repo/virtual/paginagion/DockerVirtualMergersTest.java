/*
 * Tests DockerVirtualTagsMerger, which lists an image's tags by asking a virtual repo's local and
 * remote members and merging their answers. Before each test the fixture builds the virtual repo,
 * its members and the repository service as dynamic proxies and installs them in ContextHelper.
 * merger overrides the two per-member fetches, so each records the member in asked and replies
 * from answers. One test sets the static cache-only URL list in DockerUtil by reflection, and it
 * is reset after every test.
 */
package org.talleto.addon.docker.rest.v2.repo.virtual.paginagion;

import static org.junit.jupiter.api.Assertions.*;
import static org.talleto.descriptor.repo.RepoType.*;

import com.jfrog.ph.acl.virtual.resolution.PackageRepo;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.Response;
import java.lang.reflect.*;
import java.util.*;
import org.junit.jupiter.api.*;
import org.talleto.addon.docker.util.v2.DockerUtil;
import org.talleto.api.context.*;
import org.talleto.descriptor.repo.RepoType;
import org.talleto.model.*;
import org.talleto.repo.*;
import org.talleto.repo.service.InternalRepositoryService;
import org.talleto.repo.virtual.VirtualRepo;
import org.jfrog.repomd.docker.v2.rest.response.TagsResponse;

class DockerVirtualMergersTest {
    /**
     * Prepared response per member key; a member without one makes answer throw a 500.
     */
    private final Map<String, Response> answers = new HashMap<>();
    /**
     * Every fetch as kind:key in call order, used to check which members were consulted.
     */
    private final List<String> asked = new ArrayList<>();
    /**
     * Returned as-is by the fake virtual repo, so members added after setUp are still seen.
     */
    private final Set<LocalRepo> locals = new HashSet<>();
    private final Set<RemoteRepo> remotes = new HashSet<>();
    private final VirtualRepoConfig virtualConfig = new VirtualRepoConfig();

    @BeforeEach
    void setUp() {
        // The fake repository service returns the virtual repo only for calls whose first argument
        // is virtual; any other key gives null.
        VirtualRepo virtual = fake(VirtualRepo.class, Map.of("getResolvedLocalAndFederatedRepos", locals,
                "getResolvedRemoteRepos", remotes, "getRepoConfig", virtualConfig));
        var repos = fake(InternalRepositoryService.class, Map.of("virtual", virtual));
        ContextHelper.set(fake(ArtifactoryContext.class, Map.of("beanForType", repos)));
    }

    @AfterEach
    void tearDown() throws Exception {
        // The DockerUtil field is static, so it is cleared to keep one test's list out of the
        // others.
        cacheOnlyUrls(null);
    }

    @Test
    void tagsOfUsableMembersAreMergedSortedAndFlaggedForMorePages() {
        // Flags: local picks a local repo, off blacks it out, first gives priority resolution,
        // link adds a Link header, and 404 or boom give a 404 or a null response.
        member("l1", Docker, "local", null, "b", "a");
        member("l2", OCI, "local,link", null, "c", "b");
        member("off", Docker, "local,off", null, "x");
        member("gen", Generic, "local", null, "y");
        member("nf", Docker, "local,404", null, "z");
        member("boom", Docker, "local,boom", null);
        member("r1", Docker, "", null, "d");
        // Blacked-out and Generic members are never asked, and the 404 from nf and the null from
        // boom add no tags. The rest merge to a, b, c, d with b deduplicated, and l2 is the only
        // member returning a Link header.
        var holder = merger("virtual").getResult(false);
        assertEquals(List.of("a", "b", "c", "d"), List.copyOf(holder.getElements()));
        assertTrue(holder.hasMoreElements());
        assertEquals(Set.of("local:l1", "local:l2", "local:nf", "local:boom", "remote:r1"), Set.copyOf(asked));
        // An unknown virtual key gives an empty result instead of an error.
        assertTrue(merger("unknown").getResult(true).getElements().isEmpty());
    }

    @Test
    void prioritisedMembersAnswerAloneUnlessTheyFindNothing() {
        member("p", Docker, "local,first", null, "p1");
        member("po", Docker, "local,first,off", null, "x");
        member("l", Docker, "local", null, "l1");
        // With true, the prioritized member p answers alone, the blacked-out po is skipped, and no
        // further pages are flagged.
        var holder = merger("virtual").getResult(true);
        assertEquals(List.of("p1"), List.copyOf(holder.getElements()));
        assertFalse(holder.hasMoreElements());
        // With false, priority is not applied and all members are merged.
        assertEquals(List.of("l1", "p1"), List.copyOf(merger("virtual").getResult(false).getElements()));
        asked.clear();
        // p now answers 200 with no tags, so the merger goes on to the other members.
        answers.put("p", response(""));
        assertEquals(List.of("l1"), List.copyOf(merger("virtual").getResult(true).getElements()));
        // The exact order shows the prioritized member is asked before the rest.
        assertEquals(List.of("local:p", "local:l"), asked);
    }

    @Test
    void cachedRemoteIsReadThroughItsCacheExceptInHelmOciVirtuals() throws Exception {
        // rc's URL plus /v2 is listed as cache-only, so rc is read through its local cache; ru is
        // not listed and is asked as a remote.
        cacheOnlyUrls(List.of("https://rc/v2"));
        var cache = fake(LocalCacheRepo.class, Map.of("getKey", "rc-cache", "getRepoConfig", new LocalConfig()));
        // The cache needs its own prepared answer, or answer would throw.
        answers.put("rc-cache", response(""));
        member("rc", Docker, "", cache);
        member("ru", Docker, "", cache);
        merger("virtual").getResult(false);
        assertEquals(Set.of("local:rc-cache", "remote:ru"), Set.copyOf(asked));
        asked.clear();
        // For a HelmOCI virtual the cache-only list is ignored, and both remotes are asked
        // directly.
        virtualConfig.setPackageType(HelmOCI);
        merger("virtual").getResult(false);
        assertEquals(Set.of("remote:rc", "remote:ru"), Set.copyOf(asked));
    }

    private DockerVirtualTagsMerger merger(String virtualKey) {
        // Image img with 10 and a null last argument; only the two fetch methods are replaced.
        return new DockerVirtualTagsMerger(virtualKey, "img", 10, null) {
            protected Response getResponseFromLocal(PackageRepo repo) { return answer("local", repo); }
            protected Response getResponseFromRemote(PackageRepo repo) { return answer("remote", repo); }
        };
    }

    private Response answer(String kind, PackageRepo repo) {
        asked.add(kind + ":" + repo.getKey());
        return Optional.ofNullable(answers.get(repo.getKey())).orElseThrow(() -> new WebApplicationException(500));
    }

    private void member(String key, RepoType type, String flags, LocalCacheRepo cache, String... tags) {
        boolean local = flags.contains("local");
        RealRepoConfig config = local ? new LocalConfig() : new RemoteRepoConfig();
        config.setPackageType(type);
        // Map.of rejects null values, so the cache, which may be null, is put separately.
        Map<String, Object> values = new HashMap<>(Map.of("getKey", key, "isBlackedOut", flags.contains("off"),
                "isPriorityResolution", flags.contains("first"), "isLocal", local, "getRepoConfig", config,
                "getUrl", "https://" + key, "isStoreArtifactsLocally", cache != null));
        values.put("getLocalCacheRepo", cache);
        if (local) {
            locals.add(fake(LocalRepo.class, values));
        } else {
            remotes.add(fake(RemoteRepo.class, values));
        }
        answers.put(key, response(flags, tags));
    }

    private static Response response(String flags, String... tags) {
        TagsResponse body = new TagsResponse("img");
        body.tags = List.of(tags);
        // A null header value leaves the Link header out, as JAX-RS ResponseBuilder.header removes
        // a header given null.
        return flags.contains("boom") ? null : Response.status(flags.contains("404") ? 404 : 200).entity(body)
                .header("Link", flags.contains("link") ? "<next>" : null).build();
    }

    private static void cacheOnlyUrls(List<String> urls) throws Exception {
        Field field = DockerUtil.class.getDeclaredField("catalogAndTagsReadUrlsOnlyFromCache");
        field.setAccessible(true);
        field.set(null, urls);
    }

    private static <T> T fake(Class<T> type, Map<String, Object> values) {
        // equals and hashCode go by identity so the proxies work in the HashSets; other calls are
        // answered by method name first, then by first argument.
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (p, m, a) -> switch (m.getName()) {
            case "equals" -> p == a[0];
            case "hashCode" -> System.identityHashCode(p);
            default -> values.containsKey(m.getName()) ? values.get(m.getName()) : a == null ? null : values.get(a[0]);
        }));
    }
}
