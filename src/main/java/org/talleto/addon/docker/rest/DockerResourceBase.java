/*
 * Serves Docker and OCI registry endpoints under a repository key. For v1 and v2 paths it returns
 * registry sub-resources, choosing the v2 handler by whether the repository is local, remote or
 * virtual. It also returns auth JSON and tokens, runs image promotion, deletion and migration,
 * rebuilds index files, and serves raw file HEAD/GET for replication. Per-request context (URI
 * info, headers, servlet request) is read next to Spring beans for repository config,
 * authorization and downloads. Promotion requests pass through validateInput, which calls
 * isEnableDockerSupport on both repositories. Docker-library exceptions are then mapped to REST
 * exceptions, and several paths record the repository's package type in CurrentActivity first.
 */
package org.talleto.addon.docker.rest;

import io.netty.util.internal.StringUtil;

import jakarta.annotation.security.RolesAllowed;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.HEAD;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.HttpHeaders;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.UriInfo;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.NoArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpStatus;
import org.talleto.activity.ActivityDetails;
import org.talleto.activity.CurrentActivity;
import org.talleto.addon.AddonsManager;
import org.talleto.addon.analytics.AnalyticsAddon;
import org.talleto.addon.docker.DockerAddon;
import org.talleto.addon.docker.DockerService;
import org.talleto.addon.docker.DockerV2Promotion;
import org.talleto.addon.docker.indexer.CatalogIndexWorkItem;
import org.talleto.addon.docker.indexer.TagsListIndexWorkItem;
import org.talleto.addon.docker.repomd.DockerAnalyticsProvider;
import org.talleto.addon.docker.repomd.DockerArtifactoryService;
import org.talleto.addon.docker.repomd.DockerPackageWorkContext;
import org.talleto.addon.docker.rest.json.DockerAuthenticationJson;
import org.talleto.addon.docker.rest.v2.DockerV2RemoteRepoHandler;
import org.talleto.addon.docker.rest.v2.DockerV2RepositoryTypeHelper;
import org.talleto.addon.docker.rest.v2.promotion.DockerV2Promoter;
import org.talleto.addon.docker.rest.v2.repo.virtual.DockerV2VirtualRepoHandler;
import org.talleto.addon.docker.util.DockerArtifactoryServiceFactory;
import org.talleto.addon.docker.util.v2.DockerUtil;
import org.talleto.addon.onboarding.OnBoardingAddon;
import org.talleto.api.context.ContextHelper;
import org.talleto.api.repo.RepositoryService;
import org.talleto.api.repo.exception.FileExpectedException;
import org.talleto.api.request.DownloadService;
import org.talleto.api.request.InternalArtifactoryRequest;
import org.talleto.api.request.JerseyArtifactoryResponse;
import org.talleto.api.rest.restmodel.JsonUtil;
import org.talleto.api.security.AuthorizationService;
import org.talleto.common.ConstantValues;
import org.talleto.descriptor.repo.RepoType;
import org.talleto.model.LocalConfig;
import org.talleto.model.RepoConfig;
import org.talleto.repo.InternalRepoPathFactory;
import org.talleto.repo.RepoPath;
import org.talleto.repo.RepoPathFactory;
import org.talleto.repo.packagetype.DockerApiVersion;
import org.talleto.rest.common.exception.UnauthorizedException;
import org.talleto.rest.exception.AuthorizationRestException;
import org.talleto.rest.exception.BadRequestException;
import org.talleto.rest.exception.ForbiddenException;
import org.talleto.rest.exception.NotFoundException;
import org.talleto.security.AuthenticationHelper;
import org.talleto.security.InternalSecurityService;
import org.talleto.security.UserInfo;
import org.talleto.security.props.auth.PropsAuthenticationToken;
import org.talleto.security.props.auth.model.AuthenticationModel;
import org.talleto.security.props.auth.model.OauthDockerErrorModel;
import org.talleto.security.props.auth.model.OauthErrorModel;
import org.talleto.security.props.auth.model.OauthModel;
import org.talleto.security.providermgr.DockerCacheKey;
import org.talleto.security.token.ArtifactoryTokenProvider;
import org.talleto.storage.security.service.UserGroupStoreService;
import org.talleto.util.DockerPackageTypeConfigMapper;
import org.talleto.util.HttpUtils;
import org.talleto.util.SecurityUtils;
import org.jfrog.repomd.Artifact;
import org.jfrog.repomd.docker.exception.DockerAuthorizationException;
import org.jfrog.repomd.docker.exception.DockerBadRequestException;
import org.jfrog.repomd.docker.exception.DockerNotFoundException;
import org.jfrog.repomd.docker.manifest.ManifestType;
import org.jfrog.repomd.docker.model.DockerPromotion;
import org.jfrog.repomd.docker.rest.DockerSubResource;
import org.jfrog.repomd.docker.util.DockerBaseHelper;
import org.jfrog.repomd.docker.util.DockerPromotionHelper;
import org.jfrog.repomd.docker.util.DockerSchemaUtils;
import org.jfrog.repomd.docker.util.DockerUtils;
import org.jfrog.repomd.docker.v2.migration.DockerMigration;
import org.jfrog.repomd.docker.v2.rest.DockerV2Resource;
import org.jfrog.repomd.docker.v2.rest.handler.DockerV2LocalRepoHandler;
import org.jfrog.repomd.docker.v2.rest.handler.DockerV2RepoHandler;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.authentication.AuthenticationDetailsSource;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.web.authentication.WebAuthenticationDetailsSource;

