// Stand-in for the host's API: only the members the addon calls.
package org.talleto.io;

import java.io.InputStream;

import org.talleto.resource.ResourceStreamHandle;

/** A handle for no content: an empty stream. */
public class NullResourceStreamHandle implements ResourceStreamHandle {

    @Override
    public InputStream getInputStream() {
        return InputStream.nullInputStream();
    }

    @Override
    public void close() {
        // nothing to release
    }
}
