// Stand-in for the maker's Docker library: only the members the addon calls.
package org.jfrog.common;

import java.util.stream.Stream;
import java.util.stream.StreamSupport;

public final class StreamSupportUtils {

    private StreamSupportUtils() {
    }

    /**
     * A sequential stream over the elements; empty for null.
     */
    public static <T> Stream<T> stream(Iterable<T> iterable) {
        return iterable == null ? Stream.empty() : StreamSupport.stream(iterable.spliterator(), false);
    }
}
