/*
 * Resolves a tenant bean for each request on several servlets, stores it as the tenantBean request
 * attribute and, when one is found, tags the diagnostic context, runs the throttle check and puts
 * the tenant identifier in a thread local before passing the request on. Throttle failures get a
 * message built by ObjectServiceUtil, middleware errors a not-found response, and any other
 * exception a bare 500 status. The finally block clears both thread-bound contexts whatever the
 * outcome.
 */
package com.solvavo.middleware.appservices.common.filters;

import com.wellato.mobilefabric.logger.DiagnosticContext;
import com.solvavo.middleware.appservices.common.util.ObjectServiceUtil;
import com.solvavo.middleware.devicedb.TenantException;
import com.solvavo.middleware.exceptions.ExceptionUtil;
import com.solvavo.middleware.exceptions.MiddlewareException;
import com.solvavo.middleware.servlet.filters.IntegrationCustomFilter;
import com.solvavo.middleware.tenant.ReadableTenantEnvManager;
import com.solvavo.middleware.tenant.TenantBean;
import com.solvavo.middleware.tenant.TenantThreadLocal;
import com.solvavo.middleware.throttle.ThrottleException;
import com.solvavo.middleware.utilities.TenantUtilities;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

/**
 * Resolves the tenant of the request and applies tenant related checks.
 */
@IntegrationCustomFilter(filterOrder = 6,
		servletNames = { "MWServlet", "AppServices", "AppMetadataServices", "IST", "healthcheck", "CMS",
				"DeviceLog", "ClientConfiguration" } )
public class MWTenantFilter implements Filter {

	private static final Logger LOGGER = Logger.getLogger(MWTenantFilter.class);

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
			throws IOException, ServletException {

		try {
			LOGGER.debug("Middleware Tenant filter");
    		// Fetch the Tenant if provided
			TenantBean tenantBean = getTenantBeanAndAddToRequest(request);
    		// Set the tenant id (if provided) to the thread local
			if (tenantBean != null) {
				// Tagging comes before the throttle check, so a throttle rejection is still logged
				// under this tenant.
				DiagnosticContext.addCustomFields("tenant", tenantBean.getTenantIdentifier());
				// Throttling runs before the thread local is set; if it throws, the chain is
				// skipped and the ThrottleException catch writes the response.
				TenantUtilities.checkThrottle(tenantBean);
				TenantUtilities.setTenantIdentifierToThreadLocal(tenantBean);
			}
			// A null bean skips every tenant step and the request still goes on.
			chain.doFilter(request, response);
		} catch (ThrottleException te) {
			LOGGER.error(te.getMessage(), te);
			String errorMsg = ObjectServiceUtil.getErrorMsgWithHttpStatusCode(te);
			ObjectServiceUtil.sendResponse(errorMsg, (HttpServletResponse) response);
			return;
		} catch (MiddlewareException middlewareException) {
			LOGGER.error("Exception while fetching tenant", middlewareException);
			ExceptionUtil.prepareNotFoundResponse(response, middlewareException);
			return;
		} catch (Exception e) {
			LOGGER.error("Failed to process request", e);
			((HttpServletResponse) response).setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			return;
		} finally {
			DiagnosticContext.remove();
			TenantThreadLocal.remove();
		}
	}

	@Override
	public void init(FilterConfig fConfig) {
	}

	@Override
	public void destroy() {
	}

	// getSession() creates a session if none exists; the tenant manager comes from the servlet
	// context attribute tenantEnvManager, and the bean, null or not, is stored under the request
	// attribute that MiddlewareAuthenticationFilter reads.
	protected TenantBean getTenantBeanAndAddToRequest(ServletRequest request) throws TenantException {
		HttpServletRequest httpServletRequest = (HttpServletRequest)request;
		HttpSession session = httpServletRequest.getSession();
		ReadableTenantEnvManager tenantEnvManager = (ReadableTenantEnvManager) session.getServletContext().getAttribute("tenantEnvManager");
		TenantBean tenantBean = TenantUtilities.getTenantBean(httpServletRequest, tenantEnvManager);
		LOGGER.debug("Tenant bean created successfully.");
		httpServletRequest.setAttribute("tenantBean", tenantBean);
		return tenantBean;
	}

}
