/*
 * Decides which Docker and OCI registry requests this authentication filter handles, then either
 * answers them directly with a Docker v2 401 challenge, answers a ping to a non-v2 repository with
 * 400, or hands them to the basic-authentication filter. acceptFilter and doFilter each classify
 * the request from its servlet path and headers: a first ping/token request, a replication storage
 * request, or a v2 resource request with no auth header. Challenge responses carry a token realm
 * URL built from override headers, forwarded headers or the servlet's own URL. init must run
 * before doFilter, getLoginIdentifier or getCacheKey, because the delegate basic filter is looked
 * up there.
 */
package org.talleto.addon.docker.rest;

import jakarta.servlet.FilterChain;
import jakarta.servlet.FilterConfig;
import jakarta.servlet.ServletContext;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.ws.rs.core.Response;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.talleto.api.context.ArtifactoryContext;
import org.talleto.api.context.ContextHelper;
import org.talleto.api.security.SecurityService;
import org.talleto.authentication.ArtifactoryAuthenticationFilter;
import org.talleto.authentication.ArtifactoryAuthenticationType;
import org.talleto.authentication.ArtifactoryBasicAuthenticationFilter;
import org.talleto.authentication.AuthenticationFilterUtils;
import org.talleto.model.LocalConfig;
import org.talleto.model.RepoConfig;
import org.talleto.repo.packagetype.DockerApiVersion;
import org.talleto.repo.service.InternalRepositoryService;
import org.talleto.security.UserInfo;
import org.talleto.security.access.AccessService;
import org.talleto.util.AolUtils;
import org.talleto.util.ConfReverseProxyHelper;
import org.talleto.util.DockerPackageTypeConfigMapper;
import org.talleto.util.HttpUtils;
import org.talleto.webapp.servlet.RequestUtils;
import org.jfrog.client.util.PathUtils;
import org.jfrog.repomd.docker.v2.rest.DockerAuthInfo;
import org.jfrog.repomd.docker.v2.rest.DockerV2AuthUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.Authentication;

/**
 * Docker authenticating filter
 */
public class DockerV2AuthenticationFilter implements ArtifactoryAuthenticationFilter {
    private static final Logger log = LoggerFactory.getLogger(DockerV2AuthenticationFilter.class);

    /**
     * Captures the first path segment after "/api/storage/" when a slash follows it, e.g.
     * "/api/storage/docker-local/x" yields "docker-local"; find() means the text may appear
     * anywhere in the path.
     */
    private static final Pattern REPL_PATH_PATTERN = Pattern.compile("\\/api\\/storage\\/([^/]+)\\/");

    /**
     * Set in init from the application context and null before that; every request needing real
     * credential checking is passed to it.
     */
    private ArtifactoryBasicAuthenticationFilter basicFilter;

    @Autowired
    private InternalRepositoryService repoService;
    @Autowired
    private SecurityService securityService;
    @Autowired
    private AccessService accessService;


    /**
     * Used both as the prefix stripped in getRepoKey (without its leading slash) and as the
     * segment in built token URLs, so overriding it changes both.
     */
    protected String getURI() {
        return "/api/docker/";
    }

