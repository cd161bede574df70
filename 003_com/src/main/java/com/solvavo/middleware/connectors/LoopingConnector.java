/*
 * Runs one configured child service many times and merges the results into one result.
 * prepareInputMap splits each request parameter into per-iteration values. executeCore runs the
 * pre-processor, then the iterations, then the post-processor. Iterations run either as parallel
 * tasks or one by one. The sequential path can stop early once a result parameter matches a
 * configured value, and it converts throttling failures into ordinary results. Each iteration
 * works on a cloned request that carries only its own slice of the parameters, and
 * unifyLoopResults then wraps every iteration's output as a record in a single dataset.
 */
package com.solvavo.middleware.connectors;

import com.wellato.mobilefabric.timer.FabricTimer;
import com.wellato.mobilefabric.timer.FabricTimerCategory;
import com.wellato.mobilefabric.util.Optionals;
import com.solvavo.commons.vo.AppVersion;
import com.solvavo.middleware.connectors.postprocessor.PostProcessUtils;
import com.solvavo.middleware.connectors.preprocessor.PreProcessUtils;
import com.solvavo.middleware.connectors.utility.LoopingConnectorHandler;
import com.solvavo.middleware.connectors.utility.OrchestrationServiceHandler;
import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.controller.DataControllerResponse;
import com.solvavo.middleware.dataobject.Dataset;
import com.solvavo.middleware.dataobject.Record;
import com.solvavo.middleware.dataobject.Result;
import com.solvavo.middleware.exceptions.ConnectorException;
import com.solvavo.middleware.exceptions.MiddlewareException;
import com.solvavo.middleware.exceptions.Opstatus;
import com.solvavo.middleware.exceptions.ProcessorException;
import com.solvavo.middleware.metrics.MWMetricsTimer;
import com.solvavo.middleware.metrics.MetricsBean;
import com.solvavo.middleware.metrics.MetricsUtils;
import com.solvavo.middleware.monitoring.MonitoringProperties;
import com.solvavo.middleware.monitoring.MonitoringUtils;
import com.solvavo.middleware.registry.impl.ServiceMetadata;
import com.solvavo.middleware.registry.vo.ConfigParam;
import com.solvavo.middleware.registry.vo.Service;
import com.solvavo.middleware.utilities.MiddlewareUtils;
import com.solvavo.middleware.utilities.ServiceUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * 
 * Loops a service according to the loop count and calls the service for each iteration with the corresponding input parameters.
 * 
 *
 */
public class LoopingConnector extends AbstractCompositeConnector {

    private static final Logger LOGGER = LogManager.getLogger(LoopingConnector.class);

    public static final String CONNECTOR_NAME = "loopingConnector";
    /**
     * Key looked up first in the request and then in the config; both places supply the character
     * set used to split parameter values.
     */
    private static final String LOOP_SEPARATOR = "loop_separator";
    /**
     * Config parameter whose value is the child service ID; its app ID and API version are
     * resolved from it in both call paths.
     */
    private static final String SERVICE = "service";

    @Override
    protected String getConnectorName() {

        return CONNECTOR_NAME;
    }

