// Stand-in for the host: its Basic and Bearer (issued token) authentication filter.
package org.talleto.host;

import java.io.IOException;
import java.util.List;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.authentication.AnonymousAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Component;
import org.talleto.authentication.ArtifactoryBasicAuthenticationFilter;
import org.talleto.authentication.AuthenticationFilterUtils;
import org.talleto.util.HttpUtils;
import org.talleto.webapp.servlet.RequestUtils;

/**
 * Authenticates Basic credentials against the users of the settings, or a Bearer token the token provider issued,
 * puts the authentication on the thread and goes on; bad credentials get a 401. A request without credentials goes
 * on as anonymous only while anonymous access is on.
 */
@Component
public class HostBasicAuthenticationFilter implements ArtifactoryBasicAuthenticationFilter {
    @Autowired
    private HostSecurityService security;
    @Autowired
    private HostTokenProvider tokenProvider;

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
            throws IOException, ServletException {
        HttpServletRequest httpRequest = (HttpServletRequest) request;
        HttpServletResponse httpResponse = (HttpServletResponse) response;
        Authentication authentication = authenticate(httpRequest);
        if (authentication == null) {
            boolean credentialsGiven = AuthenticationFilterUtils.isAuthHeaderPresent(httpRequest);
            httpResponse.addHeader("WWW-Authenticate", "Basic realm=\"host\"");
            HttpUtils.sendErrorResponse(httpResponse, HttpServletResponse.SC_UNAUTHORIZED,
                    credentialsGiven ? "Bad credentials" : "Authentication is required");
            return;
        }
        SecurityContext previous = SecurityContextHolder.getContext();
        SecurityContext context = SecurityContextHolder.createEmptyContext();
        context.setAuthentication(authentication);
        SecurityContextHolder.setContext(context);
        try {
            chain.doFilter(request, response);
        } finally {
            SecurityContextHolder.setContext(previous);
        }
    }

    /** The request's authentication, or null when its credentials are bad or missing while anonymous access is off. */
    private Authentication authenticate(HttpServletRequest request) {
        String header = request.getHeader("Authorization");
        String[] basic = HostTokenProvider.basicCredentials(header);
        if (basic != null) {
            return security.checkPassword(basic[0], basic[1])
                    ? HostSecurityService.authentication(basic[0], basic[1]) : null;
        }
        String token = AuthenticationFilterUtils.getTokenKeyValueFromHeader(request);
        if (token != null) {
            String user = tokenProvider.userOfToken(token);
            return user == null ? null : HostSecurityService.authentication(user, null);
        }
        if (!AuthenticationFilterUtils.isAuthHeaderPresent(request) && security.isAnonAccessEnabled()) {
            return new AnonymousAuthenticationToken("anonymous", "anonymous",
                    List.of(new SimpleGrantedAuthority("ROLE_ANONYMOUS")));
        }
        return null;
    }

    @Override
    public String getLoginIdentifier(ServletRequest request) {
        return RequestUtils.extractUsernameFromRequest(request);
    }

    @Override
    public String getCacheKey(ServletRequest request) {
        return ((HttpServletRequest) request).getHeader("Authorization");
    }
}
