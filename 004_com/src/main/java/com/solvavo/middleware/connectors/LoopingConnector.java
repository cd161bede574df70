/*
 * Runs one configured child service repeatedly and merges each iteration's result into a single
 * result. executeCore reads the loop settings into a LoopingInfo and runs the preprocessor. It
 * then lets the preprocessor's outputs change those settings, runs the iterations concurrently or
 * sequentially, and passes the merged result to the postprocessor. prepareInputMap splits each
 * request parameter into an array. flattenRequestParams then gives iteration i its own cloned
 * request holding element i of each array. Only the sequential path can stop early, when a result
 * parameter named by the dependent tag equals the dependent value.
 */
package com.solvavo.middleware.connectors;

import com.wellato.mobilefabric.temenos.Logger;
import com.wellato.mobilefabric.temenos.Tracer;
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
import com.temenos.tracer.TemnSpan;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

public class LoopingConnector extends AbstractCompositeConnector {
	private static final Logger LOGGER = Logger.getLogger(LoopingConnector.class);
	public static final String CONNECTOR_NAME = "loopingConnector";
	
	private static final String LOOP_SEPARATOR = "loop_separator";
    /**
     * Config parameter whose value is the id of the child service that every iteration calls.
     */
    private static final String SERVICE = "service";

    @Override
	protected String getConnectorName() {
        return CONNECTOR_NAME;
    }

    @Override
    protected Result executeCore(final Service service, final ServiceMetadata metadata, final Map<String, Object> configMap, final Map<String, Object> reqParamsMap, final DataControllerRequest request, final DataControllerResponse response,
			Result result) throws ConnectorException {
    	// The span is stopped in the finally block, so it is closed even when parsing, a child
    	// call or the postprocessor throws.
    	final Optional<TemnSpan> span = Tracer.createSpan(this.getClass(), "executeCore");
        try {
            // Parse the looping related information from the config map
            final LoopingInfo loopingInfo = new LoopingInfo();
            // Throws before the preprocessor runs when the configured or requested loop count is
            // negative and the dependent tag or value is blank.
            loopingInfo.parseFromConfig(configMap, request);
            final AppVersion appVersion = ServiceUtils.getAppVersionFromService(service);
            // Execute the preprocessor for looping connector
            final boolean executeService = PreProcessUtils.execute(service, configMap, reqParamsMap, request, response, result, appVersion, this);
            // This method should be called after the PreProcess is executed
            loopingInfo.updateFromPreprocessor(reqParamsMap);
            LOGGER.D().debugLog(Logger.T, "AppID: {} Looping Service ID : {}", metadata.getAppId(), service.getId());
            LOGGER.D().debugLog(Logger.T, "Looping Connector exec_type = {}", loopingInfo.getExecType());
            LOGGER.D().debugLog(Logger.T, "Looping Connector loop_count = {}", loopingInfo.getLoopCount());
            LOGGER.D().debugLog(Logger.T, "Looping Connector dependent tag = {}", loopingInfo.getDependentTag());
            LOGGER.D().debugLog(Logger.T, "Looping Connector dependent value = {}", loopingInfo.getDependentValue());
            
            // Read before any child call and added back to the request after the loop, so the
            // postprocessor runs with the eventObserverID the request had on entry.
            final String eventObserverID = MiddlewareUtils.getEventObserverID(request);
            
            // When the preprocessor returns false, no child service runs and the incoming result
            // goes to the postprocessor as it is.
            if (executeService) {
            	// call core service
            	result = executeCore(service, metadata, reqParamsMap, request, response, result, loopingInfo);
            }
            
            request.addRequestParam_("eventObserverID", eventObserverID);
            // Execute the post processor for looping connector
            if (result != null) {
                result = PostProcessUtils.execute(service, configMap, reqParamsMap, result, request, response, appVersion, this);
            }
            return result;
        } finally {
        	Tracer.stopSpan(span);
        }
    }

