/*
 * A servlet context listener that does nothing when the web application starts or stops.
 */
package com.solvavo.middleware.common;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

public class AppContextListener implements ServletContextListener{

	@Override
    public void contextDestroyed(ServletContextEvent contextEvent) {
    
    }

    @Override
    public void contextInitialized(ServletContextEvent contextEvent) {
    	
    }
}
