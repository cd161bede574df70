package com.solvavo.middleware.convertions;

import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.controller.DataControllerResponse;
import com.solvavo.middleware.dataobject.Result;
import com.solvavo.middleware.exceptions.ProcessorException;
import com.solvavo.middleware.exceptions.ProcessorInitializationException;
import com.solvavo.middleware.processor.Configuration;
import com.solvavo.middleware.processor.Processor;

import org.apache.log4j.Logger;

/**
 * 
 * This processor class is used to convert a Result Java object to JSON.
 */
public class JSONProcessor implements Processor {

    /**
     * Guards initConfig so only the first call's name and configuration take effect.
     */
    private boolean initialized_ = false;
    private String processorName_ = null;
    private Configuration config_ = null;
    
    private static final Logger logger = Logger.getLogger(JSONProcessor.class);

	/**
	 * Overridden from the Processor interface.
	 * 
	 * This method retrieves the Result object stored as "results" 
	 * attribute inside the DataControllerRequest and converts the object to a 
	 * JSON representation, stored as "chunkedresults_json" attribute.
	 * 
	 * @param		request		DataControllerRequest object containing the information to be used by the processor
	 * @param 		response	DataControllerResponse object of the processor
	 * @exception	ProcessorException
	 */
	public void execute(DataControllerRequest request,
			DataControllerResponse response) throws ProcessorException {

		// The processor name is only logged at debug level, avoiding string building otherwise.
		if(logger.isDebugEnabled())
			logger.debug("\n Processor Name : " + processorName_ + "\n");
		// Requires an earlier step to have stored a Result under "results"; its absence fails with
		// code 10002.
		Result result = (Result)request.getAttribute("results");
		if(result == null)
			throw new ProcessorException(processorName_, "10002",
					"Result not available in the request context.");
		String jsonString = null;
		try{
			jsonString = ResultToJSON.convert(result);
		}catch(Exception je){
			logger.error("JSON String syntax error" + je.getMessage() , je);
			throw new ProcessorException(processorName_, "10302",
					"JSON String syntax error.");
		}
		// The JSON text is placed back into the request attributes for later steps to read.
		request.setAttribute("chunkedresults_json", jsonString);
	}
	
	/**
	 * Overridden from the Processor interface. 
	 * This method is used to initialize the processor object. This method can be used
	 * to initialize any variables needed for the operation of the processor.
	 * 
	 * <br />@param 		processorName 	name of the processor
	 * @param		config		Configuration object for initializing the processor
	 * @exception	ProcessorInitializationException
	 * 
	 */
	public void initConfig(String processorName, Configuration config)
			throws ProcessorInitializationException {
		
		// Repeated calls are ignored once initialized.
		if(initialized_)
            return;

        processorName_ = processorName;
        config_ = config;

        initialized_ = true;
	}

}
