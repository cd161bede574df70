/*
 * Lists the loggers known to LoggingUtils and reports each one's effective level as text, also
 * printing the levels to standard output.
 */
package com.solvavo.middleware.cloud;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import log4jwebtracker.logging.LoggingUtils;

import org.apache.log4j.Logger;

/**
 * Reports the effective levels of the registered loggers.
 */
public class LoggerBean {
	private static Map loggerLevelMap;

	public static List getLoggerList() {
		return LoggingUtils.getLoggers();
	}

	public static String getLoggerLevels() {

		loggerLevelMap = new LinkedHashMap();
		List loggerList = LoggingUtils.getLoggers();
		System.out.println("Middleware LoggerBean>>>>>>>>");
		// Starts at index 1, so the first logger in the list is left out. A fresh LinkedHashMap on
		// each call keeps list order, giving text like {com.a=DEBUG, com.b=INFO}.
		for (int i = 1; i < loggerList.size(); i++) {
			System.out.println(((Logger) loggerList.get(i)).getName() + ((Logger) loggerList.get(i)).getEffectiveLevel());

			loggerLevelMap.put(((Logger) loggerList.get(i)).getName(), ((Logger) loggerList.get(i)).getEffectiveLevel().toString());

		}
		System.out.println(loggerLevelMap.toString());
		return loggerLevelMap.toString();

	}

}
