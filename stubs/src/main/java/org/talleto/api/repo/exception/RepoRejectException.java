// Stand-in for the host's API: only the members the addon calls.
package org.talleto.api.repo.exception;

// A repository refused an operation (e.g. a deploy).
public class RepoRejectException extends Exception {

    public RepoRejectException(String message) {
        super(message);
    }
}
