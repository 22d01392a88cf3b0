/*
 * Renders the addon's Wicket components in a WicketTester and checks their output. Panels that
 * read repository content get their services from a Spring context whose beans are JDK proxies
 * built by proxy. startSpringTester wires that context into the Wicket application so that
 * injection fills the components' beans. Each test assigns tester before rendering, so destroy can
 * always release it after the test.
 */
package org.talleto.addon.docker.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.List;

import org.apache.wicket.markup.Markup;
import org.apache.wicket.markup.html.form.FormComponent;
import org.apache.wicket.mock.MockApplication;
import org.apache.wicket.spring.injection.annot.SpringComponentInjector;
import org.apache.wicket.util.tester.WicketTester;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.context.support.GenericApplicationContext;
import org.talleto.addon.docker.web.config.DockerSupportConfigSection;
import org.talleto.api.repo.RepositoryService;
import org.talleto.api.search.ItemSearchResults;
import org.talleto.api.search.SearchService;
import org.talleto.descriptor.repo.LocalRepoDescriptor;
import org.talleto.descriptor.repo.RepoType;
import org.talleto.fs.FileInfo;
import org.talleto.repo.RepoPathFactory;
import org.talleto.repo.service.InternalRepositoryService;
import org.talleto.resource.ResourceStreamHandle;

/** The addon's Wicket components render from their markup, and the panels close what they read, and the Docker config section updates on a click. */
class DockerWebComponentsTest {
    /**
     * Assigned in each test rather than here, because two tests need a tester built over their own
     * Spring context.
     */
    private WicketTester tester;

    @AfterEach
    void destroy() {
        tester.destroy();
    }

    /**
     * The id is expected to be cut to its first 12 characters, "abcdef012345", after the "|____"
     * prefix, and 1500 bytes to show as "1.5 kB".
     */
    @Test
    void rowShowsShortIdIndentedByDepthAndHumanReadableVirtualSize() {
        tester = new WicketTester();
        tester.startComponentInPage(new DockerImageLink("row", "docker-local", "abcdef0123456789", 2, 1500));
        tester.assertLabel("row:virtualSize", "Virtual Size: 1.5 kB");
        // assertContains takes a regular expression, so the pipe is escaped; the trailing "<" pins
        // the id to exactly 12 characters before the tag closes.
        tester.assertContains("\\|____abcdef012345<");
    }

    @Test
    void infoPanelOfAFileThatIsNoImageJsonRendersOnlyTheMessage() {
        // Every call on the handle other than getInputStream returns null, and the stream holds
        // text that is not JSON.
        Object handle = proxy(ResourceStreamHandle.class, (p, m, a) ->
                m.getName().equals("getInputStream") ? new ByteArrayInputStream("not json".getBytes()) : null);
        GenericApplicationContext spring = new GenericApplicationContext();
        // Every method of the repository service returns this same handle, whatever is asked.
        spring.registerBean(InternalRepositoryService.class, () -> proxy(InternalRepositoryService.class, (p, m, a) -> handle));
        startSpringTester(spring);
        tester.startComponentInPage(new DockerInfoPanel("info",
                new FileInfo(RepoPathFactory.create("docker-local", "img/1.0/manifest.json"))));
        // Because the content cannot be parsed, only the message is expected, and both bordered
        // sections stay hidden.
        tester.assertLabel("info:emptyLabel", "Unable to extract Docker metadata.");
        tester.assertInvisible("info:generalBorder");
        tester.assertInvisible("info:configBorder");
    }

    @Test
    void ancestryPanelClosesItsStreamAndCountsAnImageWithNoSizeAsZero() {
        // A one-element array so the lambda can record that close was called.
        boolean[] closed = {false};
        // Every call, close included, returns a fresh stream holding a JSON array with one image
        // id; a call named close sets the flag.
        Object handle = proxy(ResourceStreamHandle.class, (p, m, a) -> {
            closed[0] |= m.getName().equals("close");
            return new ByteArrayInputStream("[\"abcdef0123456789\"]".getBytes());
        });
        GenericApplicationContext spring = new GenericApplicationContext();
        spring.registerBean(RepositoryService.class, () -> proxy(RepositoryService.class, (p, m, a) -> handle));
        // The search finds nothing, so no size is known for the image, and it is expected to
        // render as "0 B".
        spring.registerBean(SearchService.class, () -> proxy(SearchService.class, (p, m, a) -> new ItemSearchResults<>(List.of())));
        startSpringTester(spring);
        tester.startComponentInPage(new DockerAncestryPanel("tree",
                new FileInfo(RepoPathFactory.create("docker-local", ".images/abcdef0123456789/ancestry"))));
        tester.assertContains("Virtual Size: 0 B");
        assertTrue(closed[0]);
    }

    /**
     * Builds a JDK dynamic proxy implementing only the given interface and sends every call to
     * handler. This works only for interfaces.
     */
    private static <T> T proxy(Class<T> type, InvocationHandler handler) {
        return type.cast(Proxy.newProxyInstance(DockerWebComponentsTest.class.getClassLoader(), new Class<?>[]{type}, handler));
    }

    /** A tester whose components get their Spring beans from the given context. */
    private void startSpringTester(GenericApplicationContext spring) {
        // The context is refreshed first so its beans can be looked up as soon as components are
        // created.
        spring.refresh();
        tester = new WicketTester(new MockApplication() {
            @Override
            protected void init() {
                super.init();
                // Added after super.init, so every component the application creates gets its
                // Spring fields injected from the given context.
                getComponentInstantiationListeners().add(new SpringComponentInjector(this, spring));
            }
        });
    }

    /**
     * The markup is given inline with the section's component ids. Before the click, the API
     * version group is disabled. Posting true for the checkbox and firing its Ajax click is
     * expected to make the repo Docker, enable the group and show the URL label.
     */
    @Test
    void clickingDockerSupportOfALocalRepoMakesItDockerAndEnablesTheApiVersion() {
        tester = new WicketTester();
        LocalRepoDescriptor repo = new LocalRepoDescriptor();
        repo.setKey("libs");
        tester.startComponentInPage(new DockerSupportConfigSection(repo, false), Markup.of(
                "<div wicket:id='dockerSupportSection'><span wicket:id='dockerRepoUrlLabel'></span>"
                        + "<div wicket:id='dockerApiVersion'><input type='radio' wicket:id='v1'/><span wicket:id='v1.help'>"
                        + "</span><input type='radio' wicket:id='v2'/><span wicket:id='v2.help'></span></div>"
                        + "<input type='checkbox' wicket:id='enableDockerSupport'/>"
                        + "<span wicket:id='enableDockerSupport.help'></span></div>"));
        tester.assertDisabled("dockerSupportSection:dockerApiVersion");

        FormComponent<?> checkbox = (FormComponent<?>) tester.getComponentFromLastRenderedPage(
                "dockerSupportSection:enableDockerSupport");
        // The value must be posted before the Ajax event, or the checkbox would read as unchecked.
        tester.getRequest().getPostParameters().setParameterValue(checkbox.getInputName(), "true");
        tester.executeAjaxEvent("dockerSupportSection:enableDockerSupport", "click");
        assertEquals(RepoType.Docker, repo.getType());
        tester.assertEnabled("dockerSupportSection:dockerApiVersion");
        tester.assertVisible("dockerSupportSection:dockerRepoUrlLabel");
    }
}
