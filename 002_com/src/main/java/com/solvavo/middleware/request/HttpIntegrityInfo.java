/*
 * Holds the request and response of one exchange so both can be passed as one value; the
 * references are fixed at construction and returned as given.
 */
package com.solvavo.middleware.request;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class HttpIntegrityInfo {

    private final HttpServletRequest httpIntegrityRequestWrapper;

    private final HttpServletResponse httpIntegrityResponseWrapper;

    public HttpIntegrityInfo(HttpServletRequest httpIntegrityRequestWrapper, HttpServletResponse httpIntegrityResponseWrapper) {
        this.httpIntegrityRequestWrapper = httpIntegrityRequestWrapper;
        this.httpIntegrityResponseWrapper = httpIntegrityResponseWrapper;
    }

    public HttpServletRequest getHttpIntegrityRequestWrapper() {
        return httpIntegrityRequestWrapper;
    }

    public HttpServletResponse getHttpIntegrityResponseWrapper() {
        return httpIntegrityResponseWrapper;
    }
}
