package com.solvavo.middleware.utilities;

import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.session.Session;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class CookieUtils {

	private static final Logger LOGGER = LogManager.getLogger(CookieUtils.class);
	/**
	 * The Constant COOKIE_SEPERATOR.
	 */
	private static final String COOKIE_SEPERATOR = "; ";

	/**
	 * A regex pattern for parsing cookies.
	 */
	private static final Pattern COOKIE_PATTERN = Pattern.compile("([^=]+)=([^\\;]*);?\\s?");
	/**
	 * Combines the cookies of the request header and of the given header map and
	 * adds them to the session.
	 * 
	 * @param dcRequest
	 * @param headerMap
	 */
	public static void checkCookiesInRequest(DataControllerRequest dcRequest, Map<String, String> headerMap) {

	    // The request header cookies come first, so with the same name a later header-map cookie
	    // is parsed after them.
	    String hcookie = dcRequest.getHeader("Cookie");
	    String rcookie = headerMap.get("Cookie");
	    String kookie = "";

	    if (StringUtils.isBlank(hcookie) && StringUtils.isNotBlank(rcookie)) {
	        kookie = rcookie;

	    } else if (StringUtils.isNotBlank(hcookie) && StringUtils.isBlank(rcookie)) {
	        kookie = hcookie;
	    } else if (StringUtils.isNotBlank(hcookie) && StringUtils.isNotBlank(rcookie)) {
	        // Avoids a doubled separator when the header already ends in ";", e.g. "a=1;" + "b=2"
	        // gives "a=1; b=2".
	        kookie = hcookie.endsWith(";") ? hcookie + " " + rcookie
	                : hcookie + COOKIE_SEPERATOR + rcookie;
	    }

	    if (StringUtils.isNotBlank(kookie)) {

	        // May be null when no session exists; cookies are then not stored.
	        Session session = dcRequest.getSession(false);
	        // Splitting on "; " means a cookie string joined with ";" alone stays one piece and is
	        // parsed as a whole.
	        String[] cookies = kookie.split(COOKIE_SEPERATOR);

	        for (String cookie : cookies) {
	            parseCookieString(cookie, session);
	        }
	    }

	}

	/**
	 * Parses a cookie string and adds it to the session as an EIS cookie.
	 * 
	 * @param cookies
	 * @param session
	 */
	private static void parseCookieString(String cookies, Session session) {

	    Matcher matcher = COOKIE_PATTERN.matcher(cookies);

	    String cookieKey = null;
	    String cookieValue = null;
	    String domain = "";
	    String path = "/";
	    boolean secure = false;

	    while (matcher.find()) {
	        int groupCount = matcher.groupCount();
	        if (LOGGER.isDebugEnabled()) {
	            for (int groupIndex = 0; groupIndex <= groupCount; groupIndex++) {
	                LOGGER.debug("group[{}]={}", groupIndex, matcher.group(groupIndex));
	            }
	        }
	        String key = matcher.group(1);
	        String value = matcher.group(2);

	        // Attribute names are compared ignoring case; within one piece the last plain
	        // name=value pair wins.
	        if ("domain".equalsIgnoreCase(key)) {
	            domain = value;
	        } else if ("path".equalsIgnoreCase(key)) {
	            path = value;
	        } else if ("secure".equalsIgnoreCase(key)) {
	            secure = Boolean.valueOf(value).booleanValue();
	        } else if (!"cacheid".equalsIgnoreCase(key)) {
	            cookieKey = key;
	            cookieValue = value;
	        }

	    }

	    if (session != null && StringUtils.isNotBlank(cookieKey) && StringUtils.isNotBlank(cookieValue)) {

	        // Path starts as "/", so this branch is always taken unless a path attribute sets it
	        // blank and no domain is given.
	        if (StringUtils.isNotBlank(domain) || StringUtils.isNotBlank(path)) {
	            session.addEISCookie(cookieKey, cookieValue, path, domain, secure);
	        } else {
	            session.addEISCookie(cookieKey, cookieValue);
	        }
	    }

	}

	private CookieUtils() {
		// Util Class
	}
}
