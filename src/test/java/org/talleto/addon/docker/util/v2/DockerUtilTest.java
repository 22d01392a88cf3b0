/*
 * Checks how DockerUtil turns manifest metadata and manifest lists into the UI model, and its
 * rules for manifest paths, digest folders and download URLs. Each test builds its input directly,
 * either by setting fields or by reading JSON with Jackson, then asserts on the model or string
 * that DockerUtil returns. Tests share only the HEX constant.
 */
package org.talleto.addon.docker.util.v2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;

import org.jfrog.repomd.docker.manifest.ManifestListJson;
import org.jfrog.repomd.docker.manifest.ManifestType;
import org.jfrog.repomd.docker.v2.model.DockerBlobInfo;
import org.jfrog.repomd.docker.v2.model.DockerDigest;
import org.jfrog.repomd.docker.v2.model.ManifestMetadata;
import org.junit.jupiter.api.Test;
import org.talleto.addon.docker.DockerBlobInfoModel;
import org.talleto.addon.docker.DockerLabel;
import org.talleto.addon.docker.DockerListManifestItem;
import org.talleto.addon.docker.DockerV2InfoModel;

class DockerUtilTest {
    /**
     * 64 hex characters, the length of a sha256 digest; used to build full digests and to contrast
     * with the short digest folder below.
     */
    private static final String HEX = "a".repeat(64);

    /**
     * The third fromV2Info argument picks the form of the total size, and the test checks both
     * forms. Layer sizes are expected as text either way: 2048 bytes show as "2.0 kB" and
     * 1,500,000 as "1.5 MB", which fits 1000-byte units.
     */
    @Test
    void fromV2InfoGivesTotalSizeAsTextOrBytesAndLayerSizesAlwaysAsText() {
        ManifestMetadata info = new ManifestMetadata();
        info.tagInfo.title = "img:1.0";
        info.tagInfo.digest = new DockerDigest("sha256:" + HEX);
        info.tagInfo.totalSize = 1_500_000;
        info.tagInfo.labels.put("maintainer", "me");
        DockerBlobInfo blob = new DockerBlobInfo();
        blob.digest = "sha256:" + HEX;
        blob.size = 2048;
        blob.shortId = "aaaa";
        info.blobsInfo.add(blob);

        // With true, the total size comes back as text and getTotalSizeLong is expected to stay 0.
        DockerV2InfoModel text = DockerUtil.fromV2Info(info, ManifestType.Schema2, true);
        assertEquals(ManifestType.Schema2.toString(), text.getManifestType());
        assertFalse(text.isListManifest());
        assertEquals("img:1.0", text.getTagInfo().getTitle());
        assertEquals("sha256:" + HEX, text.getTagInfo().getDigest());
        assertEquals("1.5 MB", text.getTagInfo().getTotalSize());
        assertEquals(0, text.getTagInfo().getTotalSizeLong());
        // The labels map becomes a list of DockerLabel key/value pairs; with a single entry, the
        // first item is the one that was put.
        DockerLabel label = text.getTagInfo().getLabels().getFirst();
        assertEquals(List.of("maintainer", "me"), List.of(label.getKey(), label.getValue()));
        DockerBlobInfoModel layer = text.getBlobsInfo().getFirst();
        assertEquals(List.of("2.0 kB", "aaaa"), List.of(layer.size, layer.shortId));

        // The same metadata is converted again with false, so the text total is null and the long
        // holds the raw byte count.
        DockerV2InfoModel bytes = DockerUtil.fromV2Info(info, ManifestType.OciManifest, false);
        assertNull(bytes.getTagInfo().getTotalSize());
        assertEquals(1_500_000, bytes.getTagInfo().getTotalSizeLong());
        assertEquals("2.0 kB", bytes.getBlobsInfo().getFirst().size);
    }

    /**
     * The second manifest has no platform object, so its arch and os are expected to be null
     * rather than failing. The title joins image and tag with a colon: "lib/img" and "1.0" give
     * "lib/img:1.0".
     */
    @Test
    void fromListInfoTitlesImageAndTagAndReadsPlatformWhenPresent() throws Exception {
        ManifestListJson list = new ObjectMapper().readValue("""
                {"manifests":[
                 {"digest":"sha256:one","size":528,"platform":{"architecture":"arm64","os":"linux","variant":"v8"}},
                 {"digest":"sha256:two","size":700}]}""", ManifestListJson.class);

        DockerV2InfoModel model = DockerUtil.fromListInfo(list, ManifestType.OciIndex, "lib/img", "1.0");
        assertTrue(model.isListManifest());
        assertEquals(ManifestType.OciIndex.toString(), model.getManifestType());
        assertEquals("lib/img:1.0", model.getTagInfo().getTitle());
        DockerListManifestItem arm = model.getManifests().get(0);
        assertEquals(List.of("arm64", "linux", "v8", "sha256:one"),
                List.of(arm.getArch(), arm.getOs(), arm.getVariant(), arm.getDigest()));
        assertEquals(528, arm.getManifestSize());
        DockerListManifestItem bare = model.getManifests().get(1);
        assertNull(bare.getArch());
        assertNull(bare.getOs());
        assertEquals("sha256:two", bare.getDigest());
        assertEquals(700, bare.getManifestSize());
    }

    /**
     * A manifest path needs image, tag and file levels, so "img/manifest.json" is rejected.
     * Passing false as the second argument rejects list manifests. A digest folder is written
     * "sha256__<hex>": retrieveDigestFromPath turns "sha256__abc" into "sha256:abc" and gives null
     * for a tag folder. isDigestDirectory also requires all 64 hex characters.
     */
    @Test
    void manifestPathAndDigestFolderRules() {
        assertTrue(DockerUtil.isManifestPath("img/1.0/manifest.json"));
        assertTrue(DockerUtil.isManifestPath("img/1.0/list.manifest.json"));
        assertFalse(DockerUtil.isManifestPath("img/1.0/list.manifest.json", false));
        assertFalse(DockerUtil.isManifestPath("img/manifest.json"));
        assertFalse(DockerUtil.isManifestPath("img/1.0/config.json"));

        assertEquals("sha256:abc", DockerUtil.retrieveDigestFromPath("img/sha256__abc/manifest.json"));
        assertNull(DockerUtil.retrieveDigestFromPath("img/1.0/manifest.json"));

        assertTrue(DockerUtil.isDigestDirectory("img/sha256__" + HEX));
        assertFalse(DockerUtil.isDigestDirectory("img/sha256__short"));
        assertFalse(DockerUtil.isDigestDirectory("img/latest"));
    }

    /**
     * The project id goes right after "v2/", and a blank id such as " " is left out. ".." segments
     * are dropped: "../etc" becomes "etc", and a tag of ".." leaves no ".." in the URL.
     */
    @Test
    void downloadUrlsPutProjectIdAfterV2AndStripPathTraversal() {
        assertEquals("v2/proj/lib/nginx/manifests/latest", DockerUtil.downloadManifestUrl("lib/nginx", "latest", "proj"));
        assertEquals("v2/lib/nginx/blobs/sha256:" + HEX,
                DockerUtil.downloadBlobUrl("lib/nginx", new DockerDigest("sha256:" + HEX), " "));
        assertEquals("v2/etc/manifests/latest", DockerUtil.downloadManifestUrl("../etc", "latest", null));
        assertFalse(DockerUtil.downloadManifestUrl("a", "..", null).contains(".."));
    }
}
