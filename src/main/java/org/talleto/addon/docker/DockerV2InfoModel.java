package org.talleto.addon.docker;

import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * What the UI shows for a manifest: its type and tag info, and either the layers (single manifest)
 * or the child manifests (manifest list).
 */
@Data
@NoArgsConstructor
public class DockerV2InfoModel {
    private String manifestType;
    private boolean listManifest;
    private DockerTagInfoModel tagInfo;
    private List<DockerBlobInfoModel> blobsInfo;
    private List<DockerListManifestItem> manifests;
}
