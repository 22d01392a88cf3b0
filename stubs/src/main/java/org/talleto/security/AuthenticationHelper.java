// Stand-in for the host's API: only the members the addon calls.
package org.talleto.security;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;

public final class AuthenticationHelper {
    private AuthenticationHelper() {
    }

    /**
     * The authentication of the current thread, or null when there is none.
     */
    public static Authentication getAuthentication() {
        return SecurityContextHolder.getContext().getAuthentication();
    }
}
