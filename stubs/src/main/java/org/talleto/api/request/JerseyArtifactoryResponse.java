// Stand-in for the host's API: only the members the addon calls.
package org.talleto.api.request;

import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import jakarta.ws.rs.core.Response;
import lombok.Getter;
import lombok.Setter;
import org.apache.http.HttpStatus;
import org.slf4j.Logger;

/**
 * A download response collected as status, headers and body, then built into a JAX-RS response.
 */
@Getter
@Setter
public class JerseyArtifactoryResponse {
    private int status = HttpStatus.SC_OK;
    private final Map<String, String> headers = new LinkedHashMap<>();
    private InputStream body;
    private String errorMessage;

    public void sendError(int status, String message, Logger log) {
        log.debug("Sending error {}: {}", status, message);
        this.status = status;
        this.errorMessage = message;
    }

    public Response build() {
        Response.ResponseBuilder builder = Response.status(status);
        headers.forEach(builder::header);
        if (body != null) {
            builder.entity(body);
        } else if (errorMessage != null) {
            builder.entity(errorMessage);
        }
        return builder.build();
    }
}
