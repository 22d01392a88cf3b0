// Stand-in for the host's API: only the members the addon calls.
package org.talleto.api.common;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpStatus;
import org.slf4j.Logger;
import org.talleto.common.MutableStatusHolder;
import org.talleto.common.StatusEntry;

/**
 * Collects the errors of an operation.
 */
public class BasicStatusHolder implements MutableStatusHolder {
    private final List<StatusEntry> errors = new ArrayList<>();

    public void error(String message, Throwable cause, Logger log) {
        log.error(message, cause);
        errors.add(new StatusEntry(HttpStatus.SC_INTERNAL_SERVER_ERROR, message));
    }

    // Used by the host's operations to record an error with its status code.
    public void error(String message, int statusCode, Logger log) {
        log.error(message);
        errors.add(new StatusEntry(statusCode, message));
    }

    public boolean hasErrors() {
        return !errors.isEmpty();
    }

    public List<StatusEntry> getErrors() {
        return List.copyOf(errors);
    }

    // The last error recorded, or null when there is none.
    public StatusEntry getLastError() {
        return errors.isEmpty() ? null : errors.getLast();
    }
}
