// Stand-in for the host: the start's settings (repositories, users), read from a small JSON file.
package org.talleto.host;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import lombok.Data;

import org.talleto.model.LocalConfig;
import org.talleto.model.RemoteRepoConfig;
import org.talleto.model.RepoConfig;
import org.talleto.model.VirtualRepoConfig;

@Data
public class HostSettings {
    /** Local, remote and virtual repository configurations, in the order the file gives them. */
    private List<RepoConfig> repositories = new ArrayList<>();
    /** User name to password. */
    private Map<String, String> users = new LinkedHashMap<>();
    private boolean anonAccessEnabled;

    /**
     * Reads the JSON settings; each repository names its class with "kind" (local, remote or virtual), and every
     * "${port}" in the text is replaced by the server's port first.
     */
    public static HostSettings read(InputStream in, int port) throws IOException {
        ObjectMapper mapper = new ObjectMapper();
        String text = new String(in.readAllBytes(), StandardCharsets.UTF_8).replace("${port}", String.valueOf(port));
        JsonNode root = mapper.readTree(text);
        HostSettings settings = new HostSettings();
        settings.setAnonAccessEnabled(root.path("anonAccessEnabled").asBoolean(false));
        root.path("users").properties().forEach(e -> settings.getUsers().put(e.getKey(), e.getValue().asText()));
        for (JsonNode repo : root.path("repositories")) {
            String kind = repo.path("kind").asText();
            ((ObjectNode) repo).remove("kind");
            Class<? extends RepoConfig> type = switch (kind) {
                case "local" -> LocalConfig.class;
                case "remote" -> RemoteRepoConfig.class;
                case "virtual" -> VirtualRepoConfig.class;
                default -> throw new IOException("Unknown repository kind '" + kind + "'");
            };
            settings.getRepositories().add(mapper.treeToValue(repo, type));
        }
        return settings;
    }
}
