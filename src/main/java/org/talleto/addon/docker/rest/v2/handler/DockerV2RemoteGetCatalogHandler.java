/*
 * Answers a Docker registry v2 catalog request for a remote repository. It either hands the
 * request to the local-repo handler over the remote's cache repository, or pages through the
 * remote's _catalog endpoint by following Link headers. Each page's accepted names are merged into
 * one CatalogResponse until maxEntries is reached, no Link remains or the iteration cap is hit.
 * buildCatalogRestResponse then trims and sorts the merged list, and rewrites the forwarded Link
 * so the client's next page starts after the last name it got.
 */
package org.talleto.addon.docker.rest.v2.handler;

import jakarta.ws.rs.core.Response;

import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.Header;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.talleto.addon.docker.util.v2.DockerUtil;
import org.talleto.api.context.ContextHelper;
import org.talleto.api.jackson.JacksonReader;
import org.talleto.common.ConstantValues;
import org.talleto.repo.HttpRepo;
import org.talleto.repo.service.InternalRepositoryService;
import org.talleto.rest.common.util.PermissionHelper;
import org.talleto.security.ArtifactoryPermission;
import org.jfrog.common.ExceptionLogUtils;
import org.jfrog.common.StreamSupportUtils;
import org.jfrog.repomd.docker.v2.rest.handler.DockerV2LocalRepoHandler;
import org.jfrog.repomd.docker.v2.rest.response.CatalogResponse;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Get _catalog from Remote cache or remote server
 */
public class DockerV2RemoteGetCatalogHandler {
    private static final Logger log = LoggerFactory.getLogger(DockerV2RemoteGetCatalogHandler.class);
    /**
     * Hard ceiling on remote pages per request; the configured limit can lower it but not raise
     * it.
     */
    private static final int MAX_FETCH_ITERATIONS = 15;
    private final String repoKey;
    private final InternalRepositoryService repoService;
    private final PermissionHelper permissionHelper;
    private final String projectId;

    public DockerV2RemoteGetCatalogHandler(String repoKey) {
        this.repoKey = repoKey;
        this.repoService = ContextHelper.get().beanForType(InternalRepositoryService.class);
        this.permissionHelper = ContextHelper.get().beanForType(PermissionHelper.class);
        this.projectId = DockerUtil.getRemoteRepoProjectId(repoService, repoKey);
    }

    /**
     * READ is asserted before any cache read or remote call. A maxEntries of zero or less means no
     * limit, so no trimming or sorting happens later.
     */
    public Response catalog(int maxEntries, String lastEntry, boolean repoPathRequest) {
        log.debug("Fetching catalog for repo '{}'", repoKey);
        permissionHelper.assertPermission(repoKey, ArtifactoryPermission.READ);

        HttpRepo remoteRepo = (HttpRepo) repoService.remoteRepositoryByKey(repoKey);
        // An offline remote that keeps a cache answers only from the cache; an offline remote
        // without one still goes on to the remote loop below.
        if (remoteRepo.isStoreArtifactsLocally() && remoteRepo.isOffline()) {
            return getCatalogFromCacheRepo(maxEntries, lastEntry, remoteRepo, repoPathRequest);
        }

        CatalogResponse catalogResponse = new CatalogResponse();
        boolean continueFetching = true;
        Header link = null;
        // The last Link followed; a list cut after a final page without a Link continues from it
        Header followedLink = null;
        int iteration = 1;
        // Example: with the configured limit at 20 the cap is 15. iteration starts at 1 and is
        // post-incremented only when another page is wanted, so the tests 1<15 through 14<15 allow
        // pages 2 to 15, and 15<15 stops after the fifteenth request.
        int maxIterations = Math.min(ConstantValues.remoteFetchingListMaximumIteration.getInt(), MAX_FETCH_ITERATIONS);
        // Only the first request carries the client's maxEntries and lastEntry; later URLs come
        // from the remote's Link header.
        String catalogUrl = DockerUtil.buildUrl(remoteRepo, "_catalog", maxEntries, lastEntry, projectId);
        while (continueFetching) {
            log.debug("Fetching catalog from remote - iteration number {} out of {}", iteration, maxIterations);
            HttpGet getMethod = new HttpGet(catalogUrl);
            try (CloseableHttpResponse response = remoteRepo.executeMethod(getMethod)) {
                if (HttpStatus.SC_OK == response.getStatusLine().getStatusCode()) {
                    link = response.getFirstHeader("Link");
                    InputStream stream = response.getEntity().getContent();
                    CatalogResponse currentCatalogResponse = JacksonReader.streamAsClass(stream, CatalogResponse.class);
                    if (CollectionUtils.isNotEmpty(currentCatalogResponse.repositories)) {
                        // Rejected names are dropped before merging, so they do not count toward
                        // maxEntries.
                        currentCatalogResponse.repositories.removeIf(item -> DockerUtil.pathInvalid(repoKey, remoteRepo, item));
                        catalogResponse.repositories.addAll(currentCatalogResponse.repositories);
                        log.debug("Fetching catalog from remote - " +
                                "{} Items were added to the response", currentCatalogResponse.repositories.size());
                    }
                    // iteration++ is reached only when the limit is not yet met and a Link exists,
                    // so the counter moves once per followed page. Example: with maxEntries 100
                    // and 100 names gathered, paging stops even though a Link was sent.
                    if (!(maxEntries > 0 && catalogResponse.repositories.size() >= maxEntries) &&
                            hasLink(link) && iteration++ < maxIterations) {
                        catalogUrl = DockerUtil.buildUrl(remoteRepo, link);
                        followedLink = link;
                    } else {
                        continueFetching = false;
                    }
                } else {
                    continueFetching = false;
                    log.warn("Unable to fetch catalog from '{}': {}", catalogUrl, response.getStatusLine());

                    // Only with the fallback setting on and a cache present does a failed status
                    // switch to the cache. Otherwise the names from earlier pages are returned.
                    if (ConstantValues.dockerCatalogsTagsFallbackFetchFromRemoteCache.getBoolean() && remoteRepo.isStoreArtifactsLocally()) {
                        log.debug("Fetching catalog from '{}' by remote cache", remoteRepo);
                        return getCatalogFromCacheRepo(maxEntries, lastEntry, remoteRepo, repoPathRequest);
                    }
                }
            } catch (Exception e) {
                // An exception ends paging without an error response; names from earlier pages are
                // still returned.
                continueFetching = false;
                String errorMsg = "Unable to fetch catalog for " + repoKey + ": ";
                ExceptionLogUtils.debugOrWarn(log, errorMsg, e);
            }
        }
        // The last Link seen is forwarded so the client can continue paging from where the remote
        // stopped, or from the last kept entry when the list is cut to maxEntries.
        return buildCatalogRestResponse(catalogResponse, maxEntries, link, followedLink);
    }

