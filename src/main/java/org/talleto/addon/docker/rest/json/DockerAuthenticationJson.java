/*
 * Holds an auth string and an email as a mutable bean; the constructor turns null arguments into
 * empty strings, but the setters store whatever they are given, including null.
 */
package org.talleto.addon.docker.rest.json;

public class DockerAuthenticationJson {

    private String auth;
    private String email;

    public DockerAuthenticationJson(String auth, String email) {
        this.auth = auth == null ? "" : auth;
        this.email = email == null ? "" : email;
    }

    public String getAuth() {
        return auth;
    }

    public String getEmail() {
        return email;
    }

    public void setAuth(String auth) {
        this.auth = auth;
    }

    public void setEmail(String email) {
        this.email = email;
    }
}
