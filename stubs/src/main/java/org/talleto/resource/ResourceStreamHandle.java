// Stand-in for the host's API: only the members the addon calls.
package org.talleto.resource;

import java.io.Closeable;
import java.io.InputStream;

/** An open stream of a resource's content; closing the handle closes the stream. */
public interface ResourceStreamHandle extends Closeable {

    InputStream getInputStream();

    @Override
    void close();
}
