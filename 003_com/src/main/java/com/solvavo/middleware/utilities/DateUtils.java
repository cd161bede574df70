package com.solvavo.middleware.utilities;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import javax.xml.bind.DatatypeConverter;

import org.joda.time.DateTimeZone;

/**
 * Utility class for date conversion related tasks
 */
public final class DateUtils {
        /**
         * This method gives the SimpleDateFormat object in the format "yyyy-MM-dd HH:mm:ss"
         * without specific time zone information
         *
         * @return SimpleDateFormatter
         */
        public static SimpleDateFormat getDateFormatWithoutTimezone() {
                // A new formatter is created on each call because SimpleDateFormat is not
                // thread-safe and must not be shared.
                return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        }

        /**
         * This method gives the SimpleDateFormat object in the format "yyyy-MM-dd HH:mm:ss"
         * with UTC time zone information
         *
         * @return SimpleDateFormatter
         */
        public static SimpleDateFormat getUTCDateFormat() {
                SimpleDateFormat formatter = getDateFormatWithoutTimezone();
                formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
                return formatter;
        }

        /**
         * This method gives the String object in the format "yyyy-MM-dd HH:mm:ss"
         * which is UTC Date in String format
         *
         * @return date String
         */
        public static String getDateUTCString() {
                return getUTCDateFormat().format(new Date());
        }

        /**
         * This method gives the current system time converted to UTC as a Timestamp object
         *
         * @return system UTC time Timestamp object
         */
        public static Timestamp getUTCTimeStamp() {
                long currentTime = System.currentTimeMillis();
                // The default-zone offset is subtracted from the epoch millis. With a +05:30 zone,
                // for example, the result is 5.5 hours earlier than the current instant.
                DateTimeZone dateTimeZone = DateTimeZone.forTimeZone(TimeZone.getDefault());
                long UTCTime = dateTimeZone.convertLocalToUTC(currentTime, false);
                return new Timestamp(UTCTime);
        }

        /**
         * This method converts the given Date into String in the format "yyyy-MM-dd HH:mm:ss"
         *
         * @param date Date
         * @return date String
         */
        public static String getJobsDateTimeString(Date date) {
                return getDateFormatWithoutTimezone().format(date);
        }

        /**
         * This method converts the given time to UTC and formats it as a String in the format "yyyy-MM-dd HH:mm:ss"
         *
         * @param currentTime is date in long format
         * @return date String
         */
        public static String getJobsUTCTimeString(long currentTime) {
                DateTimeZone dateTimeZone = DateTimeZone.forTimeZone(TimeZone.getDefault());
                // This applies the same default-zone shift as getUTCTimeStamp, and the result is
                // then printed without any time zone.
                long UTCTime = dateTimeZone.convertLocalToUTC(currentTime, false);
                Timestamp UTCTimestamp = new Timestamp(UTCTime);
                return getJobsDateTimeString(UTCTimestamp);
        }

        /**
         * This method takes the input object of Date and transforms the format to yyyy-MM-dd if the hour, minute
         * and second are zero, else it returns the formatted date and time following ISO8601 format
         *
         * @param value the date to format
         * @return the formatted date String
         */
        public static String getFormattedDateString(Date value)  {
                // The copy is taken so the Calendar works from its own Date; a null value throws
                // here.
                Date date = new Date(value.getTime());
                Calendar cal = Calendar.getInstance();
                cal.setTime(date);
                // Date without time
                if(cal.get(Calendar.HOUR_OF_DAY) == 0 && cal.get(Calendar.MINUTE) == 0 && cal.get(Calendar.SECOND) == 0){
                        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
                        return formatter.format(date);
                }
                    // This prints the xsd:dateTime form, with the calendar's default time zone
                    // offset included.
                    return DatatypeConverter.printDateTime(cal);
        }
        /**
         * This is a default constructor to instantiate a new object
         */
        private DateUtils() {
        }
}
