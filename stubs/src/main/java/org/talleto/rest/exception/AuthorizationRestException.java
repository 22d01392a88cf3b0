// Stand-in for the host's API: only the members the addon calls.
package org.talleto.rest.exception;

public class AuthorizationRestException extends RestException {
    public AuthorizationRestException(String message) {
        super(401, message);
    }
}
