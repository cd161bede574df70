/*
 * Rejects requests whose appID or serviceID parameter carries a reserved value, answering with
 * HTTP 400 and stopping the chain. In web-app mode it then attaches tenant data to the request
 * unless an earlier stage already set the tenantBean attribute, and writes a not-found response if
 * the tenant lookup fails. Only requests that pass every check reach the rest of the filter chain.
 */
package com.solvavo.middleware.common;

import com.solvavo.middleware.appservices.common.filters.MWTenantFilter;
import com.solvavo.middleware.datasourcelogs.DiagnosticLogService;
import com.solvavo.middleware.devicedb.TenantException;
import com.solvavo.middleware.exceptions.ExceptionUtil;
import com.solvavo.middleware.servlet.filters.IntegrationCustomFilter;
import com.solvavo.middleware.utilities.MiddlewareUtils;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * This filter provides a base to perform reserved words validation
 * perform tenant validation and add multi tenant data to the respective
 * request attribute
 * 
 * @see MWTenantFilter
 */

@IntegrationCustomFilter(filterOrder = 300, servletNames = "IST")
public class InterceptorFilter extends MWTenantFilter {

	private static final Logger LOGGER = Logger.getLogger(InterceptorFilter.class);

	private static final String REG_SESSION = "RegisterKonySession";
	private static final String APP_ID = "admin";

	@Override
	public void destroy() {
	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response,
			FilterChain filterChain) throws IOException, ServletException {

		// Runs before any validation, so the diagnostic log bean is initialised even for requests
		// rejected below.
		DiagnosticLogService.initDeviceRequestResponseLogBean(request);

		String appId = request.getParameter("appID");

		// The constant is the receiver of equals, so a request without appID (null) does not throw
		// and simply passes this check.
		if (APP_ID.equals(appId)) {
			LOGGER.error("Exception occurred during request validation \n"
					+ appId + " is reserved key word for kony and will not be allowed as "
					+ "appId, please choose different name.");
			((HttpServletResponse) response).sendError(HttpServletResponse.SC_BAD_REQUEST);
			// Returning without calling filterChain.doFilter ends processing with the 400 already
			// sent.
			return;
		}

		String serviceId = request.getParameter("serviceID");

		if (REG_SESSION.equals(serviceId)) {
			LOGGER.error("Exception occurred during request validation \n"
					+ serviceId + " is reserved key word for kony and will not be allowed as "
					+ "serviceid, please choose different name.");
			((HttpServletResponse) response).sendError(HttpServletResponse.SC_BAD_REQUEST);
			return;
		}

		HttpServletRequest httpServReq = (HttpServletRequest) request;

		// The tenantBean check skips a second lookup when the attribute is already present;
		// outside web-app mode no tenant lookup is done at all.
		if (MiddlewareUtils.isWebApp() && request.getAttribute("tenantBean") == null) {
			try {
				getTenantBeanAndAddToRequest(httpServReq);
			} catch (TenantException e) {
				LOGGER.error("Exception while fetching tenant", e);
				ExceptionUtil.prepareNotFoundResponse(response, e);
				// Return is needed so the chain is not invoked after the not-found response has
				// been written.
				return;
			}

		}
		filterChain.doFilter(request, response);
	}

	@Override
	public void init(FilterConfig filterConfig) {
	}

}
