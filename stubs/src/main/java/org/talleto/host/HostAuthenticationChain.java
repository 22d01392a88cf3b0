// Stand-in for the host: its authentication filter chain in front of the REST API.
package org.talleto.host;

import java.io.IOException;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.FilterConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;

import org.springframework.security.core.context.SecurityContextHolder;
import org.talleto.authentication.ArtifactoryAuthenticationFilter;
import org.talleto.authentication.ArtifactoryBasicAuthenticationFilter;
import org.talleto.util.ThreadMarker;

/**
 * A request that the addon's authentication filter accepts goes through it; any other through the host's Basic and
 * Bearer filter. Either one goes on down the chain only once the request is authenticated (or anonymous while that
 * is allowed).
 */
public class HostAuthenticationChain implements Filter {
    private final ArtifactoryAuthenticationFilter addonFilter;
    private final ArtifactoryBasicAuthenticationFilter basicFilter;

    public HostAuthenticationChain(ArtifactoryAuthenticationFilter addonFilter,
            ArtifactoryBasicAuthenticationFilter basicFilter) {
        this.addonFilter = addonFilter;
        this.basicFilter = basicFilter;
    }

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
        addonFilter.init(filterConfig);
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
            throws IOException, ServletException {
        try {
            if (addonFilter.acceptFilter(request)) {
                addonFilter.doFilter(request, response, chain);
            } else {
                basicFilter.doFilter(request, response, chain);
            }
        } finally {
            SecurityContextHolder.clearContext();
            ThreadMarker.clear();
        }
    }
}
