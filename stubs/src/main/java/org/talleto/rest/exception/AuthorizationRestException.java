// Stand-in for the host's API: only the members the addon calls.
package org.talleto.rest.exception;

import org.apache.http.HttpStatus;

public class AuthorizationRestException extends RestException {
    public AuthorizationRestException(String message) {
        super(HttpStatus.SC_UNAUTHORIZED, message);
    }
}
