package com.solvavo.middleware.sequence;

import com.wellato.adapter.model.Context;
import com.solvavo.middleware.config.DataControllerConfigDocument;
import com.solvavo.middleware.controller.DataController;
import com.solvavo.middleware.controller.DataControllerRequest;

/**
 * Represents a sequence of Processors to be invoked to serve a request
 * asynchronously
 */
public interface AsyncSequence {

	/**
	 * Initializes the sequence with the given configuration
	 * 
	 * @param sconfig
	 *            sequence configuration
	 * @param dcontroller
	 *            parent data controller
	 */
	public void initConfig(DataControllerConfigDocument.DataControllerConfig.SequenceConfiguration sconfig,
			DataController dcontroller);

	/**
	 * Executes the processors in the sequence asynchronously
	 * 
	 * @param requestInstance
	 *            - DataControllerRequest instance
	 * @param parentContext
	 *            - Context associated to parent controller.
	 */
	public void execute(DataControllerRequest requestInstance, Context parentContext);

}
