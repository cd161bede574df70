package com.solvavo.middleware.sequence;

import com.solvavo.middleware.config.DataControllerConfigDocument.DataControllerConfig.SequenceConfiguration;
import com.solvavo.middleware.controller.DataController;
import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.controller.DataControllerResponse;
import com.solvavo.middleware.exceptions.SequenceException;
import com.solvavo.middleware.exceptions.SequenceInitializationException;

/**
 * A Sequence contains a list of Processors and executes them in order.
 */
public interface Sequence {
	
	/**
	 * initialize the Sequence Object's configuration.
	 */
	public void initConfig(SequenceConfiguration sc, DataController controller) throws SequenceInitializationException;

	/**
	 * Execute all the processors in the configuration in the defined sequence.
	 */
	public DataControllerResponse execute(DataControllerRequest controllerRequest) throws SequenceInitializationException, SequenceException;

}
