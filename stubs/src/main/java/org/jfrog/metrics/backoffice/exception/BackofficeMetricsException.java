// Stand-in for the maker's Docker library: only the members the addon calls.
package org.jfrog.metrics.backoffice.exception;

/**
 * A metric could not be reported.
 */
public class BackofficeMetricsException extends Exception {

    public BackofficeMetricsException(String message) {
        super(message);
    }
}
