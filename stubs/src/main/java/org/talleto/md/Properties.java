// Stand-in for the host's API: only the members the addon calls.
package org.talleto.md;

import java.util.Map;
import java.util.Set;

/** Item properties: a multimap of key to a set of values, keeping insertion order. */
public interface Properties {

    /** The values of the key; empty when it has none. */
    Set<String> get(String key);

    /** The first value of the key, or null. */
    String getFirst(String key);

    boolean isEmpty();

    /** Adds a value; false when the key already had it. */
    boolean put(String key, String value);

    boolean putAll(String key, Iterable<String> values);

    /** Replaces the key's values, returning the old ones. */
    Set<String> replaceValues(String key, Iterable<String> values);

    /** Every key/value pair. */
    Set<Map.Entry<String, String>> entries();
}
