/*
 * Implements log4j's RepositorySelector with a private constructor, so instances are made only
 * inside this class, and exposes three configuration paths as static getters. Those paths are the
 * middleware home, the middleware properties and the log4j properties, and each is read from
 * ConfigPathUtil on every call.
 */
package com.solvavo.middleware.common;

import com.solvavo.middleware.utilities.ConfigPathUtil;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;

import org.apache.log4j.spi.LoggerRepository;
import org.apache.log4j.spi.RepositorySelector;

public class LoggingAppRepositorySelector implements RepositorySelector {
	
	/**
	 * Hands the servlet's ServletContext to the context overload, so both init entry points end in
	 * the same synchronized method.
	 */
	public synchronized static void init(ServletConfig servletConfig) throws ServletException {
		init(servletConfig.getServletContext());
	}
	
	public synchronized static void init(ServletContext context) throws ServletException {
		
	}
	
	public synchronized static void removeFromRepository() {
		
	}
	
	private LoggingAppRepositorySelector() {}
	
	public LoggerRepository getLoggerRepository() {
		return null;
	}
	
	/**
	 * Nothing is cached here, so each call returns whatever ConfigPathUtil reports at that moment.
	 */
	public static String getCloudMiddlewareHome() {
		return ConfigPathUtil.getMiddlewareHome();
	}

	public static void setCloudMiddlewareHome(String cloudMiddlewareHome) {
	}

	public static String getCloudMiddlewareProperties() {
		return ConfigPathUtil.getMiddlewareProperties();
	}

	public static void setCloudMiddlewareProperties(String cloudMiddlewareProperties) {
	}

	public static String getCloudLog4jProperties() {
		return ConfigPathUtil.getMiddlewareLog4jProperties();
	}

	public static void setCloudLog4jProperties(String cloudLog4jProperties) {
	}

}
