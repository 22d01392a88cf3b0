// Stand-in for the host's API: only the members the addon calls.
package org.talleto.model;

import lombok.Data;
import lombok.EqualsAndHashCode;

/** Settings of a remote repository. */
@Data
@EqualsAndHashCode(callSuper = true)
public class RemoteRepoConfigType extends RealRepoConfigType {
    private String url;
    private String username;
    private String password;
    private boolean offline;
    private boolean storeArtifactsLocally = true;
    private boolean disableUrlNormalization;
    private boolean blockMismatchingMimeTypes;
}
