/*
 * Supplies the blob-finding step of DockerManifestSyncer, then copies the blob it finds to the
 * target path. A configuration flag picks one of two strategies. The first is a global lookup
 * through DockerUtils, whose result goes to the base class copyBlob. The second is a lazy AQL
 * query on the file name across all repositories. It streams rows until it reaches the first path
 * the current user may read, then copies that path through the repository's work context.
 */
package org.talleto.addon.docker.rest.v2.repo.virtual;

import org.talleto.api.context.ContextHelper;
import org.talleto.api.security.AuthorizationService;
import org.talleto.aql.AqlService;
import org.talleto.aql.api.domain.sensitive.AqlApiItem;
import org.talleto.aql.result.AqlLazyResult;
import org.talleto.aql.result.rows.AqlItem;
import org.talleto.aql.result.rows.AqlLazyObjectResultStreamer;
import org.talleto.aql.result.rows.FileInfoItemRow;
import org.talleto.common.ConstantValues;
import org.talleto.repo.RepoPath;
import org.jfrog.repomd.Artifact;
import org.jfrog.repomd.Repo;
import org.jfrog.repomd.docker.DockerWorkContext;
import org.jfrog.repomd.docker.util.DockerUtils;
import org.jfrog.repomd.docker.v2.helpers.DockerManifestSyncer;
import org.jfrog.repomd.docker.v2.helpers.DockerSearchBlobPolicy;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DockerVirtualManifestSyncer extends DockerManifestSyncer {

    private static final Logger log = LoggerFactory.getLogger(DockerVirtualManifestSyncer.class);
    /**
     * The bean is looked up while the field is initialised, so the application context must
     * already exist when a syncer is constructed.
     */
    private final AqlService aqlService = ContextHelper.get().beanForType(AqlService.class);

    /**
     * Locates the blob either by a global heuristic search or by a lazy AQL search for the first readable copy,
     * and copies it to the final blob path.
     */
    @Override
    protected boolean copyBlobFromFirstReadableDockerRepo(Repo<DockerWorkContext> repo, String blobFilename,
            String finalBlobPath) {

        log.debug("Searching for '{}'", blobFilename);

        // The flag is read on every call, so changing it affects the next sync without building a
        // new syncer.
        if (ConstantValues.dockerVirtualManifestSyncerUseHeuristic.getBoolean()) {
            return getBlobUsingHeuristic(repo, blobFilename, finalBlobPath);
        }

        log.debug("Searching blob using aql(lazy)");
        RepoPath foundBlob = getBlobUsingLazyAql(blobFilename);
        if (foundBlob != null) {
            log.trace("Found blob: {}", foundBlob.getName());
            // Only a RepoPath is known here, not an Artifact, so the copy goes through the work
            // context by path instead of through copyBlob.
            return repo.getWorkContext().copy(foundBlob.toPath(), finalBlobPath);
        }
        return false;
    }

    private boolean getBlobUsingHeuristic(Repo<DockerWorkContext> repo, String blobFilename, String finalBlobPath) {
        log.debug("Searching blob using heuristic");
        Artifact blob = DockerUtils.getBlobGlobally(repo, blobFilename, DockerSearchBlobPolicy.NODE_NAME);
        if (blob == null) {
            log.debug("Couldn't find blob for {} using Heuristic", blobFilename);
            return false;
        }
        log.trace("Found blob: {}", blob.getName());
        // copy to virtual
        return super.copyBlob(repo, blobFilename, finalBlobPath, blob);
    }

    private RepoPath getBlobUsingLazyAql(String blobFilename) {
        // The filter matches on name alone, in every repository, so rows can point to paths the
        // user cannot read. The read check below filters those out.
        AqlApiItem query = AqlApiItem.create().filter(
                AqlApiItem.and(AqlApiItem.name().equal(blobFilename)));
        RepoPath foundBlob = null;
        try {
            // Lazy aql iteration
            try (AqlLazyResult<AqlItem> result = aqlService.executeQueryLazy(query)) {
                AqlLazyObjectResultStreamer<FileInfoItemRow> streamer =
                        new AqlLazyObjectResultStreamer<>(result, FileInfoItemRow.class);
                FileInfoItemRow row;
                // The count starts at 1 and includes the matching row, so a match on the third row
                // logs 3. It is used only for tracing.
                int count = 1;
                AuthorizationService authorizationService = ContextHelper.get().getAuthorizationService();
                // getRow is called before foundBlob is tested, so one more row is pulled after a
                // match before the loop ends. With a match on row 3, the streamer has advanced to
                // row 4.
                while ((row = streamer.getRow()) != null && foundBlob == null) {
                    RepoPath repoPath = row.getRepoPath();
                    if (authorizationService.canRead(repoPath)) {
                        foundBlob = repoPath;
                        log.trace("Checked {} paths until found blob", count);
                        log.trace("Found blob to copy: {}", foundBlob);
                    }
                    count++;
                }
            }
        } catch (Exception e) {
            // The failure is logged and not rethrown. If it happens while the result is being
            // closed after a match, the blob that was already found is still returned.
            log.error("Failed To find blob {} : {}", blobFilename, e.getMessage());
            log.debug("Failed To find blob {} : {}", blobFilename, e);
            log.trace("Query was: {}", query.toNative(2));
        }
        // Null means that no readable copy exists or that the search failed. The caller then
        // reports false.
        return foundBlob;
    }
}
