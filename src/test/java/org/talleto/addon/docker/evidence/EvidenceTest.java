/*
 * Tests how Docker evidence is found and reported: the DSSE and Sigstore handlers that read a
 * subject digest and a public key, the factory that picks a handler by media type, and end-to-end
 * reporting of attestations pushed to a Docker repo. dsse() builds an envelope whose base64
 * payload is {"subject": ...}. layer() nests a base64 DSSE payload inside a cosign bundle
 * annotation. item() builds a file item with an optional "subject" property. End-to-end tests push
 * an image with tags 1.0 and 2.0 and expect evidence on both tag manifests. They record it through
 * HostUsageRecorder or a local EvidenceCreationService, sometimes from a separate thread marked
 * with the DSSE media type.
 */
package org.talleto.addon.docker.evidence;

import static org.junit.jupiter.api.Assertions.*;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;

import org.junit.jupiter.api.Test;
import org.talleto.addon.docker.TestHost;
import org.talleto.api.context.ContextHelper;
import org.talleto.aql.AqlService;
import org.talleto.evidence.EvidenceCreationService;
import org.talleto.fs.FileInfo;
import org.talleto.host.HostUsageRecorder;
import org.talleto.properties.PropertiesImpl;
import org.talleto.repo.RepoPath;
import org.talleto.repo.RepoPathFactory;
import org.talleto.repo.service.InternalRepositoryService;
import org.talleto.sapi.fs.VfsItem;
import org.talleto.util.ThreadMarker;

class EvidenceTest {
    static final ObjectMapper JSON = new ObjectMapper();

    /**
     * For example dsse("[]") gives {"payload":"<base64 of {\"subject\":[]}>"}.
     */
    static String dsse(String subjects) {
        return "{\"payload\":\"" + Base64.getEncoder().encodeToString(("{\"subject\":" + subjects + "}").getBytes()) + "\"}";
    }

    /** A layer whose cosign bundle annotation carries the given DSSE payload. */
    static JsonNode layer(String payload) throws Exception {
        // The bundle is serialized a second time so the annotation value is a JSON string holding
        // the bundle, not a nested object.
        String bundle = "{\"Payload\":{\"body\":\"" + Base64.getEncoder().encodeToString(payload.getBytes()) + "\"}}";
        return JSON.readTree("{\"annotations\":{\"dev.sigstore.cosign/bundle\":" + JSON.writeValueAsString(bundle) + "}}");
    }

    static RepoPath path(String path) {
        return RepoPathFactory.create("docker-local", path);
    }

    static VfsItem<FileInfo> item(String path, String subject) {
        PropertiesImpl properties = new PropertiesImpl();
        // A null subject stores an empty value list.
        properties.putAll("subject", subject == null ? List.of() : List.of(subject));
        return new VfsItem<>(new FileInfo(path(path)), properties);
    }

    @Test
    void dsseDigestAndCosignKeyComeFromTheFirstEntryElseNull() throws Exception {
        // Only the first subject's sha256 counts; null input, an empty list, a non-string digest
        // or a payload that is not base64 all give null.
        Function<String, String> digest = DsseEvidenceHandler::getDigestSha256FromDsseBlob;
        assertEquals("abc", digest.apply(dsse("[{\"digest\":{\"sha256\":\"abc\"}},{\"digest\":{\"sha256\":\"x\"}}]")));
        assertNull(digest.apply(null));
        assertNull(digest.apply(dsse("[]")));
        assertNull(digest.apply(dsse("[{\"digest\":{\"sha256\":7}}]")));
        assertNull(digest.apply("{\"payload\":\"%%not-base64%%\"}"));
        DsseEvidenceHandler dsse = new DsseEvidenceHandler();
        VfsItem<FileInfo> item = item("app/1.0/manifest.json", null);
        // The key is the first signature's verifier; a payload without spec, or a layer without
        // the bundle annotation, gives null.
        assertEquals("K1", dsse.getPublicKey(layer("{\"spec\":{\"signatures\":[{\"verifier\":\"K1\"},{\"verifier\":"
                + "\"K2\"}]}}"), JSON, item));
        assertNull(dsse.getPublicKey(layer("{\"other\":1}"), JSON, item));
        assertNull(dsse.getPublicKey(JSON.readTree("{\"annotations\":{}}"), JSON, item));
    }

