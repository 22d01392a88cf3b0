package org.talleto.addon.docker.rest.v2.repo.virtual;

import jakarta.ws.rs.core.Response;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Wraps a response together with the key of the real repository that produced it.
 */
@AllArgsConstructor
@Getter
public class DockerVirtualFirstSuccessResponse {
    private final Response response;
    private final String realRepoKey;
}
