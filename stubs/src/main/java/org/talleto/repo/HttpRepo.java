// Stand-in for the host's API: only the members the addon calls.
package org.talleto.repo;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.Header;
import org.apache.http.HttpHeaders;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpStatus;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.DateUtils;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.protocol.HttpContext;
import org.talleto.addon.AddonsManager;
import org.talleto.addon.docker.DockerAddon;
import org.talleto.addon.docker.rest.DockerTokenCacheKey;
import org.talleto.api.config.CentralConfigService;
import org.talleto.api.repo.ResearchService;
import org.talleto.descriptor.repo.HttpRepoDescriptor;
import org.talleto.fs.FileInfo;
import org.talleto.fs.RepoResource;
import org.talleto.model.RemoteRepoConfig;
import org.talleto.model.RemoteRepoConfigType;
import org.talleto.model.RepoBaseConfig;
import org.talleto.model.common.RepoPathImpl;
import org.talleto.repo.service.InternalRepositoryService;
import org.talleto.request.InternalRequestContext;
import org.talleto.request.Request;
import org.talleto.resource.ExpiredRepoResource;
import org.talleto.resource.RemoteRepoResource;
import org.talleto.resource.UnfoundRepoResource;
import org.talleto.schedule.monitor.OnlineMonitorService;
import org.talleto.throtlling.generic.rrl.service.IRequestRateLimiterService;

/**
 * A remote repository reached over HTTP (Apache httpclient 4) at its configured URL. Files it fetches are kept
 * in its cache repository ("<key>-cache").
 */
@Slf4j
public class HttpRepo implements RemoteRepo {
    private static final Pattern CHALLENGE_PARAM = Pattern.compile("(\\w+)=\"([^\"]*)\"");
    // Request parameter with a URL (absolute, or relative to the repository URL) to ask the remote instead of
    // the repository URL plus the requested path.
    private static final String ALTERNATIVE_URL_PARAM = "artifactory.alternativeRemoteDownloadUrl";
    private static final int MAX_CONNECTIONS = 50;
    private static final int CONNECT_TIMEOUT_MILLIS = 15_000;
    private static final int SOCKET_TIMEOUT_MILLIS = 60_000;

    private final HttpRepoDescriptor descriptor;
    private final RemoteRepoConfig repoConfig;
    private final InternalRepositoryService repositoryService;
    private final AddonsManager addonsManager;
    private volatile CloseableHttpClient httpClient;

    /**
     * The add-ons, research, online-monitor, config and rate-limiter services and the replaced repository
     * serve host features this stand-in leaves out.
     */
    public HttpRepo(HttpRepoDescriptor descriptor, RemoteRepoConfig repoConfig,
            InternalRepositoryService repositoryService, AddonsManager addonsManager, ResearchService researchService,
            RemoteRepo oldRemoteRepo, OnlineMonitorService onlineMonitorService, CentralConfigService configService,
            IRequestRateLimiterService rateLimiterService) {
        this.descriptor = descriptor;
        this.repoConfig = repoConfig;
        this.repositoryService = repositoryService;
        this.addonsManager = addonsManager;
    }

    /** Builds the HTTP client (not for an offline repository). */
    public void init(boolean existenceValidated) {
        if (!isOffline()) {
            getHttpClient();
        }
    }

    /** Signals the repository is being replaced; its client stays usable until destroy. */
    public void close() {
        log.debug("Closing remote repository '{}'", getKey());
    }

    /** Releases the HTTP client. */
    public void destroy() {
        CloseableHttpClient client = httpClient;
        httpClient = null;
        if (client != null) {
            try {
                client.close();
            } catch (IOException e) {
                log.debug("Failed to close the HTTP client of '{}'", getKey(), e);
            }
        }
    }

    @Override
    public String getKey() {
        return repoConfig.getKey();
    }

    @Override
    public HttpRepoDescriptor getDescriptor() {
        return descriptor;
    }

    @Override
    public RemoteRepoConfig getRepoConfig() {
        return repoConfig;
    }

