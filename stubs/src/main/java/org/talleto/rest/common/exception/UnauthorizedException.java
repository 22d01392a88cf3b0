// Stand-in for the host's API: only the members the addon calls.
package org.talleto.rest.common.exception;

import org.apache.http.HttpStatus;
import org.talleto.rest.exception.RestException;

public class UnauthorizedException extends RestException {
    public UnauthorizedException(String message) {
        super(HttpStatus.SC_UNAUTHORIZED, message);
    }
}
