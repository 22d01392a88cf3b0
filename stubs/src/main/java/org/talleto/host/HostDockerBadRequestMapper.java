// Stand-in for the host: answers the Docker library's bad request with 400 and a registry error body.
package org.talleto.host;

import java.util.List;
import java.util.Map;

import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.ext.ExceptionMapper;
import jakarta.ws.rs.ext.Provider;

import org.jfrog.repomd.docker.exception.DockerBadRequestException;

@Provider
public class HostDockerBadRequestMapper implements ExceptionMapper<DockerBadRequestException> {
    @Override
    public Response toResponse(DockerBadRequestException e) {
        return Response.status(Response.Status.BAD_REQUEST).type(MediaType.APPLICATION_JSON_TYPE)
                .entity(Map.of("errors", List.of(Map.of("code", "BAD_REQUEST",
                        "message", String.valueOf(e.getMessage()))))).build();
    }
}
