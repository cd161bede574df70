package com.solvavo.middleware.api.processor;

/**
 * The body and the URL of a backend request, which custom code may change before it is sent.
 */
public interface ContentHandler {

    String getContent();

    void setContent(String content);

    String getBackendURL();

    void setBackendURL(String backendURL);
}
