/*
 * Decides whether a client timestamp lies later than the current time, and treats missing or
 * unreadable input as if it did.
 */
package com.solvavo.middleware.connectors.logservice;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.apache.log4j.Logger;

/**
 * 
 * Utility class
 *
 */
public class LogServiceUtils {
	private static final Logger logger = Logger.getLogger(LogServiceUtils.class);

	/**
	 * Both null and unparseable input return true, so callers handle them like future timestamps.
	 */
	public static boolean isDateInFuture(String date) {
		if(date == null) {
			return true;
		}
		// The text is read as "yyyy-MM-dd HH:mm:ss" in UTC. A new formatter per call avoids
		// sharing SimpleDateFormat, which is not thread-safe.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		TimeZone utc = TimeZone.getTimeZone("UTC");
		formatter.setTimeZone(utc);
		Date clientDate = null;
		try {
			clientDate = formatter.parse(date);
			Calendar clientCalendar = new GregorianCalendar();
			clientCalendar.setTimeInMillis(clientDate.getTime());
			Calendar currentCalendar = new GregorianCalendar();
			currentCalendar.setTimeInMillis(System.currentTimeMillis());
			// after is strict, so a timestamp equal to the current millisecond counts as not in
			// the future.
			return clientCalendar.after(currentCalendar);
		} catch (ParseException e) {
			logger.error("Unable to parse client Timestamp ", e);
			return true;
		}
	}
}
