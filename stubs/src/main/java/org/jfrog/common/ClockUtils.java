// Stand-in for the maker's Docker library: only the members the addon calls.
package org.jfrog.common;

public final class ClockUtils {

    private ClockUtils() {
    }

    public static long epochMillis() {
        return System.currentTimeMillis();
    }
}
