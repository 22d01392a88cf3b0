/*
 * Keeps a catalog index in step with manifest events by adding or removing each event's manifest
 * path in the index's manifest collection. The constructor points the base handler at the
 * repository's catalog file and names it "Catalog". Use it for sequential processing only.
 */
package org.talleto.addon.docker.event.catalog;

import jakarta.annotation.Nonnull;

import javax.annotation.concurrent.NotThreadSafe;

import org.talleto.addon.docker.event.DockerIncrementalIndexBaseHandler;
import org.talleto.addon.docker.event.DockerIndexEvent;
import org.talleto.addon.docker.util.v2.DockerUtil;
import org.jfrog.repomd.docker.model.CatalogIndex;

@NotThreadSafe // Supports only sequential processing
public class DockerIncrementalIndexCatalogHandler extends DockerIncrementalIndexBaseHandler<CatalogIndex> {


    public DockerIncrementalIndexCatalogHandler(String repoKey) {
        super(DockerUtil.getCatalogFilePath(repoKey), "Catalog");
    }

    @Override
    public Class<CatalogIndex> getModelClass() {
        return CatalogIndex.class;
    }

    @Override
    public int getModelSize(@Nonnull CatalogIndex model) {
        // The model size is the number of manifest paths in the catalog.
        return model.getManifests().size();
    }

    @Override
    public void handleRemoveEvent(DockerIndexEvent removeEvent, CatalogIndex catalogIndex) {
        // Removing a path the catalog does not hold leaves the collection unchanged.
        catalogIndex.getManifests().remove(removeEvent.getManifestRepoPath().getPath());
    }

    @Override
    public void handleAddEvent(DockerIndexEvent addEvent, CatalogIndex catalogIndex) {
        catalogIndex.getManifests().add(addEvent.getManifestRepoPath().getPath());
    }
}
