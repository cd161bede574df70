package com.solvavo.middleware.processor;

import com.wellato.adapter.model.Context;
import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.controller.DataControllerResponse;

/**
 * The AsyncProcessor interface is required to be implemented to register a new
 * asynchronous processing routines.
 * 
 */
public interface AsyncProcessor {
	/**
	 * Initialization method for initializing configuration parameters for the
	 * asynchronous processor.
	 * 
	 * @param processorId
	 *            processor id
	 * @param config
	 *            configuration object holding configuration parameters for
	 *            configured processor
	 */
	public void initConfig(String processorId, Configuration config);

	/**
	 * Method to be executed for a request in async mode.
	 * 
	 * @param request
	 *            DataControllerRequest object for the current request
	 * @param response
	 *            DataControllerResponse object for the current request
	 * @param context
	 *            Context object for the current request
	 */
	public void execute(DataControllerRequest request,
			DataControllerResponse response, Context context);
}