    /**
     * Parses the loop settings from config before the pre-processor runs and updates them
     * afterwards, so a pre-processor can change the loop count or dependent values through
     * reqParamsMap. When the pre-processor vetoes execution, the incoming result goes straight to
     * post-processing.
     */
    @Override
    protected Result executeCore(Service service, ServiceMetadata serviceMetadata, Map<String, Object> configMap, Map<String, Object> reqParamsMap,
            DataControllerRequest request, DataControllerResponse response, Result result) throws ConnectorException {

        //Prepare the loop condition information using config and preprocessor info
        LoopingInfo loopingInfo = new LoopingInfo();
        loopingInfo.parseFromConfig(configMap, request);
        
        AppVersion appVersion = ServiceUtils.getAppVersionFromService(service);
        boolean executeService = PreProcessUtils.execute(service, configMap, reqParamsMap, request, response, result, appVersion, this);
        // Must come after PreProcessUtils.execute, because only then does reqParamsMap hold any
        // values the pre-processor wrote.
        loopingInfo.updateFromPreprocessor(reqParamsMap);        
        
        LOGGER.debug("AppID: {} Looping Service ID : {}", serviceMetadata.getAppId(), service.getId());
        LOGGER.debug("Looping Connector exec_type = {}",loopingInfo.getExecType());
        LOGGER.debug("Looping Connector loop_count = {}",loopingInfo.getLoopCount());
        LOGGER.debug("Looping Connector dependent tag = {}",loopingInfo.getDependentTag());
        LOGGER.debug("Looping Connector dependent value = {}",loopingInfo.getDependentValue());

        // The observer ID is read before the child calls and written back afterwards, so
        // post-processing sees the value read before the loop.
        String eventObserverID = MiddlewareUtils.getEventObserverID(request);

        if (executeService) {
            result = executeCore(service, serviceMetadata, reqParamsMap, request, response, result, loopingInfo);
        }

        request.addRequestParam_("eventObserverID", eventObserverID);
        // A null result skips post-processing and is returned as null.
        if (result != null) {
            result = PostProcessUtils.execute(service, configMap, reqParamsMap, result, request, response, appVersion, this);
        }
        return result;
    }

    /**
     * The separator precedence is a non-blank request parameter, then a non-blank config value,
     * then a comma. Each remaining parameter becomes a String array; for example "a,b,c" becomes
     * {"a","b","c"}. The separator and loop-count parameters themselves are left out so they are
     * not fed to the child service.
     */
    @Override
    protected Map<String, Object> prepareInputMap(Service service, ServiceMetadata serviceMetadata, Map<String, Object> configMap,
            DataControllerRequest request) throws ConnectorException {
        // handling the request params that are separated by loop_separator
        String separator = Optionals.ofStringBlank(request.getParameter(LOOP_SEPARATOR)).orElse(Optionals.ofStringBlank(
                (String) configMap.get(LOOP_SEPARATOR)).orElse(","));
        LOGGER.debug("Looping Connector loop_separator = {}", separator);

        Map<String, Object> reqParamsMap = new HashMap<>();
        request.getParameterNames().forEachRemaining(
        		paramName -> {
                    if (!(LOOP_SEPARATOR.equals(paramName) || LoopingInfo.isLoopCountParam(paramName))) {
                    	String paramValues = request.getParameter(paramName);
                    	// StringUtils.split treats every character of the separator as a split
                    	// point and merges adjacent separators. An empty value gives an empty
                    	// array, and a null value gives null, which flattenRequestParams later
                    	// skips.
                    	reqParamsMap.put(paramName, StringUtils.split(paramValues, separator));
                    }
                }
        );

        return reqParamsMap;
    }

    /**
     * Combines the results of all iterations into a single result with one dataset.
     * 
     * @param results
     * @return
     */
    private static Result unifyLoopResults(List<Result> results) {
        // Null entries are dropped, so the dataset can hold fewer records than there were
        // iterations. An empty list still yields opstatus 0 and an empty "LoopDataset".
        Result finalResult = new Result(); // final result
        LOGGER.debug("Total no. of results : {}", results.size());
        // Creating a single Dataset
        Dataset dset = new Dataset();
        dset.setId("LoopDataset");
        boolean allServicesSuccessful = true;
        for (Result result : results) {
            if (result != null) {
                Record record = new Record();
                record.setId("LoopRecord");
                record.addAllDatasets(result.getAllDatasets());
                record.addAllRecords(result.getAllRecords());
                record.addAllParams(result.getAllParams());
                
                // Once any iteration fails, the flag stays false and the remaining opstatus checks
                // are skipped. A missing opstatus counts as a failure, because null does not equal
                // "0".
                if (allServicesSuccessful) {
                	String opstatus = result.getOpstatusParamValue();
                	if (!"0".equals(opstatus)) {
                		allServicesSuccessful = false;
                	}
                }

                // Adding all the records. each record corresponds to each looped service.
                dset.addRecord(record); 
            }
        }

        if (allServicesSuccessful) {
        	finalResult.addOpstatusParam(0);
        } else {
        	OrchestrationServiceHandler.addFailedOpstatusForOrchestrationService(finalResult, "One or more of the services failed in loopingconnector service.");
        }
        
        // Adding the dataset to the result.
        finalResult.addDataset(dset); // Adding the Dataset.
        return finalResult;
    }

