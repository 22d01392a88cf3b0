/*
 * Tests how DockerV2VirtualGetManifestTraversalFactory picks a traversal for a virtual manifest
 * request, and how the traversal's virtual cache handler behaves. The first two tests replace the
 * context, DockerService and DockerCache with proxies whose answers come from a lambda over the
 * call's arguments. The last runs against a TestHost with a fetch function that answers per member
 * key.
 */
package org.talleto.addon.docker.rest.v2.repo.virtual.traversal;

import static org.junit.jupiter.api.Assertions.*;

import jakarta.ws.rs.core.Response;
import java.io.ByteArrayInputStream;
import java.lang.reflect.Proxy;
import java.util.*;
import org.junit.jupiter.api.Test;
import org.talleto.addon.docker.DockerService;
import org.talleto.addon.docker.TestHost;
import org.talleto.addon.docker.util.cache.DockerArtifactCache;
import org.talleto.api.context.*;
import org.talleto.repo.service.InternalRepositoryService;
import org.talleto.repo.virtual.VirtualRepo;
import org.jfrog.repomd.docker.util.cache.DockerCache;

class DockerV2VirtualGetManifestTraversalFactoryTest {
    /**
     * A well-formed digest reference: sha256: followed by 64 hex characters.
     */
    private static final String DIGEST = "sha256:" + "b".repeat(64);
    private final List<String> cacheLookups = new ArrayList<>();

    @Test
    void digestGetsACachedPlainTraversalAndTagsFollowTheTimestampSetting() {
        // Every cache call records its four arguments and answers the one member, since
        // ArrayList.add always returns true.
        DockerCache cache = fake(DockerCache.class, a -> cacheLookups.add(a[0] + "|" + a[1] + "|" + a[2] + "|" + a[3])
                ? Set.of("member") : null);
        DockerService dockerService = fake(DockerService.class, a -> cache);
        ContextHelper.set(fake(ArtifactoryContext.class, a -> a[0] == DockerService.class ? dockerService : null));

        // A full digest gets a plain traversal even with the timestamp setting on, and its handler
        // asks the cache once with virtual key, image, digest and MANIFEST.
        DockerV2VirtualTraversal byDigest = create(true, DIGEST);
        assertSame(DockerV2VirtualTraversal.class, byDigest.getClass());
        assertEquals(Set.of("member"), byDigest.dockerVirtualCacheHandler.getRealReposFromVirtualCache());
        assertEquals(List.of("virtual|img|" + DIGEST + "|MANIFEST"), cacheLookups);

        // A tag with the setting off also gets a plain traversal, but its handler finds nothing
        // without consulting the cache.
        DockerV2VirtualTraversal byTag = create(false, "latest");
        assertSame(DockerV2VirtualTraversal.class, byTag.getClass());
        assertNull(byTag.dockerVirtualCacheHandler.getRealReposFromVirtualCache());
        // With the setting on, a tag or a malformed digest gets the latest-timestamp traversal.
        assertInstanceOf(DockerV2VirtualGetManifestLatestTimestampTraversal.class, create(true, "latest"));
        assertInstanceOf(DockerV2VirtualGetManifestLatestTimestampTraversal.class, create(true, "sha256:short"));
        // Still one lookup after four creations, so creating a traversal does not by itself
        // consult the cache.
        assertEquals(1, cacheLookups.size());
    }

    @Test
    void cacheLookupWithoutACacheFindsNothingAndOtherwiseGivesACopy() {
        DockerCache[] cache = {null};
        DockerService dockerService = fake(DockerService.class, a -> cache[0]);
        ContextHelper.set(fake(ArtifactoryContext.class, a -> a[0] == DockerService.class ? dockerService : null));
        // With no cache from DockerService, the lookup gives null rather than failing.
        assertNull(create(true, DIGEST).dockerVirtualCacheHandler.getRealReposFromVirtualCache());

        // A real DockerArtifactCache built with null arguments.
        cache[0] = new DockerArtifactCache(null, null, null);
        var handler = create(true, DIGEST).dockerVirtualCacheHandler;
        handler.addToVirtualCacheIfNeeded("a");
        Set<String> repos = handler.getRealReposFromVirtualCache();
        // Adding b after the read leaves the earlier result at {a}, so the handler hands out a
        // copy, not a live view.
        handler.addToVirtualCacheIfNeeded("b");
        assertEquals(Set.of("a"), repos);
    }

    @Test
    void aSuccessAfterAForbiddenResponseClosesTheForbiddenOne() throws Exception {
        try (TestHost host = new TestHost()) {
            boolean[] closed = {false};
            // Overrides only close, so the test can see whether the forbidden response's body was
            // closed.
            var body = new ByteArrayInputStream(new byte[0]) {
                public void close() { closed[0] = true; }
            };
            VirtualRepo virtual = ContextHelper.get().beanForType(InternalRepositoryService.class)
                    .virtualRepositoryByKey("docker-virtual");
            // The fetch answers 403 for docker-local and 200 for every other member of
            // docker-virtual.
            Response found = DockerV2VirtualGetManifestTraversalFactory.createManifestTraversal(virtual,
                    h -> h.repoKey().equals("docker-local") ? Response.status(403).entity(body).build() : Response.ok().build(),
                    "docker-virtual", "img", "latest", null).getResult();
            // The 200 wins, and the entity stream of the 403 has been closed.
            assertEquals(200, found.getStatus());
            assertTrue(closed[0]);
        }
    }

    private static DockerV2VirtualTraversal create(boolean byTimestamp, String reference) {
        return DockerV2VirtualGetManifestTraversalFactory.createManifestTraversal(
                fake(VirtualRepo.class, a -> byTimestamp), handler -> null, "virtual", "img", reference, null);
    }

    private static <T> T fake(Class<T> type, java.util.function.Function<Object[], Object> answer) {
        // Ignores the method and answers every call from the argument array alone.
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (p, m, a) -> answer.apply(a)));
    }
}
