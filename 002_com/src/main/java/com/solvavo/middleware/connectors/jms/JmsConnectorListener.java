package com.solvavo.middleware.connectors.jms;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

/**
 * Context listener that loads the JMS configuration on startup and clears it on shutdown.
 */
public class JmsConnectorListener implements ServletContextListener{

	/* (non-Javadoc)
	 * @see javax.servlet.ServletContextListener#contextInitialized(javax.servlet.ServletContextEvent)
	 */
	@Override
	public void contextInitialized(ServletContextEvent arg0) {
		// Loads and validates all JMS property files at startup. Connectors fail with code 8903
		// for any file that was not loaded here.
		ConfigManager.init();
	}


	/* (non-Javadoc)
	 * @see javax.servlet.ServletContextListener#contextDestroyed(javax.servlet.ServletContextEvent)
	 */
	@Override
	public void contextDestroyed(ServletContextEvent arg0) {
		// Clears the shared cache on shutdown, so a redeploy reloads the files through init().
		ConfigManager.clearCache();
	}

}
