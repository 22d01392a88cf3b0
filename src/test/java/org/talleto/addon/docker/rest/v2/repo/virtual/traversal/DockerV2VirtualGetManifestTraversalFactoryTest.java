package org.talleto.addon.docker.rest.v2.repo.virtual.traversal;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Proxy;
import java.util.*;
import org.junit.jupiter.api.Test;
import org.talleto.addon.docker.DockerService;
import org.talleto.api.context.*;
import org.talleto.repo.virtual.VirtualRepo;
import org.jfrog.repomd.docker.util.cache.DockerCache;

class DockerV2VirtualGetManifestTraversalFactoryTest {
    private static final String DIGEST = "sha256:" + "b".repeat(64);
    private final List<String> cacheLookups = new ArrayList<>();

    @Test
    void digestGetsACachedPlainTraversalAndTagsFollowTheTimestampSetting() {
        DockerCache cache = fake(DockerCache.class, a -> cacheLookups.add(a[0] + "|" + a[1] + "|" + a[2] + "|" + a[3])
                ? Set.of("member") : null);
        DockerService dockerService = fake(DockerService.class, a -> cache);
        ContextHelper.set(fake(ArtifactoryContext.class, a -> a[0] == DockerService.class ? dockerService : null));

        DockerV2VirtualTraversal byDigest = create(true, DIGEST);
        assertSame(DockerV2VirtualTraversal.class, byDigest.getClass());
        assertEquals(Set.of("member"), byDigest.dockerVirtualCacheHandler.getRealReposFromVirtualCache());
        assertEquals(List.of("virtual|img|" + DIGEST + "|MANIFEST"), cacheLookups);

        DockerV2VirtualTraversal byTag = create(false, "latest");
        assertSame(DockerV2VirtualTraversal.class, byTag.getClass());
        assertNull(byTag.dockerVirtualCacheHandler.getRealReposFromVirtualCache());
        assertInstanceOf(DockerV2VirtualGetManifestLatestTimestampTraversal.class, create(true, "latest"));
        assertInstanceOf(DockerV2VirtualGetManifestLatestTimestampTraversal.class, create(true, "sha256:short"));
        assertEquals(1, cacheLookups.size());
    }

    private static DockerV2VirtualTraversal create(boolean byTimestamp, String reference) {
        return DockerV2VirtualGetManifestTraversalFactory.createManifestTraversal(
                fake(VirtualRepo.class, a -> byTimestamp), handler -> null, "virtual", "img", reference, null);
    }

    private static <T> T fake(Class<T> type, java.util.function.Function<Object[], Object> answer) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (p, m, a) -> answer.apply(a)));
    }
}
