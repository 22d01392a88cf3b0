// Stand-in for the maker's Docker library: only the members the addon calls.
package org.jfrog.storage.hqc.model;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a costly method whose results may be cached per arguments. A result is kept for its call
 * duration times expiryFactor, bounded by expiryLowerBound and expiryUpperBound (ms); only calls
 * lasting at least minCallableDurationMillis are cached; threadLockPeriod (ms) makes concurrent
 * callers with the same arguments wait for the first one.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface HeavyQueryCache {
    String hqcType();

    long minCallableDurationMillis();

    double expiryFactor();

    long expiryUpperBound();

    long expiryLowerBound();

    long threadLockPeriod();
}
