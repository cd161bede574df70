package com.solvavo.http.client.methods;

import java.net.URI;

import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;

/**
 * HTTP DELETE request that may carry a body (HttpClient's HttpDelete cannot), for backends that
 * expect the delete criteria in the payload.
 */
public class KonyHttpDelete extends HttpEntityEnclosingRequestBase {

    public static final String METHOD_NAME = "DELETE";

    /**
     * @throws IllegalArgumentException if the URI is invalid
     */
    public KonyHttpDelete(String uri) {
        setURI(URI.create(uri));
    }

    @Override
    public String getMethod() {
        return METHOD_NAME;
    }
}
