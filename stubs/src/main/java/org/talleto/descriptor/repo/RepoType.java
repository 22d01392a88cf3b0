// Stand-in for the host's API: only the members the addon calls.
package org.talleto.descriptor.repo;

/** Package type of a repository. */
public enum RepoType {
    Docker("docker"),
    OCI("oci"),
    HelmOCI("helmoci"),
    Helm("helm"),
    Generic("generic"),
    Distribution("distribution");

    private final String type;

    RepoType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    /** Docker and the OCI based types share the Docker registry API. */
    public boolean isDockerGroup() {
        return this == Docker || this == OCI || this == HelmOCI;
    }

    public boolean isHelmOci() {
        return this == HelmOCI;
    }
}
