// Stand-in for the maker's Docker library: only the members the addon calls.
package org.jfrog.repomd.docker.v2.rest.handler;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

/**
 * Reading parts of a stored manifest.
 */
public final class DockerManifestGetHandler {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private DockerManifestGetHandler() {
    }

    /**
     * The digest of the manifest's subject, or null when it names none.
     */
    public static String getSubjectFromManifestBytes(byte[] manifestBytes) throws IOException {
        JsonNode digest = MAPPER.readTree(manifestBytes).path("subject").path("digest");
        return digest.isTextual() ? digest.asText() : null;
    }
}