    private RemoteRepoConfigType typeConfig() {
        return repoConfig.getRepoTypeConfig();
    }

    @Override
    public String getUrl() {
        return typeConfig().getUrl();
    }

    public boolean isOffline() {
        return typeConfig().isOffline();
    }

    @Override
    public boolean isStoreArtifactsLocally() {
        return typeConfig().isStoreArtifactsLocally();
    }

    @Override
    public boolean isBlackedOut() {
        return typeConfig().isBlackedOut();
    }

    @Override
    public boolean isLocal() {
        return false;
    }

    @Override
    public boolean isPriorityResolution() {
        return typeConfig().isPriorityResolution();
    }

    protected String getUsername() {
        return typeConfig().getUsername();
    }

    protected String getPassword() {
        return typeConfig().getPassword();
    }

    protected boolean isNeedToNormalize() {
        return !typeConfig().isDisableUrlNormalization();
    }

    protected InternalRepositoryService getRepositoryService() {
        return repositoryService;
    }

    @Override
    public LocalCacheRepo getLocalCacheRepo() {
        if (!isStoreArtifactsLocally()) {
            return null;
        }
        LocalRepo<?, ?> cache = repositoryService.localFederatedOrCachedRepositoryByKey(getKey() + "-cache");
        return cache instanceof LocalCacheRepo localCacheRepo ? localCacheRepo : null;
    }

    /** Whether the include/exclude patterns let the path in (Ant style, comma separated). */
    public boolean accepts(RepoPath repoPath) {
        String path = repoPath.getPath();
        if (path.isEmpty()) {
            return true;
        }
        RepoBaseConfig base = repoConfig.getBaseConfig();
        String includes = base == null ? null : base.getIncludesPattern();
        String excludes = base == null ? null : base.getExcludesPattern();
        return (StringUtils.isBlank(includes) || matchesAny(includes, path)) && !matchesAny(excludes, path);
    }

    private static boolean matchesAny(String patterns, String path) {
        if (StringUtils.isBlank(patterns)) {
            return false;
        }
        for (String pattern : patterns.split(",")) {
            String p = pattern.trim();
            if (!p.isEmpty() && antToRegex(p).matcher(path).matches()) {
                return true;
            }
        }
        return false;
    }

    private static Pattern antToRegex(String pattern) {
        String p = pattern.endsWith("/") ? pattern + "**" : pattern;
        StringBuilder regex = new StringBuilder();
        for (int i = 0; i < p.length(); i++) {
            char c = p.charAt(i);
            if (p.startsWith("**/", i)) {
                regex.append("(?:.*/)?");
                i += 2;
            } else if (p.startsWith("**", i)) {
                regex.append(".*");
                i++;
            } else if (c == '*') {
                regex.append("[^/]*");
            } else if (c == '?') {
                regex.append("[^/]");
            } else {
                regex.append(Pattern.quote(String.valueOf(c)));
            }
        }
        return Pattern.compile(regex.toString());
    }

