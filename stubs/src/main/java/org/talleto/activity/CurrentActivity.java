// Stand-in for the host's API: only the members the addon calls.
package org.talleto.activity;

/**
 * Thread-local details of the activity the current thread is serving.
 */
public enum CurrentActivity {
    /** The package (repository) type of the current request. */
    PACKAGE;

    private final ThreadLocal<Object> value = new ThreadLocal<>();

    public void put(Object details) {
        value.set(details);
    }
}
