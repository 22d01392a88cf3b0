// Stand-in for the host: answers a REST failure with its status, headers and a JSON error body.
package org.talleto.host;

import java.util.List;
import java.util.Map;

import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.ext.ExceptionMapper;
import jakarta.ws.rs.ext.Provider;

import org.talleto.rest.exception.RestException;

@Provider
public class HostRestExceptionMapper implements ExceptionMapper<RestException> {
    @Override
    public Response toResponse(RestException e) {
        Response.ResponseBuilder response = Response.status(e.getStatusCode()).type(MediaType.APPLICATION_JSON_TYPE)
                .entity(Map.of("errors", List.of(Map.of("status", e.getStatusCode(),
                        "message", String.valueOf(e.getMessage())))));
        if (e.getHeaders() != null) {
            e.getHeaders().forEach(response::header);
        }
        return response.build();
    }
}