/**
 * The class-wide role restriction admits admin and user; migrate narrows it to admin only.
 */
@AllArgsConstructor
@NoArgsConstructor
@Slf4j
@RolesAllowed({"admin","user"})
public class DockerResourceBase {

    // Read by getToken for the optional "account" query parameter.
    @Context
    UriInfo uriInfo;

    // Handed to the v1 sub-resource and to each v2 handler, and read by getHost for the Host
    // header.
    @Context
    private HttpHeaders httpHeaders;

    // Supplies the Authorization header, the dockerRepoPath attribute, the base URL for virtual
    // handlers and the web authentication details.
    @Context
    protected HttpServletRequest servletRequest;

    @Autowired
    private UserGroupStoreService userGroupStoreService;
    @Autowired
    private AuthorizationService authorizationService;
    @Autowired
    private InternalSecurityService securityService;
    @Autowired
    private DownloadService downloadService;
    @Autowired
    private RepositoryService repoService;
    @Autowired
    private AddonsManager addonsManager;
    @Autowired
    private DockerService dockerService;
    @Autowired
    private DockerV2RepositoryTypeHelper typeHelper;
    @Autowired
    private DockerArtifactoryServiceFactory dockerArtifactoryServiceFactory;
    // The repository types credited in analytics each time a token is issued; Set.of rejects
    // duplicates and gives no fixed iteration order.
    private static final Set<RepoType> ociTypes = Set.of(RepoType.Docker, RepoType.OCI, RepoType.HelmOCI);


    // Sub-resource locator: with no HTTP method annotation, JAX-RS hands the rest of the path to
    // the returned DockerSubResource. The blackout check runs first. A repository that is not
    // local or federated, not in the Docker group, or set to another API version gets a 400.
    @Path("{repoKey}/v1")
    public DockerSubResource handleV1(@PathParam("repoKey") String repoKey) {
        typeHelper.validateRepoIsNotBlackedOut(repoKey);
        if (!isEnableDockerSupport(repoKey, DockerApiVersion.V1)) {
            final String message = "Unsupported v1 repository request for '" + repoKey + "'";
            log.warn(message);
            throw new BadRequestException(message);
        }
        return new DockerSubResource(dockerArtifactoryServiceFactory.createDockerArtifactoryService(repoKey),
                httpHeaders, servletRequest);
    }

    @Path("{repoKey}/v2")
    public DockerV2Resource handleV2(@PathParam("repoKey") String repoKey) {
        final DockerV2RepoHandler handler;
        final RepoType type;

        typeHelper.validateRepoIsNotBlackedOut(repoKey);

        // Only local repositories go through the API-version check; remote and virtual
        // repositories need only match their type helper branch.
        if (typeHelper.isLocal(repoKey)) {
            if (!isEnableDockerSupport(repoKey, DockerApiVersion.V2)) {
                final String message = "Unsupported v2 repository request for '" + repoKey + "'";
                log.warn(message);
                throw new BadRequestException(message);
            }
            handler = new DockerV2LocalRepoHandler(
                    dockerArtifactoryServiceFactory.createDockerArtifactoryService(repoKey), httpHeaders);
            type = typeHelper.getLocalRepoType(repoKey);
        } else if (typeHelper.isRemote(repoKey)) {
            handler = new DockerV2RemoteRepoHandler(repoKey, httpHeaders);
            type = typeHelper.getRemoteRepoType(repoKey);
        } else if (typeHelper.isVirtual(repoKey)) {
            // The virtual handler also gets the base URL computed from the current servlet
            // request.
            handler = new DockerV2VirtualRepoHandler<>(
                    repoKey, httpHeaders, HttpUtils.getArtifactoryBaseUrl(servletRequest));
            type = typeHelper.getVirtualRepoType(repoKey);
        } else {
            log.warn("Unsupported v2 repository request for '{}'", repoKey);
            return null;
        }

        final boolean isDockerRequest;
        // Pattern matching with instanceof is false for a missing attribute or a non-Boolean
        // value, so only a Boolean true sets the flag.
        if (servletRequest.getAttribute("dockerRepoPath") instanceof Boolean dockerRequest && dockerRequest) {
            isDockerRequest = true;
        } else {
            isDockerRequest = false;
        }

        // The package type is stored before the resource is built, so later work in this request
        // sees it.
        setCurrentActivity(type);
        // Helm OCI repositories are reported to analytics as Helm; every other type is passed
        // through unchanged, and the raw type string goes in as a separate argument.
        return new DockerV2Resource(handler,
                new DockerAnalyticsProvider(
                        addonsManager.addonByType(OnBoardingAddon.class),
                        addonsManager.addonByType(AnalyticsAddon.class),
                        repoKey,
                        type.isHelmOci() ? RepoType.Helm : type), isDockerRequest, type.getType());
    }

