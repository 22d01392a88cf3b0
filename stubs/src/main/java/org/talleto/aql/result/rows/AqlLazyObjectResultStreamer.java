// Stand-in for the host's API: only the members the addon calls.
package org.talleto.aql.result.rows;

import java.lang.reflect.Constructor;

import org.talleto.aql.result.AqlLazyResult;

/**
 * Streams the rows of a lazy result as rowClass objects: a row that is not already a rowClass is
 * handed to the rowClass constructor that takes it.
 */
public class AqlLazyObjectResultStreamer<T> {
    private final AqlLazyResult<?> result;
    private final Class<T> rowClass;

    public AqlLazyObjectResultStreamer(AqlLazyResult<?> result, Class<T> rowClass) {
        this.result = result;
        this.rowClass = rowClass;
    }

    /** The next row, or null when there are no more rows. */
    public T getRow() {
        Object row = result.nextRow();
        if (row == null) {
            return null;
        }
        if (rowClass.isInstance(row)) {
            return rowClass.cast(row);
        }
        for (Constructor<?> constructor : rowClass.getConstructors()) {
            Class<?>[] params = constructor.getParameterTypes();
            if (params.length == 1 && params[0].isInstance(row)) {
                try {
                    return rowClass.cast(constructor.newInstance(row));
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("Cannot convert row to " + rowClass.getName(), e);
                }
            }
        }
        throw new IllegalStateException("No way to convert " + row.getClass().getName() + " to " + rowClass.getName());
    }
}
