package com.wellato.adapter.admin.engine;

/**
 * Where the admin engine sends its requests: the URL of the admin server, the token to
 * authenticate with and the id of the environment the requests are about.
 */
public class AdminConfiguration {

    private final String url;
    private final String authenticationToken;
    private final String environmentId;

    public AdminConfiguration(String url, String authenticationToken, String environmentId) {
        this.url = url;
        this.authenticationToken = authenticationToken;
        this.environmentId = environmentId;
    }

    public String getUrl() {
        return url;
    }

    public String getAuthenticationToken() {
        return authenticationToken;
    }

    public String getEnvironmentId() {
        return environmentId;
    }
}
