/*
 * Loads the middleware log4j2 configuration when a web application starts, and acts as a log4j
 * RepositorySelector keyed by the current thread's context class loader.
 * AppContextListener.contextInitialized calls init, and init calls loadLog4JConfig. That method
 * works out the config path from the region init-param, system properties and the WEB-INF
 * directory, then loads the file through LoggerUtility. Paths and the loaded flag are shared as
 * statics here and in MiddlewareValidationListener.
 */
package com.solvavo.middleware.common;

import com.solvavo.middleware.utilities.LoggerUtility;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.servlet.ServletException;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Hierarchy;
import org.apache.log4j.spi.LoggerRepository;
import org.apache.log4j.spi.RepositorySelector;

public class LoggingAppRepositorySelector implements RepositorySelector {
	
	private static Map repositories = new HashMap();

	private static final LoggerRepository defaultRepository = null;
	
	private static String cloudMiddlewareHome = null;
	private static String cloudMiddlewareProperties = null;
	private static String cloudLog4jProperties = null;

	public static synchronized void init(ServletConfig servletConfig)throws ServletException {
		init(servletConfig.getServletContext());
	}

	/**
	 * Both init variants are synchronized on the class, so two applications starting at once
	 * cannot interleave the check and set of the loaded flag in loadLog4JConfig.
	 */
	public static synchronized void init(ServletContext servletContext)throws ServletException {
		System.out.println("Calling loadLog4JConfig");
		loadLog4JConfig(servletContext, null);
	}	
	public static synchronized void removeFromRepository() {
	}


    private static void loadLog4JConfig(ServletContext context, Hierarchy logRepository) throws ServletException {
        // With a region init-param, the home becomes the middleware.home system property plus the
        // region. For example, middleware.home=/opt/mw and region=east give /opt/mw/east and a
        // properties path of /opt/mw/east/middleware/middleware-bootconfig/middleware.properties.
        String region = context.getInitParameter("region");
        if (region != null) {
		  System.out.println("Obtained the region in the Logging Repository ");
		  MiddlewareValidationListener.setMIDDLEWARE_HOME(System.getProperty("middleware.home")+"/"+region);
		  MiddlewareValidationListener.setMIDDLEWARE_PROPERTIES(MiddlewareValidationListener.getMIDDLEWARE_HOME() +
		    "/middleware/middleware-bootconfig/" + "middleware.properties");
	    }
        // If the stored home is blank, for example when there is no region and nothing was set
        // elsewhere, the webapp's WEB-INF directory is used.
        String middlewareHome = MiddlewareValidationListener.getMIDDLEWARE_HOME();
        if (StringUtils.isBlank(middlewareHome)) {
            middlewareHome = context.getRealPath("/WEB-INF");
        }
        // A set middleware.log4j.dir system property replaces the home-based bootconfig directory.
        // The cloud fallback below is built from the home only.
        String middleware_log4j_properties = System.getProperty("middleware.log4j.dir", middlewareHome +
                "/middleware/middleware-bootconfig/") +
                MWConstants.FILE_SEPARATOR + "middleware-log4j2.xml";
        File logFile = new File(middleware_log4j_properties);
        // Fall back to the cloud log4j2 configuration when the file is missing
        if (!logFile.exists()) {
            middleware_log4j_properties = middlewareHome +
                    "/middleware/middleware-bootconfig/" + "cloud-middleware-log4j2.xml";
        }
        // A CLOUD_MODE of yes or true, in any letter case, overrides every path chosen above. The
        // home, the properties file and the log4j file then all come from WEB-INF, and the cloud
        // log4j path is also published to MiddlewareValidationListener.
        String cloudSupport = System.getProperty("CLOUD_MODE");
        if(cloudSupport != null && (cloudSupport.equalsIgnoreCase("yes") || cloudSupport.equalsIgnoreCase("true"))) {
            MiddlewareValidationListener.setCloudSupport(true);
            String middleware_home = context.getRealPath("/WEB-INF");
            cloudMiddlewareHome = middleware_home;
            cloudMiddlewareProperties = middleware_home +
                    "/middleware/middleware-bootconfig/" + "middleware.properties";
            cloudLog4jProperties = middleware_home +
                    "/middleware/middleware-bootconfig/" + "cloud-middleware-log4j2.xml";
            middleware_log4j_properties = cloudLog4jProperties;
            MiddlewareValidationListener.setMIDDLEWARE_LOG4J_PROPERTIES(middleware_log4j_properties);
        }
        // Log4j is loaded only on the first init. Later inits still recompute the paths and the
        // cloud statics but do not reload. The flag is set only after loadLog4jProperties returns,
        // so an exception leaves it false and the next init tries again.
        if (!MiddlewareValidationListener.isLog4jPropertiesLoaded) {
            LoggerUtility.loadLog4jProperties(middleware_log4j_properties, false);
            MiddlewareValidationListener.isLog4jPropertiesLoaded = true;
        }
    }

	private LoggingAppRepositorySelector() {
	}

	/**
	 * Returns the repository registered for the calling thread's context class loader, or
	 * defaultRepository when the map has no entry for it.
	 */
	public LoggerRepository getLoggerRepository() {
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		LoggerRepository res = (LoggerRepository) repositories.get(loader);
		if (res == null) { return defaultRepository; }
		return res;
	}
	
	public static class AppContextListener implements ServletContextListener {

		public AppContextListener() {
		}

		public void contextDestroyed(ServletContextEvent contextEvent) {
			System.out.println("Unloading logging repository.......");
		}

		/**
		 * A missing appID is only reported, and initialization still runs. A ServletException from
		 * init is printed to stderr and swallowed, so the web application keeps starting.
		 */
		public void contextInitialized(ServletContextEvent contextEvent) {
			String appID = contextEvent.getServletContext().getInitParameter(
					"appID");
			if (appID == null)
				System.err.println("Unable to read appID from servlet context-param (appID). This error has no functional impact");
			System.out.println((new StringBuilder()).append("Initializing logging repository for application.......").append(appID).toString());
			try {
				LoggingAppRepositorySelector.init(contextEvent.getServletContext());
				System.out.println( (new StringBuilder()).append("logging initialized for application.......").append(appID).toString());
			} catch (ServletException ex) {
				System.err.println(ex);
			}
		}
	}
	
	public static class MWAppContextListener extends LoggingAppRepositorySelector.AppContextListener {
		
		public MWAppContextListener() {
		}

		public void contextInitialized(ServletContextEvent contextEvent) {
			super.contextInitialized(contextEvent);
		}
	}

	public static String getCloudMiddlewareHome() {
		return cloudMiddlewareHome;
	}

	public static void setCloudMiddlewareHome(String cloudMiddlewareHome) {
		LoggingAppRepositorySelector.cloudMiddlewareHome = cloudMiddlewareHome;
	}

	public static String getCloudMiddlewareProperties() {
		return cloudMiddlewareProperties;
	}

	public static void setCloudMiddlewareProperties(String cloudMiddlewareProperties) {
		LoggingAppRepositorySelector.cloudMiddlewareProperties = cloudMiddlewareProperties;
	}

	public static String getCloudLog4jProperties() {
		return cloudLog4jProperties;
	}

	public static void setCloudLog4jProperties(String cloudLog4jProperties) {
		LoggingAppRepositorySelector.cloudLog4jProperties = cloudLog4jProperties;
	}
}
