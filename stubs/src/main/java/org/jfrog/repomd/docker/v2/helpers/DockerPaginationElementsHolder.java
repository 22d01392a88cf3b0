// Stand-in for the maker's Docker library: only the members the addon calls.
package org.jfrog.repomd.docker.v2.helpers;

import java.util.Collection;
import java.util.TreeSet;

/**
 * One page of a sorted listing (catalog, tags, referrers) and whether more elements follow it.
 */
public class DockerPaginationElementsHolder<T extends Comparable<T>> {

    private final TreeSet<T> elements = new TreeSet<>();
    private boolean hasMoreElements;
    // What a client sends as "last" to get the page after this one; set by the slicer.
    private String nextLastEntry;

    public TreeSet<T> getElements() {
        return elements;
    }

    public void addElements(Collection<T> newElements) {
        elements.addAll(newElements);
    }

    public void hasMoreElements(boolean hasMoreElements) {
        this.hasMoreElements = hasMoreElements;
    }

    /** True when the listing goes on after this page, so a next-page link is due. */
    public boolean hasMoreElements() {
        return hasMoreElements;
    }

    /** The "last" value of the next page: the last element, or a count when entries are counted. */
    public String getNextLastEntry() {
        if (nextLastEntry == null && !elements.isEmpty()) {
            return elements.last().toString();
        }
        return nextLastEntry;
    }

    void setNextLastEntry(String nextLastEntry) {
        this.nextLastEntry = nextLastEntry;
    }
}
