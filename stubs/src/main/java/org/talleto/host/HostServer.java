// Stand-in for the host: its web server, Jersey on Jetty on 127.0.0.1, serving the addon's REST resource under /api.
package org.talleto.host;

import java.util.EnumSet;
import java.util.function.Supplier;

import jakarta.inject.Inject;

import jakarta.servlet.DispatcherType;

import org.eclipse.jetty.ee10.servlet.FilterHolder;
import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.eclipse.jetty.ee10.servlet.ServletHolder;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.glassfish.jersey.internal.inject.AbstractBinder;
import org.glassfish.jersey.internal.inject.InjectionManager;
import org.glassfish.jersey.process.internal.RequestScoped;
import org.glassfish.jersey.jackson.JacksonFeature;
import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.server.ServerProperties;
import org.glassfish.jersey.servlet.ServletContainer;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ConfigurableApplicationContext;
import org.talleto.addon.docker.rest.DockerResource;
import org.talleto.addon.docker.rest.DockerV2AuthenticationFilter;
import org.talleto.api.context.ArtifactoryContext;
import org.talleto.spring.ReloadableBean;

public class HostServer implements AutoCloseable {
    private final Server server;
    private final ConfigurableApplicationContext spring;

    public HostServer(ConfigurableApplicationContext spring, ArtifactoryContext hostContext, int port)
            throws Exception {
        this.spring = spring;
        server = new Server();
        ServerConnector connector = new ServerConnector(server);
        connector.setHost("127.0.0.1");
        connector.setPort(port);
        server.addConnector(connector);

        ResourceConfig api = new ResourceConfig(DockerResource.class,
                JacksonFeature.class, HostRestExceptionMapper.class, HostDockerBadRequestMapper.class);
        api.property(ServerProperties.WADL_FEATURE_DISABLE, true);
        // Each request gets a new Spring-made (autowired) resource, whose @Context members Jersey then fills.
        api.register(new AbstractBinder() {
            @Override
            protected void configure() {
                bind(spring).to(ApplicationContext.class);
                bindFactory(SpringResource.class).to(DockerResource.class).in(RequestScoped.class);
            }
        });

        ServletContextHandler web = new ServletContextHandler("/");
        web.setAttribute(ArtifactoryContext.class.getName(), hostContext);
        web.addFilter(new FilterHolder(new HostAuthenticationChain(spring.getBean(DockerV2AuthenticationFilter.class),
                spring.getBean(HostBasicAuthenticationFilter.class))), "/*", EnumSet.of(DispatcherType.REQUEST));
        web.addServlet(new ServletHolder(new ServletContainer(api)), "/api/*");
        server.setHandler(web);
        server.start();
    }

    public static final class SpringResource implements Supplier<DockerResource> {
        @Inject
        private ApplicationContext spring;
        @Inject
        private InjectionManager injectionManager;

        @Override
        public DockerResource get() {
            DockerResource resource = spring.getBean(DockerResource.class);
            injectionManager.inject(resource);
            return resource;
        }
    }

    public int getPort() {
        return ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    }

    @Override
    public void close() throws Exception {
        try {
            server.stop();
        } finally {
            spring.getBeansOfType(ReloadableBean.class).values().forEach(ReloadableBean::destroy);
            spring.close();
        }
    }

    public void join() throws InterruptedException {
        server.join();
    }
}
