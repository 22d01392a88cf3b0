// Stand-in for the maker's Docker library: only the members the addon calls.
package org.jfrog.storage.binstore.ifc.model;

import java.util.LinkedHashMap;
import java.util.Map;

import lombok.Getter;

/**
 * A binary of the binary store, by its sha1, with headers for the call that reads it.
 */
@Getter
public class BinaryElement {
    private final String sha1;
    private final long length;
    private final Map<String, String> headers = new LinkedHashMap<>();

    public BinaryElement(String sha1, long length) {
        this.sha1 = sha1;
        this.length = length;
    }

    public void addHeader(String name, String value) {
        headers.put(name, value);
    }
}
