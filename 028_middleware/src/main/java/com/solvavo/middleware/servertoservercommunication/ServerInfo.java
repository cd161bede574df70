/*
 * Immutable holder for a host server's environment id, host name and trusted-auth URL, fixed at
 * construction and read only through getters.
 */
package com.solvavo.middleware.servertoservercommunication;

public class ServerInfo {

    private final String environmentId;
    private final String hostName;
    private final String trustedAuthURL;

    /**
     * Values are stored unchecked, so null or empty strings pass through to every getter
     * unchanged.
     */
    public ServerInfo(String environmentId, String hostName, String trustedAuthURL) {
        this.environmentId = environmentId;
        this.hostName = hostName;
        this.trustedAuthURL = trustedAuthURL;
    }

    public String getEnvironmentId() {
        return environmentId;
    }

    public String getHostName() {
        return hostName;
    }

    public String getTrustedAuthURL() {
        return trustedAuthURL;
    }
}
