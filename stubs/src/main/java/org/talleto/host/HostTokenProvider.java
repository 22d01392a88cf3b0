// Stand-in for the host: issues opaque access tokens for the user of a Basic header and remembers them in memory.
package org.talleto.host;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.Base64;
import java.util.HexFormat;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpStatus;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.talleto.security.UserInfo;
import org.talleto.security.props.auth.model.AuthenticationModel;
import org.talleto.security.props.auth.model.OauthErrorModel;
import org.talleto.security.props.auth.model.OauthModel;
import org.talleto.security.providermgr.DockerCacheKey;
import org.talleto.security.token.ArtifactoryTokenProvider;

@Component
public class HostTokenProvider implements ArtifactoryTokenProvider {
    static final int EXPIRES_IN_SECS = 3600;
    private final SecureRandom random = new SecureRandom();
    /** Token to the user it was issued for and when it expires; the same key gets the same live token. */
    private final Map<String, Issued> tokens = new ConcurrentHashMap<>();
    private final Map<DockerCacheKey, String> byKey = new ConcurrentHashMap<>();

    @Autowired
    private HostSecurityService security;

    private record Issued(String username, Instant issuedAt, Instant expiresAt) {
    }

    @Override
    public OauthModel getToken(DockerCacheKey key) {
        String username = userOf(key.getAuthHeader());
        if (username == null) {
            return new OauthErrorModel(HttpStatus.SC_UNAUTHORIZED, "Bad credentials");
        }
        String token = byKey.get(key);
        Issued issued = token == null ? null : tokens.get(token);
        if (issued == null || issued.expiresAt().isBefore(Instant.now().plusSeconds(60))) {
            byte[] bytes = new byte[32];
            random.nextBytes(bytes);
            token = HexFormat.of().formatHex(bytes);
            issued = new Issued(username, Instant.now(), Instant.now().plusSeconds(EXPIRES_IN_SECS));
            tokens.put(token, issued);
            byKey.put(key, token);
        }
        int expiresIn = (int) Math.max(0, issued.expiresAt().getEpochSecond() - Instant.now().getEpochSecond());
        return new AuthenticationModel(token, expiresIn, issued.issuedAt().toString());
    }

    /** The user of a token that is issued and not expired, else null. */
    public String userOfToken(String token) {
        Issued issued = token == null ? null : tokens.get(token);
        if (issued == null || issued.expiresAt().isBefore(Instant.now())) {
            return null;
        }
        return issued.username();
    }

    /** The user of valid Basic credentials, "anonymous" for none while anonymous access is on, else null. */
    private String userOf(String authHeader) {
        if (StringUtils.isBlank(authHeader)) {
            return security.isAnonAccessEnabled() ? "anonymous" : null;
        }
        if (StringUtils.startsWithIgnoreCase(authHeader, "Bearer ")) {
            String user = userOfToken(authHeader.substring(7).trim());
            return UserInfo.isAnonymous(user) && !security.isAnonAccessEnabled() ? null : user;
        }
        String[] credentials = basicCredentials(authHeader);
        return credentials != null && security.checkPassword(credentials[0], credentials[1]) ? credentials[0] : null;
    }

    /** User and password of a Basic header, or null. */
    static String[] basicCredentials(String authHeader) {
        if (!StringUtils.startsWithIgnoreCase(authHeader, "Basic ")) {
            return null;
        }
        try {
            String decoded = new String(Base64.getDecoder().decode(authHeader.substring(6).trim()),
                    StandardCharsets.UTF_8);
            int colon = decoded.indexOf(':');
            return colon < 0 ? null : new String[]{decoded.substring(0, colon), decoded.substring(colon + 1)};
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
