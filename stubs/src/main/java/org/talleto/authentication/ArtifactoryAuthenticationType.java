// Stand-in for the host's API: only the members the addon calls.
package org.talleto.authentication;

public enum ArtifactoryAuthenticationType {
    DOCKER_V2_AUTH
}
