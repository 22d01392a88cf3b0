// Stand-in for the host's API: only the members the addon calls.
package org.talleto.security.props.auth.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * A token request failure with the HTTP status to answer with.
 */
@Getter
@AllArgsConstructor
public class OauthErrorModel implements OauthModel {
    @JsonIgnore
    private final int statusCode;
    @JsonProperty("error")
    private final String internalErrorMsg;
}
