/*
 * Builds DataControllerRequest instances. A servlet request goes to the HTTP-backed
 * implementation. A map of values, optionally with headers, remote address and cookies, goes to
 * the map-backed implementation. Each overload only picks a constructor and keeps no state.
 */
package com.solvavo.middleware.controller;

import com.solvavo.middleware.common.KHttpServletRequestWrapper;
import com.solvavo.middleware.controller.impl.DataControllerRequestHttpImpl;
import com.solvavo.middleware.controller.impl.DataControllerRequestImpl;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

public class DataControllerRequestFactory {

	private static final Logger LOGGER = Logger.getLogger(DataControllerRequestFactory.class);

	public static DataControllerRequest newInstance(HttpServletRequest request, HashMap<String, String> additionalRequestParams) {
		// The type check only sets the log level; the HTTP implementation is built either way, but
		// its uploaded-file methods return data only for the wrapper type.
		if (request instanceof KHttpServletRequestWrapper) {
			LOGGER.info("Request is an instance of KHttpServletRequestWrapper");
		} else {
			LOGGER.error("Request is not an instance of KHttpServletRequestWrapper");
		}
		return new DataControllerRequestHttpImpl(request, additionalRequestParams);
	}

	public static DataControllerRequest newInstance(Map<String, Object> map) {
		return new DataControllerRequestImpl(map);

	}

	public static DataControllerRequest newInstance(Map<String, Object> map, HashMap<String, Object> headerMap,
			String remoteAddr, Cookie[] cookies) {
		// A null client-cookie map makes the constructor convert these servlet cookies instead.
		return new DataControllerRequestImpl(map, headerMap, remoteAddr, cookies, null);
	}

	public static DataControllerRequest newInstance(Map<String, Object> map, Map<String, Object> headerMap,
			String remoteAddr, Map<String, org.apache.http.cookie.Cookie> cookies) {
		return new DataControllerRequestImpl(map, headerMap, remoteAddr, null, cookies);
	}
}
