package org.talleto.addon.docker.rest;

import static org.junit.jupiter.api.Assertions.*;
import static org.talleto.descriptor.repo.RepoType.*;

import jakarta.servlet.http.HttpServletRequest;
import java.lang.reflect.*;
import java.util.*;
import org.junit.jupiter.api.Test;
import org.talleto.api.security.SecurityService;
import org.talleto.descriptor.repo.RepoType;
import org.talleto.model.*;
import org.talleto.repo.packagetype.DockerApiVersion;
import org.talleto.repo.service.InternalRepositoryService;

class DockerV2AuthenticationFilterTest {
    private static final String AUTH = "Authorization", BEARER = "Bearer tok";
    private final Map<String, Object> security = new HashMap<>(Map.of("isHttpSsoProxied", false,
            "isAnonAccessEnabled", false, "getHttpSsoRemoteUserRequestVariable", "REMOTE_USER"));
    private final Map<String, Object> repos = new HashMap<>();

    @Test
    void pingIsTakenFromAnonymousGetButNotWithABearerToken() throws Exception {
        assertTrue(accepts("GET", "/api/docker/r/v2/") && accepts("GET", "/api/oci/r/v2/"));
        assertFalse(accepts("POST", "/api/docker/r/v2/"));
        assertFalse(accepts("GET", "/api/docker/r/v2/", AUTH, BEARER));
        assertFalse(accepts("GET", "/api/npm/r/v2/"));
    }

    @Test
    void registryResourcesAreTakenWithoutAuthOrWithBasicButNotWithBearer() throws Exception {
        assertTrue(accepts("PUT", "/api/docker/r/v2/img/manifests/1", AUTH, "Basic dTpw"));
        assertFalse(accepts("GET", "/api/npm/r/pkg", AUTH, "Basic dTpw"));
        assertTrue(accepts("GET", "/api/docker/r/v2/library/busybox/manifests/latest"));
        assertTrue(accepts("HEAD", "/api/oci/r/v2/img/blobs/sha256:abc") && accepts("GET", "/api/docker/r/v2/_catalog"));
        assertFalse(accepts("GET", "/api/docker/r/v2/img/manifests/1", AUTH, BEARER));
        assertFalse(accepts("GET", "/api/docker/r/v2/img/other"));
    }

    @Test
    void ssoAndApiKeyRequestsAreLeftToTheirFilters() throws Exception {
        assertFalse(accepts("GET", "/api/docker/r/v2/", "X-Api-Key", "key"));
        security.put("isHttpSsoProxied", true);
        assertFalse(accepts("GET", "/api/docker/r/v2/", "REMOTE_USER", "bob"));
        assertTrue(accepts("GET", "/api/docker/r/v2/"));
    }

    @Test
    void anonymousReplicationIsTakenForDockerV2ReposWhenAnonymousAccessIsOff() throws Exception {
        repos.put("v2", config(new LocalConfig(), Docker, DockerApiVersion.V2));
        repos.put("v1", config(new LocalConfig(), Docker, DockerApiVersion.V1));
        repos.put("v1remote", config(new RemoteRepoConfig(), OCI, DockerApiVersion.V1));
        repos.put("generic", config(new LocalConfig(), Generic, DockerApiVersion.V2));
        assertTrue(accepts("GET", "/api/storage/v2/img/1") && accepts("GET", "/api/storage/v1remote/img/1"));
        for (String key : new String[]{"v1", "generic", "unknown"}) {
            assertFalse(accepts("GET", "/api/storage/" + key + "/img/1"), key);
        }
        assertFalse(accepts("GET", "/api/storage/v2/img/1", AUTH, BEARER));
        security.put("isAnonAccessEnabled", true);
        assertFalse(accepts("GET", "/api/storage/v2/img/1"));
    }

    private boolean accepts(String method, String uri, String... header) throws Exception {
        var filter = new DockerV2AuthenticationFilter();
        for (String field : new String[]{"securityService", "repoService"}) {
            Field f = DockerV2AuthenticationFilter.class.getDeclaredField(field);
            f.setAccessible(true);
            f.set(filter, field.equals("repoService") ? fake(InternalRepositoryService.class, repos) :
                    fake(SecurityService.class, security));
        }
        var request = new HashMap<String, Object>(Map.of("getMethod", method, "getRequestURI", uri));
        if (header.length > 0) {
            request.put(header[0], header[1]);
        }
        return filter.acceptFilter(fake(HttpServletRequest.class, request));
    }

    private static RealRepoConfig config(RealRepoConfig config, RepoType type, DockerApiVersion version) {
        config.setPackageType(type);
        config.getPackageTypeConfig().setDockerApiVersion(version);
        return config;
    }

    /** Answers by method name, else by the first argument (a header name or a repository key). */
    private static <T> T fake(Class<T> type, Map<String, Object> values) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type},
                (p, m, a) -> values.containsKey(m.getName()) ? values.get(m.getName()) : a == null ? null : values.get(a[0])));
    }
}
