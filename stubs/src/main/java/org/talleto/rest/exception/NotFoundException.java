// Stand-in for the host's API: only the members the addon calls.
package org.talleto.rest.exception;

public class NotFoundException extends RestException {
    public NotFoundException(String message) {
        super(404, message);
    }
}
