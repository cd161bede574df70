/*
 * Servlet filter on the IST servlet that starts the per-request diagnostic log bean, logs an error
 * for reserved appID or serviceID values, and attaches a tenant bean in web-app mode before
 * continuing the chain. Reserved values are only logged, not rejected; only a failed tenant lookup
 * stops the request.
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
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

@IntegrationCustomFilter(filterOrder = 300, servletNames = { "IST" }, defaultFilter = true)
public class InterceptorFilter extends MWTenantFilter {

	private static final Logger LOGGER = Logger.getLogger(InterceptorFilter.class);
	private static final String REG_SESSION = "RegisterKonySession";
	private static final String APP_ID = "admin";

	@Override
	public void doFilter(ServletRequest request, ServletResponse response,
			FilterChain chain) throws IOException,
			ServletException {
		DiagnosticLogService.initDeviceRequestResponseLogBean(request);
		String appId = request.getParameter("appID");
		// Case-sensitive, with the constant first, so a missing appID just fails to match.
		if(APP_ID.equals(appId)){
			LOGGER.error(
					"Exception occurred during request validation "
							+"\n"+ APP_ID+" is reserved key word for kony and will not be allowed as appId, please choose different name.");
		}

		String serviceId = request.getParameter("serviceID");
		if(REG_SESSION.equals(serviceId)){
			LOGGER.error(
					"Exception occurred during request validation "
							+"\n"+ REG_SESSION+" is reserved key word for kony and will not be allowed as serviceid, please choose different name.");
		}
		HttpServletRequest httpServReq = (HttpServletRequest) request;
		// The tenant is looked up only in web-app mode and only when no tenantBean attribute is
		// already on the request.
		if(MiddlewareUtils.isWebApp() && request.getAttribute("tenantBean") == null){
			try {
				getTenantBeanAndAddToRequest(httpServReq);
			}catch (TenantException e){
				LOGGER.error("Exception while fetching tenant", e);
				ExceptionUtil.prepareNotFoundResponse(response, e);
				// Returning here skips chain.doFilter, so the request gets only the not-found
				// response.
				return;
			}
		}
		chain.doFilter(request, response);

	}

}
