package com.solvavo.middleware.connectors;

import com.wellato.adapter.event.DataAdapterEvent;
import com.wellato.adapter.event.DataAdapterEventNotifier;
import com.wellato.adapter.event.DataAdapterEventObserver;
import com.wellato.scrapper.gc.ScrapperMain;
import com.solvavo.middleware.common.JavaService;
import com.solvavo.middleware.common.JavaService2;
import com.solvavo.middleware.connectors.io.IServiceInputHandler;
import com.solvavo.middleware.connectors.io.IServiceOutputHandler;
import com.solvavo.middleware.connectors.io.JavaInputHandler;
import com.solvavo.middleware.connectors.io.JavaOutputHandler;
import com.solvavo.middleware.connectors.logservice.MetricsUtils;
import com.solvavo.middleware.connectors.postprocessor.PostProcessUtils;
import com.solvavo.middleware.connectors.preprocessor.PreProcessUtils;
import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.controller.DataControllerResponse;
import com.solvavo.middleware.dataobject.Result;
import com.solvavo.middleware.exceptions.ConnectorException;
import com.solvavo.middleware.exceptions.ConnectorInitializationException;
import com.solvavo.middleware.factory.KonyAppFactory;
import com.solvavo.middleware.processor.Processor;
import com.solvavo.middleware.registry.impl.ServiceMetadata;
import com.solvavo.middleware.registry.vo.Service;
import com.solvavo.middleware.services.ServiceDelegate;
import com.solvavo.middleware.throttle.Throttle;
import com.solvavo.middleware.throttle.ThrottleUtil;
import com.solvavo.middleware.utilities.AnnotationUtils;
import com.solvavo.middleware.utilities.MiddlewareUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * JavaConnector is the Connector implementation for Java services
 * <p>
 * 
 * <pre>
 * JavaConnector executes a java service that has been registered
 * It supports both JavaService and JavaService2 implementations
 * </pre>
 */
public class JavaConnector implements Connector, DataAdapterEventNotifier {
	private static final Logger LOGGER = Logger
			.getLogger(JavaConnector.class);
	private ServiceDelegate svcDelegate = null;
	private List<DataAdapterEventObserver> observers;
	
	@Override
	public Result execute(Service service, DataControllerRequest request, DataControllerResponse response)
			throws ConnectorInitializationException, ConnectorException {

		LOGGER.debug("Execute Service Called");
		ServiceMetadata serviceMetadata = MiddlewareUtils.getServiceMetadata(service);
		Map<String, Object> configMap = MiddlewareUtils.populateConfigMap(service, serviceMetadata);
        
        MiddlewareUtils.populateAdditionalConfig(serviceMetadata, request, configMap);
        
        HashMap<String, Object> inputParams = ConnectorUtils.getInputParam(getInputHandler(), service, request, configMap);

		// Throttling runs before the cache lookup, so cached responses still count against the
		// limit.
		Throttle.checkThrottled(service, request, ThrottleUtil.getConfigParams(configMap));
		
		// Check For Cache Configuration. If Cached, check if the result is present in cache, return response from cache
		boolean cacheResults = service.isCachable();
		Object resultFromCache = null;
		if (cacheResults) {
			// A cache hit returns before the preprocessor, the service, the output handler and the
			// postprocessor run, so none of them sees that request.
			if ((resultFromCache = ConnectorUtils.getResultFromCache(request, serviceMetadata, inputParams)) != null) {
				return (Result) resultFromCache;
			}
		}
		ScrapperMain.setAppCache(serviceMetadata.getAppMetadata().getAppCache());
        
        Result result = new Result();
        boolean excuteService = false;
        try {
            excuteService = PreProcessUtils
                    .execute(configMap, inputParams, request, response, result);
        }
        catch (Exception ex) {
            LOGGER.error("Exception occured while invoking preprocessor", ex);
            AnnotationUtils.callPostProcessorOnException(request, response, configMap, result, inputParams, ex);
            // The postprocessor's exception hook runs before the rethrow so that it sees the
            // original failure.
            throw ex;
        }

        // A false result from the preprocessor skips the service and returns the empty Result
        // created above.
        if (excuteService){
            result = executeService(service, request, response, (HashMap) configMap, inputParams, result);

            if (result != null) {
                // Output processing runs before the postprocessor, so the postprocessor sees the
                // handled result.
                getOutputHandler().processOutput(service, request, response, result);
                
                try {
                    result = PostProcessUtils.execute(configMap, result, request, response);
                }
                catch (Exception ex) {
                    LOGGER.error("Exception occured while invoking postprocessor", ex);
                    AnnotationUtils.callPostProcessorOnException(request, response, configMap, result, inputParams, ex);
                    throw ex;
                }
                
                // If Caching is enabled for the service and if the call is successful, persist the response for the configured time
                int cacheduration = service.getCacheduration() == null || service.getCacheduration().length() == 0 ? -1 : Integer.parseInt(service.getCacheduration());
                if (cacheResults) {
                    ConnectorUtils.insertResultsIntoCache(request, serviceMetadata, inputParams, result, cacheduration);
                }
            }
        }
		return result;
	}

