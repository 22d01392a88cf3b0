// Stand-in for the host: its database service; the in-memory storage keeps every binary's sha256 with its node.
package org.talleto.host;

import org.springframework.stereotype.Component;
import org.talleto.storage.db.InternalDbService;

@Component
public class HostDbService implements InternalDbService {
    @Override
    public boolean isSha256Ready() {
        return true;
    }
}