    private Result executeCore(Service service, ServiceMetadata serviceMetadata, Map<String, Object> reqParamsMap, DataControllerRequest request,
            DataControllerResponse response, Result result, LoopingInfo loopingInfo) throws ConnectorException {

        List<Result> resultsList = null;
        // Only the exact value "Concurrent" selects parallel execution; any other value, including
        // null, runs sequentially with the dependent-tag checks.
        if ("Concurrent".equals(loopingInfo.getExecType())) {
            resultsList = concurrentServiceCall(service, serviceMetadata, request, response, reqParamsMap, loopingInfo.getLoopCount());
        } else {
            resultsList = sequentialServiceCall(service, serviceMetadata, request, response, reqParamsMap, loopingInfo.getLoopCount(),
            		loopingInfo.getDependentTag(), loopingInfo.getDependentValue());
        }

        if (resultsList != null) {
            result = unifyLoopResults(resultsList);
        }

        return result;
    }

    /**
     * Makes concurrent service calls to the looping service
     * 
     * @param parentService
     * @param parentServiceMetadata
     * @param parentRequest
     * @param response
     * @param reqParamsMap
     * @param loopCount
     * @return
     * @throws ConnectorException
     */
    private List<Result> concurrentServiceCall(Service parentService, ServiceMetadata parentServiceMetadata, DataControllerRequest parentRequest,
            DataControllerResponse response, Map<String, Object> reqParamsMap, int loopCount) throws ConnectorException {

        // A negative count is rejected here, whereas the sequential path treats it as unbounded. A
        // count of zero creates no tasks and returns an empty list.
        if (loopCount < 0) {
            throw new ConnectorException(CONNECTOR_NAME, Opstatus.CONNECTOR_LOOPING_INVALID_COUNT);
        }
        
        // Service ID, app Id, API version to be invoked.
        ConfigParam param = parentService.getServiceConfig().getConfigParam(SERVICE);

        String inlineServiceId = param.getValue(); // Get the config params
        String inlineAppId = getAppId(parentServiceMetadata,param);
        String inlineAPIVersion = getAppVersion(parentServiceMetadata,param,inlineAppId);
        AppVersion inlineAppVersion = new AppVersion(inlineAppId, inlineAPIVersion);

        Service loopingService = getChildService(parentServiceMetadata, inlineAppVersion, inlineServiceId);

        List<LoopingConnectorServiceTask> serviceTasksList = new ArrayList<>();
        List<Result> resultsList = new ArrayList<>();

        // Every task gets its own cloned request and response, so parameters flattened for one
        // index do not leak into another iteration running at the same time.
        for (int i = 0; i < loopCount; i++) {
            DataControllerRequest loopRequest = parentRequest.clone();
            flattenRequestParams(loopRequest, reqParamsMap, i);
            MiddlewareUtils.updateCurrentServiceData(loopRequest, inlineAppId, inlineAPIVersion, loopingService.getId());
            serviceTasksList.add(new LoopingConnectorServiceTask(loopingService,loopRequest,response.clone(),i, parentService.getId()));
        }

        // resultsList is passed in empty and returned as is, so its contents and order depend on
        // runTasks.
        runTasks(parentService.getId(), serviceTasksList, resultsList);
        return resultsList;
    }

