/*
 * Picks the promoter for a request. A tag whose directory in the source repo holds
 * list.manifest.json gets the manifest-list promoter and a metric increment. Any other tag gets
 * the tag promoter, and no tag gets the repository promoter. The target repository context is
 * created only for non-delete promotions.
 */
package org.talleto.addon.docker.rest.v2.promotion;

import io.micrometer.core.instrument.Counter;
import io.micrometer.core.instrument.MeterRegistry;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.talleto.addon.HaAddon;
import org.talleto.addon.docker.DockerV2Promotion;
import org.talleto.addon.docker.repomd.DockerArtifactoryService;
import org.talleto.addon.docker.util.v2.DockerUtil;

@Slf4j
public class DockerV2PromoterFactory {
    /**
     * Static factory only; no instances.
     */
    private DockerV2PromoterFactory() {
    }

    public static DockerV2Promoter getV2Promoter(String repoKey, DockerV2Promotion promotion, HaAddon haAddon, MeterRegistry meterRegistry) {
        DockerArtifactoryService fromRepo = DockerUtil.createDockerRepoContext(repoKey);
        // Delete promotions get a null target, which DockerV2Promoter checks before using it.
        DockerArtifactoryService toRepo = promotion.isDelete() ? null : DockerUtil.createDockerRepoContext(promotion.getTargetRepo());
        if (StringUtils.isNotBlank(promotion.getTag())) {
            // For image "busybox" and tag "latest" this checks
            // "busybox/latest/list.manifest.json".
            String fileToCopy = promotion.getDockerRepository() + "/" + promotion.getTag() + "/list.manifest.json";
            if (fromRepo.exists(fileToCopy)) {
                reportPromoteAction(promotion, meterRegistry);
                return new DockerV2TagManifestListPromoter(fromRepo, toRepo, promotion, haAddon, meterRegistry);
            }
            return new DockerV2TagPromoter(fromRepo, toRepo, promotion, haAddon);
        } else {
            return new DockerV2RepoPromoter(fromRepo, toRepo, promotion, haAddon);
        }
    }

    /**
     * Counts manifest-list promotions by action name; any failure is logged at trace and swallowed
     * so metrics never block the promotion.
     */
    private static void reportPromoteAction(DockerV2Promotion promotion, MeterRegistry meterRegistry) {
        try {
            Counter.builder("docker.promote.manifest.list")
                    .description("promotion counter by action")
                    .tag("action", promotion.getAction().name())
                    .register(meterRegistry)
                    .increment();
        } catch (Exception e) {
            log.trace("Failed to report on promotion action: {}", promotion.getAction(), e);
        }
    }
}
