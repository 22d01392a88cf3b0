// Stand-in for the maker's Docker library: only the members the addon calls.
package org.jfrog.repomd.docker.v2.rest;

import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.HEAD;
import jakarta.ws.rs.HeaderParam;
import jakarta.ws.rs.HttpMethod;
import jakarta.ws.rs.PATCH;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.HttpHeaders;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.UriInfo;

import java.io.InputStream;

import lombok.extern.slf4j.Slf4j;

import org.jfrog.repomd.AnalyticsProvider;
import org.jfrog.repomd.docker.v2.model.DockerDigest;
import org.jfrog.repomd.docker.v2.rest.errors.DockerV2Errors;
import org.jfrog.repomd.docker.v2.rest.handler.DockerV2RepoHandler;

/**
 * The routes of the Docker Registry HTTP API v2 under ".../{repoKey}/v2", handed to the
 * repository's handler. Image names may hold slashes.
 */
@Slf4j
public class DockerV2Resource {

    private static final String API_VERSION_HEADER = "Docker-Distribution-Api-Version";

    private final DockerV2RepoHandler handler;
    private final AnalyticsProvider analyticsProvider;
    // The request came through a repository path, which the listing links must follow.
    private final boolean repoPathRequest;
    private final String repoType;

    public DockerV2Resource(DockerV2RepoHandler handler, AnalyticsProvider analyticsProvider, boolean isDockerRequest,
            String repoType) {
        this.handler = handler;
        this.analyticsProvider = analyticsProvider;
        this.repoPathRequest = isDockerRequest;
        this.repoType = repoType;
    }

    @GET
    public Response ping() {
        return finish(handler.ping(), null);
    }

    // ---------------------------------------------------------------- blobs

    @HEAD
    @Path("{name: .+}/blobs/{digest}")
    public Response isBlobExists(@PathParam("name") String name, @PathParam("digest") String digest) {
        DockerDigest dockerDigest = digestOf(digest);
        return finish(dockerDigest == null
                ? DockerV2Errors.blobUnknown(digest) : handler.isBlobExists(name, dockerDigest), null);
    }

    @GET
    @Path("{name: .+}/blobs/{digest}")
    public Response getBlob(@PathParam("name") String name, @PathParam("digest") String digest) {
        DockerDigest dockerDigest = digestOf(digest);
        return finish(dockerDigest == null
                ? DockerV2Errors.blobUnknown(digest) : handler.getBlob(name, dockerDigest), null);
    }

    @POST
    @Path("{name: .+}/blobs/uploads")
    public Response startBlobUpload(@PathParam("name") String name, @QueryParam("mount") String mount,
            @Context UriInfo uriInfo) {
        return finish(handler.startBlobUpload(name, mount == null ? null : digestOf(mount)), uriInfo);
    }

    @GET
    @Path("{name: .+}/blobs/uploads/{uuid}")
    public Response getUploadStatus(@PathParam("name") String name, @PathParam("uuid") String uuid,
            @Context UriInfo uriInfo) {
        return finish(handler.getPatchedBlob(name, uuid), uriInfo);
    }

    @PATCH
    @Path("{name: .+}/blobs/uploads/{uuid}")
    public Response patchBlobUpload(@PathParam("name") String name, @PathParam("uuid") String uuid,
            @HeaderParam("Content-Range") String contentRange, InputStream body, @Context UriInfo uriInfo) {
        return finish(handler.patchBlobUpload(name, uuid, body, contentRange), uriInfo);
    }

    /** Completes an upload; a missing or unreadable digest reaches the handler as null. */
    @PUT
    @Path("{name: .+}/blobs/uploads/{uuid}")
    public Response putBlobUploadComplete(@PathParam("name") String name, @PathParam("uuid") String uuid,
            @QueryParam("digest") String digest, InputStream body, @Context UriInfo uriInfo) {
        return finish(handler.putBlobUploadComplete(name, digest == null ? null : digestOf(digest), uuid, body),
                uriInfo);
    }

    // ---------------------------------------------------------------- manifests

