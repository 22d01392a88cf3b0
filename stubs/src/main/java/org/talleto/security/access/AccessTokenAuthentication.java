// Stand-in for the host's API: only the members the addon calls.
package org.talleto.security.access;

import java.util.List;

import lombok.Value;

import org.springframework.security.authentication.AbstractAuthenticationToken;

/**
 * Authentication made with an access token; the token's scope limits what it may reach.
 */
public class AccessTokenAuthentication extends AbstractAuthenticationToken {
    private final String principal;
    private final AccessToken accessToken;

    public AccessTokenAuthentication(String principal, AccessToken accessToken) {
        super(null);
        this.principal = principal;
        this.accessToken = accessToken;
        setAuthenticated(true);
    }

    public AccessToken getAccessToken() {
        return accessToken;
    }

    @Override
    public Object getCredentials() {
        return accessToken;
    }

    @Override
    public Object getPrincipal() {
        return principal;
    }

    @Value
    public static class AccessToken {
        List<String> scope;
    }
}
