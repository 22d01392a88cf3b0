// Stand-in for the host: the host context that hands the addon its beans, backed by the Spring context.
package org.talleto.host;

import org.springframework.context.ApplicationContext;
import org.talleto.api.config.CentralConfigService;
import org.talleto.api.context.ArtifactoryContext;
import org.talleto.api.security.AuthorizationService;

public class HostContext implements ArtifactoryContext {
    private final ApplicationContext spring;

    public HostContext(ApplicationContext spring) {
        this.spring = spring;
    }

    @Override
    public <T> T beanForType(Class<T> type) {
        return spring.getBean(type);
    }

    @Override
    public CentralConfigService getCentralConfig() {
        return beanForType(CentralConfigService.class);
    }

    @Override
    public AuthorizationService getAuthorizationService() {
        return beanForType(AuthorizationService.class);
    }

    @Override
    public String getContextPath() {
        return "";
    }
}
