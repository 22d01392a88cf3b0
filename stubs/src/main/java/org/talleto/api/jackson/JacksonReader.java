// Stand-in for the host's API: only the members the addon calls.
package org.talleto.api.jackson;

import java.io.IOException;
import java.io.InputStream;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;

/**
 * Reads JSON with unknown properties ignored. Type references are the older (codehaus) kind, so those
 * reads go through the older mapper.
 */
public final class JacksonReader {
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    private static final org.codehaus.jackson.map.ObjectMapper TYPE_REFERENCE_MAPPER =
            new org.codehaus.jackson.map.ObjectMapper().configure(
                    org.codehaus.jackson.map.DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private JacksonReader() {
    }

    public static JsonNode streamAsTree(InputStream in) throws IOException {
        return MAPPER.readTree(in);
    }

    public static JsonNode bytesAsTree(byte[] bytes) throws IOException {
        return MAPPER.readTree(bytes);
    }

    public static <T> T streamAsClass(InputStream in, Class<T> type) throws IOException {
        return MAPPER.readValue(in, type);
    }

    public static <T> T streamAsValueTypeReference(InputStream in, TypeReference<T> type) throws IOException {
        return TYPE_REFERENCE_MAPPER.readValue(in, type);
    }
}
