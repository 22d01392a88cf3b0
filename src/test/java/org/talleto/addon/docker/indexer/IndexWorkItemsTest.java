package org.talleto.addon.docker.indexer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class IndexWorkItemsTest {

    @AfterEach
    void restore() {
        System.clearProperty("talleto.dockerCatalogIncrementalIndexEnabled");
        System.clearProperty("talleto.dockerTagsListIncrementalIndexEnabled");
    }

    @Test
    void catalogItemsAreOnePerRepoAndKeepTheKeyModeTheyWereBuiltWith() {
        CatalogIndexWorkItem plain = new CatalogIndexWorkItem("docker-local", false);
        assertEquals("docker-local", plain.getUniqueKey());
        assertEquals(plain, new CatalogIndexWorkItem("docker-local", true));
        assertEquals(plain.hashCode(), new CatalogIndexWorkItem("docker-local").hashCode());
        assertNotEquals(plain, new CatalogIndexWorkItem("other-local"));

        System.setProperty("talleto.dockerCatalogIncrementalIndexEnabled", "true");
        CatalogIndexWorkItem incremental = new CatalogIndexWorkItem("docker-local");
        assertNotEquals("docker-local", incremental.getUniqueKey());
        assertEquals("docker-local", plain.getUniqueKey());
        assertNotEquals(plain, incremental);
        assertNotEquals(incremental, new CatalogIndexWorkItem("other-local"));
        assertEquals(new CatalogIndexWorkItem(null), new CatalogIndexWorkItem(null));
    }

    @Test
    void tagsListItemsArePerImageUnlessIncrementalIndexingMakesThemPerRepo() {
        TagsListIndexWorkItem a = new TagsListIndexWorkItem("docker-local", "lib/a", null, false);
        assertEquals(a, new TagsListIndexWorkItem("docker-local", "lib/a", null, true));
        assertEquals(a.hashCode(), new TagsListIndexWorkItem("docker-local", "lib/a", null, true).hashCode());
        assertNotEquals(a, new TagsListIndexWorkItem("docker-local", "lib/b", null, false));

        System.setProperty("talleto.dockerTagsListIncrementalIndexEnabled", "true");
        TagsListIndexWorkItem incA = new TagsListIndexWorkItem("docker-local", "lib/a", null, false);
        TagsListIndexWorkItem incB = new TagsListIndexWorkItem("docker-local", "lib/b", null, false);
        assertEquals(incA, incB);
        assertEquals(incA.hashCode(), incB.hashCode());
        assertNotEquals(incA, new TagsListIndexWorkItem("other-local", "lib/a", null, false));
    }

    @Test
    void referrersItemsAreOnePerRepoWhateverTheImage() {
        ReferrersIndexWorkItem a = new ReferrersIndexWorkItem("docker-local", "lib/a", null, false);
        ReferrersIndexWorkItem b = new ReferrersIndexWorkItem("docker-local", "lib/b", null, true);
        assertEquals(a, b);
        assertEquals(a.hashCode(), b.hashCode());
        assertNotEquals(a, new ReferrersIndexWorkItem("other-local", "lib/a", null, false));
        assertNotEquals(a.getUniqueKey(), new TagsListIndexWorkItem("docker-local", "lib/a", null, false).getUniqueKey());
    }
}
