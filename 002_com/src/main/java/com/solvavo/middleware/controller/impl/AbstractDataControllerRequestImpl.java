/*
 * Base for request implementations that keeps every incoming cookie in one map keyed by cookie
 * name, in Apache HttpClient cookie form. Subclasses fill it either by converting servlet cookies
 * one at a time or by merging ready-made Apache cookies. getCookies hands out that same live map,
 * so changes made by callers are seen by this request.
 */
package com.solvavo.middleware.controller.impl;

import com.solvavo.middleware.controller.DataControllerRequest;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.cookie.Cookie;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.log4j.Logger;

public abstract class AbstractDataControllerRequestImpl implements DataControllerRequest {

	private static final Logger LOGGER = Logger.getLogger(AbstractDataControllerRequestImpl.class);
	
	/*
	 * Map to store all the cookies received from the outside world
	 */
	protected Map<String, Cookie> cookies = new HashMap<String, Cookie>(0);
	
	/**
	 * Copies name, value, comment, domain, path, secure flag and version onto a BasicClientCookie.
	 * A null or empty array adds nothing. A max age of zero or less leaves the expiry date unset.
	 */
	protected void extractCookiesAndConvertToApacheCookies(javax.servlet.http.Cookie[] servletCookies) {
		if (servletCookies != null && servletCookies.length > 0) {
			for (javax.servlet.http.Cookie cookie : servletCookies) {
				BasicClientCookie apacheCookie = new BasicClientCookie(cookie.getName(), cookie.getValue());
				apacheCookie.setComment(cookie.getComment());
				apacheCookie.setDomain(cookie.getDomain());
				
				// Expiry date derived from the max age in seconds
				if (cookie.getMaxAge() > 0)
					apacheCookie.setExpiryDate(getExpiryDateForMaxAge(cookie.getMaxAge()));
				
				apacheCookie.setPath(cookie.getPath());
				apacheCookie.setSecure(cookie.getSecure());
				apacheCookie.setVersion(cookie.getVersion());
				
				// Keyed by name only, so two cookies with the same name but different domains or
				// paths collapse into one, and the later one wins.
				cookies.put(apacheCookie.getName(), apacheCookie);
			}
		}
	}
	
	protected void addCookies(Map<String, Cookie> cookiesMap) {
		if (cookiesMap != null && cookiesMap.size() > 0) {
			cookies.putAll(cookiesMap);
		}
	}
	
	private static Date getExpiryDateForMaxAge(int maxAge) {
		// The 1000L keeps the multiplication in long arithmetic so large max ages cannot overflow
		// int; for example, maxAge 3600 gives the current time plus 3,600,000 ms.
		return new Date(System.currentTimeMillis() + (maxAge * 1000L));
	}

	/**
	 * Creates a shallow copy of this request through Object.clone().
	 *
	 * @return the copy, or null if cloning is not supported
	 */
	@Override
	public DataControllerRequest clone() {
		try {
			// Object.clone throws CloneNotSupportedException when the runtime class does not
			// implement Cloneable; this method logs that case and returns null.
			return (DataControllerRequest) super.clone();
		} catch (CloneNotSupportedException cloneNotSupportedException) {
			LOGGER.error("error occured while creating clone of data controller request",
					cloneNotSupportedException);
			return null;
		}
	}
	
	@Override
	public Map<String, Cookie> getCookies() {
		return cookies;
	}
}
