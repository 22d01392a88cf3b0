// Stand-in for the maker's Docker library: only the members the addon calls.
package org.jfrog.common.iostreams.in;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * An input stream over what {@link #write(OutputStream)} produces. The content is written once, on
 * the first read, into memory.
 */
public abstract class OutputToInputStream extends InputStream {
    private InputStream content;

    protected abstract void write(OutputStream sink) throws IOException;

    private InputStream content() throws IOException {
        if (content == null) {
            ByteArrayOutputStream sink = new ByteArrayOutputStream();
            write(sink);
            content = new ByteArrayInputStream(sink.toByteArray());
        }
        return content;
    }

    @Override
    public int read() throws IOException {
        return content().read();
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        return content().read(b, off, len);
    }

    @Override
    public int available() throws IOException {
        return content == null ? 0 : content.available();
    }

    @Override
    public void close() {
        content = new ByteArrayInputStream(new byte[0]);
    }
}
