// Stand-in for the host's API: only the members the addon calls.
package org.talleto.security.props.auth.model;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Getter;

import org.apache.http.HttpStatus;

/**
 * A token request failure in the Docker registry error form: {"errors":[{"code":..,"message":..}]}.
 */
public class OauthDockerErrorModel implements OauthModel {
    @Getter
    @JsonIgnore
    private final int statusCode;
    @JsonProperty("errors")
    private final List<Map<String, String>> errors;

    public OauthDockerErrorModel(int statusCode, String message) {
        this.statusCode = statusCode;
        Map<String, String> error = new LinkedHashMap<>();
        error.put("code", switch (statusCode) {
            case HttpStatus.SC_UNAUTHORIZED -> "UNAUTHORIZED";
            case HttpStatus.SC_FORBIDDEN -> "DENIED";
            default -> "UNKNOWN";
        });
        error.put("message", message);
        this.errors = List.of(error);
    }
}
