package org.talleto.addon.docker.rest.v2.repo.trashable;

import org.talleto.model.LocalConfig;
import org.talleto.repo.service.trash.NonTrashableItem;

/**
 * Keeps Docker upload paths in Docker repositories out of the trash.
 */
public class DockerUploadsNonTrashable implements NonTrashableItem {

    public boolean skipTrash(LocalConfig localConfig, String path) {
        // Only Docker-group package types qualify; any path containing "_uploads" elsewhere still
        // goes to trash.
        boolean dockerSupport = localConfig.getPackageType().isDockerGroup();
        return dockerSupport && path.contains("_uploads");
    }
}
