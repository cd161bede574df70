/*
 * Configures the base connector for plain XML services. Each call creates a fresh XML input
 * handler for requests, while responses go through the generic output handler rather than a
 * format-specific one.
 */
package com.solvavo.middleware.connectors.xml;

import com.solvavo.middleware.connectors.BaseConnector;
import com.solvavo.middleware.connectors.io.IServiceInputHandler;
import com.solvavo.middleware.connectors.io.IServiceOutputHandler;
import com.solvavo.middleware.connectors.io.ServiceOutputHandler;

import org.apache.log4j.Logger;

public class PlainXMLConnector extends BaseConnector {
    private static final Logger logger = Logger.getLogger(PlainXMLConnector.class);
    private static final boolean isDebug = logger.isDebugEnabled();

    protected IServiceInputHandler getInputHandler() {
        return new XMLServiceInputHandler();
    }

    protected IServiceOutputHandler getOutputHandler() {
        return new ServiceOutputHandler();
    }
}
