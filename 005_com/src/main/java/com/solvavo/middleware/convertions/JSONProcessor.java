/*
 * Turns the Result that earlier steps left in the request under "results" into a JSON string, then
 * stores that string back in the request under "chunkedresults_json". initConfig sets the name
 * used in log lines and in thrown errors. execute does nothing when the request carries any
 * "passThruResults" attribute.
 */
package com.solvavo.middleware.convertions;

import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.controller.DataControllerResponse;
import com.solvavo.middleware.dataobject.Result;
import com.solvavo.middleware.exceptions.ProcessorException;
import com.solvavo.middleware.exceptions.ProcessorInitializationException;
import com.solvavo.middleware.processor.Configuration;
import com.solvavo.middleware.processor.Processor;

import org.apache.log4j.Logger;

public class JSONProcessor implements Processor{

	private boolean initialized_ = false;
	private String processorName_ = null;
	private Configuration config_ = null;
    private static final Logger logger = Logger.getLogger(JSONProcessor.class);
	
	public JSONProcessor() {
	}

	@Override
	public void initConfig(String processorName, Configuration config)
			throws ProcessorInitializationException {
		// Only the first call takes effect; later calls leave the first name and configuration in
		// place.
		if (initialized_) 
			return;
		processorName_ = processorName;
		config_ = config;
		initialized_ = true;
	}

	@Override
	public void execute(DataControllerRequest request,DataControllerResponse response)
			throws ProcessorException {
		if (logger.isDebugEnabled()) {
            logger.debug("\n Processor Name : " + processorName_ + "\n");
        }
		if (request.getAttribute("passThruResults") == null){
			Result result = (Result)request.getAttribute("results");
			// Error code 10002 is thrown when conversion is required but no Result was stored.
			if (result == null){
				throw new ProcessorException(processorName_,"10002", "Result not available in the request context.");
			}
			String jsonString = null;
			try {
				jsonString =ResultToJSON.convert(result,response);
			}catch (Exception je){
				logger.error("JSON String syntax error"+je.getMessage(),je);
				ProcessorException pe = new ProcessorException(processorName_,"10302", "JSON String syntax error.");
				throw pe;
			}
			request.setAttribute("chunkedresults_json", jsonString);
		}
	}
}
