// Stand-in for the host's API: only the members the addon calls.
package org.talleto.descriptor.repo;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public abstract class RepoBaseDescriptor implements RepoDescriptor {
    private String key;
    private RepoType type = RepoType.Generic;
}
