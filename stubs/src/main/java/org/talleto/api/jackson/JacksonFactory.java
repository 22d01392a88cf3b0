// Stand-in for the host's API: only the members the addon calls.
package org.talleto.api.jackson;

import java.io.IOException;
import java.io.InputStream;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.map.MappingJsonFactory;

public final class JacksonFactory {
    // A mapping factory, so parsers can read trees and objects.
    private static final MappingJsonFactory FACTORY = new MappingJsonFactory();

    private JacksonFactory() {
    }

    public static JsonParser createJsonParser(InputStream in) throws IOException {
        return FACTORY.createJsonParser(in);
    }
}
