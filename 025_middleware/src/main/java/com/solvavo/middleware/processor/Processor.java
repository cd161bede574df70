/*
 * Defines a request processor: initConfig gives it an id and settings, and execute handles one
 * request and response pair and may throw ProcessorException.
 */
package com.solvavo.middleware.processor;

import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.controller.DataControllerResponse;
import com.solvavo.middleware.exceptions.ProcessorException;

public interface Processor
{
	void initConfig(String ProcessorId, Configuration config);
	void execute(DataControllerRequest request, DataControllerResponse response) throws ProcessorException ;
}
