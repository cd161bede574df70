package com.solvavo.middleware.metrics;

import com.solvavo.middleware.common.MWProperties;
import com.solvavo.middleware.exceptions.MetricsException;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Represents the custom metrics data using key value pairs. It exposes variety of 
 * APIs to add meaningful metrics data as a key-value pair. 
 * 
 */
public class KonyCustomMetricsDataSet implements Serializable{
	
	private static final long serialVersionUID = 1L;

    /** The formats of the date and time for ISO 8601 */
    enum ISO { 	DATE("yyyy-MM-dd"), 
    						DATE_TIME("yyyy-MM-dd HH:mm:ss"), 
    						DATE_TIME_ZONE("yyyy-MM-dd HH:mm:ssX"),
    						DATE_TIME_PLUS_ZULU("yyyy-MM-dd HH:mm:ssXXX"),
    						DATE_TIME_MINUS_ZULU("yyyy-MM-dd HH:mm:ssXXX");
        private final String format;  

        ISO(String pattern) {
            format = pattern;
        }

        String getFormat() {
            return format;
        }
    }
    
	private final Map<String, Object> metricsMap = new HashMap<String, Object>();
	
	
	/**
	 * Set key with String value
	 * @param key
	 * @param val
	 * @throws MetricsException
	 */
	public void setMetricsString(String key, String val) throws MetricsException {
		// Only null is rejected here; an empty string is stored as it is.
		if (val == null) {
			throw new MetricsException(MetricsException.METRICS_NOTNULL_ERROR, key + " "
					+ MWProperties.getInstance().getErrorMessage("metrics_notnull_error"));
		}
		// A value that starts with "[" and ends with "]" is treated as a JSON array and written
		// unquoted by toString().
		Object cval = checkVal4JSONArray(val);
		if (cval != null) {
			metricsMap.put(key, cval);
		} else 
		metricsMap.put(key, val);
	}
	
	/**
	 * Set key with boolean value
	 * @param key
	 * @param val
	 */
	public void setMetricsBoolean(String key, boolean val) {
		metricsMap.put(key, val);
	}
	
	/**
	 * Set key with long value
	 * @param key
	 * @param val
	 */
	public void setMetricsLong(String key, long val) {
		metricsMap.put(key, val);
	}

	/**
	 * Set key with double value
	 * @param key
	 * @param val
	 */
	public void setMetricsDouble(String key, double val) {
		metricsMap.put(key, val);
	}

	/**
	 * Set key with Date value with default pattern yyyy-MM-dd
	 * @param key
	 * @param date
	 * @throws MetricsException
	 */
	public void setMetricsDate(String key, Date date) throws MetricsException {
		// A null date is an error here, although getDateString itself would fall back to the
		// current date.
		if(date != null){
		try {
			SimpleDateFormat formatter =  new SimpleDateFormat(ISO.DATE.getFormat());
			String dateValue = getDateFormatString(date, formatter);
			metricsMap.put(key, dateValue);
			} catch (MetricsException ex) {
			String errMsg = MWProperties.getInstance().getErrorMessage("metrics_dateparse_error");
			errMsg = errMsg.replaceAll("<format>", ISO.DATE.getFormat());
			throw new MetricsException(MetricsException.METRICS_DATEPARSE_ERROR, errMsg, ex);
			}
		} else {
			throw new MetricsException(MetricsException.METRICS_DATE_NULL_ERROR,
					MWProperties.getInstance().getErrorMessage("metrics_date_null_error"));
		}
	}
	
	/**
	 * Set key with date value with default pattern yyyy-MM-dd
	 * @param key
	 * @param val
	 * @throws MetricsException
	 */
	public void setMetricsDate(String key, String val) throws MetricsException {
		if (StringUtils.isNotBlank(val)) {
			SimpleDateFormat formatter = null;
			try {
				formatter = new SimpleDateFormat(ISO.DATE.getFormat());
				// The value is parsed and then reformatted with the same pattern, so the stored
				// text is normalized. For example, "2020-1-5" is stored as "2020-01-05".
				// SimpleDateFormat is lenient, so out-of-range fields roll over instead of
				// failing.
				Date date = formatter.parse(val);
				String dateValue = getDateFormatString(date, formatter);
				metricsMap.put(key, dateValue);
			} catch (ParseException pex) {
				String errMsg = MWProperties.getInstance().getErrorMessage("metrics_dateparse_error");
				errMsg = errMsg.replaceAll("<format>", ISO.DATE.getFormat());
				throw new MetricsException(MetricsException.METRICS_DATEPARSE_ERROR, errMsg, pex);
			} catch (MetricsException me) {
				String errMsg = MWProperties.getInstance().getErrorMessage("metrics_dateparse_error");
				errMsg = errMsg.replaceAll("<format>", ISO.DATE.getFormat());
				throw new MetricsException(MetricsException.METRICS_DATEPARSE_ERROR, errMsg, me);
			}
		} else {
			throw new MetricsException(MetricsException.METRICS_DATE_NULL_ERROR,
					MWProperties.getInstance().getErrorMessage("metrics_date_null_error"));
		}

	}

