package com.solvavo.middleware.sequence;

import com.solvavo.middleware.config.DataControllerConfigDocument;
import com.solvavo.middleware.controller.DataController;
import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.controller.DataControllerResponse;
import com.solvavo.middleware.exceptions.ControllerException;
import com.solvavo.middleware.exceptions.ControllerInitializationException;

/**
 *  This interface provides API for sequence implementation.
 */
public interface Sequence {

	/**
	 * <p>
	 * The method is used to initialize the configuration of sequence 
	 * </p>
	 * This method can be called by DataController to initialize the 
	 * sequence configuration.
	 * 
	 * @param sc Sequence configuration 
	 * @param dc Data Controller Instance
	 * @throws ControllerInitializationException
	 */
	public void initConfig(DataControllerConfigDocument.DataControllerConfig.SequenceConfiguration sc, DataController dc)
			throws ControllerInitializationException;

	/**
	 * <p>Execute the sequence implementation.</p>
	 *
	 * @param controllerRequest processed DataControllerRequest object
	 * @return DataControllerResponse
	 * @throws ControllerInitializationException
	 * @throws ControllerException
	 */
	public DataControllerResponse execute(
			DataControllerRequest controllerRequest)
			throws ControllerInitializationException, ControllerException;
}