    /**
     * The unexpired cached file when there is one; otherwise what the remote answers to a HEAD request for
     * the path. When the remote cannot be asked (offline or unreachable) a cached copy is served even if
     * expired.
     */
    @Override
    public RepoResource getInfo(InternalRequestContext context) {
        RepoPath repoPath = new RepoPathImpl(getKey(), context.getResourcePath());
        if (isBlackedOut() || !accepts(repoPath)) {
            return new UnfoundRepoResource(repoPath, "Path not accepted by repository '" + getKey() + "'",
                    HttpStatus.SC_NOT_FOUND);
        }
        LocalCacheRepo cache = getLocalCacheRepo();
        RepoResource cached = cache == null ? null : cache.getInfo(context);
        if (cached != null && cached.isFound() && !cached.isExpired()) {
            return cached;
        }
        RepoResource stale = cached instanceof ExpiredRepoResource expired ? expired.getWrappedResource() : cached;
        boolean hasStale = stale != null && stale.isFound();
        if (isOffline()) {
            return hasStale ? stale : new UnfoundRepoResource(repoPath, "Repository '" + getKey() + "' is offline",
                    HttpStatus.SC_NOT_FOUND);
        }
        String url = getRemoteUrl(context);
        HttpHead head = new HttpHead(url);
        // The client's accepted types decide which representation (e.g. manifest type) the remote describes.
        Request request = context.getRequest();
        Enumeration<String> accepts = request == null ? null : request.getHeaderValues(HttpHeaders.ACCEPT);
        while (accepts != null && accepts.hasMoreElements()) {
            head.addHeader(HttpHeaders.ACCEPT, accepts.nextElement());
        }
        try (CloseableHttpResponse response = executeMethod(head)) {
            int status = response.getStatusLine().getStatusCode();
            if (status >= 200 && status < 300) {
                RemoteRepoResource remote = new RemoteRepoResource(toFileInfo(repoPath, response),
                        InternalRepoPathFactory.cacheRepoPath(repoPath), response.getAllHeaders(), url);
                remote.setCorrespondingCachedResource(hasStale ? stale : null);
                return remote;
            }
            log.debug("Remote '{}' answered {} for '{}'", getKey(), status, url);
            return returnUnfoundResource(repoPath, response);
        } catch (IOException e) {
            log.debug("Failed to reach the remote of '{}' at '{}': {}", getKey(), url, e.getMessage());
            return hasStale ? stale : new UnfoundRepoResource(repoPath, "Failed to reach remote: " + e.getMessage(),
                    HttpStatus.SC_NOT_FOUND);
        }
    }

    /** The remote URL of the requested path: the request's alternative URL if given, else repository URL + path. */
    public String getRemoteUrl(InternalRequestContext context) {
        Request request = context.getRequest();
        String alternative = request == null ? null : request.getParameter(ALTERNATIVE_URL_PARAM);
        if (StringUtils.isNotBlank(alternative)) {
            return alternative.startsWith("http://") || alternative.startsWith("https://") ? alternative
                    : join(getUrl(), alternative);
        }
        return join(getUrl(), context.getResourcePath());
    }

    private static String join(String base, String path) {
        return StringUtils.removeEnd(base, "/") + "/" + StringUtils.removeStart(path, "/");
    }

    /** The file info a remote's answer gives: its length, type and last-modified headers. */
    public static FileInfo toFileInfo(RepoPath repoPath, CloseableHttpResponse response) {
        FileInfo info = new FileInfo(repoPath);
        Header length = response.getFirstHeader(HttpHeaders.CONTENT_LENGTH);
        info.setSize(length == null ? -1 : Long.parseLong(length.getValue().trim()));
        Header type = response.getFirstHeader(HttpHeaders.CONTENT_TYPE);
        info.setMimeType(type == null ? null : type.getValue());
        Header modified = response.getFirstHeader(HttpHeaders.LAST_MODIFIED);
        Date date = modified == null ? null : DateUtils.parseDate(modified.getValue());
        info.setLastModified(date == null ? System.currentTimeMillis() : date.getTime());
        return info;
    }

    /** The unfound resource for a remote's non-success answer: its status and reason. */
    protected UnfoundRepoResource returnUnfoundResource(RepoPath repoPath, CloseableHttpResponse response) {
        return new UnfoundRepoResource(repoPath, response.getStatusLine().getReasonPhrase(),
                response.getStatusLine().getStatusCode());
    }

