/*
 * Sets the JSON content type on the response and sends a RemoveContentTypeHeaderWrapper around the
 * request down the chain, inside a tracer span. Its init registers a handler for Exception that
 * turns the exception's cause into a DataAccessException. That handler answers with status 200 and
 * the exception's JSON text, logs that text as the device response, and passes it to the payload
 * handler.
 */
package com.solvavo.middleware.appservices.common.filters;

import com.wellato.mobilefabric.temenos.Tracer;
import com.solvavo.middleware.appservices.common.dataaccess.exception.DataAccessException;
import com.solvavo.middleware.appservices.common.util.ObjectServiceUtil;
import com.solvavo.middleware.common.AbstractFilter;
import com.solvavo.middleware.request.RemoveContentTypeHeaderWrapper;
import com.solvavo.middleware.servlet.filters.IntegrationCustomFilter;
import com.solvavo.middleware.utilities.MiddlewareUtils;
import com.temenos.tracer.TemnSpan;

import java.util.Optional;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet Filter implementation class {@link AppServicesFilter}
 */
@IntegrationCustomFilter(filterOrder = 200 , servletNames = {"AppServices", "AppMetadataServices"}, defaultFilter=true)
public class AppServicesFilter extends AbstractFilter {
	
	@Override
	public void init(FilterConfig filterConfig) throws ServletException {
		super.init(filterConfig);
		
        // The handler runs only for what the base class routes to it; it reads nothing from ex
        // except its cause.
        addExceptionHandler(Exception.class, (request, response, ex) -> {
            // let's check if our API caused this exception
	       DataAccessException dae = null;
           // The cause is used, not ex itself. A cause that already is a DataAccessException is
           // reused as is. Any other cause is wrapped, and a null cause also takes the else branch
           // because instanceof is false for null.
           Throwable t = ex.getCause();
           if(t instanceof DataAccessException){
        	   dae = (DataAccessException)t;
           }else{
        	   dae = new DataAccessException(t);
           }
            // Errors are reported with HTTP 200, so the caller must read the failure from the JSON
            // body rather than from the status code.
            response.setStatus(HttpServletResponse.SC_OK);
            String responseString = dae.toJsonString();
            // The same string is both logged and handed to the payload handler, so the log matches
            // what is sent.
            MiddlewareUtils.logDeviceResponse(request, responseString, false);
            ObjectServiceUtil.addResponseToPayloadHandlerIfExists(request, response, responseString);
        });		
	}
	
	protected void doFilterCore(HttpServletRequest request, HttpServletResponse response, FilterChain filterChain) throws Exception {
		// The span is opened before the content type is set, so it covers this filter's work and
		// the whole downstream chain.
		Optional<TemnSpan> span = Tracer.createSpan(this.getClass(), "doFilterCore");
		// The type is set before the chain runs, that is, before downstream code can write or
		// commit any output.
		response.setContentType("application/json");
        filterChain.doFilter(new RemoveContentTypeHeaderWrapper(request), response);
        Tracer.stopSpan(span);		
	}
}