	/**
	 * Set key with date value with given pattern
	 * @param key
	 * @param dateStr
	 * @param format
	 * @throws MetricsException
	 */
	public void setMetricsDate(String key, String dateStr, String format) throws MetricsException {
		if (StringUtils.isNotBlank(dateStr)) {
			try {
				SimpleDateFormat formatter = null;
				if (StringUtils.isNotBlank(format)) {
					formatter = new SimpleDateFormat(format);
				} else {
					String errMsg = MWProperties.getInstance().getErrorMessage("metrics_dateparse_error");
					// The literal "null" goes into the message so the format placeholder is still
					// filled in.
					format = "null";
					errMsg = errMsg.replaceAll("<format>", format);
					throw new MetricsException(MetricsException.METRICS_DATEPARSE_ERROR, errMsg);
				}

				if (formatter != null) {
					Date date = formatter.parse(dateStr);
					String dateVal = getDateFormatString(date, formatter);
					metricsMap.put(key, dateVal);
				}
			} catch (ParseException e) {
				String errMsg = MWProperties.getInstance().getErrorMessage("metrics_dateparse_error");
				errMsg = errMsg.replaceAll("<format>", format);
				throw new MetricsException(MetricsException.METRICS_DATEPARSE_ERROR, errMsg, e);
			}
		} else {
			throw new MetricsException(MetricsException.METRICS_DATE_NULL_ERROR,
					MWProperties.getInstance().getErrorMessage("metrics_date_null_error"));
		}
	}

	
	/**
	 * Set key with timestamp value, the format being picked from the value's shape
	 * @param key
	 * @param val
	 * @throws MetricsException
	 */
	public void setMetricsTimestamp(String key, String val) throws MetricsException {
		if (StringUtils.isNotBlank(val)) {
			try {
				SimpleDateFormat formatter = null;
				// The pattern is picked from the length of the value: 19 characters use DATE_TIME,
				// 20 characters ending in "Z" use DATE_TIME_ZONE, and 25 characters with a "+" or a
				// "-" at index 19 use one of the offset patterns. Any other shape fails with
				// METRICS_TS_ERROR.
				String format = getTimestampFormat(val);
				if (format == null) {
					throw new MetricsException(MetricsException.METRICS_TS_ERROR, MWProperties
							.getInstance().getErrorMessage("metrics_ts_error"));
				} else {
					formatter = new SimpleDateFormat(format);
				}
				Date dateVal = formatter.parse(val);
				String dateStr = getDateFormatString(dateVal, formatter);
				metricsMap.put(key, dateStr);
			} catch (ParseException ex) {
				throw new MetricsException(MetricsException.METRICS_TSPARSE_ERROR, 
						MWProperties.getInstance().getErrorMessage("metrics_ts_error"), ex);
			}
		} else {
			throw new MetricsException(MetricsException.METRICS_DATE_NULL_ERROR,
					MWProperties.getInstance().getErrorMessage("metrics_date_null_error"));
		}
	}
	
	/**
	 * Set key with timestamp value with given pattern
	 * @param key
	 * @param val
	 * @param pattern
	 * @throws MetricsException
	 */
	public void setMetricsTimestamp(String key, String val, String pattern) throws MetricsException {
		if (StringUtils.isNotBlank(val)) {
			try {
				SimpleDateFormat formatter = null;
				if (StringUtils.isNotBlank(pattern)) {
					formatter = new SimpleDateFormat(pattern);
				}
				if (formatter == null) {
					throw new MetricsException(MetricsException.METRICS_TSPARSE_ERROR, MWProperties
							.getInstance().getErrorMessage("metrics_tsparse_error"));
				}

				Date date = formatter.parse(val);
				String dateVal = getDateFormatString(date, formatter);
				metricsMap.put(key, dateVal);
			} catch (ParseException e) {
				String errMsg = MWProperties.getInstance().getErrorMessage("metrics_tsparse_error");
				// If the pattern was blank, a MetricsException is thrown earlier, so this catch
				// only sees a non-blank pattern.
				errMsg = errMsg.replaceAll("<format>", pattern);
				throw new MetricsException(MetricsException.METRICS_TSPARSE_ERROR, errMsg, e);
			}
		} else {
			throw new MetricsException(MetricsException.METRICS_DATE_NULL_ERROR,
					MWProperties.getInstance().getErrorMessage("metrics_date_null_error"));
		}
	}
	
