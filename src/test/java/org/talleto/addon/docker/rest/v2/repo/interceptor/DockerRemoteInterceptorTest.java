/*
 * Tests which sha256 checksum DockerRemoteInterceptor takes from a remote's response headers.
 * resolve wires the interceptor to a proxy repository service that maps repo keys to configs, and
 * to a proxy response that forwards each call to a BasicHttpResponse. It then collects what the
 * interceptor adds to the checksum set. The cases fix the precedence (explicit checksum header,
 * then content digest, then ETag) and the inputs that yield nothing.
 */
package org.talleto.addon.docker.rest.v2.repo.interceptor;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Proxy;
import java.util.*;
import java.util.stream.Collectors;
import org.apache.http.*;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.message.*;
import org.junit.jupiter.api.Test;
import org.talleto.api.repo.RepositoryService;
import org.talleto.checksum.*;
import org.talleto.descriptor.repo.RepoType;
import org.talleto.model.RemoteRepoConfig;
import org.talleto.repo.RepoPathFactory;

class DockerRemoteInterceptorTest {
    /**
     * Media type of schema-1 manifests, whose header digest is not taken as the file checksum.
     */
    private static final String V1 = "application/vnd.docker.distribution.manifest.v1+prettyjws";
    private static final Header DIGEST = h("docker-content-digest", "sha256:dig"), ETAG = h("Etag", "\"sha256:etag\"");

    @Test
    void checksumHeaderWinsOverDigestAndEtagOnDockerRemotesOnly() {
        // The explicit checksum header wins even on a schema-1 manifest that also carries a digest
        // and an ETag.
        assertEquals(Set.of("art"), resolve("docker", "i/1/manifest.json", h("Content-Type", V1), DIGEST, ETAG,
                h("x-checksum-sha256", "art")));
        // Header names match regardless of case; non-Docker and unknown repo keys get nothing.
        assertEquals(Set.of(), resolve("generic", "a/b", h("X-Checksum-Sha256", "art")));
        assertEquals(Set.of(), resolve("missing", "a/b", h("X-Checksum-Sha256", "art")));
    }

    @Test
    void digestHeaderComesBeforeEtagAndOnlySha256Counts() {
        assertEquals(Set.of("dig"), resolve("docker", "i/sha256__x", DIGEST, ETAG));
        // A non-sha256 digest yields nothing, and the ETag is not used as a fallback in that case.
        assertEquals(Set.of(), resolve("docker", "i/sha256__x", h("Docker-Content-Digest", "sha512:dig"), ETAG));
        // Without a digest header, the ETag's quotes and sha256: prefix are stripped.
        assertEquals(Set.of("etag"), resolve("docker", "i/sha256__x", ETAG));
        assertEquals(Set.of(), resolve("docker", "i/sha256__x", h("Etag", "\"md5:etag\"")));
    }

    @Test
    void schema1ManifestGetsNoChecksumFromHeaders() {
        // The manifest path match ignores case; the schema-1 rule applies only to manifest paths
        // and only to the schema-1 media type.
        assertEquals(Set.of(), resolve("docker", "i/1/Manifest.JSON", h("Content-Type", V1), DIGEST));
        assertEquals(Set.of("dig"), resolve("docker", "i/1/manifest.json",
                h("Content-Type", "application/vnd.oci.image.manifest.v1+json"), DIGEST));
        assertEquals(Set.of("dig"), resolve("docker", "i/sha256__x", h("Content-Type", V1), DIGEST));
    }

    private static Set<String> resolve(String repoKey, String path, Header... headers) {
        // The key docker keeps the default package type of RemoteRepoConfig, which these tests
        // expect to act as Docker; a key not in the map makes the proxy return null.
        RemoteRepoConfig docker = new RemoteRepoConfig(), generic = new RemoteRepoConfig();
        generic.setPackageType(RepoType.Generic);
        Map<String, RemoteRepoConfig> configs = Map.of("docker", docker, "generic", generic);
        BasicHttpResponse response = new BasicHttpResponse(HttpVersion.HTTP_1_1, 200, "OK");
        response.setHeaders(headers);
        ClassLoader loader = DockerRemoteInterceptorTest.class.getClassLoader();
        Set<ChecksumInfo> result = new HashSet<>();
        // Only the repository service is supplied; the other three constructor arguments stay
        // null.
        new DockerRemoteInterceptor((RepositoryService) Proxy.newProxyInstance(loader, new Class<?>[]{RepositoryService.class},
                (p, m, a) -> configs.get(a[0])), null, null, null).resolveChecksumInformation(RepoPathFactory.create(repoKey, path),
                (CloseableHttpResponse) Proxy.newProxyInstance(loader, new Class<?>[]{CloseableHttpResponse.class},
                        (p, m, a) -> m.invoke(response, a)), result);
        // Non-sha256 entries map to a marker, so an unexpected checksum type makes the set
        // comparison fail.
        return result.stream().map(c -> c.getType() == ChecksumType.sha256 ? c.getActual() : "not sha256")
                .collect(Collectors.toSet());
    }

    private static Header h(String name, String value) {
        return new BasicHeader(name, value);
    }
}
