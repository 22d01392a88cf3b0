/*
 * Checks that DockerUploadsNonTrashable skips the trash for upload paths of Docker-family local
 * repos (HelmOCI here), but not for a non-upload Docker path or a Generic repo.
 */
package org.talleto.addon.docker.rest.v2.repo.trashable;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;
import org.talleto.descriptor.repo.RepoType;
import org.talleto.model.LocalConfig;

class DockerUploadsNonTrashableTest {

    @Test
    void uploadsOfDockerGroupReposSkipTheTrash() {
        assertTrue(skips(RepoType.HelmOCI, "chart/_uploads/part"));
        assertFalse(skips(RepoType.Docker, "img/latest/manifest.json"));
        assertFalse(skips(RepoType.Generic, "img/_uploads/part"));
    }

    private static boolean skips(RepoType type, String path) {
        LocalConfig config = new LocalConfig();
        config.setPackageType(type);
        return new DockerUploadsNonTrashable().skipTrash(config, path);
    }
}
