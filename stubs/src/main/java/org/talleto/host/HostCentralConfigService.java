// Stand-in for the host: its central configuration, kept in memory with the defaults.
package org.talleto.host;

import org.springframework.stereotype.Component;
import org.talleto.api.config.CentralConfigService;
import org.talleto.descriptor.config.CentralConfigDescriptor;

@Component
public class HostCentralConfigService implements CentralConfigService {
    private final CentralConfigDescriptor descriptor = new CentralConfigDescriptor();

    @Override
    public CentralConfigDescriptor getDescriptor() {
        return descriptor;
    }
}
