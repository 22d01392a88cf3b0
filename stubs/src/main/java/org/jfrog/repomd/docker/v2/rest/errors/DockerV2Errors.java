// Stand-in for the maker's Docker library: only the members the addon calls.
package org.jfrog.repomd.docker.v2.rest.errors;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Registry API error responses: {"errors":[{"code":..,"message":..,"detail":..}]} with a JSON
 * text entity.
 */
public final class DockerV2Errors {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private DockerV2Errors() {
    }

    public static Response blobUnknown(String digest) {
        return error(Response.Status.NOT_FOUND, "BLOB_UNKNOWN", "blob unknown to registry", digest);
    }

    public static Response manifestUnknown(String dockerRepo) {
        return error(Response.Status.NOT_FOUND, "MANIFEST_UNKNOWN", "manifest unknown",
                Collections.singletonMap("Name", dockerRepo));
    }

    public static Response manifestInvalid(String detail) {
        return error(Response.Status.BAD_REQUEST, "MANIFEST_INVALID", "manifest invalid", detail);
    }

    public static Response nameUnknown(String dockerRepo) {
        return error(Response.Status.NOT_FOUND, "NAME_UNKNOWN", "Repository name not known to registry.",
                Collections.singletonMap("name", dockerRepo));
    }

    public static Response noTagsFound(String dockerRepo) {
        return error(Response.Status.NOT_FOUND, "NAME_UNKNOWN", "No tags found for repository.",
                Collections.singletonMap("name", dockerRepo));
    }

    public static Response unauthorizedManifest(String dockerRepo, String detail) {
        return error(Response.Status.FORBIDDEN, "UNAUTHORIZED", "The client does not have permission for manifest",
                detailOf(dockerRepo, detail));
    }

    public static Response invalidCredentials(String dockerRepo, String detail) {
        return error(Response.Status.UNAUTHORIZED, "UNAUTHORIZED", "Invalid credentials", detailOf(dockerRepo, detail));
    }

    public static Response buildUnauthorizedResponse(String message) {
        return error(Response.Status.UNAUTHORIZED, "UNAUTHORIZED", message, null);
    }

    /**
     * A manifest that policy blocks from download; the extra headers go on the response as they
     * are.
     */
    public static Response blockedResource(String dockerRepo, String tag, String message,
            Map<String, Object> extraHeaders) {
        Map<String, String> detail = detailOf(dockerRepo, null);
        detail.put("tag", tag);
        Response.ResponseBuilder builder = builder(Response.Status.FORBIDDEN, "DENIED", message, detail);
        if (extraHeaders != null) {
            extraHeaders.forEach(builder::header);
        }
        return builder.build();
    }

    private static Map<String, String> detailOf(String dockerRepo, String detail) {
        Map<String, String> result = new LinkedHashMap<>();
        result.put("name", dockerRepo);
        if (detail != null) {
            result.put("detail", detail);
        }
        return result;
    }

    private static Response error(Response.Status status, String code, String message, Object detail) {
        return builder(status, code, message, detail).build();
    }

    private static Response.ResponseBuilder builder(Response.Status status, String code, String message,
            Object detail) {
        Map<String, Object> error = new LinkedHashMap<>();
        error.put("code", code);
        error.put("message", message);
        if (detail != null) {
            error.put("detail", detail);
        }
        String body;
        try {
            body = MAPPER.writeValueAsString(Map.of("errors", List.of(error)));
        } catch (JsonProcessingException e) {
            throw new IllegalStateException(e);
        }
        return Response.status(status).type(MediaType.APPLICATION_JSON_TYPE).entity(body);
    }
}