    @Override
    protected Map<String, Object> prepareInputMap(Service service, ServiceMetadata metadata, Map<String, Object> configMap, DataControllerRequest request) throws ConnectorException {
        // The separator comes from the request's loop_separator first, then from the config, then
        // falls back to a comma.
        String separator = Optionals.ofStringBlank(request.getParameter(LOOP_SEPARATOR))
                .orElse(Optionals.ofStringBlank((String) configMap.get(LOOP_SEPARATOR)).orElse(","));
        LOGGER.D().debugLog(Logger.T, "Looping Connector loop_separator = {}", separator);

        Map<String, Object> reqParamsMap = new HashMap<>();
        // for each of the input param convert to an array and put the array to reqParamsMap
        request.getParameterNames().forEachRemaining(paramName -> {
            // The separator and the loop control parameters (loop_count and both spellings of the
            // dependent tag and value) are not split into per-iteration values.
            if (!LOOP_SEPARATOR.equals(paramName) && !LoopingInfo.isLoopCountParam(paramName)) {
                String paramValues = request.getParameter(paramName);
                // StringUtils.split treats the separator as a set of characters and drops empty
                // tokens, so "a,,b" with "," gives ["a","b"]. A null value is stored as null, and
                // flattenRequestParams then skips it.
                reqParamsMap.put(paramName, StringUtils.split(paramValues, separator));
            }
        });

        return reqParamsMap;
    }
    
