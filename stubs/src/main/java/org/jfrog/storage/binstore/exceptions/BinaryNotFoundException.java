// Stand-in for the maker's Docker library: only the members the addon calls.
package org.jfrog.storage.binstore.exceptions;

/**
 * The binary store has no content for a checksum.
 */
public class BinaryNotFoundException extends RuntimeException {

    public BinaryNotFoundException(String message) {
        super(message);
    }
}
