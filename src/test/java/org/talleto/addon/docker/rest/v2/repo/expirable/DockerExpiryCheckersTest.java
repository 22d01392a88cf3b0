/*
 * Unit tests for the Docker expiry checkers. They cover which paths count as expirable tag
 * manifests or tag lists, which count as locally generated, when tags files are metadata, and
 * which cache repositories the cache-side expirables accept. Collaborators are JDK dynamic proxies
 * built by fake, and one checker gets its repository service injected by reflection.
 */
package org.talleto.addon.docker.rest.v2.repo.expirable;

import static org.junit.jupiter.api.Assertions.*;
import static org.talleto.descriptor.repo.RepoType.*;

import java.lang.reflect.*;
import java.util.Map;
import org.junit.jupiter.api.Test;
import org.talleto.api.repo.RepositoryService;
import org.talleto.descriptor.repo.*;
import org.talleto.model.LocalConfig;
import org.talleto.repo.LocalCacheRepo;
import org.talleto.repo.packagetype.DockerApiVersion;

class DockerExpiryCheckersTest {

    @Test
    void indexCheckersExpireTagManifestsAndTagListsAndKnowLocalFolders() {
        var manifests = new DockerManifestIndexChecker();
        // Tag manifests expire for both Docker and OCI, list manifests included.
        assertTrue(manifests.isExpirable(Docker, "r", "i/1/manifest.json") && manifests.isExpirable(OCI, "r", "i/1/list.manifest.json"));
        // Not expirable: a manifest under a sha256__ digest folder (64 hex chars), a manifest with
        // no tag folder, and a tags file inside a tag folder.
        for (String path : new String[]{"i/sha256__" + "a".repeat(64) + "/manifest.json", "i/manifest.json", "i/1/tags.json"}) {
            assertFalse(manifests.isExpirable(Docker, "r", path), path);
        }
        var tags = new DockerTagsIndexChecker();
        assertTrue(tags.isExpirable(Docker, "r", "i/tags.json") && tags.isExpirable(Docker, "r", "i/tags_v2.json"));
        assertFalse(tags.isExpirable(Docker, "r", "i/1/manifest.json"));
        // An _uploads segment counts at the root or deeper, while the dot folder counts only at
        // the root; look-alike names such as _uploadsx or my_uploads do not count.
        for (String path : new String[]{"_uploads", "i/_uploads/x", ".jfrog/x"}) {
            assertTrue(tags.isLocalGenerated(Docker, "r", path), path);
        }
        for (String path : new String[]{"i/_uploadsx/y", "i/my_uploads/y", "i/.jfrog/y"}) {
            assertFalse(tags.isLocalGenerated(Docker, "r", path), path);
        }
    }

    @Test
    void tagsFilesAreMetadataOnlyInV1DockerRepos() throws Exception {
        // Only the v1 config is switched to API version V1; v2 keeps the default of LocalConfig.
        LocalConfig v1 = new LocalConfig();
        v1.getPackageTypeConfig().setDockerApiVersion(DockerApiVersion.V1);
        Map<String, LocalConfig> configs = Map.of("v1", v1, "v2", new LocalConfig());
        var checker = new DockerTagsIndexChecker();
        // The private repositoryService field is set directly, so the checker reads configs from
        // the proxy, keyed by repo key.
        Field field = DockerTagsIndexChecker.class.getDeclaredField("repositoryService");
        field.setAccessible(true);
        field.set(checker, fake(RepositoryService.class, configs));
        assertTrue(checker.isMetadata(Docker, "v1", "i/tags.json"));
        assertFalse(checker.isMetadata(Docker, "v1", "i/latest/manifest.json"));
        assertFalse(checker.isMetadata(Docker, "v2", "i/tags.json"));
        // An unknown key makes the proxy return null, and a non-Docker type is rejected even for
        // the V1 repo key.
        assertFalse(checker.isMetadata(Docker, "missing", "i/tags.json"));
        assertFalse(checker.isMetadata(Generic, "v1", "i/tags.json"));
    }

    @Test
    void cacheExpirablesApplyToDockerCachesOnly() {
        LocalCacheRepo docker = cacheRepo(Docker), oci = cacheRepo(OCI);
        var manifests = new DockerManifestCacheExpirable();
        var tags = new DockerTagsCacheExpirable();
        assertTrue(manifests.isExpirable(docker, "i/1/manifest.json") && tags.isExpirable(docker, "i/tags.json"));
        // Each expirable accepts only its own file kind, and only in the Docker cache; the OCI
        // cache is rejected by both.
        assertFalse(manifests.isExpirable(oci, "i/1/manifest.json") || tags.isExpirable(oci, "i/tags.json"));
        assertFalse(manifests.isExpirable(docker, "i/tags.json") || tags.isExpirable(docker, "i/1/manifest.json"));
    }

    /**
     * Every no-argument call on the returned repo yields the descriptor, because fake maps such
     * calls to the "" key.
     */
    private static LocalCacheRepo cacheRepo(RepoType type) {
        var descriptor = new LocalCacheRepoDescriptor();
        descriptor.setType(type);
        return fake(LocalCacheRepo.class, Map.of("", descriptor));
    }

    /**
     * Answers each call with the map entry keyed by the call's first argument, or by "" when there
     * are no arguments; unmatched keys give null, whatever the method.
     */
    private static <T> T fake(Class<T> type, Map<String, ?> byFirstArg) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type},
                (p, m, a) -> byFirstArg.get(a == null ? "" : a[0])));
    }
}
