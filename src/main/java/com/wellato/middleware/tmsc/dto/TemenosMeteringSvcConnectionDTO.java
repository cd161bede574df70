package com.wellato.middleware.tmsc.dto;

/**
 * Where a metering service is and how to authenticate to it.
 */
public class TemenosMeteringSvcConnectionDTO {

    private final String baseUrl;
    private final String authToken;

    /**
     * @param baseUrl base URL of the metering service
     * @param authToken bearer token sent with each call, or null for none
     */
    public TemenosMeteringSvcConnectionDTO(String baseUrl, String authToken) {
        this.baseUrl = baseUrl;
        this.authToken = authToken;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public String getAuthToken() {
        return authToken;
    }
}