    /**
     * Makes sequential service call to the looping service
     * 
     * @param parentService
     * @param parentServiceMetadata
     * @param parentRequest
     * @param response
     * @param reqParamsMap
     * @param loopCount
     * @param dependentTag
     * @param dependentValue
     * @return
     * @throws ConnectorException
     */
    private List<Result> sequentialServiceCall(Service parentService, ServiceMetadata parentServiceMetadata, DataControllerRequest parentRequest,
            DataControllerResponse response, Map<String, Object> reqParamsMap, int loopCount, String dependentTag, String dependentValue)
            throws ConnectorException {
        // Used only for the debug timing message after the loop.
        long startTime = System.currentTimeMillis();

        // Service ID, app Id, API version to be invoked.
        ConfigParam param = parentService.getServiceConfig().getConfigParam(SERVICE);

        String inlineServiceId = param.getValue(); 
        String inlineAppId = getAppId(parentServiceMetadata,param);
        String inlineAPIVersion = getAppVersion(parentServiceMetadata,param,inlineAppId);
        AppVersion inlineAppVersion = new AppVersion(inlineAppId, inlineAPIVersion);

        Service loopingService = getChildService(parentServiceMetadata, inlineAppVersion, inlineServiceId);

        List<Result> resultsList = new ArrayList<>();
        // When loopCount is negative, the condition is always true. The loop then ends only at the
        // dependent-value break or when an exception escapes.
        for (int i = 0; loopCount < 0 || i < loopCount; i++) {
            LOGGER.debug("START: LOOP COUNT: {}", i);
            DataControllerRequest loopRequest = parentRequest.clone();
            flattenRequestParams(loopRequest, reqParamsMap, i);                            
            MiddlewareUtils.updateCurrentServiceData(loopRequest, inlineAppId, inlineAPIVersion, inlineServiceId);

            String timerName = prepareTimerName(loopingService, loopRequest);
            // Swaps a cloned metrics bean onto loopRequest for this child call; the finally block
            // puts the original back.
            MetricsBean originalMetricsBean = getOriginalMetricsBeanAndPrepareClone(loopRequest, parentRequest.getParameter("current_appID"), loopingService.getId(), parentRequest.getParameter("curent_apiVersion"), timerName);
            Map<String, String> additionalTimerInfo = prepareTimerInfo(loopingService, parentRequest, MonitoringUtils.getFullyQualifiedParentServiceName(originalMetricsBean));
            
            Result result = null;
            
            FabricTimer childServiceTimer = FabricTimer.startNew(FabricTimerCategory.SERVICE, timerName, null, additionalTimerInfo);
            // The try-with-resources closes the backend timer even when the exception handler
            // below rethrows.
            try (MWMetricsTimer orchServiceBackendRequestTimer = MonitoringUtils.createMetricsTimer(parentRequest, FabricTimerCategory.BACKEND_REQUEST, "serviceTimeInMillis")) {
            
	            // Each iteration gets a distinct event service ID derived from the index, so
	            // events collected by the observer can be attributed to that iteration.
	            String eventServiceID = prepareServiceID(loopingService, i);
	            ConnectorObserver invokingConnectorObserver = new ConnectorObserver(eventServiceID);
	            try {
	                // The observer is registered before the service runs and, through the finally
	                // block, is always unregistered afterwards, even on error.
	                registerObserver(parentRequest, invokingConnectorObserver, getServiceDelegate(), loopingService);
	                loopRequest.addRequestParam_("eventObserverID", eventServiceID);
	                LOGGER.debug("Registered observer. Invoking service.");
	                result = getServiceDelegate().execute(loopingService, loopRequest, response);
	                updateEventsForAllObservers(parentRequest, loopingService, result, getObservers(), invokingConnectorObserver.getEvents(), i, parentService.getId());
	                
	            } catch (Exception ex) {
	            	childServiceTimer.markAsError();
	            	// A failing service may leave a partial result in this request attribute. If
	            	// one is found, it is used as this iteration's result and the attribute is
	            	// cleared.
	            	result = (Result)loopRequest.getAttribute("ResultOnException");
	            	
		            if (result == null) {
		                // Any exception other than ProcessorException, with no result attribute
		                // set, aborts the whole loop with a data-provider error.
		                if (!(ex instanceof ProcessorException)) {
		                    throw new ConnectorException(CONNECTOR_NAME, ex, Opstatus.CONNECTOR_DATA_PROVIDER_ERROR, ex.getMessage());
		                }
		                ProcessorException pe = (ProcessorException) ex;
		                // A ProcessorException aborts the loop with its own opstatus and HTTP
		                // status, except for throttling. Throttling is turned into an MW_THROTTLED
		                // result so later iterations still run and unifyLoopResults marks the
		                // overall result as failed.
		                if(((ProcessorException) ex).getHttpStatusCode() != MiddlewareException.THROTTLE_HTTP_STATUS) {
		                  	throw new ConnectorException(CONNECTOR_NAME, pe.getOpstatusCode(), pe.getMessage(), pe.getHttpStatusCode(), ex);
		                } else {
		                	result = new Result();
		                	result.addErrMsgParam(pe.getMessage());
		                	result.addOpstatusParam(Opstatus.MW_THROTTLED.getCode());
		                	result.addHttpStatusCodeParam(pe.getHttpStatusCode());
		                }                                                                         
		            } else
		            	loopRequest.setAttribute("ResultOnException", null);
	            } finally {
	                unregisterObserver(invokingConnectorObserver, getServiceDelegate(), loopingService);
	            }
            } finally {
            	// The timer is closed before its elapsed time is read for the child-service
            	// metrics on the next line.
            	MonitoringUtils.closeTimerAndUpdateInternalDurationManually(childServiceTimer, MonitoringUtils.getMetricsBeanFromRequest(loopRequest));
                MetricsUtils.pushMetricsForChildServices(loopRequest, ServiceUtils.getServiceMetadata(loopingService), childServiceTimer.getElapsedTimeInMilliseconds(), additionalTimerInfo.get(MonitoringProperties.SERVICE_CATEGORY.getName()));
            	loopRequest.setAttribute("metricsBean", originalMetricsBean);
            }            
            
            // A null result adds nothing and also cannot trigger the dependent-value break.
            if (result != null) {            	
                LOGGER.debug("Adding the result to the arraylist of results for iteration: {}", i);
                resultsList.add(result);
            }
            // Checks for the dependentTag and value if present.
            if (result != null && !StringUtils.isBlank(dependentTag) && dependentValue != null && dependentValue.equals(result.getParamValueByName(dependentTag))) {
                LOGGER.debug("Breaking from the loop as dependent_tag :{} and dependent_value {} have matched.", dependentTag, dependentValue);
                break;
            }
           
        }
        LOGGER.debug("Completed execution of services. Time taken = {}ms",System.currentTimeMillis() - startTime);

        return resultsList;

    }

