package org.talleto.addon.docker.rest.v2.promotion;

import static org.junit.jupiter.api.Assertions.*;
import static org.talleto.addon.docker.DockerV2Promotion.EventType.*;

import io.micrometer.core.instrument.simple.SimpleMeterRegistry;

import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;
import org.talleto.addon.AddonsManager;
import org.talleto.addon.HaAddon;
import org.talleto.addon.docker.DockerV2Promotion;
import org.talleto.addon.docker.TestHost;
import org.talleto.addon.docker.repomd.DockerArtifactoryService;
import org.talleto.addon.docker.repomd.DockerPackageWorkContext;
import org.talleto.api.context.ContextHelper;
import org.talleto.api.properties.PropertiesService;
import org.talleto.md.Properties;
import org.talleto.repo.RepoPathFactory;
import org.talleto.repo.service.InternalRepositoryService;
import org.talleto.rest.exception.BadRequestException;
import org.jfrog.repomd.docker.exception.DockerAuthorizationException;
import org.jfrog.repomd.docker.exception.DockerNotFoundException;
import org.jfrog.repomd.docker.model.DockerPromotion;

class DockerV2PromotersTest {
    static TestHost host;
    static HaAddon ha;
    static final String LOCAL = "docker-local", PROD = "docker-prod";

    @BeforeAll
    static void start() throws Exception {
        host = new TestHost("Docker:" + LOCAL, "Docker:" + PROD);
        ha = ContextHelper.get().beanForType(AddonsManager.class).addonByType(HaAddon.class);
        SecurityContextHolder.getContext().setAuthentication(
                UsernamePasswordAuthenticationToken.authenticated("admin", "password", List.of()));
    }

    @AfterAll
    static void stop() throws Exception {
        host.close();
        SecurityContextHolder.clearContext();
    }

    static DockerV2Promotion promo(String image, String tag, String toRepo, String toImage, String toTag,
            DockerV2Promotion.EventType action) {
        DockerPromotion p = new DockerPromotion();
        p.dockerRepository = image;
        p.tag = tag;
        p.targetRepo = toRepo;
        p.targetDockerRepository = toImage;
        p.targetTag = toTag;
        return DockerV2Promoter.getDockerV2Promotion(p, action);
    }

    static void promote(DockerV2Promotion promotion) {
        DockerV2PromoterFactory.getV2Promoter(LOCAL, promotion, ha, new SimpleMeterRegistry()).promote();
    }

    static boolean exists(String repo, String path) {
        return ContextHelper.get().beanForType(InternalRepositoryService.class).exists(RepoPathFactory.create(repo, path));
    }

    /** The repository with write/delete permission as given; without delete permission its deletes fail. */
    static DockerArtifactoryService repo(String key, boolean write, boolean delete) {
        return new DockerArtifactoryService(new DockerPackageWorkContext(RepoPathFactory.create(key)), key) {
            public boolean delete(String path) {
                return delete && super.delete(path);
            }

            public boolean canWrite(String path) {
                return write;
            }

            public boolean canDelete(String path) {
                return delete;
            }
        };
    }

    @Test
    void tagCopyRetagsToCleanedTargetNamesAndKeepsTheSource() throws Exception {
        host.push(LOCAL, "cp", "C1", "1.0");
        promote(promo("c<p>", "1.0\"", PROD, "c`p2", "lat'est", COPY));
        Properties retagged = ContextHelper.get().beanForType(PropertiesService.class)
                .getProperties(RepoPathFactory.create(PROD, "cp2/latest/manifest.json"));
        assertEquals("latest cp2", retagged.getFirst("docker.manifest") + " " + retagged.getFirst("docker.repoName"));
        assertTrue(exists(PROD, "cp2/latest/sha256__" + TestHost.digest("C1".getBytes()).substring(7)));
        assertTrue(exists(LOCAL, "cp/1.0/manifest.json"));
    }

