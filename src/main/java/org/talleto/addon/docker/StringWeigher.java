/*
 * Weighs a string cache entry as the combined byte length of its key and value.
 */
package org.talleto.addon.docker;

import com.google.common.cache.Weigher;

import javax.annotation.ParametersAreNonnullByDefault;

public class StringWeigher implements Weigher<String, String> {
    @Override
    @ParametersAreNonnullByDefault
    public int weigh(String key, String value) {
        // getBytes uses the platform default charset, so a non-ASCII string can weigh more than
        // its character count.
        return key.getBytes().length + value.getBytes().length;
    }
}
