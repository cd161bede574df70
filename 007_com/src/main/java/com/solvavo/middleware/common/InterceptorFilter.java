/*
 * Servlet filter that rejects a request whose appID parameter equals APP_ID or whose serviceID
 * parameter equals REG_SESSION. Otherwise it passes the request down the chain unchanged. init and
 * destroy do nothing.
 */
package com.solvavo.middleware.common;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import org.apache.log4j.Logger;

/**
 * @usage Servlet Filter implementation class InterceptorFilter
 */
public class InterceptorFilter implements Filter {
	
	private static final Logger LOGGER = Logger.getLogger(InterceptorFilter.class);
	private static final String REG_SESSION="RegisterKonySession";
	private static final String APP_ID="admin";

	/*
	 * @see Filter#destroy()
	 */
	public void destroy() {
	}

	/*
	 * @see Filter#doFilter(ServletRequest, ServletResponse, FilterChain)
	 */
	public void doFilter(ServletRequest request, ServletResponse response,
			FilterChain chain) throws IOException, ServletException {

		try {
			String appId = request.getParameter("appID");
			
			// Comparison is exact and case-sensitive, and a missing parameter (null) never
			// matches.
			if(APP_ID.equals(appId)) {
				throw new Exception(APP_ID 
					+" is reserved key word for kony and will not be allowed as appId, please choose different name.");
			}
			
			String serviceId=request.getParameter("serviceID");
			
			if(REG_SESSION.equals(serviceId)) {
				throw new Exception(REG_SESSION 
					+" is reserved key word for kony and will not be allowed as serviceid, please choose different name.");
			}
		} catch (Exception e) {
			LOGGER.error("Exception occurred during request validation ",e);
			// Throwing here skips chain.doFilter, so a rejected request never reaches later
			// filters or the servlet; the message is kept for the container.
			throw new ServletException(e.getMessage(), e);
		}

		// pass the request along the filter chain
		chain.doFilter(request, response);
	}

	/*
	 * @see Filter#init(FilterConfig)
	 */
	public void init(FilterConfig fConfig) throws ServletException {
	}
}
