/*
 * Ties the SAP connector to the web application's lifetime, initializing SAPConnectorUtils with
 * false when the context starts and shutting it down when the context is destroyed.
 */
package com.solvavo.middleware.common;

import com.solvavo.middleware.connectors.sap.SAPConnectorUtils;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

public class SAPConnectorListener implements ServletContextListener {

	@Override
	public void contextInitialized(ServletContextEvent sce) {
		SAPConnectorUtils.initialize(false);
	}
	
	@Override
	public void contextDestroyed(ServletContextEvent sce) {
		SAPConnectorUtils.shutdown();		
	}

}
