/*
 * Servlet context listener whose only work is to apply log levels stored in S3, once, when the web
 * application starts; shutdown does nothing.
 */
package com.solvavo.middleware.cloud;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

public class S3LogLevelListener implements ServletContextListener {

	public S3LogLevelListener() {
		
	}

	public void contextDestroyed(ServletContextEvent servletcontextevent) {

	}

	
    public void contextInitialized(ServletContextEvent servletcontextevent) {
    	S3LoggerUtils.LoadLogLevelFromS3();
    	
    }
    
    
}