    /**
     * "Authenticate" docker web requests
     * Echoes the authenticated user's basic authentication credentials back in json format, Base64 encoded and
     * keyed by the request host, for use by the Docker family of clients in subsequent http requests
     *
     * @param repoKey repository key e.g: docker-local
     * @return Response
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("{repoKey}/{version: v1|v2}/auth")
    @ActivityDetails(group = "auth")
    public Response auth(@PathParam("repoKey") String repoKey) {
        // The repository key and version segment only route the request; the response depends
        // solely on the current authentication.
        return getAuthenticationJson();
    }

    // Gets a token from the token provider, keyed by account, raw Authorization header, repository
    // and request details. A caller the code treats as anonymous gets 401 unless anonymous access
    // is enabled. The status follows the returned model: error models carry their own code,
    // anything else is 200.
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("{repoKey}/{version: v1|v2}/token")
    @ActivityDetails(group = "auth")
    public Response getToken(@PathParam("repoKey") String repoKey) {
        String authHeader = servletRequest.getHeader("Authorization");
        Response.ResponseBuilder responseBuilder = Response.ok();
        String account = uriInfo.getQueryParameters().getFirst("account");

        // A missing or blank account, such as "?account=", falls back to "anonymous".
        if (StringUtils.isBlank(account)) {
            account = "anonymous";
        }
        Authentication currentAuthentication = SecurityContextHolder.getContext().getAuthentication();
        // With no authentication in the security context the client id is null; that null is what
        // goes to the anonymity check and to analytics.
        String clientId = currentAuthentication == null ? null : currentAuthentication.getName();
        if (UserInfo.isAnonymous(clientId) && !securityService.isAnonAccessEnabled()) {
            throw new UnauthorizedException("Authentication is required");
        }
        AuthenticationDetailsSource<HttpServletRequest, ?> authenticationDetailsSource =
                new WebAuthenticationDetailsSource();
        authenticationDetailsSource.buildDetails(servletRequest);

        // The cache key holds the details source object itself, next to the account, header and
        // repository key; the provider is fetched from the application context instead of being
        // injected.
        DockerCacheKey cacheParameter =
                new DockerCacheKey(account, authHeader, repoKey, authenticationDetailsSource);
        ArtifactoryTokenProvider artifactoryTokenProvider =
                ContextHelper.get().beanForType(ArtifactoryTokenProvider.class);
        Object responseJson = artifactoryTokenProvider.getToken(cacheParameter);
        //Clear iat (issuedAt) on issued tokens
        if (responseJson instanceof AuthenticationModel authToken) {
            authToken.setIssuedAt(null);
        } else if (responseJson instanceof OauthErrorModel oauthError) {
            responseJson = new OauthDockerErrorModel(oauthError.getStatusCode(), oauthError.getInternalErrorMsg());
        }

        // The cast assumes the provider result, or its replacement above, is an OauthModel; any
        // other type throws ClassCastException here.
        updateStatusCode(responseBuilder, (OauthModel) responseJson);
        String jsonString = JsonUtil.jsonToString(responseJson);

        //Register the user that created this token
        AnalyticsAddon analyticsAddon = addonsManager.addonByType(AnalyticsAddon.class);
        // One token request records a token creation for each of the three OCI types, all under
        // the same client id.
        ociTypes.forEach(type -> analyticsAddon.userCreatedToken(type, clientId));
        return responseBuilder.entity(jsonString).build();
    }

    // OauthErrorModel is tested first. In getToken such errors have already been converted, so the
    // OauthDockerErrorModel branch is the one reached there.
    private void updateStatusCode(Response.ResponseBuilder responseBuilder, OauthModel json) {
        if (json instanceof OauthErrorModel) {
            responseBuilder.status(((OauthErrorModel) json).getStatusCode());
        } else if (json instanceof OauthDockerErrorModel) {
            responseBuilder.status(((OauthDockerErrorModel) json).getStatusCode());
        } else {
            responseBuilder.status(HttpStatus.SC_OK);
        }
    }

    /**
     * API for Docker V1 promotion
     */
    @POST
    @Produces(MediaType.APPLICATION_JSON)
    @Path("{repoKey}/v1/promote")
    public Response promote(@PathParam("repoKey") String repoKey, DockerPromotion dockerPromotion) throws IOException {

        // Validation runs before either repository service is built. For this endpoint both
        // repositories must be local or federated Docker-group repositories set to v1.
        validateInput(repoKey, dockerPromotion, DockerApiVersion.V1);
        DockerArtifactoryService fromRepo = dockerArtifactoryServiceFactory.createDockerArtifactoryService(repoKey);
        DockerArtifactoryService toRepo =
                dockerArtifactoryServiceFactory.createDockerArtifactoryService(dockerPromotion.targetRepo);

        // Catch clauses are matched in order, so the Docker-specific exceptions win over the
        // generic RuntimeException handler. Runtime errors whose message begins with
        // "Unauthorized:" become authorization errors; all others are rethrown unchanged.
        try {
            new DockerPromotionHelper(fromRepo, toRepo, dockerPromotion).promote();
        } catch (DockerNotFoundException nfe) {
            log.trace("Docker not found", nfe);
            throw new NotFoundException(nfe.getMessage());
        } catch (DockerBadRequestException bre) {
            log.trace("Docker bad request", bre);
            throw new BadRequestException(bre.getMessage());
        } catch (DockerAuthorizationException dae) {
            throw new AuthorizationRestException(dae.getMessage());
        } catch (RuntimeException re) {
            if (StringUtils.startsWith(re.getMessage(), "Unauthorized:")) {
                throw new AuthorizationRestException(re.getMessage());
            }
            throw re;
        }

        return Response.ok("Promotion ended successfully").build();
    }

