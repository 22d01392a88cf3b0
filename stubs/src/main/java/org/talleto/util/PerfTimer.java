// Stand-in for the host's API: only the members the addon calls.
package org.talleto.util;

/**
 * Measures the time from creation to stop(); toString() gives the elapsed time, e.g. "12.34 ms".
 */
public class PerfTimer {
    private final long start = System.nanoTime();
    private long end = -1;

    public void stop() {
        end = System.nanoTime();
    }

    @Override
    public String toString() {
        long elapsed = (end < 0 ? System.nanoTime() : end) - start;
        return String.format("%.2f ms", elapsed / 1_000_000.0);
    }
}
