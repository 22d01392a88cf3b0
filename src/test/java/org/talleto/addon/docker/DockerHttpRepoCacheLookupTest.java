package org.talleto.addon.docker;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Proxy;
import java.util.*;
import org.jfrog.repomd.docker.manifest.ManifestType;
import org.junit.jupiter.api.Test;
import org.talleto.descriptor.repo.HttpRepoDescriptor;
import org.talleto.fs.*;
import org.talleto.model.RemoteRepoConfig;
import org.talleto.repo.*;
import org.talleto.repo.service.InternalRepositoryService;
import org.talleto.request.*;
import org.talleto.resource.*;

class DockerHttpRepoCacheLookupTest {
    private static final String SCHEMA2 = ManifestType.Schema2.toString(), LIST = ManifestType.Schema2List.toString(),
            OCI = ManifestType.OciManifest.toString();
    private final Map<String, String> cached = new HashMap<>();
    private final Set<String> existing = new HashSet<>();
    private final HttpRepoDescriptor descriptor = new HttpRepoDescriptor();

    private static Object fake(Class<?> type, java.lang.reflect.InvocationHandler handler) {
        return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, handler);
    }

    private String lookup(String path, String... accept) {
        RemoteRepoConfig config = new RemoteRepoConfig();
        config.setKey("remote");
        Object repos = fake(InternalRepositoryService.class, (p, m, a) -> existing.contains(((RepoPath) a[0]).getPath()));
        Object cache = fake(LocalCacheRepo.class, (p, m, a) -> {
            FileInfo info = new FileInfo(RepoPathFactory.create("remote-cache", ((InternalRequestContext) a[0]).getResourcePath()));
            info.setMimeType(cached.get(info.getRepoPath().getPath()));
            return cached.containsKey(info.getRepoPath().getPath()) ? new FileResource(info)
                    : new UnfoundRepoResource(info.getRepoPath(), "no", 404);
        });
        Request request = (Request) fake(Request.class, (p, m, a) -> switch (m.getName()) {
            case "getRepoPath" -> RepoPathFactory.create("remote", path);
            case "getHeaderValues" -> accept.length == 0 ? null : Collections.enumeration(List.of(accept));
            default -> null;
        });
        RepoResource found = new DockerHttpRepo(descriptor, config, (InternalRepositoryService) repos, null, null, null,
                null, null, null) {
            public LocalCacheRepo getLocalCacheRepo() {
                return (LocalCacheRepo) cache;
            }
        }.getInfoFromCache(() -> request);
        return found.isFound() ? found.getRepoPath().getPath() : "unfound";
    }

    @Test
    void tagLookupFallsBackToTheSiblingManifestFileWhenTheClientAcceptsItsType() {
        cached.putAll(Map.of("img/1.0/list.manifest.json", LIST, "img/2.0/manifest.json", SCHEMA2));
        cached.put("img/3.0/manifest.json", null);
        assertEquals("img/2.0/manifest.json", lookup("img/2.0/manifest.json"));
        assertEquals("img/1.0/list.manifest.json", lookup("img/1.0/manifest.json", SCHEMA2, LIST));
        assertEquals("unfound", lookup("img/1.0/manifest.json", SCHEMA2));
        assertEquals("img/2.0/manifest.json", lookup("img/2.0/list.manifest.json", SCHEMA2));
        assertEquals("img/3.0/manifest.json", lookup("img/3.0/list.manifest.json", SCHEMA2));
        assertEquals("unfound", lookup("img/2.0/list.manifest.json", LIST));
    }

    @Test
    void listRequestIsNotAnsweredWithAManifestWhoseTypeTheClientDoesNotAccept() {
        cached.putAll(Map.of("img/2.0/manifest.json", SCHEMA2, "img/4.0/manifest.json", OCI));
        assertEquals("unfound", lookup("img/2.0/list.manifest.json", OCI));
        assertEquals("unfound", lookup("img/4.0/list.manifest.json", SCHEMA2));
    }

    @Test
    void smartRemoteLooksUnderLibraryOnlyWhenItsTagFolderExists() {
        cached.put("library/img/1.0/manifest.json", SCHEMA2);
        existing.add("library/img/1.0");
        assertEquals("unfound", lookup("img/1.0/manifest.json"));
        descriptor.setContentSynchronisationEnabled(true);
        assertEquals("library/img/1.0/manifest.json", lookup("img/1.0/manifest.json"));
        assertEquals("library/img/1.0/manifest.json", lookup("img/1.0/list.manifest.json", SCHEMA2));
        assertEquals("unfound", lookup("img/1.0/list.manifest.json", LIST));
        existing.clear();
        assertEquals("unfound", lookup("img/1.0/manifest.json"));
    }
}
