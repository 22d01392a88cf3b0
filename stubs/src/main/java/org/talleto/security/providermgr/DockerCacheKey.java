// Stand-in for the host's API: only the members the addon calls.
package org.talleto.security.providermgr;

import jakarta.servlet.http.HttpServletRequest;

import lombok.EqualsAndHashCode;
import lombok.Value;

import org.springframework.security.authentication.AuthenticationDetailsSource;

/**
 * Key of an issued Docker token. The details source only serves to build request details when the token is made,
 * so it takes no part in equality (a new source is created per request).
 */
@Value
public class DockerCacheKey {
    String account;
    String authHeader;
    String repoKey;
    @EqualsAndHashCode.Exclude
    AuthenticationDetailsSource<HttpServletRequest, ?> authenticationDetailsSource;
}