	/**
	 * To execute the java service.
	 * 
	 * @param service
	 *            Service Object to be executed
	 * @param request
	 *            DataControllerRequest representing the request initiated to execute a service
	 * @param response
	 *            DataControllerResponse response that needs to be send
	 * @param config 
	 *            HashMap representing the extension properties of the operation/service being triggered
	 * @param inputParams 
	 *             HashMap representing the input parameters based on the request, service and engine configurations
	 * @param result
	 *            Result passed to the post processor when the invocation fails
	 * @return The result of the operation execution, NULL if no result to be returned
	 * @throws ConnectorException 
	 *            If any abnormal scenarios occurrs while executing the operation
	 * @throws ConnectorInitializationException 
	 *            If their is any issue in service initialization
	 */
	protected Result executeService(Service service, DataControllerRequest request,
			DataControllerResponse response, HashMap<String, Object> config, HashMap<String, Object> inputParams,Result result)
					throws ConnectorException,ConnectorInitializationException {

		String serviceId = service.getId();
		String methodName = (String) config.get("methodName");
		String className  = (String) config.get("className");
		
		LOGGER.debug("class name : " + className + " method name : " + methodName);

		Object jService = null;
		try {
		    jService = getService(className);
		} catch (Exception ex) {
		    MiddlewareUtils.maskTrace(ex.getMessage(), ex);
		    throw new ConnectorException("Java Connector", "8018",
                    "Unable to instantiate Object " + className + " for the given Java service " + serviceId);
		}

		if (jService == null) {
			LOGGER.error("Unable to create object for classname:" + className);
			throw new ConnectorException("Java Connector", "8018",
					"Unable to instantiate Object " + className + " for the given Java service " + serviceId);
		}

		Long startTime = System.currentTimeMillis();
		long serviceTime = 0;
        try {
            Object resultObj = null;
            
            // The fixed slot order is config, inputs, then an out-map through which the service
            // can report its own execution time.
            Object [] inParams = new Object[3]; 
            inParams[0] = config;
            inParams[1] = inputParams;
            HashMap<String, String> outParams = new HashMap<String, String>();
            outParams.put("serviceExecTime","");
            inParams[2] = outParams; 
            
            if (jService instanceof JavaService) {
                // An object that implements neither interface is never invoked and yields a null
                // result without an error.
                resultObj = ((JavaService)jService).invoke(methodName, inParams);
            }
            else if (jService instanceof JavaService2) {
            	resultObj = ((JavaService2)jService).invoke(methodName, inParams, request, response);
            }
            
            // The slot is read back because the service may have put a different map into it.
            outParams = (HashMap<String,String>)inParams[2];
            String strTimeTaken = outParams.get("serviceExecTime"); 
            // A reported time is used only when it is all digits; otherwise the elapsed wall time
            // is measured here.
            if (!StringUtils.isBlank(strTimeTaken) && StringUtils.isNumeric(strTimeTaken))
            	serviceTime = Long.parseLong(strTimeTaken);
            else
            	serviceTime = System.currentTimeMillis() - startTime;
            
			if (resultObj == null) {
				LOGGER.error("Java service returned null result object for service " + serviceId);
			}
            // A non-Result return value throws ClassCastException here and is reported as error
            // 8008 without calling the postprocessor hook.
            result = (Result) resultObj;
        }
        catch (ClassCastException ex) {
            LOGGER.error("Invalid Result object returned on method invocation : " +  className + "/" + methodName , ex);
            throw new ConnectorException("Java Connector", "8008",
                    "Invalid Result object returned on invoking Java Service " + serviceId, ex);
        }
        catch (NoClassDefFoundError e)
        {
        	AnnotationUtils.callPostProcessorOnException(request, response, config, result, inputParams, new Exception(e));
        	serviceTime = System.currentTimeMillis() - startTime;
        	MiddlewareUtils.maskTrace("operation cannot be invoked " + className + " and method " + methodName, new Exception(e));
	        throw new ConnectorException("Java Connector", "8004",
	        			"NoClassDefFoundError occurred while invoking Java Service " + serviceId);
        }
        catch (Throwable ex) {
        	AnnotationUtils.callPostProcessorOnException(request, response, config, result, inputParams, new Exception(ex));
        	serviceTime = System.currentTimeMillis() - startTime;
        	MiddlewareUtils.maskTrace("operation cannot be invoked " + className + " and method " + methodName, ex);
	        throw new ConnectorException("Java Connector", "8004",
	        			"Error occurred while invoking Java Service " + serviceId);
        } finally {
        	LOGGER.debug("Execution Times: Total = " + (System.currentTimeMillis() - startTime) + ", Service = " + serviceTime);
        	// update value in miliseconds
            MetricsUtils.updateServiceTimeToMetricsBean(request, serviceTime, "serviceTimeInMillis");
            KonyAppFactory.getLogService().logService(request, JavaConnector.class.getName(), "" + serviceTime);
        }

		return result;
	}

