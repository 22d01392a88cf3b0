// Stand-in for the maker's Docker library: only the members the addon calls.
package org.jfrog.storage.binstore.exceptions;

/**
 * The binary store refused to store a binary.
 */
public class BinaryRejectedException extends RuntimeException {

    public BinaryRejectedException(String message) {
        super(message);
    }
}