	private String getDateFormatString(Date date, SimpleDateFormat formatter) throws MetricsException {
		return getDateString(date, formatter);
	}
	
	/**
	 * Returns null when no length and marker rule matches. The 20-character rule matches a value
	 * that ends in "Z".
	 */
	private String getTimestampFormat(String dateStr) {
		String pattern = null;
		int len = dateStr.length();
		if (len == 19) {
			pattern = ISO.DATE_TIME.getFormat();
		} else if (len == 20 && dateStr.endsWith("Z")) {
			pattern = ISO.DATE_TIME_ZONE.getFormat();
		} else if (len==25 && dateStr.indexOf("+")==19 ) {
			pattern = ISO.DATE_TIME_PLUS_ZULU.getFormat();
		} else if (len==25 && dateStr.lastIndexOf("-")==19) {
			pattern = ISO.DATE_TIME_MINUS_ZULU.getFormat();
		}
		return pattern;
	}

	/**
	 * Get metrics holder
	 * @return
	 */
	protected Map<String, Object> getMetricsMap() {
		// Returns the live map, not a copy, so changes by a caller affect this data set.
		return metricsMap;
	}
	/**
	 * to get the value
	 * @param key
	 * @return
	 */
	public Object get(String key) {
		return metricsMap.get(key);
	}
	
	/**
	 * Removes the value
	 * @param key
	 * @return
	 */
	public boolean remove(String key) {
		Object obj = metricsMap.remove(key);
		// Returns false when the key was absent, and also when it was mapped to null.
		return obj == null ? false : true;
	}
	
	/*
	 * Renders the map as a JSON-like object: numbers, booleans and JSON array strings
	 * are written as they are, every other value is written in quotes
	 */
	@Override
	public String toString(){
		StringBuffer bufferStr = new StringBuffer();
		bufferStr.append("{");
		String quote = "\"";
		String colon = ":";
		String comma = ",";
		int i = 0;
		int len = metricsMap.size();
		for(Map.Entry<String, Object> entrySet: metricsMap.entrySet()){
			bufferStr.append(quote);
			bufferStr.append(entrySet.getKey()).append(quote).append(colon);
			Object val = entrySet.getValue();
			Object cval = checkVal4JSONArray(val);
			// Float, Short and other number types fall through and are quoted. Quoted values are
			// escaped; keys are not.
			if (val instanceof Integer || val instanceof Long || val instanceof Double || val instanceof Boolean || cval != null) {
				bufferStr.append(val);
			} else {
				bufferStr.append(quote).append(StringEscapeUtils.escapeJava(String.valueOf(val))).append(quote);
			}
			
			// Commas are placed by counting against the map size, so no trailing comma is written.
			if (i != len-1){ // for last element, no comma
				bufferStr.append(comma);
			}
			i++;
		}
		bufferStr.append("}");
		return bufferStr.toString();
	}

	private Object checkVal4JSONArray(Object value){
		String cval=null;
		if(value!=null && value instanceof String){
			cval=String.valueOf(value);
			if(cval.startsWith("[") && cval.endsWith("]")){
				return cval;
			}
		}
		return null;
	}

	
    /**
     * Formats the date with the given formatter
     *
     * @param date Date, the current date if null
     * @param simpleDateFormat SimpleDateFormat, yyyy-MM-dd HH:mm:ss if null
     * @return dateAndTime String
     */
    public static String getDateString(Date date, SimpleDateFormat simpleDateFormat) throws MetricsException {
    	
    	// Defaults: the current time for a null date, and a 24-hour "yyyy-MM-dd HH:mm:ss" pattern
    	// for a null formatter.
    	if(date == null)
    		date = new Date(); //Today
    	
    	if (simpleDateFormat == null){
    		String pattern = "yyyy-MM-dd HH:mm:ss";
    		simpleDateFormat = new SimpleDateFormat(pattern);
    	}
    	return simpleDateFormat.format(date);
    }
	
}
