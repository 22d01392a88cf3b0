/*
 * Recognises remote Docker repositories pointing at the cgr.dev registry and switches on blocking
 * of mismatching MIME types for them. isApplicable tests the configured URL. applySettings edits
 * the same config object in place without rechecking the URL.
 */
package org.talleto.addon.docker.rest.v2.repo.provider;

import java.util.regex.Pattern;

import javax.annotation.Nonnull;

import org.talleto.model.RemoteRepoConfig;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class ChainguardRegistrySettingsProvider implements DockerRemoteRepoSettingsProvider {

    private static final Logger log = LoggerFactory.getLogger(ChainguardRegistrySettingsProvider.class);
    private static final String CHAINGUARD_URL_PATTERN = "^https:\\/\\/cgr\\.dev(?:\\/.*)?$";
    private static final Pattern chainguardPattern = Pattern.compile(CHAINGUARD_URL_PATTERN);

    @Override
    public void applySettings(@Nonnull RemoteRepoConfig config) {
        // An already enabled flag is left untouched and no log line is written.
        if (!config.getRepoTypeConfig().isBlockMismatchingMimeTypes()) {
            log.info("Applying default Chainguard configuration, setting block mismatching MIME" +
                            " types true for '{}' for remote repo '{}'",
                    config.getKey(),
                    config.getRepoTypeConfig().getUrl());
            config.getRepoTypeConfig().setBlockMismatchingMimeTypes(true);
        }
    }

    @Override
    public boolean isApplicable(@Nonnull RemoteRepoConfig config) {
        String url = config.getRepoTypeConfig().getUrl();
        return url != null && chainguardPattern.matcher(url).matches();
    }
}
