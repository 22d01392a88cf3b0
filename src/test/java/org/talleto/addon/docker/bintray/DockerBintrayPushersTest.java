/*
 * Tests the Docker-to-Bintray pushers against an in-process TestHost that holds a Docker repo
 * "docker-local" and a generic repo "gen", reading every result back through a basic-auth Bintray
 * client. Each test stores an image with host.push, calls a pusher bean's pushTag with a request
 * from request(), then fetches the Bintray paths and compares bytes or digests. The host, the
 * client and the system property "bintray.repositories" are static and shared by all tests. The
 * property is set before the host is built and cleared only after the host closes.
 */
package org.talleto.addon.docker.bintray;

import static org.junit.jupiter.api.Assertions.*;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jfrog.bintray.client.api.BintrayCallException;
import com.jfrog.bintray.client.api.handle.Bintray;

import java.io.ByteArrayInputStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.talleto.addon.docker.TestHost;
import org.talleto.api.bintray.BintrayService;
import org.talleto.api.bintray.docker.BintrayDockerPushRequest;
import org.talleto.api.context.ContextHelper;
import org.talleto.api.properties.PropertiesService;
import org.talleto.properties.PropertiesImpl;
import org.talleto.repo.RepoPathFactory;
import org.talleto.repo.service.InternalRepositoryService;
import org.talleto.rest.exception.NotFoundException;

class DockerBintrayPushersTest {
    /**
     * Base of the v2 layout on Bintray: subject "acme" (fixed in request()) and repo "reg",
     * matching the one entry "acme/reg" allowed by the system property.
     */
    static final String V2 = "docker/acme/reg/v2/";
    static TestHost host;
    static Bintray bintray;

    @BeforeAll
    static void start() throws Exception {
        System.setProperty("bintray.repositories", "acme/reg");
        host = new TestHost("Docker:docker-local", "Generic:gen");
        bintray = ContextHelper.get().beanForType(BintrayService.class).createBasicAuthBintrayClient();
    }

    @AfterAll
    static void stop() throws Exception {
        host.close();
        System.clearProperty("bintray.repositories");
    }

    /**
     * A null pkg leaves bintrayPackage unset; the first test shows that blobs and manifests then
     * land under the image name, e.g. "app/blobs/...".
     */
    static BintrayDockerPushRequest request(String image, String tag, String bintrayRepo, String pkg) {
        BintrayDockerPushRequest r = new BintrayDockerPushRequest();
        r.dockerRepository = image;
        r.dockerTagName = tag;
        r.bintraySubject = "acme";
        r.bintrayRepo = bintrayRepo;
        r.bintrayPackage = pkg;
        return r;
    }

    static void pushV2(BintrayDockerPushRequest request, String repoKey, String distRepoKey) throws Exception {
        ContextHelper.get().beanForType(DockerV2BintrayPusher.class).pushTag(repoKey, request, distRepoKey);
    }

    /**
     * Decodes with the platform charset; a path that does not exist makes bintray.get throw
     * BintrayCallException, which the refusal test relies on.
     */
    static String get(String url) throws Exception {
        return new String(bintray.get(url, null));
    }

    @Test
    void v2PushSendsMissingBlobsThenTheManifestUnderPackageAndBintrayTag() throws Exception {
        // push returns the stored manifest bytes for image "app", layer content "LAYER" and tag
        // "1.0"; the layer and config digests are read from that JSON.
        String manifest = new String(host.push("docker-local", "app", "LAYER", "1.0"));
        JsonNode json = new ObjectMapper().readTree(manifest);
        String layer = json.at("/layers/0/digest").asText(), config = json.at("/config/digest").asText();
        // Seeds the layer blob under the package with different bytes, so that "ALREADY" still
        // being there afterwards proves an existing blob is not uploaded again.
        bintray.put(V2 + "pkg/blobs/" + layer, null, new ByteArrayInputStream("ALREADY".getBytes()));
        BintrayDockerPushRequest request = request("app", "1.0", "reg", "pkg");
        // bintrayTag replaces the Docker tag in the target path, so the manifest is read from
        // manifests/t1 rather than manifests/1.0.
        request.bintrayTag = "t1";
        pushV2(request, "docker-local", null);
        assertEquals(manifest, get(V2 + "pkg/manifests/t1"));
        // The config blob is checked by recomputing its digest, not by comparing content.
        assertEquals(config, TestHost.digest(bintray.get(V2 + "pkg/blobs/" + config, null)));
        assertEquals("ALREADY", get(V2 + "pkg/blobs/" + layer));
        // The same image is pushed again with no package, so it goes under "app", where the layer
        // is missing and is uploaded with its real bytes.
        pushV2(request("app", "1.0", "reg", null), "docker-local", null);
        assertEquals("LAYER", get(V2 + "app/blobs/" + layer));
        assertEquals(manifest, get(V2 + "app/manifests/1.0"));
    }