    /**
     * API To handle delete docker v2 image
     */
    @DELETE
    @Produces(MediaType.TEXT_PLAIN)
    @Path("{repoKey}/v2/delete")
    public Response delete(@PathParam("repoKey") String repoKey, DockerPromotion dockerPromotion) {
        // The key is cleaned before any other use, so the activity lookup, validation, log and
        // promotion all see the same cleaned value.
        repoKey = SecurityUtils.removeIllegalChars(repoKey);
        setCurrentActivity(repoKey);
        // Repository key, tag and image name must all be non-blank, or the request ends with a 400
        // "Missing parameters".
        validateDeleteInput(repoKey, dockerPromotion);

        // DELETE is passed to the factory and then set again explicitly on the object it returns.
        final DockerV2Promotion dockerV2Promotion = DockerV2Promoter.getDockerV2Promotion(dockerPromotion,
                DockerV2Promotion.EventType.DELETE);
        dockerV2Promotion.setAction(DockerV2Promotion.EventType.DELETE);

        log.info("Starting deletion of image {} from repository {} tag {}",
                dockerPromotion.dockerRepository, repoKey, dockerPromotion.tag);

        return getResponse(repoKey, dockerV2Promotion);
    }

    /**
     * API for Docker V2 promotion
     */
    @POST
    @Produces(MediaType.TEXT_PLAIN)
    @Path("{repoKey}/v2/promote")
    public Response promoteV2(@PathParam("repoKey") String repoKey, DockerPromotion dockerPromotion)  {
        // The cleaned key is what validateInput compares against targetRepo in its same-repository
        // check.
        repoKey = SecurityUtils.removeIllegalChars(repoKey);
        setCurrentActivity(repoKey);
        validateInput(repoKey, dockerPromotion, DockerApiVersion.V2);
        // The copy flag picks COPY; when it is false the promotion is a MOVE.
        DockerV2Promotion dockerV2Promotion =
                DockerV2Promoter.getDockerV2Promotion(dockerPromotion, (dockerPromotion.copy ?
                        DockerV2Promotion.EventType.COPY : DockerV2Promotion.EventType.MOVE));
        return getResponse(repoKey, dockerV2Promotion);
    }

    // Runs the promotion or deletion through the Docker addon and maps its exceptions the same way
    // as v1 promotion. A partial success, where not every source artifact could be deleted,
    // returns 206 with a message naming the repository, image and tag. Otherwise it returns 200
    // with "Deletion" for delete events and "Promotion ended successfully" for the rest.
    private Response getResponse(final String repoKey, final DockerV2Promotion dockerV2Promotion) {
        try {
            final DockerAddon dockerAddon = addonsManager.addonByType(DockerAddon.class);
            dockerAddon.dockerV2promote(repoKey, dockerV2Promotion);
        } catch (DockerNotFoundException nfe) {
            log.trace("Docker not found", nfe);
            throw new NotFoundException(nfe.getMessage());
        } catch (DockerAuthorizationException dae) {
            throw new AuthorizationRestException(dae.getMessage());
        } catch (RuntimeException re) {
            if (StringUtils.startsWith(re.getMessage(), "Unauthorized:")) {
                throw new AuthorizationRestException(re.getMessage());
            }
            throw re;
        }

        if (dockerV2Promotion.isPartialSuccess()) {
            return Response.status(HttpStatus.SC_PARTIAL_CONTENT)
                    .entity(String.format("Promotion executed successfully; however, there were not enough permissions to " +
                            "delete all artifacts under '%s/%s/%s'.", repoKey, dockerV2Promotion.getDockerRepository(),
                            dockerV2Promotion.getTag()))
                    .build();
        }

        return Response.ok(dockerV2Promotion.isDelete() ? "Deletion" : "Promotion ended successfully").build();
    }

