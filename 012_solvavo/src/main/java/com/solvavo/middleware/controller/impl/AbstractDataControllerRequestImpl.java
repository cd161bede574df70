/*
 * Holds the cookie handling and service-manager lookup shared by both request implementations.
 * Servlet cookies are copied into client-style cookies keyed by name, and an existing cookie map
 * can be merged in. getServicesManager builds its result from parameters and an attribute that
 * subclasses supply through getParameter and getAttribute.
 */
package com.solvavo.middleware.controller.impl;

import com.solvavo.middleware.api.OperationData;
import com.solvavo.middleware.api.OperationDataBuilder;
import com.solvavo.middleware.api.ServicesManager;
import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.registry.AppCache;
import com.solvavo.middleware.registry.AppRegistryException;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.cookie.Cookie;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.log4j.Logger;

public abstract class AbstractDataControllerRequestImpl implements DataControllerRequest {

	private static final Logger LOGGER = Logger.getLogger(AbstractDataControllerRequestImpl.class);

	/**
	 * Keyed by cookie name, so a later cookie with the same name replaces an earlier one;
	 * getCookies hands out this live map.
	 */
	protected Map<String, Cookie> cookies = new HashMap<String, Cookie>(0);

	protected void extractCookiesAndConvertToApacheCookies(javax.servlet.http.Cookie[] servletCookies) {
		org.apache.http.cookie.Cookie apacheCookie;

		if (servletCookies != null && servletCookies.length > 0) {
			for (javax.servlet.http.Cookie cookie : servletCookies) {
				apacheCookie = new BasicClientCookie(cookie.getName(), cookie.getValue());

				((BasicClientCookie) apacheCookie).setComment(cookie.getComment());
				((BasicClientCookie) apacheCookie).setDomain(cookie.getDomain());
				// Zero or a negative max age leaves the expiry unset; e.g. 3600 gives an expiry
				// one hour from now.
				if (cookie.getMaxAge() > 0) { // If max age is set in the servlet Cookie
					((BasicClientCookie) apacheCookie).setExpiryDate(getExpiryDateForMaxAge(cookie.getMaxAge()));
				}
				((BasicClientCookie) apacheCookie).setPath(cookie.getPath());
				((BasicClientCookie) apacheCookie).setSecure(cookie.getSecure());
				((BasicClientCookie) apacheCookie).setVersion(cookie.getVersion());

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
		// Multiplying by 1000L keeps the arithmetic in long, so a large max age such as
		// Integer.MAX_VALUE seconds cannot overflow int.
		return new Date(System.currentTimeMillis() + (maxAge * 1000L));
	}

	@Override
	public DataControllerRequest clone() {
		try {
			// Field-by-field copy; subclasses call this and then build their own copy, and a null
			// return here means cloning failed.
			return (DataControllerRequest) super.clone();
		} catch (CloneNotSupportedException cloneNotSupportedException) {
			LOGGER.error("error occured while creating clone of data controller request", cloneNotSupportedException);
			return null;
		}
	}

	@Override
	public ServicesManager getServicesManager() throws AppRegistryException {

		String appID = getParameter("current_appID");
		String serviceID = getParameter("current_serviceID");
		String apiVersion = getParameter("curent_apiVersion");

		// The cache comes from the request attributes, so it must be set before this call or null
		// reaches the builder.
		AppCache appCache = (AppCache) getAttribute("appregistry_Cache");
		OperationData OperationData = new OperationDataBuilder(appCache).withServiceId(appID).withOperationId(serviceID)
				.withVerison(apiVersion).build();

		return new ServicesManager(appCache, OperationData);
	}

	@Override
	public Map<String, Cookie> getCookies() {
		return cookies;
	}
}