    /**
     * Determines whether this filter can accept and handle the request. It accepts docker/oci endpoint requests that
     * are a first (ping/token) request, carry a Basic credentials header or are a v2 resource request without any auth
     * header, as well as unauthenticated docker v2 replication requests when anonymous access is disabled.
     *
     * @param request will extract authorization header from this request
     * @return Whether filter can accept this request.
     */
    @Override
    public boolean acceptFilter(ServletRequest request) {
        //Skip auth in case one of the other filters has requested to skip it.
        HttpServletRequest servletRequest = (HttpServletRequest) request;
        log.trace("DockerV2AuthenticationFilter path: {}", RequestUtils.getServletPathFromRequest(servletRequest));
        // Requests already claimed by SSO or the props filter are refused here so those filters
        // handle them instead.
        if (AuthenticationFilterUtils.isAcceptSsoFilter(servletRequest, securityService.isHttpSsoProxied(),
                securityService.getHttpSsoRemoteUserRequestVariable()) ||
                AuthenticationFilterUtils.isAcceptedByPropsFilter(servletRequest)) {
            return false;
        }
        // Returns true if the request is a Basic Auth.
        boolean basicAuthHeaderPresent = RequestUtils.isBasicAuthHeaderPresent(servletRequest);
        boolean anyAuthHeaderPresent = AuthenticationFilterUtils.isAuthHeaderPresent(servletRequest);
        // The endpoint match gates only the first branch below; replication requests under
        // "/api/storage/" can be accepted without it.
        boolean isEndPointMatches = RequestUtils.matchPkgEndpoint(servletRequest, "/api/docker/") ||
                RequestUtils.matchPkgEndpoint(servletRequest, "/api/oci/");
        boolean dockerV2FirstRequest = isDockerV2FirstRequest(request);
        boolean dockerV2ReplicationRequest = dockerV2ReplicationRequest(request);
        // The library derives the auth info from the path alone; it decides whether the path is a
        // v2 resource endpoint.
        DockerAuthInfo dockerV2AuthInfo = getDockerV2EndpointAuthInfo(servletRequest);
        boolean dockerV2ResourceEndpointNoAuth = isDockerV2ResourceEndpointNoAuth(servletRequest, dockerV2AuthInfo);
        log.trace("isEndPointMatches: {}; anyAuthHeaderPresent: {}; isDockerV2FirstRequest: {}; basicAuthHeaderPresent: {}; dockerV2ResourceEndpointNoAuth: {}; dockerV2ReplicationRequest: {}" ,
                isEndPointMatches,anyAuthHeaderPresent,dockerV2FirstRequest,basicAuthHeaderPresent,dockerV2ResourceEndpointNoAuth,dockerV2ReplicationRequest);
        // For example, GET "/api/docker/myrepo/v2/" with no headers counts as a first request and
        // is accepted.
        if (isEndPointMatches && (dockerV2ResourceEndpointNoAuth || dockerV2FirstRequest || basicAuthHeaderPresent)) {
            return true;
        }
        // A replication request is taken only when it has no auth header at all and anonymous
        // access is off; otherwise it is left to other filters.
        return dockerV2ReplicationRequest && !anyAuthHeaderPresent && !securityService.isAnonAccessEnabled();
    }

    /**
     * True only when the path holds "/api/storage/<key>/" and that key names a repository passing
     * isDockerApiV2ValidRepo; a path with no match gives a null key and false.
     */
    private boolean dockerV2ReplicationRequest(ServletRequest request) {
        String path = RequestUtils.getServletPathFromRequest((HttpServletRequest) request);
        String repoKey = extractRepoKeyFromV2ReplicationRequestPath(path);
        return isDockerApiV2ValidRepo(repoKey);
    }

    /**
     * A first request carries no bearer token and targets a ping or token URI.
     */
    private boolean isDockerV2FirstRequest(ServletRequest request) {
        HttpServletRequest servletRequest = (HttpServletRequest) request;
        boolean isBearerHeaderNoPresent = AuthenticationFilterUtils.getTokenKeyValueFromHeader(servletRequest) == null;
        return isBearerHeaderNoPresent && isDockerV2FirstResponseUri(request);
    }

    private boolean isDockerV2FirstResponseUri(ServletRequest request) {
        // Since && binds tighter than ||, this is either an anonymous GET ping, or a Basic-auth
        // request to a ping URI or to a URI ending in "/v2/token"; the token check reads the full
        // request URI, the ping check the servlet path.
        return isDockerV2AnonymousPingRequest((HttpServletRequest) request) ||
                RequestUtils.isBasicAuthHeaderPresent((HttpServletRequest) request) && (isDockerPingUri((HttpServletRequest) request)
                        || ((HttpServletRequest) request).getRequestURI().endsWith("/v2/token"));
    }

    @Override
    public boolean requiresReAuthentication(ServletRequest request, Authentication authentication) {
        // Re-authentication is asked for only on requests this filter accepts, and only when the
        // username carried by the request differs, ignoring case, from the current principal.
        if (acceptFilter(request)) {
            String authUsername = authentication.getPrincipal().toString();
            String username = RequestUtils.extractUsernameFromRequest(request);
            return !username.equalsIgnoreCase(authUsername);
        }
        return false;
    }

