/*
 * Pairs a Docker tag with a manifest digest and its child models. Equality and hashing ignore the
 * children. toAqlItem returns the first AQL row whose sha2 equals this digest and whose path is
 * "image/tag", or null when none match.
 */
package org.talleto.addon.docker.rest.v2.repo.cleanup;

import java.util.List;
import java.util.Set;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NonNull;
import lombok.RequiredArgsConstructor;

import org.talleto.aql.result.rows.AqlItem;

@Data
@RequiredArgsConstructor
public class DockerCleanUpModel {
    @NonNull
    private DockerTag tag;
    @NonNull private String sha256;

    /**
     * Left out of equals and hashCode, so two models with the same tag and digest are equal
     * whatever children they hold.
     */
    @EqualsAndHashCode.Exclude
    @NonNull private Set<DockerCleanUpModel> childManifests;

    public AqlItem toAqlItem(List<AqlItem> allManifestsAqlItems) {
        return allManifestsAqlItems.stream()
                .filter(aqlItem -> aqlItem.getSha2().equals(sha256)
                        && aqlItem.getPath().equals(tag.getDockerImage() + "/" + tag.getTag()))
                .findFirst().orElse(null);
    }
}
