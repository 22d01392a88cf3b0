/*
 * Recognises remote Docker repositories whose URL points at the Microsoft container registry or an
 * Azure container registry, and turns off URL normalization for them. isApplicable tests the
 * configured URL. applySettings changes the same config object in place and does not recheck the
 * URL.
 */
package org.talleto.addon.docker.rest.v2.repo.provider;

import java.util.regex.Pattern;

import javax.annotation.Nonnull;

import org.talleto.model.RemoteRepoConfig;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class AcrMcrRegistrySettingsProvider implements DockerRemoteRepoSettingsProvider {

    private static final Logger log = LoggerFactory.getLogger(AcrMcrRegistrySettingsProvider.class);

    private static final String ACR_MCR_URL_PATTERN = "(^https:\\/\\/)(?:mcr\\.microsoft\\.com|([a-zA-Z0-9]+)\\.azurecr\\.io)(?:\\/.*)?$";
    private static final Pattern acrMcrPattern = Pattern.compile(ACR_MCR_URL_PATTERN);

    @Override
    public boolean isApplicable(@Nonnull RemoteRepoConfig config) {
        String url = config.getRepoTypeConfig().getUrl();
        // A missing URL counts as not applicable, and the null test keeps null away from the
        // matcher.
        return url != null && acrMcrPattern.matcher(url).matches();
    }

    @Override
    public void applySettings(@Nonnull RemoteRepoConfig config) {
        // The flag is only changed and logged when it is still off, so repeated calls log nothing.
        if (!config.getRepoTypeConfig().isDisableUrlNormalization()) {
            log.info("Applying default ACR/MCR repository configuration, setting disable URL normalization to" +
                            " true for: '{}' for following remote repo '{}'",
                    config.getKey(), config.getRepoTypeConfig().getUrl());
            config.getRepoTypeConfig().setDisableUrlNormalization(true);
        }
    }
}
