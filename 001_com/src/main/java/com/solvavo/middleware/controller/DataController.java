package com.solvavo.middleware.controller;

import com.solvavo.middleware.config.Context;
import com.solvavo.middleware.config.DataControllerConfigDocument;
import com.solvavo.middleware.controller.impl.DataControllerImpl;
import com.solvavo.middleware.exceptions.ControllerException;
import com.solvavo.middleware.exceptions.ControllerInitializationException;
import com.solvavo.middleware.processor.Processor;
import com.solvavo.middleware.sequence.Sequence;

/**
 * Controller that processes data requests
 *
 */
public interface DataController {

	/**
	 * The property which configures the path to the config file.
	 */
	public static final String CONTROLLER_DEFFILE_PROPERTY = "controller.deffile";

	/**
	 * The default controller def file name
	 */
	public static final String DEFAULT_CONTROLLER_DEFFILE_NAME = "ControllerDef.xml";

	/**
	 * Provides singleton instance on Data Controller
	 *
	 */

	public static class InstanceManager {
		/**
		 * Created eagerly when InstanceManager is first loaded, so every caller shares one
		 * DataControllerImpl. It still has to be initialised with init before use.
		 */
		public static final DataController controller_ = new DataControllerImpl();

		/**
		 * Always returns the same instance; calling init again on it affects every caller.
		 */
		public static DataController getInstance() {
			return controller_;
		}
	}

	/**
	 * default init method will take in the config info from ControllerDef.xml
	 *
	 * @exception ControllerInitializationException
	 *                initialization exception
	 * 
	 */
	public void init() throws ControllerInitializationException;

	/**
	 * This method takes deffile name as the parameter
	 * 
	 * @param deffile
	 *            Name of the XML ControllerDef file with full path
	 * @exception ControllerInitializationException
	 *                initialization exception
	 * @see init()
	 * 
	 */
	public void init(final String deffile) throws ControllerInitializationException;

	/**
	 * querier method for testing init state.
	 * 
	 * @return boolean init flag
	 *
	 */
	public boolean isInitialized();
	
	/**
	 * Resets the configuration of the DataController.
	 * The DataController has to be initialized atleast once using init().
	 * @throws ControllerInitializationException 
	 */
	public void reloadConfig() throws ControllerInitializationException;

	/**
	 * method processDataRequest is a wrapper around: {@link #processDataRequest(DataControllerRequest, Context)}
	 * This may be called when there is no Context Object set yet for the request.
	 * A DataControllerResponse is returned. It is the Controller's responsibility to return a
	 * DataControllerResponse object that is to be returned to the client . 
	 * 
	 * @param req The incoming request (view DataControllerRequest)
	 * @return DataControllerResponse The response (view DataControllerResponse)
	 * @throws ControllerException 
	 * @throws ControllerInitializationException 
	 */
	public DataControllerResponse processDataRequest(final DataControllerRequest req) throws ControllerInitializationException,
	ControllerException;

	/**
	 * method processDataRequest
	 * 
	 * @param requestController The incoming request (view DataControllerRequest) 
	 * @param context is the object which contains pre-processed Request and Response obj
	 */
	public void processDataRequest(DataControllerRequest requestController, Context context);

	/**
	 * querier method that returns processor object for specified processorName
	 * 
	 * @param processorName
	 *            Name of the processor to be returned
	 * @return Processor processor for the specified processorName
	 * @exception ControllerInitializationException
	 *                Initialization exception
	 * 
	 */
	public Processor getProcessor(final String processorName) throws ControllerInitializationException;

	/**
	 * returns the processor configuration based on the processorName
	 * 
	 * @param processorName
	 *            Name of the processorConfig to be returned
	 * @return processor configuration
	 * 
	 */
	public DataControllerConfigDocument.DataControllerConfig.ProcessorConfiguration getProcessorConfiguration(final String processorName) throws ControllerException;

	/**
	 * Looks up a named sequence from the loaded controller configuration. Throws
	 * ControllerException on failure instead of returning an error result.
	 */
	Sequence getSequence(String sequenceName) throws ControllerException;
}