    @Test
    void moveDeletesTheSourceAndAFailedDeleteIsPartialSuccess() throws Exception {
        host.push(LOCAL, "mv", "M1", "1.0", "2.0");
        DockerV2Promotion moved = promo("mv", "1.0", PROD, null, null, MOVE);
        promote(moved);
        assertTrue(exists(PROD, "mv/1.0/manifest.json"));
        assertFalse(exists(LOCAL, "mv/1.0") || moved.isPartialSuccess());
        DockerV2Promotion partial = promo("mv", "2.0", PROD, null, null, MOVE);
        new DockerV2TagPromoter(repo(LOCAL, true, false), repo(PROD, true, true), partial, ha).promote();
        assertTrue(partial.isPartialSuccess() && exists(PROD, "mv/2.0/manifest.json") && exists(LOCAL, "mv/2.0/manifest.json"));
        promote(promo("mv", "2.0", null, null, null, DELETE));
        assertFalse(exists(LOCAL, "mv/2.0"));
    }

    @Test
    void invalidSourceOrTargetAbortsWithoutChanges() throws Exception {
        host.push(LOCAL, "val", "V1", "1.0");
        assertThrows(DockerNotFoundException.class, () -> promote(promo("val", "nope", PROD, null, null, COPY)));
        assertThrows(BadRequestException.class, () -> promote(promo("val", "1.0", LOCAL, null, null, MOVE)));
        DockerV2Promotion copy = promo("val", "1.0", PROD, null, null, COPY);
        promote(copy);
        for (DockerArtifactoryService target : List.of(repo(PROD, false, true), repo(PROD, true, false))) {
            assertThrows(DockerAuthorizationException.class,
                    () -> new DockerV2TagPromoter(repo(LOCAL, true, true), target, copy, ha).promote());
        }
        assertTrue(exists(LOCAL, "val/1.0/manifest.json") && exists(PROD, "val/1.0/manifest.json"));
    }

    @Test
    void repoPromotionReplacesOnlyTheTargetTagsThatTheSourceHas() throws Exception {
        host.push(PROD, "web", "OLD", "1.0", "keep");
        host.push(LOCAL, "web", "NEW", "1.0", "2.0");
        promote(promo("web", " ", PROD, null, null, COPY));
        String newLayer = "web/1.0/sha256__" + TestHost.digest("NEW".getBytes()).substring(7);
        assertTrue(exists(PROD, newLayer) && exists(PROD, "web/2.0/manifest.json") && exists(PROD, "web/keep/manifest.json"));
        assertFalse(exists(PROD, "web/1.0/sha256__" + TestHost.digest("OLD".getBytes()).substring(7)));
        assertTrue(exists(LOCAL, newLayer));
    }

    @Test
    void manifestListPromotionRenamesArchTagsButNotWithinTheSameImage() throws Exception {
        String child = host.pushList(LOCAL, "ml", "A1", "multi");
        SimpleMeterRegistry meters = new SimpleMeterRegistry();
        DockerV2PromoterFactory.getV2Promoter(LOCAL, promo("ml", "multi", PROD, null, "v2", COPY), ha, meters).promote();
        assertEquals(1, meters.counter("docker.promote.manifest.list", "action", "COPY").count());
        assertTrue(exists(PROD, "ml/v2/list.manifest.json") && exists(PROD, "ml/v2-arm64/manifest.json"));
        assertTrue(exists(LOCAL, "ml/" + child + "/manifest.json"));
        promote(promo("ml", "multi", LOCAL, null, "multi2", COPY));
        assertTrue(exists(LOCAL, "ml/multi2/list.manifest.json"));
        assertFalse(exists(LOCAL, "ml/multi2-arm64"));

        // Promoting a changed list again without a target tag removes the children only the old list had.
        host.pushList(LOCAL, "re", "R1", "v1");
        promote(promo("re", "v1", PROD, null, null, COPY));
        String oldLayer = "re/v1-arm64/sha256__" + TestHost.digest("R1".getBytes()).substring(7);
        assertTrue(exists(PROD, oldLayer));
        host.pushList(LOCAL, "re", "R2", "v1");
        promote(promo("re", "v1", PROD, null, null, COPY));
        assertFalse(exists(PROD, oldLayer));
        assertTrue(exists(PROD, "re/v1-arm64/sha256__" + TestHost.digest("R2".getBytes()).substring(7)));

        String broken = host.pushList(LOCAL, "ml", "A2", "broken");
        ContextHelper.get().beanForType(InternalRepositoryService.class)
                .undeploy(RepoPathFactory.create(LOCAL, "ml/" + broken), false, true);
        assertThrows(DockerNotFoundException.class, () -> promote(promo("ml", "broken", PROD, null, null, COPY)));
    }
}
