// Stand-in for the host's API: only the members the addon calls.
package org.talleto.api.security;

import java.util.concurrent.Callable;

public interface SecurityService {

    void doAsSystem(Runnable action);

    <T> T callAsSystem(Callable<T> action) throws Exception;

    // Makes the current thread run as the system user.
    void authenticateAsSystem();

    String currentUsername();

    boolean isAuthenticated();

    boolean isAnonAccessEnabled();

    boolean isProjectAdmin(String repoKey);

    boolean isHttpSsoProxied();

    String getHttpSsoRemoteUserRequestVariable();
}
