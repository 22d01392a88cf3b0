// Stand-in for the host's API: only the members the addon calls.
package org.talleto.repo.remote.interceptor;

/** A remote interceptor's verdict on a cached resource. */
public enum ExpiryAction {
    // Expire the cached resource.
    EXPIRE,
    // Keep it, and ask no further interceptor.
    DONT_EXPIRE_STOP,
    // No opinion; the next interceptor decides.
    DONT_EXPIRE_CONTINUE_NEXT
}
