// Stand-in for the maker's Docker library: only the members the addon calls.
package org.jfrog.repomd.docker.v2.helpers;

import java.util.Iterator;

import org.apache.commons.lang3.StringUtils;

/**
 * Cuts one page out of a sorted listing.
 */
public final class DockerCatalogTagsSlicer {

    private DockerCatalogTagsSlicer() {
    }

    /**
     * Drops the elements up to lastEntry, then keeps at most maxEntries (all when maxEntries is
     * not positive) and marks the holder when elements were cut off. When lastEntryAsInt is set,
     * lastEntry is the number of elements already returned; otherwise it is the last element
     * returned, and the page starts after it.
     */
    public static <T extends Comparable<T>> void sliceCatalog(DockerPaginationElementsHolder<T> holder, int maxEntries,
            String lastEntry, boolean lastEntryAsInt) {
        int skip = 0;
        if (StringUtils.isNotBlank(lastEntry)) {
            if (lastEntryAsInt && StringUtils.isNumeric(lastEntry)) {
                skip = Integer.parseInt(lastEntry);
                Iterator<T> iterator = holder.getElements().iterator();
                for (int i = 0; i < skip && iterator.hasNext(); i++) {
                    iterator.next();
                    iterator.remove();
                }
            } else {
                holder.getElements().removeIf(element -> element.toString().compareTo(lastEntry) <= 0);
            }
        }
        if (maxEntries > 0 && holder.getElements().size() > maxEntries) {
            while (holder.getElements().size() > maxEntries) {
                holder.getElements().pollLast();
            }
            holder.hasMoreElements(true);
        }
        if (lastEntryAsInt) {
            holder.setNextLastEntry(String.valueOf(skip + holder.getElements().size()));
        }
    }
}
