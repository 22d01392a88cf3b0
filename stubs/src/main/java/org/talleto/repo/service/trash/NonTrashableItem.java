// Stand-in for the host's API: only the members the addon calls.
package org.talleto.repo.service.trash;

import org.talleto.model.LocalConfig;

/** Paths deleted without going to the trash. */
public interface NonTrashableItem {

    boolean skipTrash(LocalConfig localConfig, String path);
}
