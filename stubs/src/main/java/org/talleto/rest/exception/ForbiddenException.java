// Stand-in for the host's API: only the members the addon calls.
package org.talleto.rest.exception;

import org.apache.http.HttpStatus;

public class ForbiddenException extends RestException {
    public ForbiddenException(String message) {
        super(HttpStatus.SC_FORBIDDEN, message);
    }
}
