package com.solvavo.middleware.controller;

import com.solvavo.middleware.common.KHttpServletRequestWrapper;
import com.solvavo.middleware.controller.impl.DataControllerRequestHttpImpl;
import com.solvavo.middleware.controller.impl.DataControllerRequestImpl;

import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

/**
 * Factory to return the  DataControllerRequest which handles the Dataservices
 * 
 */
public class DataControllerRequestFactory {
	
	/**
	 * Used only to report requests that are not wrapped.
	 */
	private static final Logger log = Logger
	.getLogger(DataControllerRequestFactory.class);
	
	/**
	 * Factory method to obtain an instance of DataControllerRequest object
	 * 
	 * @param request
	 *            , incoming http request
	 * @param additionalRequestParams
	 *            , any additional parameters that has to be overridden
	 * @return an instance of DataControllerRequestHttpImpl object
	 */
	public static  DataControllerRequest newInstance(HttpServletRequest request,HashMap<String,String> additionalRequestParams) {
		// A wrapper is checked for, but an unwrapped request is still accepted: it is logged as an
		// error and the HTTP implementation is built anyway.
		DataControllerRequest response=null;
		KHttpServletRequestWrapper requestWrapper = null;
		if (request instanceof KHttpServletRequestWrapper){
			// The cast result is not used afterwards.
			requestWrapper = (KHttpServletRequestWrapper) request;
		} else {
			log
					.error("Request is not an instance of KHttpServletRequestWrapper");
		}
		// The additional parameters are passed through as they are and may be null.
		response = new DataControllerRequestHttpImpl(request, additionalRequestParams);
		return response;
	}
	
	/**
	 * This factory method will create an instance of DataControllerRequest with
	 * the Map as a source. This does not support File reads using the method,
	 * "getUploadedFile" since the file information is encapsulated as part of
	 * the Map and not as part of the HttpServletRequest.
	 * 
	 * @param map
	 * @return
	 */
	public static DataControllerRequest newInstance(HashMap<String, Object> map) {
		// Map-backed requests have no HttpServletRequest behind them, so file upload lookups are
		// not available.
		return new DataControllerRequestImpl(map);
	}
}