    @PUT
    @Path("{name: .+}/manifests/{reference}")
    public Response uploadManifest(@PathParam("name") String name, @PathParam("reference") String reference,
            InputStream body, @Context UriInfo uriInfo) {
        Response response = handler.uploadManifest(name, reference, body);
        if (response != null && response.getStatus() == Response.Status.CREATED.getStatusCode()) {
            track(() -> analyticsProvider.onPackageUpload(name, reference));
        }
        return finish(response, uriInfo);
    }

    @GET
    @Path("{name: .+}/manifests/{reference}")
    public Response getManifest(@PathParam("name") String name, @PathParam("reference") String reference) {
        Response response = handler.getManifest(name, reference);
        track(() -> analyticsProvider.trackPackageConsumption(response, HttpMethod.GET));
        if (response != null && response.getStatus() == Response.Status.OK.getStatusCode()) {
            track(() -> analyticsProvider.onPackageDownload(name, reference));
        }
        return finish(response, null);
    }

    @HEAD
    @Path("{name: .+}/manifests/{reference}")
    public Response headManifest(@PathParam("name") String name, @PathParam("reference") String reference) {
        Response response = handler.headManifest(name, reference);
        track(() -> analyticsProvider.trackPackageConsumption(response, HttpMethod.HEAD));
        return finish(response, null);
    }

    @DELETE
    @Path("{name: .+}/manifests/{reference}")
    public Response deleteManifest(@PathParam("name") String name, @PathParam("reference") String reference) {
        return finish(handler.deleteManifest(name, reference), null);
    }

    // ---------------------------------------------------------------- listings

    @GET
    @Path("{name: .+}/tags/list")
    public Response getTags(@PathParam("name") String name, @QueryParam("n") @DefaultValue("0") int maxEntries,
            @QueryParam("last") String lastEntry) {
        return finish(handler.getTags(name, maxEntries, lastEntry, repoPathRequest), null);
    }

    @GET
    @Path("_catalog")
    public Response catalog(@QueryParam("n") @DefaultValue("0") int maxEntries, @QueryParam("last") String lastEntry) {
        return finish(handler.catalog(maxEntries, lastEntry, repoPathRequest), null);
    }

    @GET
    @Path("{name: .+}/referrers/{reference}")
    public Response getReferrers(@PathParam("name") String name, @PathParam("reference") String reference,
            @QueryParam("artifactType") String artifactType) {
        return finish(handler.getReferrers(name, reference, artifactType), null);
    }

    // ---------------------------------------------------------------- helpers

    private static DockerDigest digestOf(String digest) {
        try {
            return new DockerDigest(digest);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * Adds the API version header and turns a "/v2/..." Location into a full URL under this
     * repository's v2 root, so uploads continue where they started.
     */
    private Response finish(Response response, UriInfo uriInfo) {
        if (response == null) {
            log.debug("No answer from the {} repository '{}'", repoType, handler.repoKey());
            return DockerV2Errors.nameUnknown(handler.repoKey());
        }
        Response.ResponseBuilder builder = Response.fromResponse(response);
        if (response.getHeaderString(API_VERSION_HEADER) == null) {
            builder.header(API_VERSION_HEADER, "registry/2.0");
        }
        String location = response.getHeaderString(HttpHeaders.LOCATION);
        if (uriInfo != null && location != null && location.startsWith("/v2/")) {
            builder.header(HttpHeaders.LOCATION, null)
                    .header(HttpHeaders.LOCATION, v2Root(uriInfo) + location.substring(3));
        }
        return builder.build();
    }

    // The absolute URL up to ".../{repoKey}/v2".
    private static String v2Root(UriInfo uriInfo) {
        String absolute = uriInfo.getAbsolutePath().toString();
        String repoKey = uriInfo.getPathParameters().getFirst("repoKey");
        int at = repoKey == null ? -1 : absolute.indexOf("/" + repoKey + "/v2");
        if (at >= 0) {
            return absolute.substring(0, at + repoKey.length() + 4);
        }
        int v2 = absolute.indexOf("/v2/");
        return v2 >= 0 ? absolute.substring(0, v2 + 3) : absolute;
    }

    private void track(Runnable analytics) {
        if (analyticsProvider == null) {
            return;
        }
        try {
            analytics.run();
        } catch (RuntimeException e) {
            log.debug("Failed to report package analytics", e);
        }
    }
}
