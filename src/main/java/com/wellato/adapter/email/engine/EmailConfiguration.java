package com.wellato.adapter.email.engine;

/**
 * Where the email engine sends mail requests: the URL of the messaging server and the token to
 * authenticate with.
 */
public class EmailConfiguration {

    private final String url;
    private final String authenticationToken;

    public EmailConfiguration(String url, String authenticationToken) {
        this.url = url;
        this.authenticationToken = authenticationToken;
    }

    public String getUrl() {
        return url;
    }

    public String getAuthenticationToken() {
        return authenticationToken;
    }
}