    // The promotion body must be non-null: a missing body makes the field access throw
    // NullPointerException before any check.
    private void validateDeleteInput(String repoKey, DockerPromotion dockerPromotion) {
        if (StringUtils.isBlank(repoKey) || StringUtils.isBlank(dockerPromotion.tag) ||
                StringUtils.isBlank(dockerPromotion.dockerRepository)) {
            String message = "Missing parameters";
            log.warn(message);
            throw new BadRequestException(message);
        }
    }

    // Checks run in a fixed order and the first failure sets the 400 message: image name, target
    // repository, source support, target support, same repository, then re-tag rules.
    private void validateInput(String repoKey, DockerPromotion dockerPromotion, DockerApiVersion apiVersion) {
        if (StringUtils.isBlank(dockerPromotion.dockerRepository)) {
            String message = "You must provide dockerRepository name";
            log.warn(message);
            throw new BadRequestException(message);
        }

        if (StringUtils.isBlank(dockerPromotion.targetRepo)) {
            String message = "You must provide targetRepo";
            log.warn(message);
            throw new BadRequestException(message);
        }

        if (!isEnableDockerSupport(repoKey, apiVersion)) {
            String message = "Unsupported " + apiVersion + " repository request for '" + repoKey + "'";
            log.warn(message);
            throw new BadRequestException(message);
        }

        if (!isEnableDockerSupport(dockerPromotion.targetRepo, apiVersion)) {
            String message = "Unsupported " + apiVersion + " repository request for '" + dockerPromotion.targetRepo + "'";
            log.warn(message);
            throw new BadRequestException(message);
        }

        // A same-repository promotion is rejected only when no tag is given; with tag "1.0" it
        // goes on to the re-tag checks. The test here treats a whitespace-only tag as present,
        // while assertRetagRequest treats it as blank.
        if (repoKey.equals(dockerPromotion.targetRepo) && StringUtil.isNullOrEmpty(dockerPromotion.tag)) {
            String message = "Skipping promote since destination and source are the same";
            log.warn(message);
            throw new BadRequestException(message);
        }

        assertRetagRequest(repoKey, dockerPromotion);
    }

    // A re-tag is a promotion with targetTag or targetDockerRepository set. With neither set,
    // nothing more is checked. With a re-tag but no source tag the result is a 400. With a source
    // tag, the new values are validated and then the source manifest's existence and type are
    // checked. The v2 check looks only at the source, so a v1 promotion carrying re-tag fields
    // fails the first condition.
    private void assertRetagRequest(String repoKey, DockerPromotion promotion) {
        final boolean hasTargetTag = StringUtils.isNotBlank(promotion.targetTag);
        final boolean hasTargetDockerRepo = StringUtils.isNotBlank(promotion.targetDockerRepository);
        final boolean hasSourceTag = StringUtils.isNotBlank(promotion.tag);

        if ((hasTargetDockerRepo || hasTargetTag)
                && !isEnableDockerSupport(repoKey, DockerApiVersion.V2)) {
            throw new BadRequestException("Promotion with re-tag is only supported on Docker V2 repositories");
        }

        if (!hasSourceTag && (hasTargetTag || hasTargetDockerRepo)) {
            throw new BadRequestException(
                    "When 'targetTag' or 'targetDockerRepository' exists, 'tag' cannot be empty");
        } else if (hasSourceTag && (hasTargetTag || hasTargetDockerRepo)) {
            assertValidRetagValues(promotion.targetTag, promotion.targetDockerRepository);
            assertValidManifestBeforePromote(repoKey, promotion.dockerRepository, promotion.tag);
        }
    }

    // Tries manifest.json at the image/tag path, then the same path with list.manifest.json, and
    // answers 404 if neither exists. The path that was found is the one whose manifest type is
    // read. Types that are neither the new format nor a list are rejected.
    private void assertValidManifestBeforePromote(String repoKey, String sourceDockerRepository, String sourceTag) {
        String manifestPath = DockerUtils.getBlobPath(sourceDockerRepository, sourceTag, "manifest.json");
        if (!repoService.exists(InternalRepoPathFactory.create(repoKey, manifestPath))) {
            manifestPath = manifestPath.replace("manifest.json", "list.manifest.json");
            if (!repoService.exists(InternalRepoPathFactory.create(repoKey, manifestPath))) {
                throw new NotFoundException("Unable to find '" + sourceDockerRepository + "/" + sourceTag +
                        "'");
            }
        }

        DockerArtifactoryService fromRepo = dockerArtifactoryServiceFactory.createDockerArtifactoryService(repoKey);
        ManifestType manifestType = DockerSchemaUtils.getManifestType(manifestPath, fromRepo);
        if (!manifestType.isNewManifest() && !manifestType.isList()) {
            throw new BadRequestException(
                    "Promotion with re-tag is only supported on Schema 2 and OCI list/manifests");
        }
    }

