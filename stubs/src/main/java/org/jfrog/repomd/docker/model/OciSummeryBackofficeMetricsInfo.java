// Stand-in for the maker's Docker library: only the members the addon calls.
package org.jfrog.repomd.docker.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Labels of one OCI manifest metric.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class OciSummeryBackofficeMetricsInfo {
    private String packageType;
    private String repoType;
    private String mediaType;
    private String configMediaType;
    private String artifactType;
    private String userAgent;
    private boolean hasSubject;
    private boolean isListOfListManifest;
}