    /**
     * Writes the value for iteration i of every split parameter into loopRequest. For example,
     * with {"a","b"} and three iterations, the values are "a", "b", "b". Entries that are not
     * String arrays, such as null splits, are skipped.
     */
    private static void flattenRequestParams(DataControllerRequest loopRequest, Map<String, Object> reqParamsMap, int i) {
        for (Map.Entry<String, Object> reqParam : reqParamsMap.entrySet()) {
        	if (!(reqParam.getValue() instanceof String[])) {
        		continue;
        	}
        	String[] values = (String[]) reqParam.getValue();
        	
        	// Use the value at index i; when the list is shorter, reuse its last value; when empty, add an empty value.
        	String valueToAdd = "";
			if (values.length > i) {
				valueToAdd = values[i];
			} else if (values.length>0) {
				valueToAdd = values[values.length - 1];
			}
            loopRequest.addRequestParam_(reqParam.getKey(), valueToAdd);
        }
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Executing the service in iteration: {}", i);
            LoopingConnectorHandler.logRequestParamsOfService(loopRequest, i, LOGGER);            	
        }
    }

    /**
     * Task which executes a looping connector child service.
     */
    private class LoopingConnectorServiceTask extends AbstractServiceTask {
        
        /**
         * Holds the iteration index passed from concurrentServiceCall, not the total number of
         * iterations.
         */
        private final int loopCount;

        /**
         * @param service
         * @param request
         * @param response
         * @param loopCount
         * @param parentServiceID
         */
        LoopingConnectorServiceTask(Service service, DataControllerRequest request, DataControllerResponse response, int loopCount, String parentServiceID) {            
            super(service, request, response, parentServiceID);
            this.loopCount = loopCount;            
        }
        
        @Override
        public Result call() {
            // The index is handed to the shared task logic together with the connector name.
            return invokeServiceTask(CONNECTOR_NAME, loopCount);
        }
    }
}
