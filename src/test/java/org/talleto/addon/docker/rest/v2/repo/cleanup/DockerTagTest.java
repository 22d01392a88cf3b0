package org.talleto.addon.docker.rest.v2.repo.cleanup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.talleto.aql.result.rows.AqlItem;
import org.talleto.aql.result.rows.AqlProperty;
import org.talleto.repo.RepoPathFactory;

class DockerTagTest {

    @Test
    void fromAqlItemMarksListsAndRetentionReplicasWhileIdentityStaysRepoImageTag() {
        AqlProperty replica = new AqlProperty();
        replica.setRepo("docker-local");
        replica.setPath("team/img/_retention_1");
        replica.setName("list.manifest.json");
        replica.setValue("latest");
        DockerTag tag = DockerTag.fromAqlItem(replica);
        assertEquals("team/img", tag.getDockerImage());
        assertEquals("_retention_1", tag.getTag());
        assertTrue(tag.isManifestList());
        assertTrue(tag.isRetentionTag());
        assertEquals("docker-local:team/img", tag.getQualifiedDockerRepository());

        DockerTag plain = new DockerTag("docker-local", "team/img", "_retention_1");
        assertFalse(plain.isRetentionTag());
        assertEquals(plain, tag);
        assertEquals(plain.hashCode(), tag.hashCode());

        AqlProperty noValue = new AqlProperty();
        noValue.setRepo("docker-local");
        noValue.setPath("img/1.0");
        noValue.setName("manifest.json");
        noValue.setValue(" ");
        DockerTag fromBlank = DockerTag.fromAqlItem(noValue);
        assertFalse(fromBlank.isRetentionTag());
        assertFalse(fromBlank.isManifestList());
        assertFalse(DockerTag.fromAqlItem(new AqlItem("docker-local", "img/1.0", "manifest.json", null, "s", null))
                .isRetentionTag());
    }

    @Test
    void tagPathMustHaveAnImageAboveTheTagFolder() {
        assertThrows(IllegalArgumentException.class,
                () -> DockerTag.fromRepoPath(RepoPathFactory.create("docker-local", "1.0/manifest.json")));
        assertThrows(IllegalArgumentException.class,
                () -> DockerTag.fromRepoPath(RepoPathFactory.create("docker-local", "manifest.json")));
        assertThrows(IllegalArgumentException.class, () -> new DockerTag("docker-local", "img", " "));
        assertEquals(RepoPathFactory.create("docker-local", "img/1.0"),
                DockerTag.fromRepoPath(RepoPathFactory.create("docker-local", "img/1.0/manifest.json")).toRepoPath());
    }
}
