// Stand-in for the host's API: only the members the addon calls.
package org.talleto.model;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/** Settings of a virtual repository: its members in resolution order, and where pushes go. */
@Data
public class VirtualRepoConfigType {
    private List<String> repositoryRefs = new ArrayList<>();
    private String defaultDeploymentRepoRef;
    private boolean resolveDockerTagsByTimestamp;
}
