/*
 * Wraps each request for the listed servlets in a diagnostic context built from that request. It
 * also attaches a new MetricsBean under the metricsBean request attribute. The context is removed
 * in a finally block, so it is cleared whether the chain returns normally or throws.
 */
package com.solvavo.middleware.appservices.common.filters;

import com.wellato.mobilefabric.logger.DiagnosticContext;
import com.solvavo.middleware.common.AbstractFilter;
import com.solvavo.middleware.metrics.MetricsBean;
import com.solvavo.middleware.servlet.filters.IntegrationCustomFilter;

import javax.servlet.FilterChain;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@IntegrationCustomFilter(
	filterOrder = 2,
	servletNames = {"MWServlet", "AppServices", "AppMetadataServices", "IST", "healthcheck", "CMS",
            "DeviceLog", "ClientConfiguration", "KonyFileService", "ClientEvents", "EventsServlet"},
	defaultFilter = true
)
public class DiagnosticContextFilter extends AbstractFilter {

	@Override
	protected void doFilterCore(HttpServletRequest request, HttpServletResponse response, FilterChain chain)
			throws Exception {
		try {
			DiagnosticContext.addFromRequest(request);

			// A new bean per request, so metrics gathered for one request never share an object
			// with another.
			MetricsBean metricsBean = new MetricsBean();
			request.setAttribute("metricsBean", metricsBean);

			chain.doFilter(request, response);
		} finally {
			DiagnosticContext.remove();
		}
	}
}