    private Response getCatalogFromCacheRepo(int maxEntries, String lastEntry, HttpRepo remoteRepo, boolean repoPathRequest) {
        String cacheKey = remoteRepo.getLocalCacheRepo() == null ? null : remoteRepo.getLocalCacheRepo().getKey();
        return new DockerV2LocalRepoHandler(DockerUtil.createDockerRepoContext(cacheKey), null).catalog(maxEntries, lastEntry, repoPathRequest);
    }

    private boolean hasLink(Header link) {
        return link != null && StringUtils.isNotBlank(link.getValue());
    }

    private Response buildCatalogRestResponse(CatalogResponse catalogResponse, int maxEntries, Header link,
                                              Header followedLink) {
        String linkValue = hasLink(link) ? link.getValue() : null;
        if (maxEntries > 0) {
            // cut must be computed before trimming, since afterwards the size no longer shows that
            // names were dropped.
            boolean cut = catalogResponse.repositories.size() > maxEntries;
            // sorted catalog limited by maxEntries
            TreeSet<String> repositories = StreamSupportUtils.stream(catalogResponse.repositories)
                    .limit(maxEntries)
                    .collect(Collectors.toCollection(TreeSet::new));
            // The first maxEntries names in the remote's order are kept and only then sorted; the
            // TreeSet also drops duplicates, so fewer than maxEntries may remain.
            catalogResponse.repositories = repositories;
            // The entries cut off follow the last kept one, so the next page must start after it
            if (cut && (linkValue != null || followedLink != null)) {
                // The last= value, up to the next & or >, becomes the URL-encoded greatest kept
                // name. Example: maxEntries 2, names a, b, c and Link </v2/_catalog?n=2&last=c>
                // keep a and b, giving last=b. cut means maxEntries is at least 1 and there were
                // more names, so last() has an element. A Link without last= is left unchanged.
                linkValue = (linkValue != null ? linkValue : followedLink.getValue())
                        .replaceFirst("([?&]last=)[^&>]*", "$1" + URLEncoder.encode(repositories.last(), StandardCharsets.UTF_8));
            }
        }

        Response.ResponseBuilder resBuilder = Response.ok(catalogResponse).header("Docker-Distribution-Api-Version", "registry/2.0");
        if (linkValue != null) {
            resBuilder.header("Link", linkValue);
        }
        return resBuilder.build();
    }
}
