package com.solvavo.middleware.controller;

import com.solvavo.middleware.classloader.MiddlewareClassloaderFactory;
import com.wellato.adapter.model.Context;
import com.solvavo.middleware.config.DataControllerConfigDocument;
import com.solvavo.middleware.controller.impl.DataControllerImpl;
import com.solvavo.middleware.exceptions.ControllerException;
import com.solvavo.middleware.exceptions.ControllerInitializationException;
import com.solvavo.middleware.processor.Processor;
import com.solvavo.middleware.sequence.Sequence;

/**
 * This interface defines the Data Controller of the Middleware Framework.
 */
public interface DataController {

	/**
	 * 
	 * @throws ControllerInitializationException
	 *             If any exception occurs during initialization process
	 */
	void init() throws ControllerInitializationException;
	
	void init(String metaPath) throws ControllerInitializationException;
	
	boolean isInitialized();

	void reloadConfig() throws ControllerInitializationException;

	/**
	 * Interface Method which allow all Data Controllers to process the request
	 * and returns the response.
	 * 
	 */
	DataControllerResponse processDataRequest(DataControllerRequest dataControllerRequest) throws ControllerException;

	/**
	 * Interface Method which allow all Data Controllers to process the request
	 * within the given context.
	 * 
	 */
	void processDataRequest(DataControllerRequest dataControllerRequest, Context controllerContext);

	/**
	 * This method returns the processor configured in Data Controller
	 * configuration file identified by given name.
	 * 
	 * @parm String name of the processor which is specified in data controller
	 *       configuration file.
	 * 
	 * @return Processor configured for given name
	 * 
	 */
	Processor getProcessor(String name) throws ControllerException;
	DataControllerConfigDocument.DataControllerConfig.ProcessorConfiguration getProcessorConfiguration(String name) throws ControllerException;

	/**
	 * This method returns the sequence configured in Data Controller
	 * configuration file identified by given name.
	 * 
	 * @parm String name of the sequence which is specified in data controller
	 *       configuration file.
	 * 
	 * @return Sequence of processors configured for given name
	 * 
	 */
	Sequence getSequence(String name) throws ControllerException;
	
	/**
	 * Holds the single DataControllerImpl, created lazily on first use.
	 */
	class InstanceManager {

		private static DataController controller = null;

		public static DataController getInstance() {
			// Double-checked locking on the classloader factory class; the field is not volatile,
			// so visibility across threads rests on that lock.
			if (controller == null) {
				synchronized (MiddlewareClassloaderFactory.class) {
					if (controller == null) {
						controller = new DataControllerImpl();
					}
				}
			}
			return controller;
		}
	}
}
