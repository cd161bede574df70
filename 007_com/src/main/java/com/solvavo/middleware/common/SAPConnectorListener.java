/*
 * Loads the connector properties and registers the destination provider through SAPConnectorUtils
 * when the web application starts. It clears the properties and unregisters the provider when the
 * application stops. Only Error is caught at start-up; it is logged at debug level and recorded in
 * sapinitFaliled, so shutdown skips unregistering. If loading fails, registration is not
 * attempted.
 */
package com.solvavo.middleware.common;

import com.solvavo.middleware.connectors.sap.SAPConnectorUtils;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.apache.log4j.Logger;

public class SAPConnectorListener implements ServletContextListener {

    private static final Logger LOGGER = Logger.getLogger(SAPConnectorUtils.class);
    private static boolean sapinitFaliled = false;

    @Override
    public void contextInitialized(ServletContextEvent sce) {
	try {
	    SAPConnectorUtils.loadSapProperties();
	    SAPConnectorUtils.registerSapDestinationProvider();
	} catch (Error e) {
	    // ignore the error if sap is not configured
	    LOGGER.debug("Error occured while initializing SAP, please ignore the error if sap is not configured", e);
	    sapinitFaliled = true;
	}
    }

    @Override
    public void contextDestroyed(ServletContextEvent sce) {
	SAPConnectorUtils.clearProperties();
	if (!sapinitFaliled) {
	    SAPConnectorUtils.unregisterSapDestinationProvider();
	}

    }

}
