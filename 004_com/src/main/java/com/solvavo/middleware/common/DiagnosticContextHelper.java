/*
 * Copies per-request values into the logging diagnostic context. Four key sets are read once when
 * the class loads, each from a comma-separated configuration property. The do-not-log set is
 * checked only by logCustomDiagnosticContext, which covers the fixed fields such as user agent,
 * URL, timestamp and client addresses. The configured session, request and response key sets go
 * through logValueIfNotNull, which records any non-null value without checking that set.
 * addDiagnosticContext handles one request; logResponseParams takes a lookup supplied by the
 * caller for response values.
 */
package com.solvavo.middleware.common;

import com.wellato.mobilefabric.logger.DiagnosticContext;
import com.wellato.mobilefabric.temenos.Logger;
import com.solvavo.middleware.connectors.logservice.AbstractLogService;
import com.solvavo.middleware.registry.AppCache;
import com.solvavo.middleware.tenant.TenantBean;
import com.solvavo.middleware.utilities.ConfigUtility;
import com.solvavo.middleware.utilities.TenantUtilities;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Function;
import java.util.function.Supplier;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.StringUtils;

public final class DiagnosticContextHelper {
	private static final Logger LOGGER = Logger.getLogger(DiagnosticContextHelper.class);
	/**
	 * These constants are configuration property names, not the key lists; the lists come from
	 * their values.
	 */
	private static final String DO_NOT_LOG = "do.not.log";
	private static final String LOG_SPECIFIC_PARAMETER_REQUEST = "log.specific.request.header.parameter";
	private static final String LOG_SPECIFIC_PARAMETER_RESPONSE = "log.specific.response.header";
	private static final String LOG_SPECIFIC_PARAMETER_SESSION = "log.specific.session.attribute";
	private static final Set<String> DO_NOT_LOG_LIST;
	private static final Set<String> LOG_SPECIFIC_PARAM_REQUEST;
	private static final Set<String> LOG_SPECIFIC_PARAM_RESPONSE;
	private static final Set<String> LOG_SPECIFIC_PARAM_SESSION;
	static {
		DO_NOT_LOG_LIST = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
		LOG_SPECIFIC_PARAM_REQUEST = new HashSet<>();
		LOG_SPECIFIC_PARAM_RESPONSE = new HashSet<>();
		LOG_SPECIFIC_PARAM_SESSION = new HashSet<>();
		
		// LOGGER is declared above this block, so it is already set when splitAndRemoveBlank logs;
		// static initializers run in textual order.
		DO_NOT_LOG_LIST.addAll(splitAndRemoveBlank(DO_NOT_LOG));
		LOG_SPECIFIC_PARAM_SESSION.addAll(splitAndRemoveBlank(LOG_SPECIFIC_PARAMETER_SESSION));
		LOG_SPECIFIC_PARAM_REQUEST.addAll(splitAndRemoveBlank(LOG_SPECIFIC_PARAMETER_REQUEST));
		LOG_SPECIFIC_PARAM_RESPONSE.addAll(splitAndRemoveBlank(LOG_SPECIFIC_PARAMETER_RESPONSE));
	}

	public static void logCustomDiagnosticContext(final String key,
			final Supplier<String> valueGetter) {
		// The lookup is case-insensitive because DO_NOT_LOG_LIST is a case-insensitive TreeSet.
		// A suppressed key never calls the supplier, so expensive lookups are skipped.
		if(!DO_NOT_LOG_LIST.contains(key)) {
			String value = valueGetter.get();
			// Null, empty or whitespace-only values add no field.
			if(StringUtils.isNotBlank(value)) {
				DiagnosticContext.addCustomFields(key, value);
			}
		}

	}
	
	/**
	 * Each configured response key is passed to keyToValue, and a non-null result is stored with
	 * toString.
	 */
	public static void logResponseParams(Function<String, Object> keyToValue) {
		logValueIfNotNull(LOG_SPECIFIC_PARAM_RESPONSE, keyToValue);
	}

	public static void addDiagnosticContext(HttpServletRequest request) {

		if (TenantUtilities.isMultiTenant()) {
			appendTenantIdentifier(request);
		}

		// Passing false means no session is created just for logging, so session attributes are
		// logged only when one already exists.
		HttpSession session = request.getSession(false);
		if(session != null) {
			// A request key is looked up as a header first and then as a request parameter.
			logValueIfNotNull(LOG_SPECIFIC_PARAM_SESSION, session::getAttribute);
		}
		//Fetch from headers if not found then from the parameter list
		logValueIfNotNull(LOG_SPECIFIC_PARAM_REQUEST, key-> request.getHeader(key)!= null?request.getHeader(key):request.getParameter(key));
		// Each fixed key is checked against the do-not-log set; a configured value of "ua" also
		// suppresses "UA".
		logCustomDiagnosticContext("UA",
				() -> request.getHeader("user-agent"));
		logCustomDiagnosticContext("referer",
				() -> request.getHeader("referer"));
		logCustomDiagnosticContext("URL",
				() -> buildURL(request));
		// Records the time this method runs, in epoch milliseconds, not the time the request
		// arrived.
		logCustomDiagnosticContext("TS",
				() -> String.valueOf(System.currentTimeMillis()));
		logCustomDiagnosticContext("REMOTEADDRESS", request::getRemoteAddr);
		logCustomDiagnosticContext("X-Forwarded-For",
				() -> AbstractLogService.getXForwardedIP(request));
	}

	/**
	 * StringUtils.split drops empty tokens, so "a,,b" gives {"a","b"}, but tokens are not trimmed:
	 * "a, b" gives "a" and " b". Names that differ only in case collapse into one entry. A missing
	 * or blank property gives an empty set.
	 */
	static Set<String> splitAndRemoveBlank(final String propertyName) {
		final String propertyValue = ConfigUtility.getProperty(propertyName, "");
		final Set<String> splittedValues = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
		if(StringUtils.isNotBlank(propertyValue)) {
			LOGGER.D().debugLog(Logger.T, "Successfully found property {} with value {}", propertyName, propertyValue);
			Arrays.stream(StringUtils.split(propertyValue, ',')).forEach(splittedValues::add);
		}
		return Collections.unmodifiableSet(splittedValues);
	}
	/**
	 * Keys are visited in the set's iteration order, and each non-null value becomes a field under
	 * the configured key spelling.
	 */
	private static void logValueIfNotNull(Set<String> specifiedList, Function<String, Object> keyToValue) {
		for(String key: specifiedList) {
			Object value = keyToValue.apply(key);
			if(value != null) {
				DiagnosticContext.addCustomFields(key, value.toString());
			}
		}
	}
	private static void appendTenantIdentifier(HttpServletRequest request) {
		TenantBean<AppCache> tenantBean = TenantUtilities.getTenantBeanFromRequest(request);
		logCustomDiagnosticContext("TENANTENVID", tenantBean::getTenantIdentifier);
	}

	private static String buildURL(HttpServletRequest req) {
		String reqUri = req.getRequestURL().toString();
		String queryString = req.getQueryString();
		if (queryString != null) {
			reqUri = reqUri + "?" + queryString;
		}
		return reqUri;
	}

	private DiagnosticContextHelper(){
		//static class
	}
}