    @Override
    public void doFilter(ServletRequest servletRequest, ServletResponse response, FilterChain chain) throws IOException,
            ServletException {
        log.trace("Executing doFilter of DockerV2AuthenticationFilter");
        HttpServletRequest httpServletRequest = (HttpServletRequest) servletRequest;
        String path = RequestUtils.getServletPathFromRequest(httpServletRequest);
        // acceptFilter's results are not kept, so the same classification is recomputed here from
        // the request.
        DockerAuthInfo dockerV2AuthInfo = getDockerV2EndpointAuthInfo(httpServletRequest);
        boolean dockerV2ResourceEndpointNoAuth = isDockerV2ResourceEndpointNoAuth(httpServletRequest, dockerV2AuthInfo);
        boolean isDockerV2FirstRequest = isDockerV2FirstRequest(servletRequest);
        boolean dockerV2ReplicationRequest = dockerV2ReplicationRequest(servletRequest);
        // Checked before anything else, so with anonymous access disabled an anonymous requester
        // is challenged even on requests that would otherwise reach the basic filter.
        if (shouldSendChallengeForAnonymousUser(httpServletRequest)) {
            log.trace("Sending challenge for anonymous user since anon access is disabled");
            // If anon access is disabled but the user is anon then send docker v2 auth challenge response
            sendAuthChallenge((HttpServletResponse) response, httpServletRequest, path, dockerV2AuthInfo);
            return;
        }
        if (isDockerV2FirstRequest || dockerV2ReplicationRequest || dockerV2ResourceEndpointNoAuth) {
            HttpServletResponse httpServletResponse = (HttpServletResponse) response;

            // ping request to a repository that is not a docker v2 repository
            if (isDockerPingUri(httpServletRequest) && !isDockerV2Api(httpServletRequest)) {
                String repoKey = getRepoKey(path);
                String message = "Unsupported v2 repository request for '" + repoKey + "'";
                log.warn(message);
                HttpUtils.sendErrorResponse(httpServletResponse, HttpServletResponse.SC_BAD_REQUEST, message);
                return;
            }
            // A v2 resource request with no auth header gets the library-built challenge, so the
            // client retries with a token.
            if (dockerV2ResourceEndpointNoAuth) {
                log.debug("There is no auth header and its one of the dockerV2Endpoints, sending challenge");
                sendAuthChallenge(httpServletResponse, httpServletRequest, path, dockerV2AuthInfo);
                return;
            }
            // Unauthenticated replication gets a hand-built challenge whose scope grants pull and
            // push on the repository key taken from the storage path.
            if (dockerV2ReplicationRequest && !AuthenticationFilterUtils.isAuthHeaderPresent(httpServletRequest)) {
                //Replication request without authentication, so we will trigger Docker challenge.
                String repoKey = extractRepoKeyFromV2ReplicationRequestPath(path);
                sendDockerV2ReplicationAuthChallengeResponse(httpServletRequest, httpServletResponse, repoKey);
                return;
            }
            // Remaining cases, such as a first request with Basic credentials or an anonymous ping
            // when anonymous access is on, are authenticated by the basic filter.
            basicFilter.doFilter(servletRequest, response, chain);
        } else if (RequestUtils.isBasicAuthHeaderPresent(httpServletRequest)) {
            basicFilter.doFilter(servletRequest, response, chain);
        }
    }

    // When anon access is disabled but the user is anon send docker v2 auth challenge response
    private boolean shouldSendChallengeForAnonymousUser(HttpServletRequest request) {
        String requestUser = RequestUtils.extractUsernameFromRequest(request);
        return !securityService.isAnonAccessEnabled() && UserInfo.isAnonymous(requestUser);
    }

    private void sendAuthChallenge(HttpServletResponse response, HttpServletRequest httpServletRequest, String path,
                                   DockerAuthInfo dockerAuthInfo) throws IOException {
        // For example, a path "/api/docker/myrepo/v2/" with no override or forwarded headers gives
        // "<servlet context url>/api/docker/myrepo/v2/token".
        String tokenUrl = getServletContextUrl(httpServletRequest, getRepoKey(path)) + "/token";
        String registryService = StringUtils.substringBetween(tokenUrl, "//", "/");
        String methodType = httpServletRequest.getMethod();
        // The library may return null, which sendUnauthorizedResponse answers with a generic 401.
        Response customResponse = DockerV2AuthUtil.getUnauthorizedErrorResponse(dockerAuthInfo, methodType, tokenUrl, registryService);
        sendUnauthorizedResponse(response, customResponse);
    }

    private String getRepoKey(String path) {
        // Example: "/api/docker/myrepo/v2/_catalog" gives "myrepo"; an "/api/oci/..." path, or one
        // lacking "/v2", gives null because a marker is missing.
        return StringUtils.substringBetween(path, getURI().substring(1), "/v2");
    }

