/*
 * Servlet filter that runs the rest of the chain with three changes: a JSON content type, a
 * request wrapper whose getHeader answers null for Content-Type in any letter case, and a log4j
 * NDC entry built from the request. Any exception from the chain is turned into a
 * DataAccessException and written as its JSON body with HTTP 200, so clients read the failure from
 * opstatus and httpStatusCode rather than the status line. The NDC is cleared in finally on both
 * paths.
 */
package com.solvavo.middleware.appservices.common.filters;

import com.solvavo.middleware.appservices.common.dataaccess.exception.DataAccessException;
import com.solvavo.middleware.common.LoggingNDCBuilder;
import com.solvavo.middleware.common.NDCBuilder;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.NDC;
import org.json.JSONObject;

public class AppServicesFilter implements Filter {
	
	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain filterChain)
			throws IOException, ServletException {
		
		response.setContentType("application/json");
		PrintWriter out = null;
		try {
			HttpServletRequestWrapper wrapper = new HttpServletRequestWrapper((HttpServletRequest) request) {
				@Override
				public String getHeader(String key){
					if (key.equalsIgnoreCase("Content-Type")) {
			    		// Hide the Content-Type header from the rest of the chain
			    		return null;
			    	}
			        return super.getHeader(key);
			    }
			};
			NDCBuilder ndcBuilder = new LoggingNDCBuilder();
			String ndcString = ndcBuilder.buildNDC(request);
			NDC.push(ndcString);
			filterChain.doFilter(wrapper, response);
		} catch (Exception ex) {
			// Only one level of cause is unwrapped. A DataAccessException nested deeper is not
			// found, and its wrapper is converted like any other Throwable.
			Throwable t = ex.getCause() != null ? ex.getCause() : ex;
			DataAccessException dae = null;
			if (!(t instanceof DataAccessException)) {
				dae = new DataAccessException(t);
			} else {
				dae = (DataAccessException) t;
			}
			HttpServletResponse httpServletResponse = (HttpServletResponse) response;
			JSONObject jsonObject = dae.getJson(null);
			httpServletResponse.setStatus(200);
			String responseString = jsonObject.toString();
			out = response.getWriter();
			out.print(responseString);
			return;
		} finally{
			// The depth check skips the pop when buildNDC failed before anything was pushed;
			// remove then releases this thread's NDC storage.
			if(NDC.getDepth() > 0){
				NDC.pop();
		        NDC.remove();
			}
		 }
	}

	@Override
	public void init(FilterConfig filterConfig) {

	}

	@Override
	public void destroy() {

	}
}
