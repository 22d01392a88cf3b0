// Stand-in for the host's API: only the members the addon calls.
package org.talleto.security.token;

import org.talleto.security.props.auth.model.OauthModel;
import org.talleto.security.providermgr.DockerCacheKey;

public interface ArtifactoryTokenProvider {
    /**
     * Returns the token (an AuthenticationModel) or an error model carrying the HTTP status to answer with.
     */
    OauthModel getToken(DockerCacheKey key);
}
