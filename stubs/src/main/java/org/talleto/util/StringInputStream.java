// Stand-in for the host's API: only the members the addon calls.
package org.talleto.util;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;

/**
 * A stream of the UTF-8 bytes of a string.
 */
public class StringInputStream extends ByteArrayInputStream {
    public StringInputStream(String text) throws UnsupportedEncodingException {
        super(text.getBytes("UTF-8"));
    }
}
