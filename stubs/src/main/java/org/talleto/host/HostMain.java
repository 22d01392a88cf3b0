// Stand-in for the host: the start, which loads the addon into a Spring context with the in-memory host services and serves its REST API.
package org.talleto.host;

import java.io.FileInputStream;
import java.io.InputStream;

import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.simple.SimpleMeterRegistry;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.talleto.addon.docker.DockerAddonImpl;
import org.talleto.addon.docker.DockerServiceImpl;
import org.talleto.addon.docker.bintray.DockerBintrayInfoProvider;
import org.talleto.addon.docker.bintray.DockerV1BintrayPusherImpl;
import org.talleto.addon.docker.bintray.DockerV2BintrayPusherImpl;
import org.talleto.addon.docker.rest.DockerV2AuthenticationFilter;
import org.talleto.addon.docker.rest.v2.repo.cleanup.DockerTagCleanerInterceptor;
import org.talleto.addon.docker.rest.v2.repo.cleanup.layer.DockerTagOrphanLayerCleanerInterceptor;
import org.talleto.addon.docker.rest.v2.repo.expirable.DockerManifestCacheExpirable;
import org.talleto.addon.docker.rest.v2.repo.expirable.DockerManifestIndexChecker;
import org.talleto.addon.docker.rest.v2.repo.expirable.DockerTagsCacheExpirable;
import org.talleto.addon.docker.rest.v2.repo.expirable.DockerTagsIndexChecker;
import org.talleto.addon.docker.rest.v2.repo.index.DockerCatalogIndexIsLocalGenerated;
import org.talleto.addon.docker.rest.v2.repo.interceptor.DockerIndexInterceptor;
import org.talleto.addon.docker.rest.v2.repo.interceptor.DockerLocalInterceptor;
import org.talleto.addon.docker.rest.v2.repo.interceptor.DockerRemoteInterceptor;
import org.talleto.addon.docker.rest.v2.repo.trashable.DockerUploadsNonTrashable;
import org.talleto.addon.docker.rest.v2.repo.virtual.DockerVirtualManifestSyncer;
import org.talleto.api.context.ContextHelper;
import org.talleto.spring.ReloadableBean;
import org.talleto.storage.spring.StorageContextHelper;
import org.jfrog.repomd.docker.v2.helpers.DockerManifestSyncer;

/**
 * Starts the host: {@code HostMain [port]} (default: system property "port", else 8081) with the settings of the
 * system property "settings" (a file), else the bundled host-settings.json.
 */
public final class HostMain {
    /** The addon's classes that carry no annotation; the host creates and registers them. */
    private static final Class<?>[] ADDON_CLASSES = {DockerServiceImpl.class, DockerAddonImpl.class,
            DockerV2AuthenticationFilter.class, DockerLocalInterceptor.class, DockerIndexInterceptor.class,
            DockerTagCleanerInterceptor.class, DockerTagOrphanLayerCleanerInterceptor.class,
            DockerRemoteInterceptor.class, DockerManifestIndexChecker.class, DockerTagsIndexChecker.class,
            DockerCatalogIndexIsLocalGenerated.class, DockerManifestCacheExpirable.class,
            DockerTagsCacheExpirable.class, DockerUploadsNonTrashable.class, DockerBintrayInfoProvider.class,
            DockerV1BintrayPusherImpl.class, DockerV2BintrayPusherImpl.class, DockerVirtualManifestSyncer.class};

    private HostMain() {
    }

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args.length > 0 ? args[0] : System.getProperty("port", "8081"));
        HostServer server = start(port);
        System.out.println("Host started on http://127.0.0.1:" + server.getPort() + "/api/docker/");
        server.join();
    }

    public static HostServer start(int port) throws Exception {
        HostSettings settings;
        String file = System.getProperty("settings");
        try (InputStream in = file != null ? new FileInputStream(file)
                : HostMain.class.getResourceAsStream("/host-settings.json")) {
            settings = HostSettings.read(in, port);
        }
        AnnotationConfigApplicationContext spring = new AnnotationConfigApplicationContext();
        spring.registerBean(HostSettings.class, () -> settings);
        spring.registerBean(MeterRegistry.class, SimpleMeterRegistry::new);
        for (Class<?> type : ADDON_CLASSES) {
            spring.registerBean(type);
        }
        spring.scan("org.talleto.host", "org.talleto.addon.docker");
        HostContext hostContext = new HostContext(spring);
        ContextHelper.set(hostContext);
        StorageContextHelper.set(hostContext);
        spring.refresh();
        DockerManifestSyncer.register(spring.getBean(DockerManifestSyncer.class));
        spring.getBean(HostRepositoryConfigs.class).createAll();
        spring.getBeansOfType(ReloadableBean.class).values().forEach(ReloadableBean::init);
        spring.getBean(HostQueueService.class).registerQueues();
        return new HostServer(spring, hostContext, port);
    }
}
