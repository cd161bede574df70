package com.solvavo.middleware.connectors.postprocessor;

import com.solvavo.middleware.classloader.MiddlewareClassloaderFactory;
import com.solvavo.middleware.exceptions.MiddlewareException;
import com.solvavo.middleware.utilities.MiddlewareUtils;

import org.apache.log4j.Logger;

/**
 * this factory is used to create the data post processor objects through the middleware class loader
 * 
 * 
 */
public class DataPostProcessorFactory {
	
	private static final Logger LOGGER = Logger.getLogger(DataPostProcessorFactory.class);
    /**
     * Created eagerly when the class loads; the factory keeps no state.
     */
    private  static DataPostProcessorFactory _factory =
    		new DataPostProcessorFactory();

    private DataPostProcessorFactory()
    {
    }
       
    public static DataPostProcessorFactory getInstance()

    {
        return _factory;
        
    }
    
    /**
     * Method to get an instance of the DataPostProcessor Java class
     * @param className Name of the DataPostProcessor Java class
     * @return Object of class DataPostProcessor
     */
    public Object getService(String className) {

            Object dataPostProcessor = null;

            try {
               // Each call asks the middleware class loader for a new lookup by name, so classes
               // from that loader are visible.
               dataPostProcessor = MiddlewareClassloaderFactory.getClassLoaderManager().getInstance(className);
                    
            }
            catch (MiddlewareException cnf) {
                    // Mask the exception trace in case of MiddlewareException.
                    MiddlewareUtils.maskTrace(cnf.getMessage(), cnf);
            } catch (Exception ex) {
            	LOGGER.error(ex.getMessage(), ex);
                return null;
            } catch (Throwable th) {
            	// Errors such as NoClassDefFoundError are logged here rather than thrown, so the
            	// caller sees null.
            	LOGGER.error(th.getMessage(), th);
    		}

            return dataPostProcessor;
    }

}