    /**
     * Wraps each non-null result in its own "LoopRecord" record, carrying its datasets, records
     * and params, inside one "LoopDataset". The final opstatus is 0 only if every non-null result
     * has opstatus "0"; a missing opstatus counts as a failure. An empty list gives opstatus 0 and
     * an empty dataset.
     */
    private static Result unifyLoopResults(List<Result> results) {

        Result finalResult = new Result();
        LOGGER.D().debugLog(Logger.T, "Total no. of results : {}", results.size());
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
                // After the first failed opstatus, later results are still added, but their
                // opstatus is no longer checked.
                if (allServicesSuccessful) {
                    final String opstatus = result.getOpstatusParamValue();
                    if (!"0".equals(opstatus)) {
                        allServicesSuccessful = false;
                    }
                }
                dset.addRecord(record);
            }
        }
        if (allServicesSuccessful) {
            finalResult.addOpstatusParam(0);
        } else {
            OrchestrationServiceHandler.addFailedOpstatusForOrchestrationService(finalResult, "One or more of the services failed in loopingconnector service.");
        }
        finalResult.addDataset(dset);
        return finalResult;
    }
	
	/**
	 * The dependent tag and value are passed only to the sequential path, so the early break never
	 * applies to concurrent execution. The exec type match is case-sensitive.
	 */
	private Result executeCore(final Service service, final ServiceMetadata metadata, final Map<String, Object> reqParamsMap, final DataControllerRequest request, final DataControllerResponse response, Result result, final LoopingInfo loopingInfo) throws ConnectorException {
        List<Result> resultsList = null;
        // Only the Concurrent exec type calls the services concurrently, everything else runs sequentially
        if ("Concurrent".equals(loopingInfo.getExecType())) {
            resultsList = concurrentServiceCall(service, metadata, request, response, reqParamsMap, loopingInfo.getLoopCount());
        } else {
            resultsList = sequentialServiceCall(service, metadata, request, response, reqParamsMap, loopingInfo.getLoopCount(), loopingInfo.getDependentTag(), loopingInfo.getDependentValue());
        }
        if (resultsList != null) {
            result = unifyLoopResults(resultsList);
        }
        return result;
    }

    private List<Result> concurrentServiceCall(final Service parentService, final ServiceMetadata parentServiceMetadata, final DataControllerRequest parentRequest, final DataControllerResponse response, final Map<String, Object> reqParamsMap, final int loopCount) throws ConnectorException {
        final Optional<TemnSpan> span = Tracer.createSpan(this.getClass(), "concurrentServiceCall");
        try {
            // parseFromConfig allows a loop count of -1 when a dependent tag and value are set, so
            // that configuration fails here in concurrent mode.
            if (loopCount < 0) {
                throw new ConnectorException(CONNECTOR_NAME, Opstatus.CONNECTOR_LOOPING_INVALID_COUNT);
            }

            // The child's app id and API version are resolved from the parent metadata and this
            // config parameter.
            final ConfigParam param = parentService.getServiceConfig().getConfigParam(SERVICE);
            final String inlineServiceId = param.getValue();
            final String inlineAppId = getAppId(parentServiceMetadata, param);
            final String inlineAPIVersion = getAppVersion(parentServiceMetadata, param, inlineAppId);
            final AppVersion inlineAppVersion = new AppVersion(inlineAppId, inlineAPIVersion);

            final Service loopingService = getChildService(parentServiceMetadata, inlineAppVersion, inlineServiceId);
            final List<LoopingConnectorServiceTask> serviceTasksList = new ArrayList<>();
            final List<Result> resultsList = new ArrayList<>();
            for (int i = 0; i < loopCount; ++i) {
                // Each task gets its own cloned request and response, so the values set for
                // iteration i reach only that task.
                final DataControllerRequest loopRequest = parentRequest.clone();
                flattenRequestParams(loopRequest, reqParamsMap, i);
                // change the current service data
                MiddlewareUtils.updateCurrentServiceData(loopRequest, inlineAppId, inlineAPIVersion, loopingService.getId());
                // i is passed as the task's index, not as a total count.
                serviceTasksList.add(new LoopingConnectorServiceTask(loopingService, loopRequest, response.clone(), i, parentService.getId()));
            }

            // start all the service tasks and wait for their execution
            runTasks(parentService.getId(), serviceTasksList, resultsList);
            return resultsList;
        } finally {
            Tracer.stopSpan(span);
        }
    }

	/**
	 * Runs one iteration at a time. A loop count of zero or less runs no iteration and returns an
	 * empty list, which unifyLoopResults turns into opstatus 0. Each iteration is timed, has its
	 * metrics recorded and is watched by its own event observer.
	 */
	private List<Result> sequentialServiceCall(final Service parentService, final ServiceMetadata parentServiceMetadata,
			final DataControllerRequest parentRequest, final DataControllerResponse response,
			final Map<String, Object> reqParamsMap, final int loopCount, final String dependentTag, final String dependentValue)
			throws ConnectorException {
        final long startTime = System.currentTimeMillis();
        final Optional<TemnSpan> span = Tracer.createSpan(this.getClass(), "sequentialServiceCall");
        try {
            final ConfigParam param = parentService.getServiceConfig().getConfigParam(SERVICE);
            final String inlineServiceId = param.getValue();
            final String inlineAppId = getAppId(parentServiceMetadata, param);
            final String inlineAPIVersion = getAppVersion(parentServiceMetadata, param, inlineAppId);
            final AppVersion inlineAppVersion = new AppVersion(inlineAppId, inlineAPIVersion);

            final Service loopingService = getChildService(parentServiceMetadata, inlineAppVersion, inlineServiceId);
            final List<Result> resultsList = new ArrayList<>();
            for (int i = 0; i < loopCount; ++i) {
                // Augment the input for each call based on the loop separator.
                LOGGER.D().debugLog(Logger.T, "START: LOOP COUNT: {}", i);
                final DataControllerRequest loopRequest = parentRequest.clone();
                flattenRequestParams(loopRequest, reqParamsMap, i);
                // change the current service data
                MiddlewareUtils.updateCurrentServiceData(loopRequest, inlineAppId, inlineAPIVersion, inlineServiceId);
                final String timerName = prepareTimerName(loopingService, loopRequest);
                // The loop request gets a cloned metrics bean for the child call, and the original
                // is put back at the end of the iteration.
                final MetricsBean originalMetricsBean = getOriginalMetricsBeanAndPrepareClone(loopRequest,
                        parentRequest.getParameter("current_appID"), loopingService.getId(), parentRequest.getParameter("curent_apiVersion"), timerName);
                Map<String, String> additionalTimerInfo = prepareTimerInfo(loopingService, parentRequest,
                        MonitoringUtils.getFullyQualifiedParentServiceName(originalMetricsBean));
                Result result = null;
                // Covers the whole iteration and is closed in the outer finally block, whether or
                // not the child call failed.
                final FabricTimer childServiceTimer = FabricTimer.startNew(FabricTimerCategory.SERVICE, timerName, null,
                        additionalTimerInfo);
                try {
		            MWMetricsTimer orchServiceBackendRequestTimer = MonitoringUtils.createMetricsTimer(parentRequest, FabricTimerCategory.BACKEND_REQUEST, "serviceTimeInMillis");
		            // Remembers a thrown error so that an error from closing the backend timer is
		            // attached as suppressed instead of replacing it. A null timer is never
		            // closed.
		            Throwable e = null;
		            try {
		                // The id depends on the iteration index. It names both the observer and
		                // the eventObserverID of this iteration's request.
		                String eventServiceID = prepareServiceID(loopingService, i);
	                    try {
	                        // register observer for getting event list
	                        ConnectorObserver invokingConnectorObserver = new ConnectorObserver(eventServiceID);
	                        registerObserver(parentRequest, invokingConnectorObserver, getServiceDelegate(), loopingService);
	                        loopRequest.addRequestParam_("eventObserverID", eventServiceID);
	                        LOGGER.D().debugLog(Logger.T, "Registered observer. Invoking service.");
                            result = getServiceDelegate().execute(loopingService, loopRequest, response);
	
                            // Forwards the events collected for this iteration to every registered
                            // observer, tagged with the index and the parent service id.
                            updateEventsForAllObservers(parentRequest, loopingService, result, this.getObservers(), invokingConnectorObserver.getEvents(), i, parentService.getId());
                            unregisterObserver(invokingConnectorObserver, getServiceDelegate(), loopingService);
                        } catch (Exception ex) {
                        	childServiceTimer.markAsError();
                            // A result stored on the request under "ResultOnException" takes the
                            // place of the exception, and the attribute is cleared afterwards.
                            result = (Result) loopRequest.getAttribute("ResultOnException");
                            if (result == null) {
                                // With no stored result, a non-ProcessorException becomes a data
                                // provider error. A ProcessorException keeps its opstatus and HTTP
                                // status unless that status is 429.
                                if (!(ex instanceof ProcessorException)) {
                                    throw new ConnectorException(CONNECTOR_NAME, ex, Opstatus.CONNECTOR_DATA_PROVIDER_ERROR, ex.getMessage());
                                } else {
                                    ProcessorException pe = (ProcessorException) ex;
                                    if (pe.getHttpStatusCode() != 429) {
                                        throw new ConnectorException(CONNECTOR_NAME, pe.getOpstatusCode(), pe.getMessage(), pe.getHttpStatusCode(), ex); 
                                    } else {
                                        // A 429 response does not end the loop: the iteration gets
                                        // a result carrying the error message, the throttled
                                        // opstatus and the status code.
                                        result = new Result();
                                        result.addErrMsgParam(pe.getMessage());
                                        result.addOpstatusParam(Opstatus.MW_THROTTLED.getCode());
                                        result.addHttpStatusCodeParam(pe.getHttpStatusCode());
                                    }
                                }
                            } else {
                                loopRequest.setAttribute("ResultOnException", null);
                            }
                        }
		            } catch(Throwable thrown) {
		                e = thrown;
		                throw thrown;
		            } finally {
		                if (orchServiceBackendRequestTimer != null) {
		                    if (e != null) {
		                        try {
		                            orchServiceBackendRequestTimer.close();
		                        } catch (Throwable closeError) {
		                            e.addSuppressed(closeError);
		                        }
		                    } else {
		                        orchServiceBackendRequestTimer.close();
		                    }
		                }
		            }
                } finally {
                    // The timer is closed and the metrics pushed while the cloned bean is still on
                    // the request. Only after that is the original bean restored.
                    MonitoringUtils.closeTimerAndUpdateInternalDurationManually(childServiceTimer, MonitoringUtils.getMetricsBeanFromRequest(loopRequest));
                    // register external service time in the original metricsBean in the loopRequest
                    MetricsUtils.pushMetricsForChildServices(loopRequest, ServiceUtils.getServiceMetadata(loopingService), childServiceTimer.getElapsedTimeInMilliseconds(), additionalTimerInfo.get(MonitoringProperties.SERVICE_CATEGORY.getName()));
                    loopRequest.setAttribute("metricsBean", originalMetricsBean);
                }

                // A null result is dropped, so the unified dataset can hold fewer records than
                // iterations ran.
                if (result != null) {
                    LOGGER.D().debugLog(Logger.T, "Adding the result to the arraylist of results for iteration: {}", i);
                    resultsList.add(result);
                }

                // If the dependant tag present, and check of the dependant value should break the loop
                if (result != null && !StringUtils.isBlank(dependentTag) && dependentValue != null && dependentValue.equals(result.getParamValueByName(dependentTag))) {
                    LOGGER.D().debugLog(Logger.T, "Breaking from the loop as dependent_tag :{} and dependent_value {} have matched.", dependentTag, dependentValue);
                    break;
                }
            }
            LOGGER.D().debugLog(Logger.T, "Completed execution of services. Time taken = {}ms", System.currentTimeMillis() - startTime);
            return resultsList;
        } finally {
            Tracer.stopSpan(span);
        }
    }

    /**
     * This method sets the value of the request param with the value at the index i. 
     * If there are fewer values, then the last value is set. 
     */
    private static void flattenRequestParams(final DataControllerRequest loopRequest, final Map<String, Object> reqParamsMap, final int i) {
        for (Map.Entry<String, Object> reqParam : reqParamsMap.entrySet()) {
            // Values that are not String[], such as null from splitting a missing value, leave the
            // request untouched.
            if (!(reqParam.getValue() instanceof String[])) {
                continue;
            }
            String[] values = (String[]) reqParam.getValue();
            String valueToAdd = "";
            // For ["a","b"]: i=1 gives "b" and i=3 gives "b". An empty array gives "".
            if (values.length > i) {
                valueToAdd = values[i];
            } else if (values.length > 0) {
                valueToAdd = values[values.length - 1];
            }
            loopRequest.addRequestParam_(reqParam.getKey(), valueToAdd);
        }

        // The guard skips the per-parameter logging when debug logging is off.
        if (LOGGER.D().isDebugEnabled()) {
            LOGGER.D().debugLog(Logger.T, "Executing the service in iteration: {}", i);
            LoopingConnectorHandler.logRequestParamsOfService(loopRequest, i, LOGGER);
        }
    }

    /**
     * The ServiceTask class for Loopingconnector used for concurrent implementation
     *
     */
    private class LoopingConnectorServiceTask extends AbstractCompositeConnector.AbstractServiceTask {
        /**
         * Holds this task's iteration index, not the total number of iterations.
         */
        private final int loopCount;
        LoopingConnectorServiceTask(Service service, DataControllerRequest request, DataControllerResponse response, int loopCount, final String parentServiceID) {
            super(service, request, response, parentServiceID);
            this.loopCount = loopCount;
        }

        @Override
        public Result call() {
            return invokeServiceTask(CONNECTOR_NAME, loopCount);
        }
    }
}
