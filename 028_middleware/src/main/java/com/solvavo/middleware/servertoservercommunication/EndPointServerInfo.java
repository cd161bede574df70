/*
 * Immutable pair of a server URL and an authentication token, both set once by the constructor and
 * only read afterwards.
 */
package com.solvavo.middleware.servertoservercommunication;

public class EndPointServerInfo {

    private final String url;
    private final String authenticationToken;

    /**
     * Arguments are stored unchecked, so null values reach the getters unchanged.
     */
    public EndPointServerInfo(String url, String authenticationToken) {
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
