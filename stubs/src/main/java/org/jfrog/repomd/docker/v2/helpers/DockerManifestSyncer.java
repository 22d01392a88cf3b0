// Stand-in for the maker's Docker library: only the members the addon calls.
package org.jfrog.repomd.docker.v2.helpers;

import org.jfrog.repomd.Artifact;
import org.jfrog.repomd.Repo;
import org.jfrog.repomd.docker.DockerWorkContext;

/**
 * Brings the blobs a manifest needs into a repository. Target paths are full paths
 * ("repoKey/path").
 */
public class DockerManifestSyncer {
    private static volatile DockerManifestSyncer registered = new DockerManifestSyncer();

    /** The host hands in the syncer that the registry handlers use; until then this base class serves. */
    public static void register(DockerManifestSyncer syncer) {
        registered = syncer;
    }

    /** Brings a blob that is not under the manifest's image to the final path, through the registered syncer. */
    public static boolean syncBlob(Repo<DockerWorkContext> repo, String blobFilename, String finalBlobPath) {
        return registered.copyBlobFromFirstReadableDockerRepo(repo, blobFilename, finalBlobPath);
    }

    /**
     * Copies the first readable blob with this file name that the host finds to the final path.
     */
    protected boolean copyBlobFromFirstReadableDockerRepo(Repo<DockerWorkContext> repo, String blobFilename,
            String finalBlobPath) {
        Artifact blob = repo.getWorkContext().findBlob(repo.getId(), blobFilename, DockerSearchBlobPolicy.EITHER);
        return blob != null && copyBlob(repo, blobFilename, finalBlobPath, blob);
    }

    protected boolean copyBlob(Repo<DockerWorkContext> repo, String blobFilename, String finalBlobPath, Artifact blob) {
        if (!repo.getWorkContext().isBlobReadable(blob)) {
            return false;
        }
        return repo.getWorkContext().copy(blob.toRepoPath(), finalBlobPath);
    }
}
