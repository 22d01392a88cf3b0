// Stand-in for the host's API: only the members the addon calls.
package org.talleto.storage.binstore.service;

import java.io.InputStream;

/**
 * The host's binary store.
 */
public interface BinaryService {

    /**
     * Opens the stored binary with this sha1 checksum, or returns null when there is none.
     */
    InputStream getBinary(String sha1);
}
