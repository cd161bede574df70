/*
 * Provides shared behaviour for data controller requests: a cookie store keyed by cookie name,
 * filled from servlet cookies or merged from other maps. It also has helpers that build a
 * ServicesManager from request parameters and attributes, return the original request's query
 * string, and collect headers a pre processor left on the servlet request. Subclasses call the
 * protected helpers while assembling a request. getCookies hands out the live map, so later
 * additions are visible to anyone already holding it.
 */
package com.solvavo.middleware.controller.impl;

import com.wellato.mobilefabric.cache.director.CacheDirector;
import com.solvavo.middleware.api.OperationData;
import com.solvavo.middleware.api.OperationDataBuilderImpl;
import com.solvavo.middleware.api.ServicesManager;
import com.solvavo.middleware.api.processor.HeadersHandler;
import com.solvavo.middleware.api.processor.manager.FabricRequestManager;
import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.metrics.MetricsBean;
import com.solvavo.middleware.registry.AppCache;
import com.solvavo.middleware.registry.AppRegistryException;
import com.solvavo.middleware.tenant.TenantBean;
import com.solvavo.middleware.utilities.MiddlewareUtils;
import com.solvavo.middleware.utilities.RequestUtils;
import com.solvavo.middleware.utilities.TenantUtilities;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.http.cookie.Cookie;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.log4j.Logger;

public abstract class AbstractDataControllerRequestImpl implements DataControllerRequest {
	private static final Logger LOGGER = Logger.getLogger(AbstractDataControllerRequestImpl.class);
	/**
	 * Keyed by cookie name, so a later cookie with the same name replaces the earlier one; a clone
	 * shares this map, because Object.clone copies only the reference.
	 */
	protected Map<String, org.apache.http.cookie.Cookie> cookies = new HashMap<>(0);

	/**
	 * Makes a shallow copy through Object.clone and returns null, after logging, if the runtime
	 * class does not support cloning.
	 */
	@Override
	public DataControllerRequest clone() {
		try {
			return (DataControllerRequest) super.clone();
		} catch (CloneNotSupportedException cloneNotSupportedException) {
			LOGGER.error("Error occurred while creating clone of DataControllerRequest", cloneNotSupportedException);
			return null;
		}
	}

	@Override
	public Map<String, org.apache.http.cookie.Cookie> getCookies() {
		return this.cookies;
	}

	@Override
	public ServicesManager getServicesManager() throws AppRegistryException {
		// The ids come from request parameters: appID becomes the OperationData service id and
		// serviceID its operation id, built against the tenant bean's AppCache.
		String appID = getParameter("current_appID");
		String serviceID = getParameter("current_serviceID");
		String apiVersion = getParameter("curent_apiVersion");
		TenantBean<AppCache> tenantBean = TenantUtilities.getTenantBeanFromDCRequest(this);
		MetricsBean metricsBean = (MetricsBean) this.getAttribute("metricsBean");

		TenantBean<AppCache> mwservTenantBean = tenantBean;
		OperationData operationData = new OperationDataBuilderImpl(tenantBean.getAppCache()).withServiceId(appID)
				.withOperationId(serviceID).withVersion(apiVersion).buildQuietly();
		CacheDirector cacheDirector = (CacheDirector) this.getAttribute("cacheDirector");

		return MiddlewareUtils.createServicesManager(mwservTenantBean, operationData, metricsBean, cacheDirector);
	}

	@Override
	public String getQueryString() {
		String queryStringFromInitialRequest = null;

		// Returns null when there is no original request; otherwise the original is cast to
		// HttpServletRequest and its raw query string is returned.
		if (this.getOriginalRequest() != null) {
			queryStringFromInitialRequest = ((HttpServletRequest) this.getOriginalRequest()).getQueryString();
		}
		return queryStringFromInitialRequest;
	}

	protected void extractCookiesAndConvertToApacheCookies(javax.servlet.http.Cookie[] cookies) {
		if (cookies != null && cookies.length > 0) {
			for (javax.servlet.http.Cookie cookie : cookies) {
				BasicClientCookie apacheCookie = new BasicClientCookie(cookie.getName(), cookie.getValue());
				apacheCookie.setComment(cookie.getComment());
				apacheCookie.setDomain(cookie.getDomain());
				// Only a positive max age becomes an absolute expiry; a zero or negative value
				// leaves the Apache cookie with no expiry date.
				if (cookie.getMaxAge() > 0) {
					apacheCookie.setExpiryDate(getExpiryDateForMaxAge(cookie.getMaxAge()));
				}
				apacheCookie.setPath(cookie.getPath());
				apacheCookie.setSecure(cookie.getSecure());
				apacheCookie.setVersion(cookie.getVersion());

				this.cookies.put(apacheCookie.getName(), apacheCookie);
			}
		}
	}

	/**
	 * Null or empty input is ignored; an entry whose name already exists overwrites the stored
	 * cookie.
	 */
	protected void addCookies(Map<String, org.apache.http.cookie.Cookie> cookiesToAdd) {
		if (cookiesToAdd != null && !cookiesToAdd.isEmpty()) {
			this.cookies.putAll(cookiesToAdd);
		}
	}

	protected Map<String, String> consumeHeadersFromCustomProcessor(HttpServletRequest request) {
		LOGGER.debug("Consuming custom headers added in the pre processor.");

		// With no REQUEST_MANAGER attribute the result is an empty map; otherwise each header name
		// from its HeadersHandler is copied with its value, and a repeated name keeps the last
		// value.
		FabricRequestManager requestManager = (FabricRequestManager) RequestUtils.getAttribute(request, "REQUEST_MANAGER");
		Map<String, String> customHeaders = new HashMap<>();
		if (requestManager != null) {
			HeadersHandler requestHeadersHandler = requestManager.getHeadersHandler();
			requestHeadersHandler.getHeaderNames().stream().forEach(name -> {
				String previousValue = customHeaders.put(name, requestHeadersHandler.getHeader(name));
			});
		}

		return customHeaders;
	}

	/**
	 * Multiplying by 1000L widens to long before the product, so large ages do not overflow int;
	 * e.g. 3600 seconds gives now plus 3,600,000 ms.
	 */
	private static Date getExpiryDateForMaxAge(int maxAge) {
		return new Date(System.currentTimeMillis() + maxAge * 1000L);
	}

}