    // The tag check uses the digest-filtering setting. For the repository, each "/"-separated part
    // must be lowercase letters and digits, optionally joined by a single dot, underscore or
    // hyphen.
    private void assertValidRetagValues(String targetTag, String targetDockerRepository) {
        String imageBaseRegex = "[a-z0-9]+(?:[._-][a-z0-9]+)*";

        if (StringUtils.isNotBlank(targetTag) && !DockerUtils.isValidTag(targetTag,
                ConstantValues.dockerFilterDigestsFromTagsListEnabled.getBoolean())) {
            throw new BadRequestException("'targetTag' tag value is invalid.");
        }

        if (StringUtils.isNotBlank(targetDockerRepository)) {
            // Empty tokens are kept, so "team//app" or "team/" yields an empty part, which fails
            // the pattern. "team/app.v2-x" passes, while "Team/app" and "app-" fail.
            String[] imageComponents = StringUtils.splitByWholeSeparatorPreserveAllTokens(targetDockerRepository, "/");
            for (String curr : imageComponents) {
                if (!curr.matches(imageBaseRegex)) {
                    throw new BadRequestException("'targetDockerRepository' tag value is invalid.");
                }
            }
        }
    }

    @POST
    @Produces(MediaType.TEXT_PLAIN)
    @Path("{repoKey}/v1/migrate")
    @RolesAllowed("admin")
    public Response migrate(@PathParam("repoKey") String repoKey,
            DockerMigration migration) {
        // The target must be present and differ from the source, and the source must have local or
        // federated config. The target repository itself is not looked up here.
        if (StringUtils.isBlank(migration.targetRepo)) {
            throw new BadRequestException("You must provide targetRepo");
        }
        if (StringUtils.equals(repoKey, migration.targetRepo)) {
            throw new BadRequestException("Cannot perform migration on the same repository");
        }
        if (repoService.localOrFederatedRepoConfigByKey(repoKey) == null) {
            throw new NotFoundException("Could not find docker repository '" + repoKey + "'");
        }

        DockerArtifactoryService fromRepo = dockerArtifactoryServiceFactory.createDockerArtifactoryService(repoKey);
        DockerArtifactoryService toRepo =
                dockerArtifactoryServiceFactory.createDockerArtifactoryService(migration.targetRepo);
        // Migration is only scheduled, so the 202 response is returned before any data moves.
        dockerService.requestAsyncMigration(fromRepo, toRepo, migration);
        log.info("Docker migration successfully scheduled to run for repository '{}'.", repoKey);
        return Response.status(Response.Status.ACCEPTED)
                .entity("Docker migration from repository '" + repoKey + "' to '" + migration.targetRepo + "' accepted.")
                .build();
    }

    @POST
    @Path("{repoKey}/v1/reindex{repoName: .*}")
    public Response reindex(@PathParam("repoKey") String repoKey, @PathParam("repoName") String repoName) {
        // The repoName parameter captures the path right after "reindex", with its leading slash.
        // For ".../v1/reindex/library/ubuntu" that is "/library/ubuntu", which becomes
        // "library/ubuntu". A bare ".../v1/reindex" gives an empty name.
        repoName = StringUtils.removeStart(repoName, "/");

        DockerArtifactoryService repo = dockerArtifactoryServiceFactory.createDockerArtifactoryService(repoKey);
        // No docker repository was provided in the path so reindex all images
        if (StringUtils.isBlank(repoName)) {
            log.info("Reindexing all the docker repositories under '{}'", repoKey);
            // Each "_index_images.json" file under "repositories" has its image name read from the
            // docker.repoName attribute, and that image's index is rebuilt.
            Iterable<Artifact> artifacts = repo.findArtifacts("repositories", "_index_images.json");
            for (Artifact artifact : artifacts) {
                repoName = repo.getAttribute(artifact.getPath(), "docker.repoName");
                new DockerBaseHelper().syncIndexImages(repo, repoName);
            }
        } else {
            // Only a specific repository is being indexed
            if (!repo.exists(DockerUtils.repoIndexImagesPath(repoName))) {
                throw new NotFoundException("Unable to find docker repository " + repoName);
            }
            log.info("Reindexing docker repository '{}'", repoName);
            new DockerBaseHelper().syncIndexImages(repo, repoName);
        }
        return Response.ok().build();
    }