    /**
     * To get the java instance from the class name 
     * 
     * @param className
     *            Class Name of the java service
     * @return jService
     *            The instance corresponding to classname
     * @throws Exception 
     *            If the instance cannot be obtained
     */
    protected Object getService(String className) throws Exception {
        // Subclasses can override this to supply instances from a source other than the factory.
        return getServicefromFactory(className);
    }
    
    /* Default method to fetch Java object from library */
    protected Object getServicefromFactory (String className) throws Exception {
        
        JavaServiceFactory jsf = JavaServiceFactory.getInstance();
        Object jService = jsf.getService(className);
        if (jService == null) {
            LOGGER.error(className + ": Class Not Found in library PATH");
        }
        return jService;
    }
	
    /**
     * To set Processor value
     * 
     * @param processor
     *            Current Service Delegate
     */
	@Override
	public void setCallingProcessor(Processor processor) {
		// Processors that are not a ServiceDelegate are ignored, and the previous delegate is
		// kept.
		if (processor instanceof ServiceDelegate) {
			this.svcDelegate = (ServiceDelegate) processor;
		}

	}

	/**
     * To get input handler for Java service
     * @return JavaInputHandler Instance
     */
	protected IServiceInputHandler getInputHandler() {
		return new JavaInputHandler();
	}

	/**
     * To get Output handler for Java service
     * @return JavaOutputHandler Instance
     */
	protected IServiceOutputHandler getOutputHandler() {
		return new JavaOutputHandler();
	}

	public ServiceDelegate getSvcDelegate() {
		return svcDelegate;
	}

	public void setSvcDelegate(ServiceDelegate svcDelegate) {
		this.svcDelegate = svcDelegate;
	}
	
	protected Result invokePostProcessor(Service service,
            DataControllerRequest request, DataControllerResponse response,
            HashMap<String, Object> config, Result result)
            throws ConnectorInitializationException, ConnectorException {
		return PostProcessUtils.execute(config, result, request, response);
	}

	protected boolean invokePreProcessor(Service service,
            DataControllerRequest request, DataControllerResponse response,
			Map<String, Object> config, HashMap<String, Object> inputMap, Result result) throws ConnectorInitializationException, ConnectorException{
		return PreProcessUtils.execute(config, inputMap, request, response, result);
	}
	
	@Override
	public void register(DataAdapterEventObserver observer)	{
		// The list is created lazily without synchronization; after creation, copy-on-write lets
		// notify iterate while observers are added or removed.
		if (observers == null)
			observers = new CopyOnWriteArrayList<>();
		observers.add(observer);
	}

	@Override
	public void notify(DataAdapterEvent event) {
		if (observers!=null)
		for (DataAdapterEventObserver observer : observers) {
			// One failing observer is logged and skipped so that the remaining observers are still
			// notified.
			try {
				observer.onEvent(event);
			} catch (Exception e) {
				LOGGER.error("Exception thrown by observer in notify", e);
			}
		}
	}

	@Override
	public void unregister(DataAdapterEventObserver observer) {
		if (observers!=null)
			observers.remove(observer);
	}	

}
