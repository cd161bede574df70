/*
 * Parses a request URL against its context path and classifies it once, in the constructor, as
 * either a middleware action request or an app/service request, exposing the result through
 * getters. validateUrl trims one trailing slash and the context path, then compares the rest
 * against the comma-separated action prefixes from the mw.action.urls property. A match records
 * the action and servlet path; otherwise the first two path segments become appId and serviceId.
 * Paths starting with /MWServlet set neither. The relay and config checks compare the recorded
 * action with URLs read from properties when the class loads.
 */
package com.solvavo.middleware.common;

import org.apache.commons.lang.StringUtils;

public class URLValidator {

	private String servletPath;

	private String url;

	private String appId;

	private String serviceId;

	private String action;

	private boolean isMwServiceRequest;

	private boolean isServicesRequest;

	private String contextPath;

	private static final String MW_ACTION_URL = "mw.action.urls";

	private static final String KONY_RELAY_SERVICE_URL = MWProperties.getInstance().getUrl("kony.relay.service.url");

	private static final String KONY_CONFIG_SERVICE_URL = MWProperties.getInstance().getUrl("kony.config.service.url");

	public URLValidator(String url, String contextPath) {
		this.url = url;
		this.contextPath = contextPath;

		validateUrl();
	}

	private void validateUrl() {

		// contextPath must be non-null here; this flag depends only on the context path, not on
		// the URL.
		this.isServicesRequest = this.contextPath.startsWith("/services");

		String[] mwActionUrls = MWProperties.getInstance().getUrl(MW_ACTION_URL).split(",");
		String path = removeSlashAtLast(url);
		// A root context path of length 1 is left in place.
		if (contextPath.length() > 1 && path.startsWith(contextPath))
			path = path.replaceFirst(contextPath, "");
		if (!path.startsWith("/MWServlet")) {
			for (String action : mwActionUrls) {
				// The first matching prefix, in property order, wins and ends parsing, leaving
				// appId and serviceId null.
				if (path.startsWith(action)) {
					// Mw specific url
					this.action = action;
					this.servletPath = path;
					this.isMwServiceRequest = true;
					return;
				}
			}
			// Example: url /ctx/myapp/svc/ with context /ctx gives path /myapp/svc, then appId
			// myapp and serviceId svc; any third segment is ignored.
			String url = removeSlashAtFirst(path);
			String[] urls = url.split("/");
			if (null != urls) {
				if (urls.length >= 1
						&& StringUtils.isNotBlank(urls[0])) {
					appId = urls[0];
				}
				if (urls.length >= 2
						&& StringUtils.isNotBlank(urls[1])) {
					serviceId = urls[1];
				}
			}
		}

	}

	private String removeSlashAtLast(String path) {
		int index = path.lastIndexOf("/");
		if (index == path.length() - 1) {
			path = path.substring(0, path.length() - 1);
		}
		return path;
	}

	private String removeSlashAtFirst(String path) {
		int index = path.indexOf("/");
		if (index == 0 && path.length() > 0) {
			path = path.substring(1, path.length());
		}
		return path;
	}

	/**
	 * @return the servletPath
	 */
	public String getServletPath() {
		return servletPath;
	}

	/**
	 * @return the url
	 */
	public String getUrl() {
		return url;
	}

	/**
	 * @return the appId
	 */
	public String getAppId() {
		return appId;
	}

	/**
	 * @return the serviceId
	 */
	public String getServiceId() {
		return serviceId;
	}

	public boolean isTenantManageRequest() {

		return false;

	}

	public boolean isIskonyRelayServiceRequest() {

		// action stays null for non-action requests, so this check and the config check both
		// return false for them.
		return KONY_RELAY_SERVICE_URL.equalsIgnoreCase(action);

	}

	public boolean isIskonyConfigServiceRequest() {

		return KONY_CONFIG_SERVICE_URL.equalsIgnoreCase(action);

	}

	public boolean isMwServiceRequest() {
		return isMwServiceRequest;
	}

	public boolean isServicesRequest() {
		return isServicesRequest;
	}

	public void setServicesRequest(boolean isServicesRequest) {
		this.isServicesRequest = isServicesRequest;
	}

}
