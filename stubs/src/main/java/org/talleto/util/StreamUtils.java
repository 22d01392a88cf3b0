// Stand-in for the host's API: only the members the addon calls.
package org.talleto.util;

import java.io.Closeable;
import java.io.IOException;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public final class StreamUtils {
    private StreamUtils() {
    }

    /**
     * Closes quietly; null is ignored.
     */
    public static void close(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException e) {
            log.debug("Failed to close {}", closeable, e);
        }
    }
}
