/*
 * Measures how long each request to the named servlets takes in the rest of the filter chain.
 * After the chain returns normally, it passes the request and the elapsed milliseconds to
 * MetricsUtils for queuing, but only when metrics are on and the request counts as a service call.
 * Exceptions from the chain are logged and rethrown, so no metrics entry is queued for a failed
 * request.
 */
package com.solvavo.middleware.common;

import com.solvavo.middleware.connectors.logservice.MetricsUtils;
import com.solvavo.middleware.servlet.filters.IntegrationCustomFilter;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@IntegrationCustomFilter(filterOrder = 3, servletNames = {"MWServlet", "AppServices", "AppMetadataServices"}, defaultFilter = true)
public class MetricsFilter implements Filter {
	
	private static final Logger LOGGER = LogManager.getLogger(MetricsFilter.class);

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
		
		// Taken before the chain runs, so the elapsed time covers later filters and the servlet
		// itself.
		long startTime = System.currentTimeMillis();
		// The cast sits outside the try, so a request that is not an HTTP request fails here,
		// before the chain runs and without the error log.
		HttpServletRequest httpServletRequest = (HttpServletRequest) request;
		try {
			chain.doFilter(request, response);
			
			// Both checks run only after the chain has finished, so the request state they see is
			// the state after servlet processing.
			if (MetricsUtils.isMetricsEnabled() && MetricsUtils.isValidServiceCall(request)) {
				MetricsUtils.logDetailsToQueue(httpServletRequest, System.currentTimeMillis() - startTime);
			} else {
				LOGGER.debug("Metrics is either turned off for middleware request call or this is not a valid service call");
			}
			
		} catch (Exception e) {
			// Exceptions from the chain are logged and passed on to the container, which sets the
			// error status.
			LOGGER.error("Error while executing metrics filter.", e);
			throw e;
		}
		
	}

	@Override
	public void init(FilterConfig filterConfig) throws ServletException {
		LOGGER.debug("Metrics Filter initialized");
	}

	@Override
	public void destroy() {
		// do nothing
	}

}
