/*
 * Adds the V1 upload step, marked @Async so the implementation can run it in the background
 * through its container bean.
 */
package org.talleto.addon.docker.bintray;

import org.talleto.api.bintray.docker.BintrayDockerPushRequest;
import org.talleto.api.bintray.docker.DockerV1BintrayInfo;
import org.talleto.api.repo.Async;

public interface DockerV1BintrayPusher extends DockerBintrayPusher {

    @Async
    void internalPushTag(BintrayDockerPushRequest bintrayPushRequest, DockerV1BintrayInfo dockerV1BintrayInfo, String distributionRepository);
}
