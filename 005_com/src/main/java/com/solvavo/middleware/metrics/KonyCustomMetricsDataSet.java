/*
 * Collects named metric values into one map and renders them as a JSON-style object string.
 * Strings, booleans, longs and doubles are stored as given. Dates and timestamps are parsed with
 * SimpleDateFormat, using either a fixed ISO pattern or one the caller supplies, then stored as
 * the string CloudUtils.getDateString builds from the parsed date and the same formatter. Bad
 * input raises MetricsException with a numeric code and a message looked up through MWProperties.
 * toString walks the map, writing numbers, booleans and bracketed strings raw and quoting
 * everything else.
 */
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

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;

public class KonyCustomMetricsDataSet implements Serializable {

	private static final long serialVersionUID = 1L;

	
	/**
	 * Pattern strings shared by the date setters and by getTimestampFormat, which chooses one of
	 * them from the shape of a timestamp.
	 */
	public enum ISO {
		DATE("yyyy-MM-dd"), DATE_TIME("yyyy-MM-dd HH:mm:ss"), DATE_TIME_ZONE("yyyy-MM-dd HH:mm:ssX"), DATE_TIME_PLUS_ZULU(
				"yyyy-MM-dd HH:mm:ssXXX"), DATE_TIME_MINUS_ZULU("yyyy-MM-dd HH:mm:ssXXX");
		
		public String value;
		private ISO(String pattern) {this.value  = pattern;}
		}
	
	/**
	 * Every setter puts into this map, so setting an existing key replaces its earlier value. No
	 * setter stores null: strings are null-checked, dates are checked, and primitives are
	 * autoboxed.
	 */
	private final Map<String, Object> metricsMap = new HashMap<>();

	/**
	 * A null value fails with code 13505. A string that starts with "[" and ends with "]" is
	 * stored unquoted by toString, because toString runs the same check again.
	 */
	public void setMetricsString(String key, String value) throws MetricsException {
		if(value == null){
			throw new MetricsException("13505", 
					 key + " "+MWProperties.getInstnce().getErrorMessage("metrics_notnull_error"));
		}
		Object jsonArray = checkVal4JSONArray(value);
		if(jsonArray != null){
			metricsMap.put(key, jsonArray);
		}else {
			metricsMap.put(key, value);
		}
	}
	
	public void setMetricsBoolean(String key, boolean value) {
		metricsMap.put(key, value);
	}
	
	public void setMetricsLong(String key, long value) {
		metricsMap.put(key, value);
	}

	public void setMetricsDouble(String key, double value) {
		metricsMap.put(key, value);
	}

	/**
	 * Only a non-null Date is accepted, formatted with the date-only ISO pattern. A formatting
	 * failure from CloudUtils is rethrown as 13501 with the pattern put into the message.
	 */
	public void setMetricsDate(String key, Date date) throws MetricsException {
		if (date != null) {
			try {
				SimpleDateFormat formatter = new SimpleDateFormat(ISO.DATE.value);
				String dateValue = getDateFormatString(date, formatter);
				metricsMap.put(key, dateValue);
			} catch (MetricsException ex) {
				String errMsg = MWProperties.getInstnce().getErrorMessage("metrics_dateparse_error");
				errMsg = errMsg.replaceAll("<format>", ISO.DATE.value);
				throw new MetricsException("13501", errMsg, ex);
			}
		} else {
			throw new MetricsException("13504", MWProperties.getInstnce().getErrorMessage("metrics_date_null_error"));
		}
	}

	/**
	 * Parses and re-formats with the same "yyyy-MM-dd" formatter. Parse and formatting failures
	 * both become code 13501, and blank input becomes 13504.
	 */
	public void setMetricsDate(String key, String val) throws MetricsException {
		if (StringUtils.isNotBlank(val)) {
			try {
				SimpleDateFormat formatter = new SimpleDateFormat(ISO.DATE.value);
				Date date = formatter.parse(val);
				String dateValue = getDateFormatString(date, formatter);
				metricsMap.put(key, dateValue);
			} catch (ParseException pex) {
				String errMsg = MWProperties.getInstnce().getErrorMessage("metrics_dateparse_error");
				errMsg = errMsg.replaceAll("<format>", ISO.DATE.value);
				throw new MetricsException("13501", errMsg, pex);
			} catch (MetricsException me) {
				String errMsg = MWProperties.getInstnce().getErrorMessage("metrics_dateparse_error");
				errMsg = errMsg.replaceAll("<format>", ISO.DATE.value);
				throw new MetricsException("13501", errMsg, me);
			}

		} else {
			throw new MetricsException("13504", MWProperties.getInstnce().getErrorMessage("metrics_date_null_error"));
		}

	}

