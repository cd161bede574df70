/*
 * Connector registered as jsonConnector that pairs JSONInputHandler with JSONOutputHandler for
 * BaseConnector. It creates a new handler instance on every call, so handlers keep no state
 * between calls.
 */
package com.solvavo.middleware.connectors.json;

import com.solvavo.middleware.connectors.BaseConnector;
import com.solvavo.middleware.connectors.io.IServiceInputHandler;
import com.solvavo.middleware.connectors.io.IServiceOutputHandler;

/**
 * The Class JsonConnector.
 */
public class JsonConnector extends BaseConnector {

    /**
     * The Constant NAME.
     */
    public static final String NAME = "jsonConnector";

    @Override
    protected IServiceInputHandler getInputHandler() {
        return new JSONInputHandler();
    }

    @Override
    protected IServiceOutputHandler getOutputHandler() {
        return new JSONOutputHandler();
    }

}
