// Stand-in for the host's API: only the members the addon calls.
package org.talleto.rest.common.exception;

import org.talleto.rest.exception.RestException;

public class UnauthorizedException extends RestException {
    public UnauthorizedException(String message) {
        super(401, message);
    }
}
