package org.talleto.addon.docker;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One child manifest of a manifest list: its platform (os, arch, variant), digest and size in bytes.
 */
@Data
@NoArgsConstructor
public class DockerListManifestItem {
    private String os;
    private String arch;
    private String variant;
    private String digest;
    private long manifestSize;
}