    /**
     * Sends the request to the remote with the repository's client (credentials included). A 401 with a Bearer
     * challenge is sent once more with a token the Docker addon fetches for that challenge.
     */
    public CloseableHttpResponse executeMethod(HttpRequestBase method) throws IOException {
        CloseableHttpResponse response = doExecuteMethod(method, null, null, getHttpClient());
        Header challenge = response.getFirstHeader(HttpHeaders.WWW_AUTHENTICATE);
        if (response.getStatusLine().getStatusCode() == HttpStatus.SC_UNAUTHORIZED && challenge != null
                && StringUtils.startsWithIgnoreCase(challenge.getValue(), "Bearer ")) {
            Map<String, String> params = new HashMap<>();
            Matcher matcher = CHALLENGE_PARAM.matcher(challenge.getValue());
            while (matcher.find()) {
                params.put(matcher.group(1).toLowerCase(), matcher.group(2));
            }
            String token = addonsManager.addonByType(DockerAddon.class).fetchDockerAuthToken(
                    new DockerTokenCacheKey(getKey(), params.get("realm"), params.get("service"), params.get("scope")));
            if (StringUtils.isNotBlank(token)) {
                response.close();
                method.setHeader(HttpHeaders.AUTHORIZATION, "Bearer " + token);
                response = doExecuteMethod(method, null, null, getHttpClient());
            }
        }
        return interceptResponse(response);
    }

    protected CloseableHttpResponse doExecuteMethod(HttpRequestBase method, HttpContext httpContext, RepoPath repoPath,
            CloseableHttpClient client) throws IOException {
        if (isOffline()) {
            throw new IOException("Repository '" + getKey() + "' is offline");
        }
        log.debug("Executing {} {}{}", method.getMethod(), method.getURI(), repoPath == null ? "" : " for " + repoPath);
        return client.execute(method, httpContext);
    }

    /** Sees every remote response before the caller; passes it on as is. */
    protected CloseableHttpResponse interceptResponse(CloseableHttpResponse response) {
        if (log.isTraceEnabled()) {
            log.trace("Remote '{}' responded {}", getKey(), response.getStatusLine());
        }
        return response;
    }

    private CloseableHttpClient getHttpClient() {
        if (httpClient == null) {
            synchronized (this) {
                if (httpClient == null) {
                    httpClient = createHttpClient(MAX_CONNECTIONS, true, isNeedToNormalize(), "main");
                }
            }
        }
        return httpClient;
    }

    /**
     * A pooled client for this repository's remote.
     *
     * @param withCredentials whether the client authenticates with the repository's username and password
     * @param normalizeUri    whether request URIs are normalized (e.g. "a/../b" to "b")
     * @param name            names the client in logs
     */
    protected CloseableHttpClient createHttpClient(int maxConnections, boolean withCredentials, boolean normalizeUri,
            String name) {
        PoolingHttpClientConnectionManager connectionManager = new PoolingHttpClientConnectionManager();
        connectionManager.setMaxTotal(maxConnections);
        connectionManager.setDefaultMaxPerRoute(maxConnections);
        RequestConfig requestConfig = RequestConfig.custom()
                .setConnectTimeout(CONNECT_TIMEOUT_MILLIS)
                .setSocketTimeout(SOCKET_TIMEOUT_MILLIS)
                .setNormalizeUri(normalizeUri)
                .build();
        HttpClientBuilder builder = HttpClients.custom()
                .setConnectionManager(connectionManager)
                .setDefaultRequestConfig(requestConfig);
        if (withCredentials && StringUtils.isNotBlank(getUsername())) {
            BasicCredentialsProvider credentials = new BasicCredentialsProvider();
            credentials.setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(getUsername(),
                    StringUtils.defaultString(getPassword())));
            builder.setDefaultCredentialsProvider(credentials);
            HttpRequestInterceptor interceptor = getHttpRequestInterceptor();
            if (interceptor != null) {
                builder.addInterceptorFirst(interceptor);
            }
        }
        log.debug("Created HTTP client '{}' for repository '{}'", name, getKey());
        return builder.build();
    }

    /** Preemptive basic authentication: the credentials go with every request instead of after a 401. */
    protected HttpRequestInterceptor getHttpRequestInterceptor() {
        if (StringUtils.isBlank(getUsername())) {
            return null;
        }
        String token = Base64.getEncoder().encodeToString((getUsername() + ":"
                + StringUtils.defaultString(getPassword())).getBytes(StandardCharsets.UTF_8));
        return (request, context) -> {
            if (!request.containsHeader(HttpHeaders.AUTHORIZATION)) {
                request.addHeader(HttpHeaders.AUTHORIZATION, "Basic " + token);
            }
        };
    }
}
