// Stand-in for the host's API: only the members the addon calls.
package org.talleto.api.context;

import org.talleto.api.config.CentralConfigService;
import org.talleto.api.security.AuthorizationService;

public interface ArtifactoryContext {

    <T> T beanForType(Class<T> type);

    CentralConfigService getCentralConfig();

    AuthorizationService getAuthorizationService();

    String getContextPath();
}
