// Stand-in for the host: the properties service over the in-memory store.
package org.talleto.host.storage;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.talleto.api.properties.PropertiesService;
import org.talleto.md.Properties;
import org.talleto.repo.RepoPath;

/** Reads give a copy (empty for a missing item); a set replaces them all, firing afterPropertyCreate if asked. */
@Component
public class HostPropertiesService implements PropertiesService {
    @Autowired
    private HostRepositoryService repositoryService;

    @Override
    public Properties getProperties(RepoPath repoPath) {
        return repositoryService.getProperties(repoPath);
    }

    @Override
    public void setProperties(RepoPath repoPath, Properties properties, boolean fireEvents) {
        repositoryService.setProperties(repoPath, properties, fireEvents);
    }
}
