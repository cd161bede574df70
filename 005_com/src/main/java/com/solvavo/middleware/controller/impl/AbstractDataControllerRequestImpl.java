/*
 * Shared base for the request implementations: it turns servlet cookies into Apache HttpClient
 * cookies, stores them in a map keyed by cookie name, and gives a base clone. Subclasses fill the
 * map from their constructors and copy it in their own clone methods.
 */
package com.solvavo.middleware.controller.impl;

import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.utilities.MiddlewareUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.cookie.Cookie;
import org.apache.http.impl.cookie.BasicClientCookie;

public abstract class AbstractDataControllerRequestImpl implements DataControllerRequest {

	/**
	 * Keyed by cookie name, so a later cookie with the same name replaces an earlier one.
	 */
	protected Map<String,Cookie> cookies = new HashMap<String,Cookie>(0);
	/**
	 * @param cookies servlet cookies, may be null
	 */
	protected void extractCookiesAndConvertToApacheCookies(javax.servlet.http.Cookie[] cookies){
		if(null != cookies && cookies.length >0){
			for (javax.servlet.http.Cookie cookie : cookies) {
				BasicClientCookie apacheCookie = new BasicClientCookie(cookie.getName(), cookie.getValue());
				apacheCookie.setComment(cookie.getComment());
				apacheCookie.setDomain(cookie.getDomain());
				// Only a positive max age sets an expiry date. Zero or a negative age leaves the
				// Apache cookie without one.
				if(cookie.getMaxAge() > 0) apacheCookie.setExpiryDate(getExpiryDateForMaxAge(cookie.getMaxAge()));
				apacheCookie.setPath(cookie.getPath());
				apacheCookie.setSecure(cookie.getSecure());
				apacheCookie.setVersion(cookie.getVersion());
				this.cookies.put(apacheCookie.getName(), apacheCookie);
			}
		}
		
	}
	/**
	 * Expected maxAge in secs
	 * @param maxAge
	 * @return expiry time for maxAge
	 */
	private static Date getExpiryDateForMaxAge(int maxAge){
		// The cast to long comes before the multiply so large ages cannot overflow int. For
		// example, maxAge 3600 gives now plus 3,600,000 ms.
		return new Date(System.currentTimeMillis()+((long)maxAge*1000));
	}
	public DataControllerRequest clone(){
		try {
			return (DataControllerRequest)super.clone();
		} catch (CloneNotSupportedException cloneNotSupportedException) {
			// When cloning fails, this logs the error and returns null instead of throwing.
			MiddlewareUtils.printOnSytsemStream("Error while clonning");
			MiddlewareUtils.printStackTrace(cloneNotSupportedException);
			return null;
		}
		
	}
	@Override
	public Map<String, Cookie> getCookies() {
		// Returns the field itself, so changes made by a caller show up in this request.
		return cookies;
	}
	
}
