/*
 * Serializes a single payload object as UTF-8 JSON with Jackson, supplying the write step that the
 * OutputToInputStream parent calls with a sink, so the JSON can be read back as an input stream.
 */
package org.talleto.addon.docker.rest.stream;

import com.fasterxml.jackson.core.JsonEncoding;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.OutputStream;

import org.jfrog.common.iostreams.in.OutputToInputStream;

/**
 * Responsible for writing the payload object to given OutputStream in Json pretty print format.
 */
public class DockerJsonStream extends OutputToInputStream {

    private Object object;

    public DockerJsonStream(Object object) {
        this.object = object;
    }

    @Override
    protected void write(OutputStream sink) throws IOException {
        JsonFactory jsonFactory = new JsonFactory();

        // Try-with-resources closes the generator after writing, which flushes it; under Jackson's
        // default settings closing also closes the sink.
        try(JsonGenerator jsonGenerator = jsonFactory.createGenerator(sink, JsonEncoding.UTF8)){
            ObjectMapper mapper = new ObjectMapper(jsonFactory);
            // The mapper is bound as codec so writeObject can serialize arbitrary beans; without a
            // codec the generator can only write simple values.
            jsonGenerator.setCodec(mapper).useDefaultPrettyPrinter();
            jsonGenerator.writeObject(object);
        }
    }
}
