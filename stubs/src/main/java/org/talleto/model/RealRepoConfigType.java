// Stand-in for the host's API: only the members the addon calls.
package org.talleto.model;

import lombok.Data;

/** Settings of a repository that holds or fetches artifacts itself (local, federated, remote). */
@Data
public class RealRepoConfigType {
    private boolean blackedOut;
    // Resolved before the other members of a virtual repository.
    private boolean priorityResolution;
}
