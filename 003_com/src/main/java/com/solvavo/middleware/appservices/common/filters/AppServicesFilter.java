/*
 * Servlet filter for the AppServices and AppMetadataServices servlets that marks every response as
 * JSON and passes requests on inside a RemoveContentTypeHeaderWrapper. On init it registers a
 * handler for Exception that turns the failure into a DataAccessException, writes its JSON with
 * status 200, logs it and hands it to the payload handler.
 */
package com.solvavo.middleware.appservices.common.filters;

import com.solvavo.middleware.appservices.common.dataaccess.exception.DataAccessException;
import com.solvavo.middleware.appservices.common.util.ObjectServiceUtil;
import com.solvavo.middleware.common.AbstractFilter;
import com.solvavo.middleware.request.RemoveContentTypeHeaderWrapper;
import com.solvavo.middleware.servlet.filters.IntegrationCustomFilter;
import com.solvavo.middleware.utilities.MiddlewareUtils;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@IntegrationCustomFilter(filterOrder = 200, 
						 servletNames = {"AppServices" ,"AppMetadataServices"},
						 defaultFilter = true
					 )
public class AppServicesFilter extends AbstractFilter {
    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
        super.init(filterConfig);
		addExceptionHandler(Exception.class, (request, response, ex) -> {
    	    // The handler unwraps the cause; an exception with no cause is used as it is.
    	    Throwable t = ex.getCause() != null ? ex.getCause() : ex;
    	    DataAccessException dae = null;
    	    // An existing DataAccessException is kept as is, and anything else is wrapped so that
    	    // toJsonString is always available.
    	    if(t instanceof DataAccessException) {
    	    	dae = (DataAccessException)t;
    	    } else {
    	    	dae = new DataAccessException(t);
    	    }
	    	// Errors go out as HTTP 200, so clients must read the JSON body to detect a failure.
	    	response.setStatus(HttpServletResponse.SC_OK);
    	    final String responseString = dae.toJsonString();
    	    MiddlewareUtils.logDeviceResponse(request, responseString, false);
    		ObjectServiceUtil.addResponseToPayloadHandlerIfExists(request, response, responseString);
		});
    }

	@Override
	protected void doFilterCore(HttpServletRequest request, HttpServletResponse response, FilterChain filterChain) throws Exception {
		// Set before the chain runs, since a response's headers cannot change once it is
		// committed.
		response.setContentType("application/json");
		// Downstream code sees the wrapped request, while the response is passed on unwrapped.
		filterChain.doFilter(new RemoveContentTypeHeaderWrapper(request), response);
	}
}
