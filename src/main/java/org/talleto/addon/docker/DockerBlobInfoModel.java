package org.talleto.addon.docker;

import lombok.NoArgsConstructor;

/**
 * One layer of a manifest as the UI shows it; size is human readable text.
 */
@NoArgsConstructor
public class DockerBlobInfoModel {
    public String id;
    public String digest;
    public String size;
    public String created;
    public String command;
    public String commandText;
    public String shortId;

    public DockerBlobInfoModel(String id, String digest, String size, String created) {
        this.id = id;
        this.digest = digest;
        this.size = size;
        this.created = created;
    }
}
