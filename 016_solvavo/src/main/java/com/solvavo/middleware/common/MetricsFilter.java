/*
 * Times each request through the rest of the filter chain and, once it returns, hands the request
 * and its elapsed milliseconds to MetricsUtils for queueing, but only when metrics are enabled and
 * the request counts as a valid service call; otherwise it just writes a debug line.
 */
package com.solvavo.middleware.common;

import com.solvavo.middleware.connectors.logservice.MetricsUtils;
import com.solvavo.middleware.servlet.filters.IntegrationCustomFilter;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This metrics filter passes the request on immediately
 * and captures the information once the request completes
 */
@IntegrationCustomFilter(filterOrder=3, servletNames = {"MWServlet", "AppServices", "AppMetadataServices"}, defaultFilter = true)
public class MetricsFilter extends AbstractFilter {

	private static final Logger LOGGER = LogManager.getLogger(MetricsFilter.class);

	@Override
	public void init(FilterConfig filterConfig) throws ServletException {
		super.init(filterConfig);
		// Every exception goes on to the container with no metrics logged for the request.
		addExceptionHandler(Exception.class, (req, res, ex)-> { throw new ServletException(ex); });
	}

	@Override
	protected void doFilterCore(HttpServletRequest request, HttpServletResponse response, FilterChain chain)
			throws Exception {

		// Wall-clock start taken just before the downstream chain, so the logged time covers only
		// what runs after this filter; for example, start 1000 and end 1250 log 250.
		long startTime = System.currentTimeMillis();
		chain.doFilter(request, response);
		if(MetricsUtils.isMetricsEnabled() && MetricsUtils.isValidServiceCall(request)) {
			MetricsUtils.logDetailsToQueue(request, (System.currentTimeMillis() - startTime));
		}else {
			LOGGER.debug("Metrics is either turned off for middleware request call or this is not a valid service call");
		}

	}
	



}
