package org.talleto.addon.docker.rest;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

/**
 * Key of a cached remote registry token: the remote repository and the token challenge
 * (realm URL, service and scope) it was fetched for.
 */
@Getter
@EqualsAndHashCode
@ToString
@AllArgsConstructor
public class DockerTokenCacheKey {
    private final String repoKey;
    private final String realm;
    private final String service;
    private final String scope;
}
