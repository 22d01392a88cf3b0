// Stand-in for the host's API: only the members the addon calls.
package org.talleto.aql.result;

import java.util.Iterator;
import java.util.stream.Stream;

/**
 * Rows fetched one at a time; closing releases the underlying row source.
 */
public class AqlLazyResult<T> implements AutoCloseable {
    private final Stream<T> rows;
    private final Iterator<T> iterator;

    public AqlLazyResult(Stream<T> rows) {
        this.rows = rows;
        this.iterator = rows.iterator();
    }

    /** The next row, or null when there are no more rows. */
    public T nextRow() {
        return iterator.hasNext() ? iterator.next() : null;
    }

    @Override
    public void close() {
        rows.close();
    }
}
