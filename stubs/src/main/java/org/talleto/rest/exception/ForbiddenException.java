// Stand-in for the host's API: only the members the addon calls.
package org.talleto.rest.exception;

public class ForbiddenException extends RestException {
    public ForbiddenException(String message) {
        super(403, message);
    }
}
