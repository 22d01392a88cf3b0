// Stand-in for the host: security, users and permissions from the settings file.
package org.talleto.host;

import java.util.List;
import java.util.concurrent.Callable;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.userdetails.User;
import org.springframework.stereotype.Component;
import org.talleto.api.security.AuthorizationService;
import org.talleto.api.security.PermissionHeuristicScore;
import org.talleto.api.security.SecurityService;
import org.talleto.repo.RepoPath;
import org.talleto.rest.common.util.PermissionHelper;
import org.talleto.rest.exception.ForbiddenException;
import org.talleto.security.ArtifactoryPermission;
import org.talleto.security.InternalSecurityService;
import org.talleto.security.UserInfo;
import org.talleto.security.access.AccessService;
import org.talleto.storage.security.service.UserGroupStoreService;

/**
 * Every user of the settings may read, deploy, delete and manage everything; the anonymous user may read only while
 * anonymous access is on. The system user (background work) may do everything.
 */
@Component
public class HostSecurityService implements SecurityService, InternalSecurityService, AuthorizationService,
        UserGroupStoreService, AccessService, PermissionHelper {
    static final String SYSTEM_USER = "_system_";

    @Autowired
    private HostSettings settings;

    /** The user's authentication as the host's filters set it: a user details principal and the password. */
    static Authentication authentication(String username, String password) {
        List<SimpleGrantedAuthority> roles = List.of(new SimpleGrantedAuthority("ROLE_USER"));
        return UsernamePasswordAuthenticationToken.authenticated(new User(username, "", roles), password, roles);
    }

    public boolean checkPassword(String username, String password) {
        return username != null && password != null && password.equals(settings.getUsers().get(username));
    }

    @Override
    public void doAsSystem(Runnable action) {
        try {
            callAsSystem(() -> {
                action.run();
                return null;
            });
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public <T> T callAsSystem(Callable<T> action) throws Exception {
        SecurityContext previous = SecurityContextHolder.getContext();
        authenticateAsSystem();
        try {
            return action.call();
        } finally {
            SecurityContextHolder.setContext(previous);
        }
    }

    @Override
    public void authenticateAsSystem() {
        SecurityContext context = SecurityContextHolder.createEmptyContext();
        context.setAuthentication(authentication(SYSTEM_USER, null));
        SecurityContextHolder.setContext(context);
    }

    @Override
    public String currentUsername() {
        Authentication auth = SecurityContextHolder.getContext().getAuthentication();
        return auth == null || !auth.isAuthenticated() ? "anonymous" : auth.getName();
    }

    @Override
    public boolean isAuthenticated() {
        return !UserInfo.isAnonymous(currentUsername());
    }

    @Override
    public boolean isAnonAccessEnabled() {
        return settings.isAnonAccessEnabled();
    }

    @Override
    public boolean isProjectAdmin(String repoKey) {
        return isAuthenticated();
    }

    @Override
    public boolean isHttpSsoProxied() {
        return false;
    }

    @Override
    public String getHttpSsoRemoteUserRequestVariable() {
        return null;
    }

    @Override
    public String createEncryptedPasswordIfNeeded(UserInfo user, String password) {
        return password;    // the stand-in keeps passwords in clear
    }

    @Override
    public UserInfo findUser(String userName) {
        return settings.getUsers().containsKey(userName) ? new UserInfo(userName, null) : null;
    }

    @Override
    public boolean canRead(RepoPath repoPath) {
        return isAuthenticated() || isAnonAccessEnabled();
    }

    @Override
    public boolean canManage(RepoPath repoPath) {
        return isAuthenticated();
    }

    @Override
    public PermissionHeuristicScore getStrongestReadPermissionTarget(String repoKey) {
        return canRead(null) ? PermissionHeuristicScore.readAllowed : PermissionHeuristicScore.readNotAllowed;
    }

    @Override
    public void assertPermission(String repoKey, ArtifactoryPermission permission) {
        if (!canRead(null)) {
            throw new ForbiddenException("User " + currentUsername() + " may not " + permission + " " + repoKey);
        }
    }
}
