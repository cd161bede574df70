/*
 * Base for request objects that keep per-instance attributes, cookies and a session. Subclasses
 * supply parameters, headers, the original servlet request and session lookup. getServicesManager
 * reads request parameters, the tenant's app cache and stored attributes to build a
 * ServicesManager with device data attached. getDeviceRequestData and the private service lookup
 * resolve the target service so the pass-through flag can shape the reporting parameters. Servlet
 * cookies are converted to Apache cookies keyed by name.
 */
package com.solvavo.middleware.controller.impl;

import com.wellato.mobilefabric.cache.director.CacheDirector;
import com.wellato.mobilefabric.logger.DiagnosticContext;
import com.wellato.mobilefabric.temenos.Logger;
import com.solvavo.commons.vo.AppVersion;
import com.solvavo.middleware.api.DeviceRequestData;
import com.solvavo.middleware.api.OperationData;
import com.solvavo.middleware.api.OperationDataBuilderImpl;
import com.solvavo.middleware.api.ServicesManager;
import com.solvavo.middleware.api.processor.HeadersHandler;
import com.solvavo.middleware.api.processor.manager.FabricRequestManager;
import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.cookie.impl.MWBasicClientCookie;
import com.solvavo.middleware.mbaas.MBAASGateWayWrapper;
import com.solvavo.middleware.metrics.MetricsBean;
import com.solvavo.middleware.metrics.MetricsUtils;
import com.solvavo.middleware.registry.AppCache;
import com.solvavo.middleware.registry.AppRegistryException;
import com.solvavo.middleware.registry.impl.ApplicationMetadata;
import com.solvavo.middleware.registry.vo.Service;
import com.solvavo.middleware.request.builder.RequestContext;
import com.solvavo.middleware.session.Session;
import com.solvavo.middleware.tenant.TenantBean;
import com.solvavo.middleware.utilities.MiddlewareUtils;
import com.solvavo.middleware.utilities.RequestUtils;
import com.solvavo.middleware.utilities.ServiceUtils;
import com.solvavo.middleware.utilities.TenantUtilities;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletRequest;

import org.apache.http.cookie.Cookie;

abstract public class AbstractDataControllerRequestImpl implements DataControllerRequest {

	private static final Logger LOGGER = Logger.getLogger(AbstractDataControllerRequestImpl.class);
	/**
	 * Holds per-request attributes. getServicesManager reads "metricsBean", "cacheDirector" and
	 * "gatewaywrapperobject" from it, and getQueryParameter reads "queryparams".
	 */
	private final Map<String, Object> attributesMap = new HashMap<>();
	/**
	 * Keyed by cookie name, so a later cookie with the same name replaces an earlier one.
	 */
	private final Map<String, Cookie> cookies = new HashMap<>();

	/**
	 * Current session
	 */
	private Session session;

	@Override
	public <T> T getAttribute(String name) {
		// The cast is unchecked, so a type mismatch only shows up as a ClassCastException where
		// the caller assigns the result.
		return (T) attributesMap.get(name);
	}

	@Override
	public <T> void setAttribute(String name, T val) {
		attributesMap.put(name, val);
	}

	@Override
	public Iterator<String> getAttributeNames() {
		// Iterates the live key set; adding an attribute while iterating makes the HashMap
		// iterator throw ConcurrentModificationException.
		return attributesMap.keySet().iterator();
	}

	@Override
	public boolean containsKeyInRequestContext(String key) {
		return attributesMap.containsKey(key);
	}

	@Override
	public DataControllerRequest clone() {
		return null;
	}

	public void updateOriginalRequest(
			Map<String, Object> map) {

	}

	@Override
	public Map<String, Cookie> getCookies() {
		// Returns the internal map itself, so changes made by callers affect this request.
		return cookies;
	}

	@Override
	public Session getSession() {
		return getSession(true);
	}

	@Override
	public void setSession(Session session) {
		this.session = session;
	}

