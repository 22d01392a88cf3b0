// Stand-in for the maker's Docker library: only the members the addon calls.
package org.jfrog.repomd.docker.exception;

public class DockerAuthorizationException extends RuntimeException {

    public DockerAuthorizationException(String message) {
        super(message);
    }
}
