/*
 * Shared string constants for the Docker REST root path and the name of the repository key value.
 */
package org.talleto.addon.docker.rest;

public interface DockerResourceConstants {
    String PATH_ROOT = "docker";
    String REPO_KEY = "repoKey";
}
