// Stand-in for the host: the addons manager, which hands out the addon beans of the context.
package org.talleto.host;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;
import org.talleto.addon.AddonsManager;
import org.talleto.common.addon.Addon;

@Component
public class HostAddonsManager implements AddonsManager {
    @Autowired
    private ApplicationContext spring;

    @Override
    public <T extends Addon> T addonByType(Class<T> type) {
        return spring.getBean(type);
    }
}
