/*
 * Ties SAP connector setup to the web application's lifecycle: on startup it loads SAP properties
 * and then registers the SAP destination provider, and on shutdown it clears the properties and
 * unregisters the provider. A static flag records whether startup failed, so shutdown can skip
 * unregistering.
 */
package com.solvavo.middleware.common;

import com.solvavo.middleware.connectors.sap.SAPConnectorUtils;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SAPConnectorListener implements ServletContextListener {
	
	private static final Logger LOGGER = LogManager.getLogger(SAPConnectorUtils.class);
	private static boolean sapinitFaliled = false;

	@Override
	public void contextInitialized(ServletContextEvent arg0) {
        try {
        	// If loading throws an Error, registration is skipped and the flag is set.
        	SAPConnectorUtils.loadSapProperties();
        	SAPConnectorUtils.registerSapDestinationProvider();
		} catch (Error e) {
			LOGGER.debug("Error occurred while initializing SAP, please ignore the error if sap is not configured" , e);
			sapinitFaliled = true;
		}
	}

	@Override
	public void contextDestroyed(ServletContextEvent arg0) {
        SAPConnectorUtils.clearProperties();
        // Properties are cleared on every shutdown, but unregistering runs only when startup
        // completed without an Error.
        if (!sapinitFaliled) {
            SAPConnectorUtils.unregisterSapDestinationProvider();
        }
	}
}