    @POST
    @Path("{repoKey}/v2/reindex/catalog")
    @Produces(MediaType.TEXT_PLAIN)
    public Response recalculateCatalog(@PathParam("repoKey") String repoKey, @QueryParam("async")Boolean isAsync) {
        // Both runnables are only built here. recalculateIndexFile runs at most one of them, and
        // only after the permission and repository checks pass.
        final CatalogIndexWorkItem workItem = new CatalogIndexWorkItem(repoKey);

        Runnable asyncRunnable = () -> dockerService.executeAsyncCatalogIndexFromScratch(workItem);
        Runnable syncRunnable = () -> dockerService.executeSyncCatalogIndexFromScratch(workItem);
        RepoPath repoPath = RepoPathFactory.create(repoKey);

        return recalculateIndexFile(repoPath, "catalog", isAsync, asyncRunnable, syncRunnable);
    }

    @POST
    @Path("{repoKey}/v2/{imageName: .+}/reindex/tags")
    @Produces(MediaType.TEXT_PLAIN)
    public Response recalculateTags(@PathParam("repoKey") String repoKey, @PathParam("imageName") String imageName,
            @QueryParam("async")Boolean isAsync) {
        // The repository path includes the image name, so the manage-permission check in
        // recalculateIndexFile applies to that image path, not the whole repository.
        RepoPath repoPath = RepoPathFactory.create(repoKey, imageName);
        TagsListIndexWorkItem workItem = new TagsListIndexWorkItem(repoKey, imageName,
                new DockerPackageWorkContext(repoPath), true);

        Runnable asyncRunnable = () -> dockerService.executeAsyncTagsListIndex(workItem);
        Runnable syncRunnable = () -> dockerService.executeSyncTagsListIndex(workItem);

        return recalculateIndexFile(repoPath, "tags list for image " + imageName, isAsync, asyncRunnable, syncRunnable);
    }

    // Returns 403 when the caller cannot manage the path. Returns 400 when the local, federated or
    // cached config does not count as Docker v2 under DockerUtil. Only an explicit async=false
    // runs synchronously and reports "finished". A missing or true value schedules the work and
    // reports "scheduled to run". Both cases return 200.
    private Response recalculateIndexFile(RepoPath repoPath, String indexFileType, Boolean isAsync,
            Runnable asyncRunnable, Runnable syncRunnable) {
        if (!authorizationService.canManage(repoPath)) {
            throw new ForbiddenException("User has no permissions to recalculate " + indexFileType);
        }
        String repoKey = repoPath.getRepoKey();
        LocalConfig localConfig = repoService.localFederatedOrCachedRepoConfigByKey(repoKey);
        if (!DockerUtil.isDockerV2Repo(localConfig)) {
            final String message = "Unsupported v2 repository request for '" + repoKey + "'";
            throw new BadRequestException(message);
        }

        String messageBase = "Recalculating " + indexFileType + " in " + localConfig.getPackageType().getType() +
                " repository " + repoKey;

        if (isAsync != null && !isAsync) {
            messageBase = messageBase + " finished";
            syncRunnable.run();
        } else {
            messageBase = messageBase + " scheduled to run";
            asyncRunnable.run();
        }

        return Response.status(HttpStatus.SC_OK).entity(messageBase).build();
    }

    // JAX-RS prefers templates with more literal characters, so paths under "v2/replication/"
    // match the endpoints below instead of this catch-all and its GET twin.
    @HEAD
    @Path("{repoKey}/{filepath: .+}")
    @ActivityDetails(group = "download")
    public Response replicationHeadFileOld(@PathParam("repoKey") String repoKey, @PathParam("filepath") String filepath)
            throws IOException {
        return replicationResponse(repoKey, filepath, true);
    }

    @GET
    @Path("{repoKey}/{filepath: .+}")
    @ActivityDetails(group = "download")
    public Response replicationDownloadFileOld(@PathParam("repoKey") String repoKey,
            @PathParam("filepath") String filepath) throws IOException {
        return replicationResponse(repoKey, filepath, false);
    }

    @HEAD
    @Path("{repoKey}/v2/replication/{filepath: .+}")
    @ActivityDetails(group = "download")
    public Response replicationHeadFile(@PathParam("repoKey") String repoKey, @PathParam("filepath") String filepath)
            throws IOException {
        return replicationResponse(repoKey, filepath, true);
    }

    @GET
    @Path("{repoKey}/v2/replication/{filepath: .+}")
    @ActivityDetails(group = "download")
    public Response replicationDownloadFile(@PathParam("repoKey") String repoKey,
            @PathParam("filepath") String filepath) throws IOException {
        return replicationResponse(repoKey, filepath, false);
    }

