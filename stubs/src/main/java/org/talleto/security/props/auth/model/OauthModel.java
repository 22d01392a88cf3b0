// Stand-in for the host's API: only the members the addon calls.
package org.talleto.security.props.auth.model;

/**
 * Any answer of the token endpoint: a token or an error.
 */
public interface OauthModel {
}
