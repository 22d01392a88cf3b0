// Stand-in for the maker's Docker library: only the members the addon calls.
package org.jfrog.repomd.docker;

import jakarta.ws.rs.core.HttpHeaders;

import java.io.InputStream;
import java.net.URI;
import java.security.KeyPair;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jfrog.repomd.Artifact;
import org.jfrog.repomd.docker.model.OciSummeryBackofficeMetricsInfo;
import org.jfrog.repomd.docker.util.cache.DockerCache;
import org.jfrog.repomd.docker.v2.helpers.DockerSearchBlobPolicy;
import org.jfrog.repomd.docker.v2.rest.DockerSearcher;

/**
 * What the Docker library needs from the host. "Full paths" are "repoKey/path".
 */
public interface DockerWorkContext {

    // index files

    void syncCatalogIndex(String repoId);

    void syncTagsIndex(String repoKey, String dockerImage);

    void syncReferrersIndex(String repoKey, String dockerImage);

    /** Repository-relative path of the catalog index file. */
    String getDockerCatalogFilePath();

    /** Repository-relative path of the tags list index file of one image. */
    String getDockerTagsListFilePath(String imageName);

    // settings

    boolean shouldFilterCatalogByUserPermission();

    boolean dockerIsOciReferrersApiEnabled();

    boolean dockerGetBlobFromUploadEnabled();

    boolean dockerCopyBlobToUploadsEnabled();

    boolean dockerCompleteManifestOverrideEnabled();

    boolean dockerEnforceSearchForBlobUnderImage();

    boolean shouldVerifyBlobChecksumBeforeCopy();

    boolean paginationLastEntryAsInt();

    boolean isListOfListSupported();

    boolean isReferrersApiEnabled();

    boolean shouldFilterDigestsFromTagsList();

    boolean isHeadManifestEnabled();

    int getDockerTagRetention();

    List<String> getDockerOrphanLayersCleanupExcludeExtensionList();

    boolean shouldOverrideAcceptHeadersForClient(HttpHeaders httpHeaders);

    // blobs and files

    KeyPair getKeyPair();

    boolean isBlobReadable(Artifact blob);

    /** A readable blob with this digest file name ("sha256__<hex>"), searched beyond the repository. */
    Artifact findBlob(String repoKey, String digestFileName, DockerSearchBlobPolicy searchPolicy);

    DockerCache getDockerCache();

    String getBlobRepoPathFromCache(String digestFileName);

    void updateBlobsRepoPathsCache(String digestFileName, Artifact blob);

    void removePathFromBlobsRepoPathsCache(String repoKey, String blobFileName);

    Set<Artifact> findManifestParentsInRepo(String repoKey, String dockerRepo, String sourceManifestSha2);

    DockerSearcher getDockerSearcher();

    boolean isRepoPathAccepted(String path);

    InputStream readGlobal(String fullPath);

    boolean copy(String sourcePath, String targetPath);

    boolean copyToCache(String sourcePath, String targetPath);

    void copyPropertiesAsSystem(String sourcePath, String targetPath);

    URI rewriteRepoURI(String repoKey, URI uri, Set<Map.Entry<String, List<String>>> headers);

    String translateRepoId(String id);

    // per-thread markers and caches

    void mark(String key);

    boolean isMarked(String key);

    void invalidateThreadLocalCache(String repoName);

    void logOciSummeryBackofficeMetrics(String repoKey, OciSummeryBackofficeMetricsInfo ociMetricInfo,
            String metricSuffixName);
}
