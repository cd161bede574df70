package com.solvavo.middleware.utilities;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.joda.time.DateTimeZone;

public final class DateUtils {

	/**
	 * Returns the current time converted from the default time zone to UTC.
	 * 
	 * @return Timestamp
	 */
	public static Timestamp getUTCTimeStamp() {
        // The current millis are treated as local wall-clock time and shifted by the default
        // zone's offset; e.g. in a UTC+2 zone the result is two hours earlier than the instant.
        long currentTime = System.currentTimeMillis();
        // Default time zone of the JVM
        DateTimeZone dateTimeZone = DateTimeZone.forTimeZone(TimeZone.getDefault());
        // Get UTC Time from Millis
        long utcTime = dateTimeZone.convertLocalToUTC(currentTime, false);
        Timestamp utcTimestamp = new Timestamp(utcTime);
        return  utcTimestamp;
	}
	/**
	 * Formats the given date as "yyyy-MM-dd HH:mm:ss".
	 * 
	 * @param date
	 * @return String
	 */
	public static String getJobsDateTimeString(Date date) {
		// A new formatter per call, since SimpleDateFormat is not thread safe; it formats in the
		// default time zone.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
	} 
	/**
	 * Converts the given millis from the default time zone to UTC and formats them.
	 * 
	 * @param currentTime
	 * @return String
	 */
	public static String getJobsUTCTimeString(long currentTime) {

		// The input is shifted by the default zone's offset, and the formatter then uses the same
		// zone, so the text shows UTC wall-clock time.
		DateTimeZone dateTimeZone = DateTimeZone.forTimeZone(TimeZone.getDefault());
		// Get UTC Time from given Millis
		long utcTime = dateTimeZone.convertLocalToUTC(currentTime, false);
		Timestamp utcTimestamp = new Timestamp(utcTime);

		return getJobsDateTimeString(utcTimestamp);
	}

	private DateUtils() {
		// Date Time Utils
	}

}