    @Test
    void factoryPicksHandlerByMediaTypeAndHandlersFindTheSubject() {
        assertInstanceOf(DsseEvidenceHandler.class,
                EvidenceHandlerFactory.getEvidenceHandler("application/vnd.dsse.envelope.v1+json"));
        assertInstanceOf(SigstoreEvidenceHandler.class,
                EvidenceHandlerFactory.getEvidenceHandler("application/vnd.dev.sigstore.bundle.v0.3+json"));
        // A media type with no handler yields null rather than an exception.
        assertNull(EvidenceHandlerFactory.getEvidenceHandler("application/vnd.oci.image.layer.v1.tar"));

        String blob = dsse("[{\"digest\":{\"sha256\":\"fromblob\"}}]");
        DsseEvidenceHandler dsse = new DsseEvidenceHandler();
        // A tag folder "sha256-feed.att" names the subject directly; for an ordinary tag the
        // digest comes from the blob's first subject.
        assertEquals("feed", dsse.getSubject(null, JSON, item("app/sha256-feed.att/manifest.json", null), blob));
        assertEquals("fromblob", dsse.getSubject(null, JSON, item("app/1.0/manifest.json", null), blob));
        SigstoreEvidenceHandler sigstore = new SigstoreEvidenceHandler();
        // Sigstore takes the subject from the "subject" property without its "sha256:" prefix, is
        // null without it, and never finds a public key here.
        assertEquals("beef", sigstore.getSubject(null, JSON, item("app/x/manifest.json", "sha256:beef"), blob));
        assertNull(sigstore.getSubject(null, JSON, item("app/x/manifest.json", null), blob));
        assertNull(sigstore.getPublicKey(null, JSON, item("app/x/manifest.json", "sha256:beef")));
    }

    @Test
    void pushedAttestationsAreReportedOnTheTagsOfTheirSubjectFromTheTagNameOrThePayload() throws Exception {
        try (TestHost host = new TestHost("Docker:docker-local")) {
            // substring(7) drops "sha256:" to leave the hex digest of the manifest that both tags
            // share.
            String hex = TestHost.digest(host.push("docker-local", "team/app", "L1", "1.0", "2.0")).substring(7);
            String oci = "application/vnd.oci.image.manifest.v1+json";
            List<HostUsageRecorder.Evidence> expected = new ArrayList<>();
            // One attestation is named after the subject digest and has an empty payload subject
            // list; the other, "signed", names the subject only inside its payload. Each uses its
            // tag as verifier, so the key shows which one was reported.
            for (String tag : List.of("sha256-" + hex + ".att", "signed")) {
                String blob = dsse(tag.equals("signed") ? "[{\"digest\":{\"sha256\":\"" + hex + "\"}}]" : "[]");
                // host.blob returns a descriptor object, and substring(1) drops its opening brace
                // so its fields join this layer object after the annotations.
                String layer = "{\"mediaType\":\"application/vnd.dsse.envelope.v1+json\",\"annotations\":" + layer(
                        "{\"spec\":{\"signatures\":[{\"verifier\":\"" + tag + "\"}]}}").get("annotations") + ","
                        + host.blob("docker-local", "team/app", blob).substring(1);
                host.send("PUT", "docker-local/v2/team/app/manifests/" + tag, "{\"schemaVersion\":2,\"mediaType\":\""
                        + oci + "\",\"config\":" + host.blob("docker-local", "team/app", "{}") + ",\"layers\":[" + layer
                        + "]}", oci);
                expected.add(new HostUsageRecorder.Evidence(List.of(path("team/app/1.0/manifest.json"),
                        path("team/app/2.0/manifest.json")), blob, tag));
            }
            // Subject paths are sorted first so that their order does not matter.
            assertEquals(expected, ContextHelper.get().beanForType(HostUsageRecorder.class).getEvidence().stream()
                    .map(e -> new HostUsageRecorder.Evidence(e.subjectPaths().stream()
                            .sorted(Comparator.comparing(RepoPath::getPath)).toList(), e.attestation(), e.publicKey()))
                    .toList());
        }
    }

