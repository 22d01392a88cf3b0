// Stand-in for the maker's Docker library: only the members the addon calls.
package org.jfrog.repomd.docker.model;

import java.util.LinkedHashMap;
import java.util.Map;

import lombok.Data;
import lombok.NoArgsConstructor;
import org.jfrog.repomd.docker.v2.rest.handler.OciReferrersHandler;

/**
 * The referrers index of one image: per subject digest, the manifests that refer to it.
 */
@Data
@NoArgsConstructor
public class ReferrersIndex {
    private Map<String, OciReferrersHandler.OciReferrerItem> referrers = new LinkedHashMap<>();
}
