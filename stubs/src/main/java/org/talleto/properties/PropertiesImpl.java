// Stand-in for the host's API: only the members the addon calls.
package org.talleto.properties;

import java.util.AbstractMap;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.talleto.md.Properties;

public class PropertiesImpl implements Properties {
    private final Map<String, Set<String>> values = new LinkedHashMap<>();

    @Override
    public Set<String> get(String key) {
        Set<String> set = values.get(key);
        return set == null ? Collections.emptySet() : Collections.unmodifiableSet(set);
    }

    @Override
    public String getFirst(String key) {
        Set<String> set = values.get(key);
        return set == null || set.isEmpty() ? null : set.iterator().next();
    }

    @Override
    public boolean isEmpty() {
        return values.isEmpty();
    }

    @Override
    public boolean put(String key, String value) {
        return values.computeIfAbsent(key, k -> new LinkedHashSet<>()).add(value);
    }

    @Override
    public boolean putAll(String key, Iterable<String> newValues) {
        boolean changed = false;
        for (String value : newValues) {
            changed |= put(key, value);
        }
        return changed;
    }

    @Override
    public Set<String> replaceValues(String key, Iterable<String> newValues) {
        Set<String> old = values.remove(key);
        putAll(key, newValues);
        return old == null ? Collections.emptySet() : old;
    }

    @Override
    public Set<Map.Entry<String, String>> entries() {
        Set<Map.Entry<String, String>> entries = new LinkedHashSet<>();
        values.forEach((key, set) -> set.forEach(v -> entries.add(new AbstractMap.SimpleImmutableEntry<>(key, v))));
        return entries;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof PropertiesImpl other && values.equals(other.values);
    }

    @Override
    public int hashCode() {
        return values.hashCode();
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
