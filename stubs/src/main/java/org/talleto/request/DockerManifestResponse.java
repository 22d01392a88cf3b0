// Stand-in for the host's API: only the members the addon calls.
package org.talleto.request;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;

import lombok.Getter;
import lombok.Setter;

import org.apache.http.HttpStatus;

/** A download response kept in memory: status, headers and body, for the server to fill and the addon to read. */
public class DockerManifestResponse {
    @Getter
    @Setter
    private int status = HttpStatus.SC_OK;
    @Getter
    @Setter
    private String statusMessage;
    @Getter
    private final ListMultimap<String, Object> headers = ArrayListMultimap.create();
    private final ByteArrayOutputStream body = new ByteArrayOutputStream();

    /** Where the body is written. */
    public OutputStream getOutputStream() {
        return body;
    }

    public byte[] getResultAsByteArray() {
        return body.toByteArray();
    }
}