    @Test
    void markedAllowedDsseLayerIsReportedOnEveryTagOfItsSubjectAfterALayerWithoutBlob() throws Exception {
        try (TestHost host = new TestHost("Docker:docker-local")) {
            String hex = TestHost.digest(host.push("docker-local", "app", "L1", "1.0", "2.0")).substring(7);
            // The attestation lives in the tag folder named after the subject digest.
            String blob = dsse("[{\"digest\":{\"sha256\":\"" + hex + "\"}}]"), dir = "app/sha256-" + hex + ".att/";
            String blobDigest = TestHost.digest(blob.getBytes()), dsseType = "application/vnd.dsse.envelope.v1+json";
            InternalRepositoryService repos = ContextHelper.get().beanForType(InternalRepositoryService.class);
            // Blobs are stored under their digest with ":" written as "__".
            repos.saveFileInternal(path(dir + blobDigest.replace(":", "__")), new ByteArrayInputStream(blob.getBytes()));
            // Three layers: an empty-type layer, a DSSE layer whose blob sha256:00 is not stored,
            // and the real DSSE layer with key "KEY"; only the last can be reported.
            repos.saveFileInternal(path(dir + "manifest.json"), new ByteArrayInputStream(("{\"layers\":[{\"mediaType\":"
                    + "\"application/vnd.oci.empty.v1+json\",\"digest\":\"sha256:44\"},{\"mediaType\":\"" + dsseType
                    + "\",\"digest\":\"sha256:00\"},{\"mediaType\":\"" + dsseType
                    + "\",\"digest\":\"" + blobDigest + "\",\"annotations\":" + layer("{\"spec\":{\"signatures\":"
                    + "[{\"verifier\":\"KEY\"}]}}").get("annotations") + "}]}").getBytes()));
            List<List<Object>> calls = new ArrayList<>();
            // An array so the anonymous service can read a flag that the thread changes.
            boolean[] allowed = {true};
            EvidenceNotificationService service = new EvidenceNotificationService(ContextHelper.get()
                    .beanForType(AqlService.class), Optional.of(new EvidenceCreationService() {
                        public boolean isEvidenceOCICreationAllowed() {
                            return allowed[0];
                        }

                        public void createEvidenceOCI(List<RepoPath> paths, String attestation, String key) {
                            calls.add(List.of(Set.copyOf(paths), attestation, key));
                        }
                    }));
            Runnable report = () -> service.reportOnOverrideManifestListIfNeeded(new VfsItem<>(repos.getFileInfo(
                    path(dir + "manifest.json")), null), repos.localOrFederatedRepositoryByKey("docker-local"));
            List<Integer> before = new ArrayList<>();
            Thread marked = new Thread(() -> {  // thread marks cannot be removed: mark a throw-away thread
                report.run();  // allowed but not marked
                before.add(calls.size());
                ThreadMarker.mark(dsseType);
                allowed[0] = false;
                report.run();
                before.add(calls.size());
                allowed[0] = true;
                report.run();
            });
            marked.start();
            marked.join();
            // Neither the unmarked run nor the marked run with creation disallowed reported
            // anything.
            assertEquals(List.of(0, 0), before);
            // The third run reported once, on both tags, with the blob text and the verifier key.
            assertEquals(List.of(List.of(Set.of(path("app/1.0/manifest.json"), path("app/2.0/manifest.json")), blob, "KEY")),
                    calls);
        }
    }

    @Test
    void helperReportsAnAttestationWithoutSignaturesOnTheTagsOfANamespacedImage() throws Exception {
        try (TestHost host = new TestHost("Docker:docker-local")) {
            String hex = TestHost.digest(host.push("docker-local", "team/app", "L1", "1.0", "2.0")).substring(7);
            // Empty payload subjects, so the subject comes only from the .att folder name under
            // the namespace team/app.
            String blob = dsse("[]"), dir = "team/app/sha256-" + hex + ".att/", blobDigest = TestHost.digest(blob.getBytes());
            InternalRepositoryService repos = ContextHelper.get().beanForType(InternalRepositoryService.class);
            repos.saveFileInternal(path(dir + blobDigest.replace(":", "__")), new ByteArrayInputStream(blob.getBytes()));
            // A layer without a media type whose signature list is empty, so no public key can be
            // found.
            repos.saveFileInternal(path(dir + "manifest.json"), new ByteArrayInputStream(("{\"layers\":[{\"digest\":\""
                    + blobDigest + "\",\"annotations\":" + layer("{\"spec\":{\"signatures\":[]}}").get("annotations")
                    + "}]}").getBytes()));
            EvidenceHelper helper = ContextHelper.get().beanForType(EvidenceHelper.class);
            // The report runs in a fresh thread marked with the DSSE type, as the previous test
            // requires for reporting.
            Thread marked = new Thread(() -> {
                ThreadMarker.mark("application/vnd.dsse.envelope.v1+json");
                helper.reportOnOverrideManifestListIfNeeded(new VfsItem<>(repos.getFileInfo(path(dir + "manifest.json")),
                        null), repos.localOrFederatedRepositoryByKey("docker-local"));
            });
            marked.start();
            marked.join();
            List<HostUsageRecorder.Evidence> evidence = ContextHelper.get().beanForType(HostUsageRecorder.class).getEvidence();
            assertEquals(1, evidence.size());
            assertEquals(Set.of(path("team/app/1.0/manifest.json"), path("team/app/2.0/manifest.json")),
                    Set.copyOf(evidence.getFirst().subjectPaths()));
            assertEquals(blob, evidence.getFirst().attestation());
            // With no signatures, the evidence is recorded with a null key.
            assertNull(evidence.getFirst().publicKey());
        }
    }
}
