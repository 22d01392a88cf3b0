// Stand-in for the maker's Docker library: only the members the addon calls.
package org.jfrog.repomd.docker.v2.rest.handler;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jfrog.repomd.Artifact;
import org.jfrog.repomd.Repo;
import org.jfrog.repomd.docker.DockerWorkContext;
import org.jfrog.repomd.docker.v2.rest.errors.DockerV2Errors;

/**
 * Finds the manifest lists of an image that hold the manifest of one tag.
 */
public class DockerGetParentManifestsHandler {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final Repo<DockerWorkContext> repo;

    public DockerGetParentManifestsHandler(Repo<DockerWorkContext> repo) {
        this.repo = repo;
    }

    /**
     * Answers {"manifests":[{"digest":..,"path":..}]} with the lists of the image that hold the
     * tag's manifest.
     */
    public Response getParentManifests(String dockerRepo, String tag) {
        Artifact manifest = repo.artifact(dockerRepo + "/" + tag + "/manifest.json");
        if (manifest == null || manifest.getSha256() == null) {
            return DockerV2Errors.manifestUnknown(dockerRepo);
        }
        Set<Artifact> parents = repo.getWorkContext()
                .findManifestParentsInRepo(repo.getId(), dockerRepo, "sha256:" + manifest.getSha256());
        List<Map<String, String>> manifests = new ArrayList<>();
        for (Artifact parent : parents) {
            Map<String, String> item = new LinkedHashMap<>();
            item.put("digest", "sha256:" + parent.getSha256());
            item.put("path", parent.getPath());
            manifests.add(item);
        }
        try {
            String body = MAPPER.writeValueAsString(Map.of("manifests", manifests));
            return Response.ok(body, MediaType.APPLICATION_JSON_TYPE).build();
        } catch (JsonProcessingException e) {
            throw new IllegalStateException(e);
        }
    }
}
