package com.solvavo.middleware.common.objectservice;

import com.solvavo.middleware.api.processor.FabricRequestChain;
import com.solvavo.middleware.api.processor.manager.FabricRequestManager;
import com.solvavo.middleware.api.processor.manager.FabricResponseManager;

/**
 * Hook to execute request pre processing before calling Object Service
 * 
 * 
 */
public interface ObjectServicePreProcessor {

	/**
	 * Indicate Pre Processor
	 * 
	 * @param request
	 *            the request.
	 * @param response
	 *            the response.
	 * @param requestInstance
	 *            the request instance.
	 * @throws Exception
	 *             When any exception happened.
	 */
	public void execute(FabricRequestManager request, FabricResponseManager response,
			FabricRequestChain requestInstance) throws Exception;
}
