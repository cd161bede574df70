/*
 * Plugs SOAP handling into the base connector: each factory call creates a new SOAP input handler
 * for requests and a new SOAP output handler for responses.
 */
package com.solvavo.middleware.connectors.soappackets;

import com.solvavo.middleware.connectors.BaseConnector;
import com.solvavo.middleware.connectors.io.IServiceInputHandler;
import com.solvavo.middleware.connectors.io.IServiceOutputHandler;

import org.apache.log4j.Logger;

public class WebserviceSoapConnector extends BaseConnector {
    private static final Logger logger = Logger.getLogger(WebserviceSoapConnector.class);
    private static final boolean isDebug = logger.isDebugEnabled();

    protected IServiceInputHandler getInputHandler() {
        return new SoapServiceInputHandler();
    }

    protected IServiceOutputHandler getOutputHandler() {
        return new SoapServiceOutputHandler();
    }
}
