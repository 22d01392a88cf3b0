/*
 * Adds the V2 upload step, which takes DockerV2BintrayInfo and is marked @Async. Unlike the V1
 * step, it may throw BintrayCallException to its caller.
 */
package org.talleto.addon.docker.bintray;

import com.jfrog.bintray.client.api.BintrayCallException;

import org.talleto.api.bintray.docker.BintrayDockerPushRequest;
import org.talleto.api.repo.Async;

public interface DockerV2BintrayPusher extends DockerBintrayPusher {

    @Async
    void internalPushTag(BintrayDockerPushRequest bintrayPushRequest, DockerV2BintrayInfo dockerV2BintrayInfo, String distributionRepository) throws BintrayCallException;

}