    private void sendUnauthorizedResponse(HttpServletResponse original, Response newResponse) throws IOException {
        // Added before branching so both the generic and the custom 401 carry the registry API
        // version header.
        original.addHeader("Docker-Distribution-Api-Version", "registry/2.0");
        // This assumes the WWW-Authenticate metadata is present whenever newResponse is
        // non-null. Only the first challenge value is copied.
        if (newResponse == null || newResponse.getMetadata().get("WWW-Authenticate").isEmpty()) {
            // could not generate a custom docker authenticate challenge - send a simple 401 response
            log.debug("Couldn't generate custom Docker authenticate challenge. Sending generic challenge.");
            HttpUtils.sendErrorResponse(original,
                    HttpServletResponse.SC_UNAUTHORIZED, "Unauthorized");
            return;
        }
        // The custom response's status, first WWW-Authenticate value and entity text plus a
        // newline are copied onto the servlet response as JSON.
        original.setContentType("application/json");
        original.setStatus(newResponse.getStatus());
        String authValue = newResponse.getMetadata().get("WWW-Authenticate").get(0).toString();
        original.addHeader("WWW-Authenticate", authValue);
        original.getWriter().write(newResponse.getEntity().toString() + "\n");
    }

    private boolean isDockerV2ResourceEndpointNoAuth(HttpServletRequest servletRequest, DockerAuthInfo dockerAuthInfo) {
        boolean authHeaderPresent = AuthenticationFilterUtils.isAuthHeaderPresent(servletRequest);
        // Any auth header, bearer or basic, stops a resource request from counting as
        // unauthenticated.
        boolean isDockerV2ResourceEndpoint = dockerAuthInfo.isV2Resource();
        return isDockerV2ResourceEndpoint && !authHeaderPresent;
    }

    private DockerAuthInfo getDockerV2EndpointAuthInfo(HttpServletRequest servletRequest) {
        String path = RequestUtils.getServletPathFromRequest(servletRequest);
        return DockerV2AuthUtil.getDockerV2ResourceEndpointInfo(path);
    }

    /**
     * Returns null when the path holds no storage segment, which isDockerApiV2ValidRepo treats as
     * false.
     */
    private String extractRepoKeyFromV2ReplicationRequestPath(String path) {
        Matcher matcher = REPL_PATH_PATTERN.matcher(path);
        if (matcher.find()) {
            return matcher.group(1);
        }
        return null;
    }

    private void sendDockerV2ReplicationAuthChallengeResponse(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse, String repoKey) throws IOException {
        String servletContextUrl = getServletContextUrl(httpServletRequest, repoKey);
        String service = StringUtils.substringBetween(servletContextUrl, "//", "/");
        httpServletResponse.addHeader("Docker-Distribution-Api-Version",
                "registry/2.0");
        httpServletResponse.addHeader("WWW-Authenticate", "Bearer realm=\"" + servletContextUrl + "/token" + "\"," +
                "service=\"" + service + "\"," + "scope=\"repository:" + repoKey + ":pull,push\"");
        HttpUtils.sendErrorResponse(httpServletResponse,
                HttpServletResponse.SC_UNAUTHORIZED, "Unauthorized");
    }

    /**
     * Precedence: the JFrog override header, then the Artifactory override header, then forwarded
     * headers, then the servlet's own context URL.
     */
    private String getServletContextUrl(HttpServletRequest servletRequest, String repoKey) {
        //Override base URL header, might be null
        String servletContextUrl = servletRequest.getHeader("X-JFrog-Override-Base-Url");
        if (servletContextUrl != null) {
            return PathUtils.addTrailingSlash(servletContextUrl) + PathUtils.trimSlashes(ContextHelper.get().getContextPath()) +
                    getURI() + repoKey + "/v2";
        }
        servletContextUrl = servletRequest.getHeader("X-Artifactory-Override-Base-Url");
        if (servletContextUrl != null) {
            // This header is concatenated as is, so a trailing slash on it leaves a doubled slash
            // before "api".
            return servletContextUrl + getURI() + repoKey + "/v2";
        }
        String urlFromHeaders = constructContextUrlFromHeaders(servletRequest);
        // A forwarded-header URL has no repository key or API prefix, so token URLs built from it
        // end in "/v2/token" directly under the host.
        if (urlFromHeaders != null) {
            return urlFromHeaders;
        }
        return HttpUtils.getServletContextUrl(servletRequest) + getURI() + repoKey +
                "/v2";
    }

