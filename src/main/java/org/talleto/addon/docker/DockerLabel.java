package org.talleto.addon.docker;

import java.util.Map;

import lombok.Data;

/**
 * One image label (key and value).
 */
@Data
public class DockerLabel {
    private String key;
    private String value;

    public DockerLabel(Map.Entry<String, String> entry) {
        this.key = entry.getKey();
        this.value = entry.getValue();
    }
}
