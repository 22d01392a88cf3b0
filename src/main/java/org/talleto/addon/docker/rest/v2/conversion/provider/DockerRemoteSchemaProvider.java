/*
 * Works out which manifest schema a stored Docker manifest uses. It reads the file through the
 * repository, parses it as JSON and takes its top-level mediaType text. That text is mapped to a
 * ManifestType. Any read or parse failure falls back to signed schema 1.
 */
package org.talleto.addon.docker.rest.v2.conversion.provider;

import java.io.InputStream;
import java.util.List;

import javax.ws.rs.core.MediaType;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.talleto.api.jackson.JacksonFactory;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParser;
import org.jfrog.repomd.Repo;
import org.jfrog.repomd.docker.DockerWorkContext;
import org.jfrog.repomd.docker.manifest.ManifestType;
import org.jfrog.repomd.docker.v2.convertion.provider.DockerSchemaProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DockerRemoteSchemaProvider extends DockerSchemaProvider {
    private static final Logger log = LoggerFactory.getLogger(DockerRemoteSchemaProvider.class);

    /**
     * C'tor
     *
     * @param acceptableMediaTypes The media types that the client accepts
     */
    public DockerRemoteSchemaProvider(Repo<DockerWorkContext> repo, List<MediaType> acceptableMediaTypes) {
        super(repo, acceptableMediaTypes);
    }

    /**
     * Reads the manifest's media type; falls back to signed schema 1 when it can't be determined.
     */
    protected ManifestType getManifestType(String manifestPath) {
        String manifestType = null;
        JsonParser parser = null;
        try (InputStream manifestStream = repo.read( manifestPath)) {
            parser = JacksonFactory.createJsonParser(manifestStream);
            JsonNode manifestRoot = parser.readValueAsTree();
            JsonNode manifestMediaType = manifestRoot.get("mediaType");
            // If the manifest has no mediaType field, get returns null and asText throws. The
            // catch then leaves manifestType null, which later selects signed schema 1.
            manifestType = manifestMediaType.asText();
        } catch (Exception e) {
            log.error("Error parsing manifest for schema type: {}", e.getMessage());
            log.debug("Error parsing manifest for schema type: ", e);
        } finally {
            // The parser is not a try-with-resources resource, so it is closed here; closeQuietly
            // ignores a null parser left when the stream could not be opened or parsed.
            IOUtils.closeQuietly(parser);
        }

        // Example: a blank, missing or unreadable media type gives Schema1Signed; any other text,
        // however unusual, goes to ManifestType.from.
        return (StringUtils.isBlank(manifestType)) ? ManifestType.Schema1Signed : ManifestType.from(manifestType);
    }
}
