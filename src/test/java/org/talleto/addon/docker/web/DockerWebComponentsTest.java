package org.talleto.addon.docker.web;

import org.apache.wicket.util.tester.WicketTester;
import org.junit.jupiter.api.Test;

/** An ancestry row renders from its markup with the tree depth and the accumulated size. */
class DockerImageLinkTest {

    @Test
    void rowShowsShortIdIndentedByDepthAndHumanReadableVirtualSize() {
        WicketTester tester = new WicketTester();
        try {
            tester.startComponentInPage(new DockerImageLink("row", "docker-local", "abcdef0123456789", 2, 1500));
            tester.assertLabel("row:virtualSize", "Virtual Size: 1.5 kB");
            tester.assertContains("\\|____abcdef012345<");
        } finally {
            tester.destroy();
        }
    }
}
