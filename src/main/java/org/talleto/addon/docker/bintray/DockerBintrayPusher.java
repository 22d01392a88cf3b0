/*
 * Shared contract for pushing a Docker tag from a repository to Bintray, with the header maps used
 * for its HTTP calls. It also holds two default helpers. ping checks a remote endpoint and turns a
 * failed call into a REST-facing exception. getDistRepoBintrayClient finds the client of a named
 * distribution repository.
 */
package org.talleto.addon.docker.bintray;

import com.google.common.collect.ImmutableMap;
import com.jfrog.bintray.client.api.BintrayCallException;
import com.jfrog.bintray.client.api.handle.Bintray;

import java.util.Map;
import java.util.Optional;

import javax.annotation.Nullable;

import org.apache.http.HttpStatus;
import org.talleto.api.bintray.docker.BintrayDockerPushRequest;
import org.talleto.repo.DistributionRepo;
import org.talleto.repo.service.InternalRepositoryService;
import org.talleto.rest.exception.NotFoundException;
import org.jfrog.repomd.docker.manifest.ManifestType;
import org.slf4j.Logger;

public interface DockerBintrayPusher {

    Map<String, String> JSON_HEADERS = ImmutableMap.of("Content-Type", "application/json");
    Map<String, String> BINARY_HEADERS = ImmutableMap.of("Content-Type", "application/octet-stream");
    Map<String, String> SCHEMA_V1_HEADER = ImmutableMap.of("Content-Type", ManifestType.Schema1.toString());

    void pushTag(String repoKey, BintrayDockerPushRequest request, @Nullable String distributionRepository) throws BintrayCallException;

    /**
     * A 404 becomes NotFoundException and any other failed status becomes
     * IllegalArgumentException, both carrying the call's message. The error log holds only the
     * summary, and the stack trace goes to debug.
     */
    default void ping(Bintray bintray, String pingUrl, Logger log) {
        try {
            bintray.get(pingUrl, JSON_HEADERS);
        } catch (BintrayCallException e) {
            log.error(e.toString());
            log.debug(e.toString(), e);

            if (HttpStatus.SC_NOT_FOUND == e.getStatusCode()) {
                throw new NotFoundException(e.getMessage());
            } else {
                throw new IllegalArgumentException(e.getMessage());
            }
        }
    }

    /**
     * An unknown key throws IllegalArgumentException naming it; otherwise the repository's own
     * client is returned.
     */
    default Bintray getDistRepoBintrayClient(String distRepoKey, InternalRepositoryService repoService) {
        return Optional.<DistributionRepo>ofNullable(repoService.distributionRepoByKey(distRepoKey))
                .orElseThrow(() -> new IllegalArgumentException("No such distribution repository " + distRepoKey))
                .getClient();
    }
}
