/*
 * Reports the effective log level of every logger returned by LoggingUtils as a single string.
 */
package com.solvavo.middleware.cloud;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import log4jwebtracker.logging.LoggingUtils;

import org.apache.log4j.Logger;

/**
 * This is bean for all log levels
 */
public class LoggerBean {
	
	private static final Logger LOGGER = Logger.getLogger(LoggerBean.class);

	/**
	 * The effective level is the nearest level set on the logger or its ancestors. The
	 * LinkedHashMap keeps the list order, and a repeated name keeps its last level. The result is
	 * the map's toString form, e.g. "{a=DEBUG, b=INFO}".
	 */
	public static String getLoggerLevels() {
		LOGGER.debug("Middleware LoggerBean>>>>>>>>");
		Map<String,String>loggerLevelMap =  new LinkedHashMap<String,String>();
		    @SuppressWarnings("rawtypes")
			List loggers = LoggingUtils.getLoggers(); 
		    for(Object loggerObj : loggers) {
		    	final Logger logger = (Logger) loggerObj;
		    	LOGGER.debug(logger.getName() + ": "+logger.getEffectiveLevel());
		    	loggerLevelMap.put(logger.getName(), logger.getEffectiveLevel().toString());
		    }
 		
		LOGGER.debug(loggerLevelMap.toString());
	  return loggerLevelMap.toString();
	}
}
