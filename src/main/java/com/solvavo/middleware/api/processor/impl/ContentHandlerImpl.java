/*
 * Holds the body and URL of a backend request for custom code to replace. Each setter logs at
 * debug level and overwrites the value; each getter returns whatever was last set.
 */
package com.solvavo.middleware.api.processor.impl;

import com.solvavo.middleware.api.processor.ContentHandler;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Mutable holder of a backend request body and URL.
 */
public class ContentHandlerImpl implements ContentHandler {

    private static final Logger LOGGER = LogManager.getLogger(ContentHandlerImpl.class);

    /**
     * Neither field is final or checked for null; the constructor and the setters store whatever
     * they are given.
     */
    private String content;
    private String backendURL;

    public ContentHandlerImpl(String content, String backendURL) {
        this.content = content;
        this.backendURL = backendURL;
    }

    @Override
    public String getContent() {
        return content;
    }

    @Override
    public void setContent(String content) {
        // Only the fact of the replacement is logged, never the body itself, while the URL setter
        // below logs the new value.
        LOGGER.debug("Backend request content replaced by custom code.");
        this.content = content;
    }

    @Override
    public String getBackendURL() {
        return backendURL;
    }

    @Override
    public void setBackendURL(String backendURL) {
        LOGGER.debug("Backend URL changed by custom code to {}", backendURL);
        this.backendURL = backendURL;
    }
}
