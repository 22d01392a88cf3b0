// Stand-in for the maker's Docker library: only the members the addon calls.
package org.jfrog.repomd.docker.exception;

public class DockerBadRequestException extends RuntimeException {

    public DockerBadRequestException(String message) {
        super(message);
    }
}