	@Override
	public ServicesManager getServicesManager() throws AppRegistryException {

		// "curent_apiVersion" is used as spelled here and is the same key read in getService.
		String appID = this.getParameter("current_appID");
		String serviceID = this.getParameter("current_serviceID");
		String apiVersion = this.getParameter("curent_apiVersion");


		HttpServletRequest originalRequest = (HttpServletRequest)this.getOriginalRequest();
		if(originalRequest != null) {
			// Copies the servlet attribute "cacheid" into the request parameters. This must run
			// before getDeviceRequestData below, which reads "cacheid" back through getParameter.
			this.addRequestParam_("cacheid", (String)originalRequest.getAttribute("cacheid"));
		}

		RequestContext requestContext = (RequestContext)RequestUtils.getAttribute(originalRequest, "requestcontext");
		// Without a request context the HTTP method passed to the builder is null.
		String httpMethod = requestContext != null ? requestContext.getRequestedMethod() : null;

		// The tenant bean is dereferenced on the next line without a null check.
		TenantBean<AppCache> tenantBean = TenantUtilities.getTenantBeanFromDCRequest(this);
		MetricsBean metricsBean = (MetricsBean) this.getAttribute("metricsBean");
		AppCache appCache = tenantBean.getAppCache();
		OperationData operationData = new OperationDataBuilderImpl(appCache, httpMethod)
				.withServiceId(appID)
				.withOperationId(serviceID)
				.withVersion(apiVersion)
				.buildQuietly();
		CacheDirector cacheDirector = this.getAttribute("cacheDirector");
		MBAASGateWayWrapper mbaasGatewayWrapper = (MBAASGateWayWrapper) this.getAttribute("gatewaywrapperobject");

		// A missing gateway wrapper is only logged; null is still passed to createServicesManager.
		if(mbaasGatewayWrapper == null) {
			LOGGER.D().debugLog(Logger.T, "{} not found, skipping gateway initialization ", new Object[] {"X-Kony-Authorization"});
		}

		return MiddlewareUtils.createServicesManager(originalRequest, tenantBean,
				operationData, metricsBean,
				cacheDirector, mbaasGatewayWrapper, getDeviceRequestData());
	}

	@Override
	public String getQueryString() {
		if(this.getOriginalRequest() != null) {
			return ((HttpServletRequest)this.getOriginalRequest()).getQueryString();
		}
		// Returned when there is no original request.
		return null;

	}

	public String getQueryParameter(String key) {
		Map<String, String> queryParamsMap = this.getAttribute("queryparams");
		// Null when the "queryparams" attribute is absent or has no entry for the key.
		return queryParamsMap != null ? queryParamsMap.get(key) : null;

	}

	public DeviceRequestData getDeviceRequestData() {
		DeviceRequestData deviceRequestData = new DeviceRequestData();
		String cacheId = this.getParameter("cacheid");
		// The reporting parameters depend on the pass-through flag, which requires resolving the
		// current service. The device id is then read from them under "did".
		String reportingParams = MetricsUtils.getReportingParams(this, isRequestPassThrough());
		String deviceId = MetricsUtils.getRequiredParamFromReportingParams(reportingParams, "did");
		deviceRequestData.setRequestId(DiagnosticContext.getRequestId());
		deviceRequestData.setDeviceId(deviceId);
		deviceRequestData.setReportingParams(reportingParams);
		deviceRequestData.setCacheId(cacheId);
		return deviceRequestData;
	}

