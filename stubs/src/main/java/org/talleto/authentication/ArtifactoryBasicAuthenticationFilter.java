// Stand-in for the host's API: only the members the addon calls.
package org.talleto.authentication;

import java.io.IOException;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;

/**
 * The host's Basic credentials filter, to which other filters delegate.
 */
public interface ArtifactoryBasicAuthenticationFilter {
    void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
            throws IOException, ServletException;

    String getLoginIdentifier(ServletRequest request);

    String getCacheKey(ServletRequest request);
}
