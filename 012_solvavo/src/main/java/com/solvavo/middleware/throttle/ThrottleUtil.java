/*
 * Turns throttle limit strings such as "100H" into a request count and a time unit, computes the
 * start and end instants of a throttle window, and works out a throttle type from configuration
 * maps. getConfigParams filters a raw config down to the throttle keys, and
 * setThrottlePropertyFromAppMeta overlays runtime application values onto that map.
 * getThrottleType then classifies the resulting map, and createThrottleDetails splits a limit
 * across cluster nodes. Date formatting reuses one SimpleDateFormat per thread.
 */
package com.solvavo.middleware.throttle;

import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.environment.EnvironmentFactory;
import com.solvavo.middleware.registry.impl.ApplicationMetadata;
import com.solvavo.middleware.throttle.ThrottleConstants.ThrottleType;
import com.solvavo.middleware.throttle.ThrottleConstants.TimeRange;
import com.solvavo.middleware.throttle.ThrottleConstants.TimeUnit;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;

public class ThrottleUtil {
	private static final String HOUR = "H";
	private static final String DAY = "D";
	/**
	 * Minute resolution is enough for display, because window boundaries fall on whole minutes.
	 */
	private static String DATETIME_FORMAT = "dd/MM/yy HH:mm";
	private static ThreadLocal<SimpleDateFormat> ThreadDateTime = new ThreadLocal<>();;

	public static String getRemoteAddress(DataControllerRequest request) {
		// The forwarded-for header is chosen by the client, so only the connection's address is used.
		return request.getRemoteAddr();
	}

	/**
	 * Keeps only digits, so "100H" gives 100 and "1.5H" gives 15. "H" leaves an empty string,
	 * which is not a number and yields 0, while a digit run beyond int range makes parseInt throw.
	 */
	public static int extractRequestLimit(String str) {
		// strip off non numeric.
		str = str.replaceAll("\\D+", "");
		if (NumberUtils.isNumber(str))
			return Integer.parseInt(str);
		return NumberUtils.INTEGER_ZERO;
	}

	/**
	 * Get SimpleDateFormat instance of same thread.
	 */
	private static SimpleDateFormat DateTimeInstance() {
		// SimpleDateFormat is not thread-safe, so each thread lazily creates and keeps its own
		// instance.
		SimpleDateFormat df = ThreadDateTime.get();
		if (df == null) {
			df = new SimpleDateFormat(DATETIME_FORMAT);
			ThreadDateTime.set(df);
		}
		return df;
	}

	/**
	 * Extracts the time unit from the suffix of the supplied limit string.
	 */
	public static TimeUnit getTimeUnit(String str) {
		TimeUnit timeFormat = TimeUnit.MINUTE;
		if (StringUtils.isNotBlank(str)) {
			// Only an upper-case H or D suffix is recognised; any other suffix, no suffix or a
			// blank string means MINUTE.
			if (str.endsWith(HOUR)) {
				timeFormat = TimeUnit.HOUR;
			} else if (str.endsWith(DAY)) {
				timeFormat = TimeUnit.DAY;
			}
		}
		return timeFormat;
	}

	/**
	 * Returns the START or END boundary of the window containing date, in the default time zone,
	 * with all smaller fields zeroed.
	 */
	public static long getCurrentTime(Date date, TimeRange timeRange, TimeUnit timeUnit) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		switch (timeUnit) {
		case DAY:
			// An END hour of 24 rolls over to midnight of the next day under the default lenient
			// Calendar.
			cal.set(Calendar.HOUR_OF_DAY, timeRange == TimeRange.START ? 0 : 24);
			cal.set(Calendar.MINUTE, 0);
			cal.set(Calendar.SECOND, 0);
			break;
		case HOUR:
			// Minute 60 likewise rolls to the next hour, so 10:37:25 gives 10:00:00.000 for START
			// and 11:00:00.000 for END.
			cal.set(Calendar.MINUTE, timeRange == TimeRange.START ? 0 : 60);
			cal.set(Calendar.SECOND, 0);
			break;
		case MINUTE:
			cal.set(Calendar.SECOND, timeRange == TimeRange.START ? 0 : 60);
			break;
		default:
			break;
		}
		cal.set(Calendar.MILLISECOND, 0);
		return cal.getTimeInMillis();
	}

	public static String getDateString(long millseconds) {
		return DateTimeInstance().format(new Date(millseconds));
	}

	public static <T> Map<String, String> getConfigParams(HashMap<String, T> config) {
		Map<String, String> configParams = new HashMap<>();
		// Only throttle keys with non-null values are copied, each converted with toString; all
		// other entries are dropped.
		for(String throttleKey : ThrottleConstants.THROTTLE_KEYS)
			if(config.get(throttleKey) != null)
				configParams.put(throttleKey, config.get(throttleKey).toString());
		return configParams;
	}
	
	/**
	 * Applies the same filtering to any Map; a HashMap argument binds to the more specific
	 * overload above.
	 */
	public static <T> Map<String, String> getConfigParams(Map<String, T> config) {
		Map<String, String> configParams = new HashMap<>();
		for(String throttleKey : ThrottleConstants.THROTTLE_KEYS)
			if(config.get(throttleKey) != null)
				configParams.put(throttleKey, config.get(throttleKey).toString());
		return configParams;
	}

	public static int getNumberOfNodes() {
		// Falls back to a single node when no environment is available.
		return (EnvironmentFactory.getEnvironment()!=null)?EnvironmentFactory.getEnvironment().getNumberOfNodes():1;
	}
	
	public static ThrottleType getThrottleType(Map<String, String> configMap) {
		// A per-IP limit counts only when a remote address is present, and with both limits the
		// type becomes COMPOSITE. Without an address, only totalRateLimit can still give
		// REQUEST_LIMIT.
		if(StringUtils.isNotBlank(configMap.get("REMOTEADDRESS"))) {
			if(configMap.get("totalRateLimit")!= null &&
					configMap.get("rateLimitPerIP") != null)
				return ThrottleType.COMPOSITE;
			if(configMap.get("rateLimitPerIP") != null)
				return ThrottleType.IP_LIMIT;
		}
		if(configMap.get("totalRateLimit") != null)
			return ThrottleType.REQUEST_LIMIT;
		return ThrottleType.NONE;
	}
	
	public static ThrottleDetails createThrottleDetails(String throttleLimit, boolean isMultipleNodes) {
		TimeUnit timeFormat = ThrottleUtil.getTimeUnit(throttleLimit);
		int requestLimit = ThrottleUtil.extractRequestLimit(throttleLimit);
		// Integer division splits the limit evenly across nodes, so "100H" over 3 nodes gives 33
		// requests per node per hour.
		requestLimit = (isMultipleNodes?requestLimit/getNumberOfNodes():requestLimit);
		return new ThrottleDetails(requestLimit, timeFormat);
	}
	
	public static void setThrottlePropertyFromAppMeta(Map<String, String> configParams, ApplicationMetadata appMetadata, String throttleProperty) {
		// A non-blank runtime value replaces any entry already in configParams; a blank or missing
		// value leaves the map unchanged.
		String totalLimitRuntime = (String) appMetadata.getAppConfig().get(throttleProperty);
		if(StringUtils.isNotBlank(totalLimitRuntime))
			configParams .put(throttleProperty, totalLimitRuntime);
	}
}