	protected void extractCookiesAndConvertToApacheCookies(javax.servlet.http.Cookie[] servletCookies) {

		// A null or empty cookie array leaves the cookie map unchanged.
		if (null != servletCookies && servletCookies.length > 0) {
			MWBasicClientCookie clientCookie;
			for (javax.servlet.http.Cookie servletCookie : servletCookies) {

				clientCookie = new MWBasicClientCookie(servletCookie.getName(), servletCookie.getValue());
				clientCookie.setComment(servletCookie.getComment());
				clientCookie.setDomain(servletCookie.getDomain());

				// Only a positive max age sets an expiry; zero or a negative value leaves the
				// Apache cookie with none. For example, a max age of 3600 gives now plus 3,600,000
				// ms.
				if (servletCookie.getMaxAge() > 0) {
					clientCookie.setExpiryDate(getExpiryDateForMaxAge(servletCookie.getMaxAge()));
				}

				clientCookie.setPath(servletCookie.getPath());
				clientCookie.setSecure(servletCookie.getSecure());
				clientCookie.setVersion(servletCookie.getVersion());

				cookies.put(clientCookie.getName(), clientCookie);
			}
		}
	}

	protected void addCookies(Map<String, Cookie> cookiesMap) {

		// A null or empty map is ignored; entries whose names already exist are overwritten.
		if (null != cookiesMap && !cookiesMap.isEmpty()) {
			cookies.putAll(cookiesMap);
		}
	}

	protected Map<String, String> consumeHeadersFromCustomProcessor(HttpServletRequest request) {

		LOGGER.D().debugLog(Logger.T, "Consuming custom headers added in the pre processor.");
		FabricRequestManager requestManager = (FabricRequestManager) RequestUtils.getAttribute(request, "REQUEST_MANAGER");
		Map<String, String> customHeaders = new HashMap<>();

		// When no "REQUEST_MANAGER" attribute is set, the result is an empty map.
		if (requestManager != null) {
			HeadersHandler requestHeadersHandler = requestManager.getHeadersHandler();

			// Copies each header name with its current value into a new map that the caller owns.
			requestHeadersHandler.getHeaderNames().stream().forEach(name -> customHeaders.put(name, requestHeadersHandler.getHeader(name)));
		}

		return customHeaders;
	}

	/**
	 * Package-level accessors let sibling implementations share the attributes and the stored
	 * session directly.
	 */
	Map<String, Object> getAttributesMap() {
		return attributesMap;
	}

	Session getExistingSession() {
		return session;
	}

	void setParentSession(Session sessionInput) {
		// Writes the same field as setSession.
		session = sessionInput;
	}

	private static Date getExpiryDateForMaxAge(int maxAge) {
		return new Date(System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(maxAge));
	}


	/* 
	 * Below methods added to check whether of not MW passthrough is enabled
	 */
	private boolean isRequestPassThrough() {
		// getService returns null when the service cannot be resolved, and that null is passed on
		// here.
		return ServiceUtils.isRequestPassThrough(getService());
	}

	private Service getService() {
		Service service = null;
		try {
			// The "current_" parameters take precedence over the plain appID and serviceID.
			String appID = getDCRParam("current_appID", "appID");
			String serviceID = getDCRParam("current_serviceID", "serviceID");
			String apiVersion = getParameter("curent_apiVersion");
			// When the API version parameter is absent, it is taken from the API version request
			// header.
			apiVersion = apiVersion == null ? getHeader("X-Kony-API-Version") : apiVersion;

			TenantBean<AppCache> tenantBean = TenantUtilities.getTenantBeanFromDCRequest(this);
			AppCache appCache = tenantBean.getAppCache();
			ApplicationMetadata appMetaData = (ApplicationMetadata) appCache.getAppMetadata(new AppVersion(appID, apiVersion));
			service = appMetaData.getServiceMetadata(serviceID).getService();


		} catch (Exception ex) {
			// Any failure along the lookup, such as missing tenant, metadata or service entry, is
			// logged here and the method returns null.
			LOGGER.E().errorLog(Logger.T, "Error occurred while getting the service. ", ex);
		}

		return service;
	}

	private String getDCRParam(String currentParam, String param) {
		String currentParamValue = getParameter(currentParam);
		// For example, with current_appID absent and appID set to "bank", the result is "bank".
		return currentParamValue == null? getParameter(param): currentParamValue;
	}
}
