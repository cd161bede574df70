/*
 * Loads DiagnosticContext from each request to the listed servlets, runs the rest of the chain,
 * and then removes the context again.
 */
package com.solvavo.middleware.appservices.common.filters;

import com.wellato.mobilefabric.logger.DiagnosticContext;
import com.solvavo.middleware.servlet.filters.IntegrationCustomFilter;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@IntegrationCustomFilter(filterOrder = 2, servletNames = { "MWServlet", "AppServices", "AppMetadataServices", "IST", "healthcheck",
		"CMS", "DeviceLog", "ClientConfiguration", "KonyFileService" }, defaultFilter = true)
public class DiagnosticContextFilter implements Filter {

	private static final Logger LOGGER = LogManager.getLogger(DiagnosticContextFilter.class);

	@Override
	public void init(FilterConfig filterConfig) throws ServletException {
		LOGGER.debug("DiagnosticContextFilter initialized.");
	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
			throws IOException, ServletException {
		try {
			DiagnosticContext.addFromRequest(request);
			chain.doFilter(request, response);
		} finally {
			// Removal sits in finally, so it happens whether the chain returns or throws.
			DiagnosticContext.remove();
		}
	}

	@Override
	public void destroy() {

	}
}
