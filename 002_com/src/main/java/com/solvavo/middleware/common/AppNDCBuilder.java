/*
 * Adds a request ID to the inherited NDC for each non-null request, reusing the X-Kony-RequestId
 * header or else a random UUID.
 */
package com.solvavo.middleware.common;

import java.util.UUID;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;

public class AppNDCBuilder extends AbstractNDCBuilder{

	@Override
	public void buildNDC(ServletRequest request) {
		super.buildNDC(request);
		if (request != null) {
			// The same request is passed twice, and the cast requires an HTTP request.
			appendRequestId(request, (HttpServletRequest) request);
		}
	}

	public void appendRequestId(ServletRequest request, HttpServletRequest req) {
		String requestID = UUID.randomUUID().toString() ;
		if(req.getHeader("X-Kony-RequestId") != null){
			requestID = req.getHeader("X-Kony-RequestId");
		}
		// The attribute is set even when the do-not-log list suppresses NDC output.
		request.setAttribute("requestID",requestID);
		if(!MiddlewareValidationListener.getDoNotLogList().contains("requestID")) {
			appendValue("requestID", requestID);
		}
	}
	
}
