package com.solvavo.middleware.common.objectservice;

import com.solvavo.middleware.api.processor.manager.FabricRequestManager;
import com.solvavo.middleware.api.processor.manager.FabricResponseManager;

/**
 * Hook to execute post get processing of get operation in Object Service
 * 
 * 
 */
public interface ObjectServicePostProcessor {

	/**
	 * Indicate Post Processor
	 * 
	 * @param request
	 *            the request.
	 * @param response
	 *            the response.
	 * @throws Exception
	 *             When any exception happened.
	 */
	public void execute(FabricRequestManager request, FabricResponseManager response) throws Exception;
}