    // Rejects non-Docker-group repositories, then paths that are not files. Otherwise it passes an
    // internal request to the download service, which writes into a Jersey response. The same
    // prebuilt 400 response serves both the early path check and a folder reported by the download
    // service.
    private Response replicationResponse(String repoKey, String filepath, boolean isHead) throws IOException {
        checkIsDockerRepo(repoKey);
        RepoPath fileRepoPath = RepoPathFactory.create(repoKey, filepath);
        final Response folderBadResponse = Response.status(HttpStatus.SC_BAD_REQUEST).entity("Bad Path: " +
                "Expected path to file, got:" + filepath).build();
        if (!fileRepoPath.isFile()) {
            return folderBadResponse;
        }
        // The anonymous subclass fixes the head-only flag to the endpoint's method, so HEAD and
        // GET share one download path.
        InternalArtifactoryRequest req = new InternalArtifactoryRequest(fileRepoPath, false) {
            @Override
            public boolean isHeadOnly() {
                return isHead;
            }
        };
        try {
            JerseyArtifactoryResponse res = new JerseyArtifactoryResponse();
            this.downloadService.process(req, res);
            return res.build();
        } catch (FileExpectedException e) {
            log.debug("Got a folder path instead of a file path: {}/{}", repoKey, filepath, e);
            return folderBadResponse;
        }
    }

    private void checkIsDockerRepo(String repoKey) {
        if (isDockerRepo(repoKey)) {
            return;
        }

        final String message = "Unsupported docker repository request for '" + repoKey + "'";
        log.warn(message);
        throw new BadRequestException(message);
    }

    // Looks up config of any repository kind, unlike isEnableDockerSupport, which sees only local
    // or federated repositories.
    private boolean isDockerRepo(String repoKey) {
        RepoConfig repoConfig = repoService.repoConfigByKey(repoKey);
        return (repoConfig != null) && repoConfig.getPackageType().isDockerGroup();
    }

    // Answers 200 with no body for a GET on the bare repository key, without looking the key up.
    @GET
    @Path("{repoKey}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response repoInfo(@PathParam("repoKey") String repoKey) {
        log.debug("Responding with OK for root repo GET request");
        return Response.ok().build();
    }

    // For a local repository of the Docker group whose type config maps to v2, this is true for V2
    // and false for V1. A key with no local or federated config gives null and therefore false.
    private boolean isEnableDockerSupport(String repoKey, DockerApiVersion apiVersion) {
        LocalConfig localConfig = repoService.localOrFederatedRepoConfigByKey(repoKey);
        return localConfig != null &&
                localConfig.getPackageType().isDockerGroup() && apiVersion.equals(
                DockerPackageTypeConfigMapper.INSTANCE.map(localConfig.getPackageTypeConfig())
                        .getDockerApiVersion());
    }

    // Needs an authenticated principal whose credentials are a non-blank String and whose user
    // record exists; if any of these is missing the result is a 400. The principal is cast to
    // UserDetails and the credentials to String, so other types throw ClassCastException. For
    // tokens that are not PropsAuthenticationToken, the password may first be replaced by its
    // encrypted form. For user "bob" and password "pw", "bob:pw" is Base64-encoded using the
    // platform default charset.
    private Response getAuthenticationJson() {
        Authentication authentication = AuthenticationHelper.getAuthentication();
        if (authentication != null && authentication.isAuthenticated()) {
            String authUsername = ((UserDetails) authentication.getPrincipal()).getUsername();
            String password = (String) authentication.getCredentials();
            // If we have a password roll with it
            if (StringUtils.isNotBlank(password)) {
                // If we have a user lets continue
                UserInfo user = userGroupStoreService.findUser(authUsername);
                if (user != null) {
                    if (!(authentication instanceof PropsAuthenticationToken)) {
                        password = securityService.createEncryptedPasswordIfNeeded(user, password);
                    }
                    DockerAuthenticationJson dockerAuthenticationJson = new DockerAuthenticationJson(
                            Base64.encodeBase64String((authUsername + ":" + password).getBytes()),
                            user.getEmail());
                    Map<String, DockerAuthenticationJson> json = new HashMap<>();

                    json.put(getHost(), dockerAuthenticationJson);

                    return Response.ok().entity(json).build();
                }
            }
        }
        throw new BadRequestException("You must be authenticated.");
    }

    private String getHost() {
        String host = "";
        List<String> hostHeaders = httpHeaders.getRequestHeader(HttpHeaders.HOST);
        if (hostHeaders != null && !hostHeaders.isEmpty()) {
            host = hostHeaders.iterator().next();
            if (StringUtils.isBlank(host)) {
                log.warn("Docker endpoint URL is blank, make sure the Host request header exists.");
                return StringUtils.EMPTY;
            }
        }
        return "https://" + host;
    }

    // An unknown key has no config, so no package type is recorded.
    private void setCurrentActivity(String repoKey) {
        RepoConfig repoConfig = repoService.repoConfigByKey(repoKey);
        if (repoConfig != null) {
            setCurrentActivity(repoConfig.getPackageType());
        }
    }

    private void setCurrentActivity(RepoType type) {
        CurrentActivity.PACKAGE.put(type);
    }
}
