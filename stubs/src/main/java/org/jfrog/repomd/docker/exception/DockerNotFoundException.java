// Stand-in for the maker's Docker library: only the members the addon calls.
package org.jfrog.repomd.docker.exception;

public class DockerNotFoundException extends RuntimeException {

    public DockerNotFoundException(String message) {
        super(message);
    }
}