	public void setMetricsDate(String key, String dateStr, String format) throws MetricsException {
		if (StringUtils.isNotBlank(dateStr)) {
			try {
				SimpleDateFormat formatter = null;
				if (StringUtils.isNotBlank(format)) {
					formatter = new SimpleDateFormat(format);
				} else {
					String errMsg = MWProperties.getInstnce().getErrorMessage("metrics_dateparse_error");
					// The literal "null" is used so the message still shows the missing pattern.
					// The exception thrown here is not a ParseException, so it passes through the
					// catch below unchanged.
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
				String errMsg = MWProperties.getInstnce().getErrorMessage("metrics_dateparse_error");
				errMsg = errMsg.replaceAll("<format>", format);
				throw new MetricsException("13501", errMsg, e);
			}

		} else {
			throw new MetricsException("13504", MWProperties.getInstnce().getErrorMessage("metrics_date_null_error"));
		}
	}

	/**
	 * The pattern is inferred from the value's length by getTimestampFormat. A shape it does not
	 * recognise gives 13502, and a value that fits a shape but fails to parse gives 13503.
	 */
	public void setMetricsTimestamp(String key, String value) throws MetricsException {

		if (StringUtils.isNotBlank(value)) {
			try {
				SimpleDateFormat formatter = null;
				String format = getTimestampFormat(value);
				if (format == null) {
					throw new MetricsException("13502", MWProperties.getInstnce().getErrorMessage("metrics_ts_error"));
				} else {
					formatter = new SimpleDateFormat(format);
				}
				Date dateVal = formatter.parse(value);
				String dateStr = getDateFormatString(dateVal, formatter);
				metricsMap.put(key, dateStr);
			} catch (ParseException ex) {
				throw new MetricsException("13503", MWProperties.getInstnce().getErrorMessage("metrics_ts_error"), ex);
			}
		} else {
			throw new MetricsException("13504", MWProperties.getInstnce().getErrorMessage("metrics_date_null_error"));
		}
	}

	/**
	 * A blank pattern leaves formatter null and gives 13503 without a "<format>" substitution.
	 * Only a parse failure puts the pattern into the message.
	 */
	public void setMetricsTimestamp(String key, String value, String pattern) throws MetricsException {
		if (StringUtils.isNotBlank(value)) {
			try {
				SimpleDateFormat formatter = null;
				if (StringUtils.isNotBlank(pattern)) {
					formatter = new SimpleDateFormat(pattern);
				}
				if (formatter != null) {
					Date date = formatter.parse(value);
					String dateVal = getDateFormatString(date, formatter);
					metricsMap.put(key, dateVal);
				} else {
					throw new MetricsException("13503", MWProperties.getInstnce().getErrorMessage("metrics_tsparse_error"));
				}
			} catch (ParseException e) {
				String errMsg = MWProperties.getInstnce().getErrorMessage("metrics_tsparse_error");
				errMsg = errMsg.replaceAll("<format>", pattern);
				throw new MetricsException("13503", errMsg, e);
			}
		} else {
			throw new MetricsException("13504", MWProperties.getInstnce().getErrorMessage("metrics_date_null_error"));
		}
	}

	private String getDateFormatString(Date date, SimpleDateFormat formatter) throws MetricsException {
		return CloudUtils.getDateString(date, formatter);
	}

	/**
	 * A value shaped like "yyyy-MM-dd HH:mm:ss" is 19 characters and maps to DATE_TIME. Adding one
	 * trailing letter such as 'Z' makes 20 characters and maps to DATE_TIME_ZONE.
	 */
	private String getTimestampFormat(String timeStamp) {
		int len = timeStamp.length();
		if (len == 19) {
			return ISO.DATE_TIME.value;
		} else if (len == 20 && Character.isLetter(timeStamp.charAt(19))) {
			return ISO.DATE_TIME_ZONE.value;
		} else if (len == 25 && timeStamp.indexOf("+") == 19) {
			return ISO.DATE_TIME_PLUS_ZULU.value;
		} else if (len == 25 && timeStamp.lastIndexOf("-") == 19) {
			return ISO.DATE_TIME_MINUS_ZULU.value;
		} else {
			return null;
		}
	}
	
	/**
	 * Returns the live map rather than a copy, so changes made by subclasses show up in get and
	 * toString.
	 */
	protected Map<String,Object> getMetricsMap(){
		return metricsMap;
	}
	
	public Object get(String key) {
		return metricsMap.get(key);
	}	
	
	/**
	 * @returns true only if the attribute is present otherwise false
	 */
	public boolean remove(String key){		
		// Because no stored value is null, a non-null result means the key was present.
		Object obj = metricsMap.remove(key);
		return obj != null;
	}
	
	@Override
	public String toString() {
		StringBuffer bufferStr = new StringBuffer();
		bufferStr.append("{");
		String quote = "\"" ;
		String colon = ":";
		String comma = ",";
		// The counter places a comma after every entry except the last. Entries follow HashMap
		// iteration order, so the output order is not fixed.
		int i = 0;
		int len = metricsMap.size();
		for (Map.Entry<String, Object> entrySet : metricsMap.entrySet()) {
			bufferStr.append(quote);
			bufferStr.append(entrySet.getKey()).append(quote).append(colon);
			Object val = entrySet.getValue();
			// Strings that look like JSON arrays go in without quotes; any other string is quoted
			// and escaped.
			Object jsonArray = checkVal4JSONArray(val);
			
			// Integer is checked even though the setters store Long, Double, Boolean or String.
			if(val instanceof Integer || val instanceof Long || 
					val instanceof Double || val instanceof Boolean || jsonArray != null ) {
				bufferStr.append(val);
			}else {
				bufferStr.append(quote).append(StringEscapeUtils.escapeJava(String.valueOf(val))).append(quote);
			}			
			if(i != len-1){
				bufferStr.append(comma);
			}
			i++;
		}
		bufferStr.append("}");
		return bufferStr.toString();
	}
	
	/**
	 * Only the first and last characters are checked, not whether the contents are valid JSON. The
	 * method returns the same string or null, and non-strings always return null.
	 */
	private Object checkVal4JSONArray(Object value){
		String cval = null;
		if(value != null &&  value instanceof String){
			cval = String.valueOf(value);
			if(cval.startsWith("[") && cval.endsWith("]"))
				return cval;
		}			
		return null;		
	}
}
