package com.solvavo.middleware.metrics;

import com.solvavo.middleware.cloud.CloudUtils;
import com.solvavo.middleware.common.MWProperties;
import com.solvavo.middleware.exceptions.MetricsException;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * This class KonyCustomMetricsDataSet holds metrics map
 */
public class KonyCustomMetricsDataSet implements Serializable {

    /**
     * serial version number
     */
    private static final long serialVersionUID = 1L;
    
    /**
     * Supported format type options for the date/timestamp value.
     *
     */
    public enum ISO {
        DATE("yyyy-MM-dd"), DATE_TIME("yyyy-MM-dd HH:mm:ss"), DATE_TIME_ZONE("yyyy-MM-dd HH:mm:ssX"), DATE_TIME_PLUS_ZULU(
                "yyyy-MM-dd HH:mm:ssXXX"), DATE_TIME_MINUS_ZULU("yyyy-MM-dd HH:mm:ssXXX");

        private ISO(String value) {
            this.value = value;
        }

        public String value;
    }

    /**
     * Metrics Key-Value pair holding map
     */
    private final Map<String, Object> metricsMap = new HashMap<>();

    /**
     * To set the Metrics string value. Null values are rejected; values enclosed in [] are kept as JSON arrays.
     * @param key - String - query key.
     * @param value - String - query value.
     * @throws MetricsException if the value is null
     */
    public void setMetricsString(String key, String value) throws MetricsException {
        if (value == null) {
            throw new MetricsException("13505",key + " " + MWProperties.getInstance().getErrorMessage("metrics_notnull_error"));
        }
        
        Object jsonArray = checkVal4JSONArray(value);
        if (jsonArray != null) {
            metricsMap.put(key, jsonArray);
        } else {
            metricsMap.put(key, value);
        }
    }

    /**
     * To set the Metrics boolean value. Query value is as is.
     * @param key - String - query key.
     * @param value - boolean - query value.
     */
    public void setMetricsBoolean(String key, boolean value) {
        metricsMap.put(key, value);
    }

    /**
     * To set the Metrics long value. Query value is as is.
     * @param key - String - query key.
     * @param value - long - query value.
     */
    public void setMetricsLong(String key, long value) {
        metricsMap.put(key, value);
    }

    /**
     * To set the Metrics double value. Query value is as is.
     * @param key - String - query key.
     * @param value - double - query value.
     */
    public void setMetricsDouble(String key, double value) {
        metricsMap.put(key, value);
    }

    /**
     * To set the Metrics date value.
     * @param key - String - query key.
     * @param date - Date - date for the query.
     * @see Date - java.util.Date
     * @exception MetricsException in case of any validation or date to string parsing failures 
     */
    public void setMetricsDate(String key, Date date) throws MetricsException {
        if (date != null) {
            try {
                SimpleDateFormat ISO_8601_DATE_FORMAT = new SimpleDateFormat(ISO.DATE.value);
                String dateValue = getDateFormatString(date, ISO_8601_DATE_FORMAT);
                metricsMap.put(key, dateValue);
            } catch (MetricsException ex) {
                String errMsg = MWProperties.getInstance().getErrorMessage("metrics_dateparse_error");
                errMsg = errMsg.replaceAll("<format>", ISO.DATE.value);
                throw new MetricsException("13501", errMsg, ex);
            }
        } else {
            throw new MetricsException("13504", MWProperties.getInstance().getErrorMessage("metrics_date_null_error"));
        }
    }

