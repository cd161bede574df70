package com.solvavo.http.client.methods;

import java.net.URI;

import org.apache.http.client.methods.HttpRequestBase;

/**
 * HTTP CONNECT request for HttpClient 4, which has no ready-made class for this method.
 */
public class HttpConnect extends HttpRequestBase {

    public static final String METHOD_NAME = "CONNECT";

    /**
     * @throws IllegalArgumentException if the URI is invalid
     */
    public HttpConnect(String uri) {
        setURI(URI.create(uri));
    }

    @Override
    public String getMethod() {
        return METHOD_NAME;
    }
}
