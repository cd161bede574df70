/*
 * Wraps requests to the AppServices and AppMetadataServices servlets. It marks every response as
 * JSON and passes the request on wrapped in RemoveContentTypeHeaderWrapper. Any exception from the
 * rest of the chain becomes a DataAccessException, whose JSON body is logged and handed to
 * ObjectServiceUtil.addResponseToPayloadHandlerIfExists.
 */
package com.solvavo.middleware.appservices.common.filters;

import com.solvavo.middleware.appservices.common.dataaccess.exception.DataAccessException;
import com.solvavo.middleware.appservices.common.util.ObjectServiceUtil;
import com.solvavo.middleware.request.RemoveContentTypeHeaderWrapper;
import com.solvavo.middleware.servlet.filters.IntegrationCustomFilter;
import com.solvavo.middleware.utilities.MiddlewareUtils;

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

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;

@IntegrationCustomFilter(filterOrder = 200, servletNames = {"AppServices",
		"AppMetadataServices"}, defaultFilter = true)
public class AppServicesFilter implements Filter {

	private static final Logger LOGGER = LogManager
			.getLogger(AppServicesFilter.class);

	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.servlet.Filter#init(javax.servlet.FilterConfig)
	 */
	@Override
	public void init(FilterConfig config) {

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.servlet.Filter#doFilter(javax.servlet.ServletRequest,
	 * javax.servlet.ServletResponse, javax.servlet.FilterChain)
	 */
	@Override
	public void doFilter(ServletRequest request, ServletResponse response,
			FilterChain filterChain) throws IOException, ServletException {
		// Set before the chain runs, so it also covers the error body built in the catch block.
		response.setContentType("application/json");
		DataAccessException dae = null;
		try {
			HttpServletRequestWrapper requestWrapper = new RemoveContentTypeHeaderWrapper(
					(HttpServletRequest)request);
			filterChain.doFilter(requestWrapper, response);

		} catch (Exception ex) {
			LOGGER.error("Error while processing request", ex);
			// Unwraps one level only: a ServletException caused by a DataAccessException yields
			// that exception, but a DataAccessException two levels down gets wrapped anew.
			Throwable t = ex.getCause();
			if (t == null) {
				t = ex;
			}
			if (!(t instanceof DataAccessException)) {
				dae = new DataAccessException(t);
			} else {
				dae = (DataAccessException)t;
			}

			HttpServletResponse httpServletResponse = (HttpServletResponse)response;
			HttpServletRequest httpServletRequest = (HttpServletRequest)request;
			JSONObject jsonObject = dae.getJson();
			// Error responses go out with HTTP 200; the failure shows only in the body's opstatus
			// and httpStatusCode fields.
			httpServletResponse.setStatus(HttpServletResponse.SC_OK);

			String responseString = jsonObject.toString();
			// The same string is logged here and then passed to the payload handler below.
			MiddlewareUtils.logDeviceResponse(request, responseString, false);

			ObjectServiceUtil.addResponseToPayloadHandlerIfExists(
					httpServletRequest, httpServletResponse, responseString);

		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.servlet.Filter#destroy()
	 */
	@Override
	public void destroy() {

	}

}
