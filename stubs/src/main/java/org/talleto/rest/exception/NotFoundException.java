// Stand-in for the host's API: only the members the addon calls.
package org.talleto.rest.exception;

import org.apache.http.HttpStatus;

public class NotFoundException extends RestException {
    public NotFoundException(String message) {
        super(HttpStatus.SC_NOT_FOUND, message);
    }
}
