// Stand-in for the host's API: only the members the addon calls.
package org.talleto.request;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;

/** Headers to send: header name to its values, in insertion order. */
public class HeadersMultiMap extends LinkedHashMap<String, List<String>> {

    /** Adds every value of the enumeration (nothing for null). */
    public void addAll(String name, Enumeration<String> values) {
        if (values == null) {
            return;
        }
        List<String> list = computeIfAbsent(name, k -> new ArrayList<>());
        while (values.hasMoreElements()) {
            list.add(values.nextElement());
        }
    }
}
