package com.solvavo.middleware.connectors.preprocessor;

import com.solvavo.middleware.connectors.postprocessor.DataPostProcessorFactory;
import com.solvavo.middleware.utilities.MiddlewareUtils;

import org.apache.log4j.Logger;

/**
 * Singleton factory that instantiates pre processor classes by name.
 */
public class DataPreProcessorFactory {

	/**
	 * The logger is obtained under the post processor factory class, so entries from this class
	 * appear under that category.
	 */
	private static final Logger logger = Logger
			.getLogger(DataPostProcessorFactory.class);
	private static DataPreProcessorFactory _factory = new DataPreProcessorFactory();

	private DataPreProcessorFactory() {
	}

	public static DataPreProcessorFactory getInstance() {
		return _factory;
	}

	/**
	 * Loads the named class and creates a new instance of it.
	 * 
	 * @param className
	 * @return the new instance, or null if it could not be created
	 */
	public Object getService(String className) {
		Class<?> cls = null;
		Object dataPreProcessor = null;
		try {
			// A null or unknown name throws and is caught below, so callers get null rather than
			// an exception.
			cls = Class.forName(className);
			if (cls != null)
				dataPreProcessor = cls.newInstance();
		} catch (Exception ex) {
			MiddlewareUtils.logError(logger, ex.getMessage(), ex);
			return null;
		} catch (Throwable th) {
			MiddlewareUtils.logError(logger, th.getMessage(), th);
		}
		return dataPreProcessor;
	}
}
