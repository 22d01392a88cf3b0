// Stand-in for the host's API: only the members the addon calls.
package org.talleto.rest.exception;

import org.apache.http.HttpStatus;

public class BadRequestException extends RestException {
    public BadRequestException(String message) {
        super(HttpStatus.SC_BAD_REQUEST, message);
    }
}
