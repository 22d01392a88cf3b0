package org.talleto.addon.docker.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.talleto.host.HostMain;
import org.talleto.host.HostServer;

/** The v2 ping, token and auth endpoints behind the addon's authentication filter, on the started host. */
class DockerV2AuthenticationStartTest {
    private static final HttpClient HTTP = HttpClient.newHttpClient();
    private static final ObjectMapper JSON = new ObjectMapper();
    private static final String USER = basic("admin", "password");
    private static HostServer server;
    private static int port;
    private static String base;

    @BeforeAll
    static void start() throws Exception {
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = socket.getLocalPort();
        }
        server = HostMain.start(port);
        base = "http://127.0.0.1:" + port + "/api/docker/docker-local/v2/";
    }

    @AfterAll
    static void stop() throws Exception {
        server.close();
    }

    private static String basic(String user, String password) {
        return "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
    }

    private static HttpResponse<String> get(String path, String authorization) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(base + path));
        if (authorization != null) {
            request.header("Authorization", authorization);
        }
        return HTTP.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void pingWithoutCredentialsIsChallengedToThisServersTokenEndpoint() throws Exception {
        HttpResponse<String> ping = get("", null);
        assertEquals(401, ping.statusCode());
        assertEquals("Bearer realm=\"" + base + "token\",service=\"127.0.0.1:" + port + "\"",
                ping.headers().firstValue("WWW-Authenticate").orElse(null));
        assertEquals("registry/2.0", ping.headers().firstValue("Docker-Distribution-Api-Version").orElse(null));
        // Behind a proxy that names its host but not its scheme, the challenge still leads here
        HttpResponse<String> proxied = HTTP.send(HttpRequest.newBuilder(URI.create(base))
                .header("X-Forwarded-Host", "proxy.example").build(), HttpResponse.BodyHandlers.ofString());
        assertEquals(ping.headers().firstValue("WWW-Authenticate"), proxied.headers().firstValue("WWW-Authenticate"));
    }

    @Test
    void pingWithTheUsersCredentialsAnswers200() throws Exception {
        assertEquals(200, get("", USER).statusCode());
    }

    @Test
    void wrongPasswordIsRefusedOnPingAndToken() throws Exception {
        String wrong = basic("admin", "wrong");
        assertEquals(401, get("", wrong).statusCode());
        assertEquals(401, get("token", wrong).statusCode());
    }

    @Test
    void issuedTokenOpensPingAndAnUnknownTokenDoesNot() throws Exception {
        HttpResponse<String> response = get("token?account=admin&service=registry", USER);
        assertEquals(200, response.statusCode());
        JsonNode token = JSON.readTree(response.body());
        assertTrue(token.path("expires_in").asInt() > 0);
        assertTrue(token.path("issued_at").isMissingNode());
        assertEquals(200, get("", "Bearer " + token.path("token").asText()).statusCode());
        assertEquals(401, get("", "Bearer not-issued").statusCode());
    }

    @Test
    void authEchoesTheCredentialsKeyedByHost() throws Exception {
        HttpResponse<String> response = get("auth", USER);
        assertEquals(200, response.statusCode());
        JsonNode entry = JSON.readTree(response.body()).path("https://127.0.0.1:" + port);
        assertEquals(USER.substring("Basic ".length()), entry.path("auth").asText());
        assertEquals(400, get("auth", "Bearer " + JSON.readTree(get("token", USER).body()).path("token").asText())
                .statusCode());
    }
}
