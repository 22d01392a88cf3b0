// Stand-in for the maker's Docker library: only the members the addon calls.
package org.jfrog.repomd.docker.rest;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.core.HttpHeaders;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import org.jfrog.repomd.Repo;
import org.jfrog.repomd.docker.DockerWorkContext;

/**
 * The routes of the Docker Registry API v1 under ".../{repoKey}/v1". Only the ping is served;
 * the v1 image and repository routes are not part of this library's build and answer 404.
 */
public class DockerSubResource {

    private final Repo<DockerWorkContext> repo;

    // The request headers and servlet request are what the v1 image routes read.
    public DockerSubResource(Repo<DockerWorkContext> repo, HttpHeaders httpHeaders, HttpServletRequest request) {
        this.repo = repo;
    }

    @GET
    @Path("_ping")
    public Response ping() {
        return Response.ok("true", MediaType.APPLICATION_JSON_TYPE)
                .header("X-Docker-Registry-Version", "0.6.0")
                .build();
    }

    @GET
    @Path("{path: .+}")
    public Response unsupported() {
        return Response.status(Response.Status.NOT_FOUND)
                .type(MediaType.APPLICATION_JSON_TYPE)
                .entity("{\"error\":\"Docker v1 API is not served for repository " + repo.getId() + "\"}")
                .build();
    }
}
