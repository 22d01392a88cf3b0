package org.talleto.addon.docker.util;

import java.util.Locale;

public final class DockerUnits {

    private DockerUnits() {
    }

    /**
     * SI (powers of 1000: "kB", "MB", ...) or binary (powers of 1024: "KiB", "MiB", ...) with one
     * decimal, e.g. 1536 (si) gives "1.5 kB", 1536 (binary) gives "1.5 KiB"; below one unit: "999 B".
     */
    public static String humanReadableByteCount(long bytes, boolean si) {
        int unit = si ? 1000 : 1024;
        if (Math.abs(bytes) < unit) {
            return bytes + " B";
        }
        String prefixes = si ? "kMGTPE" : "KMGTPE";
        double value = bytes;
        int exp = 0;
        // Also step up when one decimal would round to a full unit (999_960 -> "1.0 MB", not "1000.0 kB")
        while (Math.abs(value) >= unit - 0.05 && exp < prefixes.length()) {
            value /= unit;
            exp++;
        }
        return String.format(Locale.ROOT, "%.1f %c%sB", value, prefixes.charAt(exp - 1), si ? "" : "i");
    }
}
