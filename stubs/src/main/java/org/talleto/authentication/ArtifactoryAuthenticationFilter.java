// Stand-in for the host's API: only the members the addon calls.
package org.talleto.authentication;

import jakarta.servlet.Filter;
import jakarta.servlet.ServletRequest;

import org.springframework.security.core.Authentication;

/**
 * A servlet filter that authenticates the requests it accepts.
 */
public interface ArtifactoryAuthenticationFilter extends Filter {
    boolean acceptFilter(ServletRequest request);

    boolean requiresReAuthentication(ServletRequest request, Authentication authentication);

    String getLoginIdentifier(ServletRequest request);

    String getCacheKey(ServletRequest request);

    ArtifactoryAuthenticationType getType();
}