    /**
     * When a forwarded host is present, the result has no context path or repo key. Without
     * X-Forwarded-Proto the result is null, so the servlet's own URL is used.
     */
    private String constructContextUrlFromHeaders(HttpServletRequest servletRequest) {
        String scheme = servletRequest.getHeader("X-Forwarded-Proto");
        String forwardedHost = servletRequest.getHeader("X-Forwarded-Host");
        // When a forwarded host is given, X-Forwarded-Port is ignored; the host is expected to
        // carry any port.
        if (StringUtils.isNotBlank(forwardedHost) && StringUtils.isNotBlank(scheme)) {
            return scheme + "://" + forwardedHost + "/v2";
        }
        String host = servletRequest.getServerName();
        String port = servletRequest.getHeader("X-Forwarded-Port");
        // The server name is used only when no forwarded host is given, and a missing scheme
        // always yields null.
        if (StringUtils.isBlank(scheme) || StringUtils.isBlank(host)) {
            return null;
        }
        if (StringUtils.isNotBlank(port) && !HttpUtils.isImplicitPort(port)) {
            return scheme + "://" + host + ":" + port + "/v2";
        }
        return scheme + "://" + host + "/v2";
    }

    @Override
    public String getLoginIdentifier(ServletRequest servletRequest) {
        // Login identifiers and cache keys come from the basic filter, so init must have set it.
        return basicFilter.getLoginIdentifier(servletRequest);
    }

    @Override
    public String getCacheKey(ServletRequest request) {
        return basicFilter.getCacheKey(request);
    }

    @Override
    public void init(FilterConfig filterConfig) {
        ServletContext servletContext = filterConfig.getServletContext();
        ArtifactoryContext context = RequestUtils.getArtifactoryContext(servletContext);
        // The delegate is taken from the application context rather than injected, since this
        // filter is set up through the servlet FilterConfig.
        this.basicFilter = context.beanForType(ArtifactoryBasicAuthenticationFilter.class);
    }

    @Override
    public void destroy() {
    }

    private boolean isDockerV2AnonymousPingRequest(HttpServletRequest request) {
        // Only GET counts, so a HEAD ping without credentials is not treated as an anonymous ping.
        if (!"GET".equals(request.getMethod())) {
            return false;
        }

        if (RequestUtils.isBasicAuthHeaderPresent(request)) {
            return false;
        }

        return isDockerPingUri(request);
    }

    private boolean isDockerPingUri(HttpServletRequest request) {
        String path = RequestUtils.getServletPathFromRequest(request);
        // E.g. "/api/oci/r/v2/" matches, while "/api/docker/r/v2" without its trailing slash does
        // not.
        return ((StringUtils.startsWith(path, "/api/oci/") ||
                StringUtils.startsWith(path, getURI())) &&
                StringUtils.endsWith(path, "/v2/"));
    }

    private boolean isDockerV2Api(HttpServletRequest request) {
        String path = RequestUtils.getServletPathFromRequest(request);
        String repoKey = getRepoKey(path);
        // With no repo key in the path and a reverse proxy configured, or when skipDockerDns is
        // set, the answer depends only on whether the proxy method uses a repo path prefix.
        if ((StringUtils.isBlank(repoKey) && ConfReverseProxyHelper.getReverseProxyDescriptor() != null) ||
                AolUtils.skipDockerDns()) {
            return ConfReverseProxyHelper.getReverseProxyMethod().isRepoPathPrefix();
        }
        // OCI ping paths give a null key here, so without a reverse-proxy descriptor they are
        // rejected with 400.
        return isDockerApiV2ValidRepo(repoKey);
    }

    private boolean isDockerApiV2ValidRepo(String repoKey) {
        // A null key or a key with no repository config gives false.
        if (repoKey != null) {
            RepoConfig repoConfig = repoService.getRepositoryConfigByKey(repoKey);
            if (repoConfig != null) {
                return isDockerApiV2ValidRepo(repoConfig);
            }
        }
        return false;
    }

    // Docker group repository that is either not local or configured with docker API v2
    private boolean isDockerApiV2ValidRepo(RepoConfig repoConfig) {
        // The package type must be in the Docker group; then either the mapped config says API V2
        // or the config is not local, so remote and virtual repositories pass whatever API version
        // they map to.
        return repoConfig.getPackageType().isDockerGroup() &&
                (DockerPackageTypeConfigMapper.INSTANCE.map(repoConfig.getPackageTypeConfig()).
                        getDockerApiVersion().equals(DockerApiVersion.V2) || !(repoConfig instanceof LocalConfig));
    }

    @Override
    public ArtifactoryAuthenticationType getType() {
        return ArtifactoryAuthenticationType.DOCKER_V2_AUTH;
    }
}
