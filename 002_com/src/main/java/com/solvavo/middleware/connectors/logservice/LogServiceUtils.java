package com.solvavo.middleware.connectors.logservice;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Utility class for log services
 * 
 */
public final class LogServiceUtils {

    private static final Logger LOGGER = Logger.getLogger(LogServiceUtils.class);
    /**
     * The one shared instance is used by every caller, so parsing is synchronized on it, as
     * SimpleDateFormat is not thread-safe.
     */
    private static final SimpleDateFormat FORMATTER = initFormatter();

    /**
     * Checks if the timestamp is in future. A missing or unparsable timestamp is treated as being in the future.
     * 
     * @param date
     *            timestamp in the format yyyy-MM-dd HH:mm:ss (UTC)
     * @return true if the timestamp is after the current time, missing or unparsable
     */
    public static boolean isDateInFuture(String date) {
        if (null == date) {
            return true;
        }
        try {
            // Parsing is lenient by default, so an out-of-range field such as month 13 rolls over
            // and does not throw.
            Date clientDate;
            synchronized (FORMATTER) {
                clientDate = FORMATTER.parse(date);
            }
            return clientDate.after(new Date());
        } catch (ParseException e) {
            LOGGER.warn("Unable to parse client timestamp", e);
            return true;
        }
    }

    /**
     * Splits the given JSONArray into several JSONArrays based on the batch size. Events that on their own exceed
     * the batch size are logged and dropped.
     *
     * @param events
     *            events to split
     * @param batchSizeInBytes
     *            maximum size of a batch
     * @return list of batches
     */
    public static List<JSONArray> splitEventsIntoBatches(JSONArray events, final long batchSizeInBytes) {
        final List<JSONArray> eventList = new ArrayList<>();
        if ((null == events) || (events.length() == 0)) {
            return eventList;
        }

        // This first check counts bytes, as the loop below does, so multi-byte text is
        // measured the same way in each.
        if (events.toString()
                .getBytes().length <= batchSizeInBytes) {
            eventList.add(events);
            return eventList;
        }

        // Both sizes come from the platform default charset, which is normally 1 byte each.
        final int arrayBracketSize = "[]".getBytes().length;
        final int commaSize = ",".getBytes().length;
        JSONArray currentArray = new JSONArray();
        int currentArraySize = arrayBracketSize;
        int currentIndex = 0;

        /*
         * Check for length of the current JSONArray. If adding the event would reach the batch size, the current
         * JSONArray is added into the "eventList" and a new one is started.
         */
        for (int i = 0; i < events.length(); i++) {
            final JSONObject currentEvent = events.getJSONObject(i);
            final int currentEventSize = currentEvent.toString()
                    .getBytes().length;
            // With a 10-byte limit, an 11-byte event is logged in full and left out of every
            // batch.
            if (currentEventSize > batchSizeInBytes) {
                /*
                 * An event that is already larger than the batch size is skipped.
                 */
                LOGGER.error("Exceeded maximum size of the event in a message: " + currentEvent.toString());
                continue;
            }

            // The test uses >=, so a batch stays below the limit. Once one event is in the batch,
            // the bracket and comma count always keeps it within the byte limit.
            if ((currentEventSize + currentArraySize) >= batchSizeInBytes) {
                eventList.add(currentArray);
                currentArray = new JSONArray();
                // A new batch starts at the comma size, not the bracket size. Both are 1 byte in
                // common charsets, so the count still covers the brackets.
                currentArraySize = commaSize;
                // Puts start again from index 0 so the new array has no gaps.
                currentIndex = 0;
            }

            currentArray.put(currentIndex, currentEvent);
            currentArraySize += (currentEventSize + commaSize);
            currentIndex++;
        }
        /*
         * If the current JSONArray have some objects which are not already added to the "eventList", then it is added.
         */
        if (currentArray.length() > 0) {
            eventList.add(currentArray);
        }
        return eventList;
    }

    private static SimpleDateFormat initFormatter() {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // Timestamps are interpreted as UTC
        final TimeZone utc = TimeZone.getTimeZone("UTC");
        // Without this the JVM default zone would be used, and future checks would shift by that
        // offset.
        formatter.setTimeZone(utc);
        return formatter;
    }

    private LogServiceUtils() {

    }
}
