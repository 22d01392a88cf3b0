// Stand-in for the host's API: only the members the addon calls.
package org.talleto.rest.exception;

public class BadRequestException extends RestException {
    public BadRequestException(String message) {
        super(400, message);
    }
}
