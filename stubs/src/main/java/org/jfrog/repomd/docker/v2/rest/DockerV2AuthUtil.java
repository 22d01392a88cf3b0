// Stand-in for the maker's Docker library: only the members the addon calls.
package org.jfrog.repomd.docker.v2.rest;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.ws.rs.HttpMethod;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The token authentication challenge of the registry API.
 */
public final class DockerV2AuthUtil {

    private static final ObjectMapper MAPPER = new ObjectMapper();
    // ".../<repoKey>/v2/<image>/(manifests|blobs|tags|referrers)/..."
    private static final Pattern IMAGE_RESOURCE = Pattern.compile("/v2/(.+?)/(?:manifests|blobs|tags|referrers)/.*");
    private static final Pattern CATALOG = Pattern.compile("/v2/_catalog/?$");

    private DockerV2AuthUtil() {
    }

    /**
     * Reads a request path, e.g. "/api/docker/docker-local/v2/library/busybox/manifests/latest".
     */
    public static DockerAuthInfo getDockerV2ResourceEndpointInfo(String path) {
        if (path != null) {
            Matcher image = IMAGE_RESOURCE.matcher(path);
            if (image.find()) {
                return new DockerAuthInfo(true, image.group(1), false);
            }
            if (CATALOG.matcher(path).find()) {
                return new DockerAuthInfo(true, null, true);
            }
        }
        return new DockerAuthInfo(false, null, false);
    }

    /**
     * A 401 with a Bearer challenge that sends the client to the token URL, scoped to the image
     * (pull for reads, push and pull otherwise) or to the catalog.
     */
    public static Response getUnauthorizedErrorResponse(DockerAuthInfo authInfo, String methodType, String tokenUrl,
            String registryService) {
        StringBuilder challenge = new StringBuilder("Bearer realm=\"").append(tokenUrl).append('"')
                .append(",service=\"").append(registryService).append('"');
        if (authInfo != null && authInfo.dockerRepo != null) {
            boolean read = HttpMethod.GET.equals(methodType) || HttpMethod.HEAD.equals(methodType);
            challenge.append(",scope=\"repository:").append(authInfo.dockerRepo)
                    .append(read ? ":pull" : ":push,pull").append('"');
        } else if (authInfo != null && authInfo.catalog) {
            challenge.append(",scope=\"registry:catalog:*\"");
        }
        Map<String, Object> error = new LinkedHashMap<>();
        error.put("code", "UNAUTHORIZED");
        error.put("message", "authentication required");
        error.put("detail", null);
        String body;
        try {
            body = MAPPER.writeValueAsString(Map.of("errors", List.of(error)));
        } catch (JsonProcessingException e) {
            throw new IllegalStateException(e);
        }
        return Response.status(Response.Status.UNAUTHORIZED)
                .header("WWW-Authenticate", challenge.toString())
                .type(MediaType.APPLICATION_JSON_TYPE)
                .entity(body)
                .build();
    }
}
