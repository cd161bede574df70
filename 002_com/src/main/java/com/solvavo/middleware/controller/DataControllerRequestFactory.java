package com.solvavo.middleware.controller;

import com.solvavo.middleware.common.KHttpServletRequestWrapper;
import com.solvavo.middleware.controller.impl.DataControllerRequestHttpImpl;
import com.solvavo.middleware.controller.impl.DataControllerRequestImpl;

import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

/**
 * DataControllerRequest factory. To get DataControllerRequest instance
 */
public class DataControllerRequestFactory {
	
	private static final Logger log = Logger.getLogger(DataControllerRequestFactory.class);

	/**
	 * Returns DataControllerRequest based on HttpServletRequest
	 * 
	 * @param request
	 * @param additionalRequestParams
	 * @return dataControllerRequest
	 */
	public static DataControllerRequest newInstance(HttpServletRequest request, 
			HashMap<String, String> additionalRequestParams) {
		// Logging only; both branches build the same implementation, and a non-wrapper request is
		// still accepted.
		if(request instanceof KHttpServletRequestWrapper){
			log.info("Request is an instance of KHttpServletRequestWrapper");
		}else{
			log.error("Request is not an instance of KHttpServletRequestWrapper");
		}
		// The extra parameters travel with the request into the implementation.
		return new DataControllerRequestHttpImpl(request, additionalRequestParams);
	}

	/**
	 * Returns DataControllerRequest based on Map
	 * 
	 * @param map
	 * @return dataControllerRequest
	 */
	public static DataControllerRequest newInstance(HashMap<String, Object> map) {
		// Used where no servlet request exists; the map alone backs the request.
		return new DataControllerRequestImpl(map);
	}

}
