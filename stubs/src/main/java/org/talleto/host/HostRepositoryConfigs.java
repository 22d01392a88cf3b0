// Stand-in for the host: its repository configuration service (the settings' repositories are created at the start).
package org.talleto.host;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;
import org.talleto.repo.RepoConfigChange;
import org.talleto.repo.RepoConfigChange.ConfigAction;
import org.talleto.repo.RepoConfigChangeReload;
import org.talleto.repo.RepoConfigChangesReload;
import org.talleto.repo.interceptor.RepoConfigChangeInterceptor;
import org.talleto.repo.interceptor.RepoConfigChanges;
import org.talleto.spring.RepoConfigChangeListener;

/**
 * Repository configuration changes go through the interceptors before they are saved and reach the listeners once
 * saved.
 */
@Slf4j
@Component
public class HostRepositoryConfigs {
    @Autowired
    private HostSettings settings;
    @Autowired
    private ApplicationContext spring;

    /** Creates the repositories of the settings. */
    public void createAll() {
        List<RepoConfigChange> changes = settings.getRepositories().stream()
                .map(config -> new RepoConfigChange(ConfigAction.REPO_CREATE, null, config)).toList();
        RepoConfigChanges before = new RepoConfigChanges(changes);
        spring.getBeansOfType(RepoConfigChangeInterceptor.class).values().forEach(i -> i.onBeforeSave(before));
        RepoConfigChangesReload reload = new RepoConfigChangesReload(
                changes.stream().map(RepoConfigChangeReload::new).toList());
        spring.getBeansOfType(RepoConfigChangeListener.class).values().forEach(l -> l.onRepoConfigReload(reload));
        log.info("Repository configuration saved: {}", changes.stream().map(RepoConfigChange::getRepoKey).toList());
    }
}
