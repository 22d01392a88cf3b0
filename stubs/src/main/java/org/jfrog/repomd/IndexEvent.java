// Stand-in for the maker's Docker library: only the members the addon calls.
package org.jfrog.repomd;

import lombok.EqualsAndHashCode;

/**
 * An event that changes an index file; the path names the changed item, when known.
 */
@EqualsAndHashCode
public class IndexEvent {
    private final String path;

    public IndexEvent(String path) {
        this.path = path;
    }
}