    /**
     * To set the Metrics date value. Date string must be formatted as per ISO 8601 date format yyyy-MM-dd.
     * @param key - String - query key.
     * @param val - String - date for the query.
     * @throws MetricsException, in case of any validation or date to string parsing failures
     */
    public void setMetricsDate(String key, String val) throws MetricsException {
        if (StringUtils.isNotBlank(val)) {
            try {
                SimpleDateFormat ISO_8601_DATE_FORMAT = new SimpleDateFormat(ISO.DATE.value);
                Date date = ISO_8601_DATE_FORMAT.parse(val);
                String dateValue = getDateFormatString(date, ISO_8601_DATE_FORMAT);
                metricsMap.put(key, dateValue);
            } catch (ParseException pex) {
                String errMsg = MWProperties.getInstance().getErrorMessage("metrics_dateparse_error");
                errMsg = errMsg.replaceAll("<format>", ISO.DATE.value);
                throw new MetricsException("13501", errMsg, pex);
            } catch (MetricsException me) {
                String errMsg = MWProperties.getInstance().getErrorMessage("metrics_dateparse_error");
                errMsg = errMsg.replaceAll("<format>", ISO.DATE.value);
                throw new MetricsException("13501", errMsg, me);
            }
        } else {
            throw new MetricsException("13504", MWProperties.getInstance().getErrorMessage("metrics_date_null_error"));
        }
    }

    /***
     * To set the non-ISO date value.
     * @param key - String - query key.
     * @param dateStr - String - date for the query.
     * @param format - date format
     * @see SimpleDateFormat(String), getDateFormatString(Date, SimpleDateFormat) - private method
     * @throws MetricsException in case of any date to string parsing failures
     */
    public void setMetricsDate(String key, String dateStr, String format) throws MetricsException {
        if (StringUtils.isNotBlank(dateStr)) {
            try {
                SimpleDateFormat formatter = null;
                if (StringUtils.isNotBlank(format)) {
                    formatter = new SimpleDateFormat(format);
                } else {
                    String errMsg = MWProperties.getInstance().getErrorMessage("metrics_dateparse_error");
                    format = "null";
                    errMsg = errMsg.replaceAll("<format>", format);
                    throw new MetricsException("13501", errMsg);
                }
                if (formatter != null) {
                    Date date = formatter.parse(dateStr);
                    String dateVal = getDateFormatString(date, formatter);
                    metricsMap.put(key, dateVal);
                }
            } catch (ParseException e) {
                String errMsg = MWProperties.getInstance().getErrorMessage("metrics_dateparse_error");
                errMsg = errMsg.replaceAll("<format>", format);
                throw new MetricsException("13501", errMsg, e);
            }
        } else {
            throw new MetricsException("13504", MWProperties.getInstance().getErrorMessage("metrics_date_null_error"));
        }
    }

    /**
     * To set the Metrics timestamp value. The format is chosen from the length of the value
     * (see getTimestampFormat(String)) out of the ISO formats defined in {@link ISO}.
     * @param key - String - query key.
     * @param value - String - timestamp for the query.
     * @throws MetricsException in case of any format checks mismatch or datetime to string parsing failures
     */
    public void setMetricsTimestamp(String key, String value) throws MetricsException {
        if (StringUtils.isNotBlank(value)) {
            try {
                SimpleDateFormat formatter = null;
                String format = getTimestampFormat(value);
                if (format == null) {
                	throw new MetricsException("13502", MWProperties.getInstance().getErrorMessage("metrics_ts_error"));
                }
                formatter = new SimpleDateFormat(format);
                Date dateVal = formatter.parse(value);
                String dateStr = getDateFormatString(dateVal, formatter);
                metricsMap.put(key, dateStr);
            } catch (ParseException ex) {
                throw new MetricsException("13503", MWProperties.getInstance().getErrorMessage("metrics_ts_error"), ex);
            }
        } else {
            throw new MetricsException("13504", MWProperties.getInstance().getErrorMessage("metrics_date_null_error"));
        }
    }

