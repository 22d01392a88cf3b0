package org.talleto.addon.docker.rest.v2.repo.virtual;

import jakarta.ws.rs.core.Response;

import org.jfrog.repomd.docker.v2.rest.handler.DockerV2RepoHandler;

/**
 * Runs an action against a Docker V2 repo handler and returns its response.
 */
@FunctionalInterface
public interface DockerHandlerExecutor {
    /**
     * Receives the handler chosen by the caller; the returned response is passed back unchanged.
     */
    Response execute(DockerV2RepoHandler handler);
}