    @Test
    void v2PushIsRefusedForNonDockerRepoMissingTagBadPathOrUnknownBintrayRepo() throws Exception {
        // Each refusal below has its own cause: a generic repo, the unpushed tag 2.0, a sourcePath
        // to a digest folder that was never stored, and a Bintray repo "none" outside
        // bintray.repositories.
        host.push("docker-local", "ref", "R1", "1.0");
        assertThrows(IllegalArgumentException.class, () -> pushV2(request("ref", "1.0", "reg", null), "gen", null));
        assertThrows(NotFoundException.class, () -> pushV2(request("ref", "2.0", "reg", null), "docker-local", null));
        BintrayDockerPushRequest badPath = request("ref", "1.0", "reg", null);
        badPath.sourcePath = RepoPathFactory.create("docker-local", "ref/1.0/sha256__x");
        assertThrows(IllegalStateException.class, () -> pushV2(badPath, "docker-local", null));
        assertThrows(NotFoundException.class, () -> pushV2(request("ref", "1.0", "none", null), "docker-local", null));
        // None of the refused pushes may leave a manifest on Bintray.
        assertThrows(BintrayCallException.class, () -> get(V2 + "ref/manifests/1.0"));
    }

    @Test
    void v2PushOfManifestWithoutTypeSendsItConvertedToSchema1() throws Exception {
        host.push("docker-local", "old", "O1", "1.0");
        // Replacing the manifest's properties with an empty set leaves it with no recorded type;
        // the pushed copy must then read back with schemaVersion 1.
        ContextHelper.get().beanForType(PropertiesService.class).setProperties(
                RepoPathFactory.create("docker-local", "old/1.0/manifest.json"), new PropertiesImpl(), false);
        pushV2(request("old", "1.0", "reg", null), "docker-local", null);
        assertEquals(1, new ObjectMapper().readTree(get(V2 + "old/manifests/1.0")).path("schemaVersion").asInt());
    }

    @Test
    void unknownDistributionRepoDoesNotBlockLaterPushesOfTheTag() throws Exception {
        host.push("docker-local", "dist", "D1", "1.0");
        // An unknown distribution repo key is rejected; the plain push of the same tag that
        // follows must still succeed.
        assertThrows(IllegalArgumentException.class,
                () -> pushV2(request("dist", "1.0", "reg", null), "docker-local", "no-such-dist"));
        pushV2(request("dist", "1.0", "reg", null), "docker-local", null);
        assertDoesNotThrow(() -> get(V2 + "dist/manifests/1.0"));
    }

    @Test
    void v1PushSendsIndexImageAndTagAndAFailedDistributionPushDoesNotBlockIt() throws Exception {
        InternalRepositoryService repos = ContextHelper.get().beanForType(InternalRepositoryService.class);
        // Minimal v1 layout: the image index, the tag file, and the ancestry, json and layer.tar
        // of one image id.
        String[][] files = {{"repositories/v1app/_index_images.json", "[{\"id\":\"abcdef0123456789\"}]"},
                {"repositories/v1app/1.0/tag.json", "{\"docker_version\":\"1.6.0\"}"},
                {".images/abcdef0123456789/ancestry", "[\"abcdef0123456789\"]"},
                {".images/abcdef0123456789/json", "{\"id\":\"abcdef0123456789\"}"},
                {".images/abcdef0123456789/layer.tar", "V1LAYER"}};
        for (String[] file : files) {
            repos.saveFileInternal(RepoPathFactory.create("docker-local", file[0]), new ByteArrayInputStream(file[1].getBytes()));
        }
        PropertiesImpl tag = new PropertiesImpl();
        // The tag property names the image id that the tag points to.
        tag.put("docker.tag.content", "abcdef0123456789");
        ContextHelper.get().beanForType(PropertiesService.class).setProperties(
                RepoPathFactory.create("docker-local", "repositories/v1app/1.0/tag.json"), tag, false);
        DockerV1BintrayPusher pusher = ContextHelper.get().beanForType(DockerV1BintrayPusher.class);
        // The failing distribution push runs first, so the later assertions show it left nothing
        // that stops the second push.
        assertThrows(IllegalArgumentException.class,
                () -> pusher.pushTag("docker-local", request("v1app", "1.0", "reg", null), "no-such-dist"));
        pusher.pushTag("docker-local", request("v1app", "1.0", "reg", null), null);
        String v1 = "docker/acme/reg/v1/";
        // On Bintray the v1 index sits at repositories/<image>, the layer at images/<id>/layer,
        // and the tag body is the quoted image id.
        assertEquals(files[0][1], get(v1 + "repositories/v1app"));
        assertEquals("V1LAYER", get(v1 + "images/abcdef0123456789/layer"));
        assertEquals("\"abcdef0123456789\"", get(v1 + "repositories/v1app/tags/1.0"));
    }
}
