/*
 * Holds what was learned while querying the members of a virtual repository: the first forbidden
 * response, whether any member answered not found, a pending exception, handlers keyed by a long
 * timestamp, and the first successful response paired with the real repository key that produced
 * it.
 */
package org.talleto.addon.docker.rest.v2.repo.virtual;

import jakarta.ws.rs.core.Response;

import java.util.HashMap;
import java.util.Map;

import lombok.Data;

import org.talleto.rest.exception.RestException;
import org.jfrog.repomd.docker.v2.rest.handler.DockerV2RepoHandler;

@Data
public class DockerVirtualResponsesModel {

    private Response firstForbiddenResponse;
    private boolean receivedNotFoundResponse;
    private RestException possibleException;
    private Map<Long, DockerV2RepoHandler> responsesByTimestamp = new HashMap<>();

    /**
     * Null until a success is recorded, and while it is null both successful-response getters
     * return null; clearSuccessfulResponse puts it back into that state.
     */
    private DockerVirtualFirstSuccessResponse successfulResponseWithRepoKey;

    public Response getSuccessfulResponse() {
        if (successfulResponseWithRepoKey != null) {
            return successfulResponseWithRepoKey.getResponse();
        }
        return null;
    }

    public void setSuccessfulResponse(String realRepoKey, Response firstSuccessfulResponse) {
        this.successfulResponseWithRepoKey = new DockerVirtualFirstSuccessResponse(firstSuccessfulResponse,
                realRepoKey);
    }

    public void clearSuccessfulResponse() {
        this.successfulResponseWithRepoKey = null;
    }

    public String getSuccessfulResponseRealRepoKey() {
        if (successfulResponseWithRepoKey != null) {
            return successfulResponseWithRepoKey.getRealRepoKey();
        }
        return null;
    }

}
