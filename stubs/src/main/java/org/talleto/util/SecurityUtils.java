// Stand-in for the host's API: only the members the addon calls.
package org.talleto.util;

public final class SecurityUtils {
    private SecurityUtils() {
    }

    /**
     * Drops the characters that could inject markup or escape a path: control characters, angle brackets, quotes,
     * backslash and backtick. Null stays null.
     */
    public static String removeIllegalChars(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            if (!Character.isISOControl(c) && "<>\"'\\`".indexOf(c) < 0) {
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
