/*
 * Runs DeleteDockerTagAction and DeleteDockerRepoAction against proxy services placed in
 * ContextHelper, and records the paths each action undeploys. Only "repositories/img/1.0" exists,
 * so each call either reaches undeploy or reports an error message.
 */
package org.talleto.addon.docker.web.action;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Proxy;
import java.util.*;
import org.junit.jupiter.api.*;
import org.talleto.api.common.BasicStatusHolder;
import org.talleto.api.context.*;
import org.talleto.api.security.AuthorizationService;
import org.talleto.repo.*;
import org.talleto.repo.service.InternalRepositoryService;

class DeleteDockerActionsTest {
    /**
     * Holds the context that was set before the test; it is restored after each test so the
     * proxies do not reach other tests.
     */
    private final ArtifactoryContext previous = ContextHelper.get();
    private final List<String> undeployed = new ArrayList<>();

    @AfterEach
    void restore() {
        ContextHelper.set(previous);
    }

    /**
     * The repository proxy answers exists with true only for "repositories/img/1.0" and records
     * the path of every other call as undeployed. Authorization allows everything. The context
     * hands out these two services by requested class and null for any other. Returns "ok" or the
     * last error message.
     */
    private String delete(boolean tag, String path) {
        ClassLoader loader = getClass().getClassLoader();
        Object repos = Proxy.newProxyInstance(loader, new Class<?>[]{InternalRepositoryService.class}, (p, m, a) -> {
            if (m.getName().equals("exists")) {
                return ((RepoPath) a[0]).getPath().equals("repositories/img/1.0");
            }
            undeployed.add(((RepoPath) a[0]).getPath());
            return null;
        });
        Object auth = Proxy.newProxyInstance(loader, new Class<?>[]{AuthorizationService.class}, (p, m, a) -> true);
        ContextHelper.set((ArtifactoryContext) Proxy.newProxyInstance(loader, new Class<?>[]{ArtifactoryContext.class},
                (p, m, a) -> a[0] == InternalRepositoryService.class ? repos : a[0] == AuthorizationService.class ? auth : null));
        RepoPath target = RepoPathFactory.create("docker-local", path);
        BasicStatusHolder status = (BasicStatusHolder) (tag ? new DeleteDockerTagAction().callUndeploy(target)
                : new DeleteDockerRepoAction().callUndeploy(target));
        return status.hasErrors() ? status.getLastError().getMessage() : "ok";
    }

    @Test
    void actionsDeleteTheRepoOrTagOfTheSelectedFolderOrFileParentAndReportMissingLevels() {
        String missingTag = "Unable to find 'repositories/ns/img/1.0' in 'docker-local'";
        assertEquals(List.of("ok", "ok", "Unable to extract repository name", "Unable to find 'repositories/img/2.0' in "
                + "'docker-local'", missingTag, missingTag, "Unable to extract tag name", "Unable to extract tag name"),
                List.of(delete(false, "img/1.0/layer.tar"), delete(false, "img/1.0/"), delete(false, ""),
                        delete(false, "img/2.0/"), delete(true, "ns/img/1.0/layer.tar"), delete(true, "ns/img/1.0/"),
                        delete(true, "img/layer.tar"), delete(true, "img/")));
        assertEquals(List.of("repositories/img/1.0", "repositories/img/1.0"), undeployed);
    }
}
