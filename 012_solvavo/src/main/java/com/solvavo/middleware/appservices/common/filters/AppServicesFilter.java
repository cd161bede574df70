/*
 * Servlet filter for the AppServices and AppMetadataServices servlets that marks each response as
 * JSON, wraps the request in RemoveContentTypeHeaderWrapper and passes it down the chain. Any
 * exception thrown downstream is logged and written back as a JSON body built by a
 * DataAccessException, instead of propagating to the container.
 */
package com.solvavo.middleware.appservices.common.filters;

import com.solvavo.middleware.appservices.common.constants.AfnConstants;
import com.solvavo.middleware.appservices.common.dataaccess.exception.DataAccessException;
import com.solvavo.middleware.request.RemoveContentTypeHeaderWrapper;
import com.solvavo.middleware.servlet.filters.IntegrationCustomFilter;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.json.JSONObject;

@IntegrationCustomFilter(filterOrder=200,servletNames = { "AppServices", "AppMetadataServices" })
public class AppServicesFilter implements Filter {

	private static final Logger LOGGER = Logger.getLogger(AppServicesFilter.class);

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain filterChain)
			throws IOException, ServletException {
		// Set before the chain runs, so the success and error paths both carry the JSON type.
		response.setContentType("application/json");
		try {
			// A non-HTTP request fails this cast inside the try and is therefore reported as a
			// JSON error too.
			HttpServletRequestWrapper wrapper = new RemoveContentTypeHeaderWrapper((HttpServletRequest) request);
			filterChain.doFilter(wrapper, response);
		}catch (Exception ex) {
			LOGGER.error("Error while processing request", ex);
			// The cause is checked, or the exception itself when it has no cause. If it is not a
			// DataAccessException, it is wrapped in a new one so the response body always has one shape.
			Throwable t = ex.getCause() != null ? ex.getCause() : ex;
			DataAccessException dae=null;
			if(!(t instanceof DataAccessException)) {
				dae=new DataAccessException(t);
			}else {
				dae=(DataAccessException)t; 

			}

			HttpServletResponse httpServletResponse = (HttpServletResponse) response;
			JSONObject jsonObject = dae.getJson(null);
			// The status is a fixed constant, not taken from the exception, so every failure gets
			// the same status.
			httpServletResponse.setStatus(AfnConstants.HTTP_STATUS_SUCCESS);
			String responseString = jsonObject.toString();
			// Under the servlet spec, getWriter throws IllegalStateException if downstream code
			// already took the output stream, and that exception escapes this catch.
			response.getWriter().print(responseString);
		}
	}

	// No configuration is read and no resources are held, so init and destroy do nothing.
	@Override
	public void init(FilterConfig config){
	}

	@Override
	public void destroy() {
	}

}
