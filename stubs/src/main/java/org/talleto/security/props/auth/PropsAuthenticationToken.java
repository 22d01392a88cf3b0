// Stand-in for the host's API: only the members the addon calls.
package org.talleto.security.props.auth;

import java.util.Collection;

import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.GrantedAuthority;

/**
 * Authentication made with a credential kept as a user property (e.g. an API key); the credential is used as is.
 */
public class PropsAuthenticationToken extends UsernamePasswordAuthenticationToken {
    public PropsAuthenticationToken(Object principal, Object credentials,
            Collection<? extends GrantedAuthority> authorities) {
        super(principal, credentials, authorities);
    }
}
