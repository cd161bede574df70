/*
 * Holds what every request wrapper shares: a map of Apache HttpClient cookies keyed by name, a
 * services manager lookup and query string access. The lookup and query string are built on the
 * subclass's getParameter, getAttribute and getOriginalRequest. Subclasses call the two cookie
 * helpers from their constructors, so the map is filled before any caller reads getCookies. A
 * later cookie with the same name replaces an earlier one.
 */
package com.solvavo.middleware.controller.impl;

import com.solvavo.middleware.api.OperationData;
import com.solvavo.middleware.api.OperationDataBuilder;
import com.solvavo.middleware.api.ServicesManager;
import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.metrics.MetricsBean;
import com.solvavo.middleware.registry.AppCache;
import com.solvavo.middleware.registry.AppRegistryException;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.http.cookie.Cookie;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.log4j.Logger;

/**
 * Abstract implementation of {@link DataControllerRequest} holding the cookies,
 * {@linkplain #getServicesManager()}, {@linkplain #getQueryString()} and
 * {@linkplain #clone()} shared by its implementations
 */
public abstract class AbstractDataControllerRequestImpl
		implements DataControllerRequest {

	private static final Logger LOGGER = Logger
			.getLogger(AbstractDataControllerRequestImpl.class);
	/**
	 * Keyed by cookie name. getCookies returns this live map itself, and the subclass clone
	 * methods copy its entries into the new instance.
	 */
	protected Map<String, Cookie> cookies = new HashMap<>(0);

	@Override
	public DataControllerRequest clone() {
		try {
			// Object.clone makes a field-by-field copy, so the copy shares this same cookies map
			// with the original. If cloning is refused, the error is logged and null is returned.
			return (DataControllerRequest) super.clone();
		} catch (CloneNotSupportedException cloneNotSupportedException) {
			LOGGER.error("Error occurred while creating clone of DataControllerRequest",cloneNotSupportedException);
			return null;
		}
	}

	@Override
	public Map<String, Cookie> getCookies() {
		return cookies;
	}

	@Override
	public ServicesManager getServicesManager() throws AppRegistryException {

		// The app, service and version ids are read as request parameters, and the cache and
		// metrics bean as attributes. They must be set on this request beforehand, and how they
		// resolve depends on the subclass.
		String appID = getParameter("current_appID");
		String serviceID = getParameter("current_serviceID");
		String apiVersion = getParameter("curent_apiVersion");
		AppCache appCache = (AppCache) getAttribute("appregistry_Cache");
		MetricsBean metricsBean = (MetricsBean) getAttribute("metricsBean");
		// The builder gets the app id as its service id and the service id as its operation id. A
		// new ServicesManager is built on every call; none is kept.
		OperationData operationData = new OperationDataBuilder(appCache)
				.withServiceId(appID).withOperationId(serviceID)
				.withVerison(apiVersion).build();

		return new ServicesManager(appCache, operationData, metricsBean);
	}
	
	@Override
	public String getQueryString() {
		// The query string can only come from a wrapped HttpServletRequest. With no original
		// request the result is null unless a subclass overrides this method.
		if (this.getOriginalRequest() != null)
			return ((HttpServletRequest) this.getOriginalRequest()).getQueryString();
		else
			return null;
	}

	/**
	 * Copies the name, value, comment, domain, path, secure flag and version of each servlet
	 * cookie into a BasicClientCookie and stores it by name. A null or empty array adds nothing.
	 */
	protected void extractCookiesAndConvertToApacheCookies(javax.servlet.http.Cookie[] servletCookies) {
		// convert servlet cookies to Apache cookies
				if (servletCookies != null && servletCookies.length > 0) {
					for (javax.servlet.http.Cookie servletCookie : servletCookies) {
						BasicClientCookie apacheCookie = new BasicClientCookie(
								servletCookie.getName(),
								servletCookie.getValue());
						apacheCookie.setComment(servletCookie.getComment());
						apacheCookie.setDomain(servletCookie.getDomain());
						// Only a positive max age becomes an absolute expiry date; 0 or a negative
						// age leaves the expiry unset.
						if (servletCookie.getMaxAge() > 0) {
							apacheCookie.setExpiryDate(getExpiryDateForMaxAge(servletCookie.getMaxAge()));
						}
						apacheCookie.setPath(servletCookie.getPath());
						apacheCookie.setSecure(servletCookie.getSecure());
						apacheCookie.setVersion(servletCookie.getVersion());
						cookies.put(apacheCookie.getName(), apacheCookie);
					}
				}
	}
	
	protected void addCookies(Map<String, Cookie> cookiesMap) {
		// Null and empty maps are ignored. Entries replace existing cookies of the same name.
		if (cookiesMap != null && !cookiesMap.isEmpty()) {
			cookies.putAll(cookiesMap);
		}
	}
	
	private static Date getExpiryDateForMaxAge(int maxAge) {
		// The long literal makes the multiplication 64-bit, so large ages don't overflow int. For
		// example, 3600 seconds gives now plus 3,600,000 ms.
		return new Date(System.currentTimeMillis() + (maxAge * 1000l));
	}
}