    /**
     * To set the custom Metrics date value in non-ISO format.
     * @param key - String - query key.
     * @param value - String - timestamp for the query.
     * @param pattern - date format
     * @see SimpleDateFormat(String), getDateFormatString(Date, SimpleDateFormat) - private method
     * @throws MetricsException in case of any datetime to string parsing failures
     */
    public void setMetricsTimestamp(String key, String value, String pattern) throws MetricsException {
        if (StringUtils.isNotBlank(value)) {
            try {
                SimpleDateFormat formatter = null;
                if (StringUtils.isNotBlank(pattern)) {
                    formatter = new SimpleDateFormat(pattern);
                }
                if (formatter == null) {
                    throw new MetricsException("13503", MWProperties.getInstance().getErrorMessage("metrics_tsparse_error"));
                }
                Date date = formatter.parse(value);
                String dateVal = getDateFormatString(date, formatter);
                metricsMap.put(key, dateVal);
            } catch (ParseException e) {
                String errMsg = MWProperties.getInstance().getErrorMessage("metrics_tsparse_error");
                errMsg = errMsg.replaceAll("<format>", pattern);            
                throw new MetricsException("13503", errMsg, e);
            }
        } else {
            throw new MetricsException("13504", MWProperties.getInstance().getErrorMessage("metrics_date_null_error"));
        }
    }

    private String getDateFormatString(Date date, SimpleDateFormat formatter) throws MetricsException {
        return CloudUtils.getDateString(date, formatter);
    }

    /**
     * Picks the timestamp format from the length and separator positions of the value.
     * @param timeStamp timestamp value
     * @return the matching format, or null if none matches
     */
    private String getTimestampFormat(String timeStamp) {
        int len = timeStamp.length();
        if (len == 19) {
            return ISO.DATE_TIME.value;
        } else if (len == 20 && timeStamp.endsWith("Z")) {
            return ISO.DATE_TIME_ZONE.value;
        } else if (len == 25 && timeStamp.indexOf("+") == 19) {
            return ISO.DATE_TIME_PLUS_ZULU.value;
        } else if (len == 25 && timeStamp.lastIndexOf("-") == 19) {
            return ISO.DATE_TIME_MINUS_ZULU.value;
        }
        return null;
    }

    /**
     * @return the metricsMap
     */
    protected Map<String, Object> getMetricsMap() {
        return metricsMap;
    }

    /**
     * Returns the metrics value for the given key.
     * @param key - metrics key
     * @return Object - metrics value for the specified key
     */
    public Object get(String key) {
        return metricsMap.get(key);
    }

    /**
     * Removes the metrics value for the given key.
     * @param key - metrics key
     * @return true if a value was removed
     */
    public boolean remove(String key) {
        Object obj = metricsMap.remove(key);
        return obj != null;
    }

    @Override
    public String toString() {
        StringBuffer bufferStr = new StringBuffer();
        bufferStr.append("{");
        String quote = "\"";
        String colon = ":";
        String comma = ",";
        int i = 0;
        int len = metricsMap.size();
        for (Map.Entry<String, Object> entrySet : metricsMap.entrySet()) {
            bufferStr.append(quote);
            bufferStr.append(entrySet.getKey()).append(quote).append(colon);
            Object val = entrySet.getValue();
            Object jsonArray = checkVal4JSONArray(val);
            if(val instanceof Integer || val instanceof Long || val instanceof Double || val instanceof Boolean || jsonArray != null) {
                bufferStr.append(val); 
            } else {
            bufferStr.append(quote).append(val).append(quote);
            }
            if (i != (len - 1)) {
                bufferStr.append(comma);
            }
            i++;
        }
        bufferStr.append("}");
        return bufferStr.toString();
    }
    /**
     * Validates for 
     * - jsonArray if its start and ends with []. 
     * @param value - value to validate
     * @return cval - if valid else returns null
     */
    private Object checkVal4JSONArray(final Object value) {
        String cval = null;
        if(value != null && value instanceof String) {
            cval = String.valueOf(value);
            if(cval.startsWith("[") && cval.endsWith("]")) {
                return cval;
            }
        }
        return null;
    }
}
