// Stand-in for the host's API: only the members the addon calls.
package org.talleto.descriptor.repo;

import lombok.Getter;
import lombok.Setter;

/** The descriptor of a remote (HTTP) repository. */
@Getter
@Setter
public class HttpRepoDescriptor extends RepoBaseDescriptor {
    // A "smart remote": the remote is itself a repository server of this kind.
    private boolean contentSynchronisationEnabled;
}
