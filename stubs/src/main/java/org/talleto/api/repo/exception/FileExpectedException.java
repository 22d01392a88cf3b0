// Stand-in for the host's API: only the members the addon calls.
package org.talleto.api.repo.exception;

import org.talleto.repo.RepoPath;

// A file was expected at a path that holds a folder.
public class FileExpectedException extends RuntimeException {

    public FileExpectedException(RepoPath repoPath) {
        super("Expected a file but found a folder: " + repoPath);
    }
}
