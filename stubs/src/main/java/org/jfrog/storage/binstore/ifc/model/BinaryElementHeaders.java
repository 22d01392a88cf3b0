// Stand-in for the maker's Docker library: only the members the addon calls.
package org.jfrog.storage.binstore.ifc.model;

/**
 * Names of the headers a {@link BinaryElement} carries to the binary store.
 */
public final class BinaryElementHeaders {
    public static final String REPOSITORY_KEY = "repository-key";
    public static final String CONTENT_LENGTH = "content-length";

    private BinaryElementHeaders() {
    }
}
