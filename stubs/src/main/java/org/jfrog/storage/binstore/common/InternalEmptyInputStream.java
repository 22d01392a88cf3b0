// Stand-in for the maker's Docker library: only the members the addon calls.
package org.jfrog.storage.binstore.common;

import java.io.InputStream;

/**
 * The content of an empty file.
 */
public class InternalEmptyInputStream extends InputStream {

    @Override
    public int read() {
        return -1;
    }
}
