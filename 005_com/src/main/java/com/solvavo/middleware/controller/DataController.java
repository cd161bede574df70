package com.solvavo.middleware.controller;

import com.solvavo.middleware.config.DataControllerConfigDocument;
import com.solvavo.middleware.controller.impl.DataControllerImpl;
import com.solvavo.middleware.exceptions.ControllerException;
import com.solvavo.middleware.exceptions.ControllerInitializationException;
import com.solvavo.middleware.processor.Processor;
import com.solvavo.middleware.sequence.Sequence;

/**
 * Entry point that turns data requests into responses using named processors and sequences.
 */
public interface DataController
{
	public static final String CONTROLLER_DEFFILE_PROPERTY = "controller.deffile";
	
	/**
	 * Initialize with controller config def file location.
	 * @param ccd
	 * @throws ControllerInitializationException
	 */
	public void init(String ccd) throws ControllerInitializationException;
	
	/**
	 * Tell whether the controller is initialized. 
	 * @return a boolean value
	 */
	public boolean isInitialized();
	public void reloadConfig() throws ControllerInitializationException;
	/**
	 * This method is used to process an incoming data request and return a result.
	 * @param request
	 * @return returns an instance of DataControllerResponse that holds the processed response from
	 * 		   the server. 
	 * @throws ControllerInitializationException
	 * @throws ControllerException
	 */
	public DataControllerResponse processDataRequest(DataControllerRequest request) 
		throws ControllerInitializationException, ControllerException;

	/**
	 * The processor that is identified by this method will be used by controller to
	 * process an incoming data request.
	 * @param procName
	 * @return a Processor instance
	 * @throws ControllerInitializationException
	 */
	public Processor getProcessor(String procName) throws ControllerInitializationException;
	
	/**
	 * Returns the configuration entry for the named processor, as read from the controller config.
	 */
	public DataControllerConfigDocument.DataControllerConfig.ProcessorConfiguration getProcessorConfiguration(String procName) throws ControllerException;
	
	public Sequence getSequence(String seqName) throws ControllerException; 
	
	/**
	 * Holds the one process-wide controller, created when the class loads, so every caller shares
	 * a single instance.
	 */
	class InstanceManager
	{
		public static final DataController controller_;
		
		static
		{
		    controller_ = new DataControllerImpl();
		}
		
		/**
		 * Init state is not checked here; callers use isInitialized and init before processing
		 * requests.
		 */
		public static DataController getInstance()
		{
		    return controller_;
		}
	}
}
