package org.talleto.addon.docker;

import java.util.List;
import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Tag info of a manifest. The total size is set either as text ({@code totalSize}, e.g. "1.5 MB")
 * or as a byte count ({@code totalSizeLong}).
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class DockerTagInfoModel {
    private String title;
    private String digest;
    private String totalSize;
    private long totalSizeLong;
    private Set<String> ports;
    private Set<String> volumes;
    private List<DockerLabel> labels;
}
