/*
 * Runs one configured child service several times for a single request and merges each run's
 * output into one result. execute works out the child service, the separator, the stop condition
 * and the iteration count. It takes these from request parameters, the service configuration and
 * the preprocessor's input map. It then splits every other request parameter on the separator, so
 * that iteration i receives the i-th piece. Iterations either run one after another, stopping
 * early when a result parameter matches the dependent value, or run as tasks handed to the
 * inherited runner. Each non-null child result becomes one record of a single dataset, whose
 * opstatus is zero only when every child reported "0"; that result is then postprocessed.
 */
package com.solvavo.middleware.connectors;

import com.wellato.adapter.event.DataAdapterEventType;
import com.wellato.mobilefabric.timer.FabricTimer;
import com.wellato.mobilefabric.timer.FabricTimerCategory;
import com.wellato.mobilefabric.util.TypeConverter;
import com.solvavo.commons.vo.AppVersion;
import com.solvavo.middleware.connectors.logservice.MetricsUtils;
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
import com.solvavo.middleware.monitoring.MonitoringProperties;
import com.solvavo.middleware.monitoring.MonitoringUtils;
import com.solvavo.middleware.registry.impl.ServiceMetadata;
import com.solvavo.middleware.registry.vo.ConfigParam;
import com.solvavo.middleware.registry.vo.Service;
import com.solvavo.middleware.throttle.ThrottleUtil;
import com.solvavo.middleware.utilities.MiddlewareUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LoopingConnector extends AbstractCompositeConnector {

    private static final Logger LOGGER = LogManager.getLogger(LoopingConnector.class);

    public static final String CONNECTOR_NAME = "loopingConnector";
    /**
     * Both spellings of the stop-condition keys are accepted, and the DEPENDANT form is checked
     * first in each lookup. All four keys, plus loop_separator and loop_count, are kept out of the
     * per-iteration parameters.
     */
    private static final String DEPENDANT_TAG = "dependant_tag";
    private static final String DEPENDANT_VALUE = "dependant_value";
    private static final String DEPENDENT_TAG = "dependent_tag";
    private static final String DEPENDENT_VALUE = "dependent_value";
    private static final String EXEC_TYPE = "exec_type";
    private static final String LOOP_COUNT = "loop_count";
    private static final String LOOP_SEPARATOR = "loop_separator";
    private static final String SERVICE = "service";

    /**
     * Config flag that lets a loop_count from the request or from the preprocessed input map
     * replace the configured one. It defaults to true when absent or unparseable.
     */
    private static final String ALLOW_LOOP_COUNT_FROM_CLIENT = "allow_loop_count_from_client";
    /**
     * Config cap that applies only to a count supplied by the client, and is ignored unless it
     * parses as a number.
     */
    private static final String MAX_LOOP_COUNT_FROM_CLIENT = "max_loop_count_from_client";

    @Override
    protected String getConnectorName() {
        return CONNECTOR_NAME;
    }

    @Override
    public Result execute(Service service, DataControllerRequest request, DataControllerResponse response)
	    throws ConnectorException {
	LOGGER.debug("LoopingConnector Service Called");

	String eventObserverID = MiddlewareUtils.getEventObserverID(request);
	ServiceMetadata serviceMetadata = MiddlewareUtils.getServiceMetadata(service);
	ThrottleUtil.checkThrottled(serviceMetadata, request);
	// Resolved first so the child service context is set on the request. It is null when no
	// "service" config param exists.
	Service loopingService = getServiceFromConfigParams(service, serviceMetadata, request);

	// Prepare input params map from service configuration
	Map<String, Object> configMap = MiddlewareUtils.populateConfigMap(service, serviceMetadata);

	// Precedence is the request, then the config, then a comma. StringUtils.split treats the value
	// as a set of separator characters, not as a whole substring, so ";|" splits on either
	// character.
	String separator = getFirstNonBlankFromSuppliers(
		() -> request.getParameter(LOOP_SEPARATOR), 
		() -> (String) configMap.get(LOOP_SEPARATOR), 
		() -> ","); 

	notifyConnectorInputEvent(request, MiddlewareUtils.isRequestPassThrough(service),
		DataAdapterEventType.OrchestrationServiceInput, eventObserverID);

	String dependent_tag = getFirstNonBlankFromSuppliers(
		() -> request.getParameter(DEPENDANT_TAG), 
		() -> request.getParameter(DEPENDENT_TAG),
		() -> (String) configMap.get(DEPENDANT_TAG),
		() -> (String) configMap.get(DEPENDENT_TAG));
	String dependent_value = getFirstNonBlankFromSuppliers(
		() -> request.getParameter(DEPENDANT_VALUE), 
		() -> request.getParameter(DEPENDENT_VALUE),
		() -> (String) configMap.get(DEPENDANT_VALUE), 
		() -> (String) configMap.get(DEPENDENT_VALUE));
	// A missing or unparseable configured count becomes -1, which means no fixed count. Sequential
	// mode then runs until the dependent tag matches, while concurrent mode rejects it.
	int loopCount = (Integer) TypeConverter.toType((String) configMap.get(LOOP_COUNT), Integer.class, -1);

	boolean allowOverriddingLoopCount = (Boolean) TypeConverter.toType(
		(String) configMap.get(ALLOW_LOOP_COUNT_FROM_CLIENT), Boolean.class, true);
	boolean loopCountWasOverridden = false;

	String inputValue = request.getParameter(LOOP_COUNT);

	try {
	    if (allowOverriddingLoopCount && StringUtils.isNotBlank(inputValue)) {
		loopCount = Integer.parseInt(inputValue);
		loopCountWasOverridden = true;
		LOGGER.debug("Obtained the loop_count from request: {}", loopCount);
	    }
	} catch (NumberFormatException e) {
	    LOGGER.error("Invalid loop_count value in the request. Defaulting to value in servicedef");
	}
	// Without a fixed count the only way to end the loop is the dependent match, so both tag and
	// value are required. This check uses the values from before the preprocessor runs.
	if (loopCount < 0 && (StringUtils.isBlank(dependent_tag) || StringUtils.isBlank(dependent_value))) {
	    throw new ConnectorException(CONNECTOR_NAME, Opstatus.CONNECTOR_LOOPING_PARAMS_MISSING);
	}

	Iterator<String> paramNames = request.getParameterNames();
	Map<String, Object> reqParamsMap = new HashMap<>();
	while (paramNames.hasNext()) {
	    String paramName = paramNames.next();

	    // Control parameters are skipped so they are neither split nor passed on to each child
	    // call.
	    if (LOOP_SEPARATOR.equals(paramName) || LOOP_COUNT.equals(paramName)
		    || DEPENDANT_TAG.equals(paramName) || DEPENDANT_VALUE.equals(paramName)
		    || DEPENDENT_TAG.equals(paramName) || DEPENDENT_VALUE.equals(paramName)) {
		continue;
	    }

	    String paramValues = request.getParameter(paramName);
	    // Adjacent separators collapse and empty pieces are dropped, so "a,,b" gives [a, b]. A
	    // null parameter value yields null, which flattenRequestParams later ignores.
	    String paramBuff[] = StringUtils.split(paramValues, separator);
	    reqParamsMap.put(paramName, paramBuff);
	}
	Result result = new Result();

	AppVersion appVersion = MiddlewareUtils.getAppVersionFromService(service);

	// The preprocessor sees the split map and the shared result. It may add control keys, or stop
	// the child calls by returning false.
	boolean executeService = PreProcessUtils.execute(service, configMap, reqParamsMap, request, response, result, appVersion, this);

	// Suppliers run lazily, so DEPENDENT_TAG is removed from the map only when DEPENDANT_TAG gave
	// nothing. A non-blank value found here replaces the tag chosen earlier.
	inputValue = getFirstNonBlankFromSuppliers(
		() -> removeIfFoundAndReturn(reqParamsMap, DEPENDANT_TAG),
		() -> removeIfFoundAndReturn(reqParamsMap, DEPENDENT_TAG));

	if (StringUtils.isNotBlank(inputValue)) {
	    dependent_tag = inputValue;
	    LOGGER.debug("Obtained the dependent_tag from input map: {}", dependent_tag);
	}

	inputValue = getFirstNonBlankFromSuppliers(
		() -> removeIfFoundAndReturn(reqParamsMap, DEPENDANT_VALUE),
		() -> removeIfFoundAndReturn(reqParamsMap, DEPENDENT_VALUE));

	if (StringUtils.isNotBlank(inputValue)) {
	    dependent_value = inputValue;
	    LOGGER.debug("Obtained the dependent_value from input map: {}", dependent_value);
	}

	// The key is always removed from the map, but its value is applied only when overriding is
	// allowed. A non-numeric value leaves the earlier count in place.
	inputValue = removeIfFoundAndReturn(reqParamsMap, LOOP_COUNT);

	try {
	    if (allowOverriddingLoopCount && StringUtils.isNotBlank(inputValue)) {
		loopCount = Integer.parseInt(inputValue);
		loopCountWasOverridden = true;
		LOGGER.debug("Obtained the loop_count from input map: {}", loopCount);
	    }
	} catch (NumberFormatException e) {
	    LOGGER.error("Invalid loop_count value in the input map.");
	}

	String execType = getFirstNonBlankFromSuppliers(
		() -> (String) configMap.get(EXEC_TYPE),
		() -> "Sequential");

	LOGGER.debug("AppID: {} Looping Service ID : {}", serviceMetadata.getAppId(), service.getId());
	LOGGER.debug("Looping Connector {} = {}", EXEC_TYPE, execType);
	LOGGER.debug("Looping Connector {} = {}", LOOP_COUNT, loopCount);
	LOGGER.debug("Looping Connector {} = {}", LOOP_SEPARATOR, separator);
	LOGGER.debug("Looping Connector dependent tag = {}", dependent_tag);
	LOGGER.debug("Looping Connector dependent value = {}", dependent_value);

	//Validate if loop count passed from client
	String maxLoopCount = (String) configMap.get(MAX_LOOP_COUNT_FROM_CLIENT);

	// Only client counts are capped. With a max of 10, a request count of 12 throws, while a
	// configured count of 12 passes.
	if (loopCountWasOverridden && NumberUtils.isNumber(maxLoopCount) && loopCount > Integer.parseInt(maxLoopCount)) {
	    throw new ConnectorException(CONNECTOR_NAME, Opstatus.CONNECTOR_LOOPING_COUNT_GT_MAX);
	}

	List<Result> resultsList = null;
	// When the preprocessor returns false, resultsList stays null and the result the preprocessor
	// filled is what gets postprocessed.
	if (executeService) {
	    if ("Concurrent".equals(execType)) {
		resultsList = concurrentServiceCall(loopCount, reqParamsMap, request, response, loopingService,
			eventObserverID);
	    } else {
		resultsList = sequentialServiceCall(loopCount, dependent_tag, dependent_value, reqParamsMap, request, response,
			loopingService, eventObserverID);
	    }
	}

	// The child iterations set eventObserverID only on their cloned requests; this line puts the
	// parent's own ID on the original request.
	request.addRequestParam_("eventObserverID", eventObserverID);

	if (resultsList != null) {
	    result = LoopingConnector.unifyLoopResults(resultsList);
	}

	if(result != null) {
	result = PostProcessUtils.execute(service, configMap, reqParamsMap, result, request, response, appVersion, this);
	}
	notifyConnectorOutputEvent(eventObserverID, MiddlewareUtils.isResponsePassThrough(service), result,
		DataAdapterEventType.OrchestrationServiceOutput);
	return result;
    }

    /**
     * Retrieves the associated service based on the configuration parameters.
     * Checks for the presence of a specific configuration parameter (`SERVICE`)
     * and returns the corresponding service entity if found.
     *
     * @param service         The base service entity from which configuration
     *                        parameters are retrieved.
     * @param serviceMetadata Contains metadata about the service, such as app ID
     *                        and API version.
     * @param request         The current request object, used to update service
     *                        context.
     * @return The resolved `Service` object or `null` if the service is not found
     *         in the configuration.
     * @throws ConnectorException If an error occurs during service resolution.
     */
    private Service getServiceFromConfigParams(Service service, ServiceMetadata serviceMetadata,
	    DataControllerRequest request) throws ConnectorException {
	ConfigParam param = service.getServiceConfig().getConfigParam(SERVICE);
	// With no "service" config param nothing is resolved and null is returned.
	if (param != null) {
	    String inlineServiceId = param.getValue();
	    // The app ID and API version default to the parent's app and that app's runtime version
	    // from the app cache.
	    String inlineAppId = StringUtils.isNotBlank(param.getAppid()) ? param.getAppid()
		    : serviceMetadata.getAppId();
	    String inlineAPIVersion = StringUtils.isNotBlank(param.getApiVersion()) ? param.getApiVersion()
		    : MiddlewareUtils.getRuntimeVersion(serviceMetadata.getAppMetadata().getAppCache(), inlineAppId);
	    // The request's current service data is switched to the child before the child service is
	    // looked up.
	    MiddlewareUtils.updateCurrentServiceData(request, inlineAppId, inlineAPIVersion, inlineServiceId);
	    AppVersion inlineAppVersion = new AppVersion(inlineAppId, inlineAPIVersion);
	    return getChildService(serviceMetadata, inlineAppVersion, inlineServiceId);
	}
	return null;
    }

    /**
     * Wraps each non-null result as a LoopRecord that holds its datasets, records and params. The
     * records go, in list order, into one LoopDataset. A null result adds no record and does not
     * affect the status.
     */
    private static Result unifyLoopResults(List<Result> results) {
        Result finalResult = new Result();
        LOGGER.debug("Total no. of results : {}", results.size());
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
    
                // Once one opstatus is not "0", the remaining results are not checked. A missing
                // opstatus also counts as a failure, since null does not equal "0". For example,
                // opstatuses 0, 0 and 8009 give a failed overall status.
                if(allServicesSuccessful) {
                String opstatus = result.getParamValueByName("opstatus");
    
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
            OrchestrationServiceHandler.addFailedOpstatusForOrchestrationService(finalResult, 
                    "One or more of the services failed in loopingconnector service.");
        }
    
        finalResult.addDataset(dset);
        return finalResult;
    }
    

    /**
     * Builds one task per index from 0 to loopCount-1. Each task gets its own cloned request
     * carrying that index's flattened parameters, plus a cloned response. A count of zero yields
     * no tasks.
     */
    private List<LoopingConnectorServiceTask> createTasks(int loopCount, Map<String, Object> reqParamsMap,
	    DataControllerRequest request, DataControllerResponse response, Service srvc, String parentServiceID) {
	List<LoopingConnectorServiceTask> serviceTasksList = new ArrayList<>();

	for (int i = 0; i < loopCount; i++) {
	    DataControllerRequest loopRequest = request.clone();
	    flattenRequestParams(loopRequest, reqParamsMap, i);

	    serviceTasksList.add(new LoopingConnectorServiceTask(srvc, loopRequest, response.clone(), i, parentServiceID));
	}
	return serviceTasksList;
    }

    private List<Result> concurrentServiceCall(int loopCount, Map<String, Object> reqParamsMap,
	    DataControllerRequest request, DataControllerResponse response, Service srvc, String parentServiceID)
	    throws ConnectorException {
	// Concurrent mode needs a fixed count, because there is no dependent-value check between
	// tasks.
	if (loopCount < 0) {
	    throw new ConnectorException(CONNECTOR_NAME, Opstatus.CONNECTOR_LOOPING_INVALID_COUNT);
	}

	List<LoopingConnectorServiceTask> serviceTasksList = createTasks(loopCount, reqParamsMap, request, response,
		srvc, parentServiceID);
	List<Result> resultsList = new ArrayList<>();
	runTasks(serviceTasksList, srvc, resultsList);

	return resultsList;
    }

    /**
     * Runs the child service once per iteration, in order, each time on a fresh clone of the
     * request. The parent request is used for timers, observers and events. The clone carries that
     * iteration's parameters and metrics bean.
     */
    private List<Result> sequentialServiceCall(int loopCount, String dependent_tag, String dependent_value,
	    Map<String, Object> reqParamsMap, DataControllerRequest request, DataControllerResponse response,
	    Service srvc, String parentServiceID) throws ConnectorException {
	long startTime = System.currentTimeMillis();
	List<Result> resultsList = new ArrayList<>();
	// A negative count removes the upper bound, so the loop ends only through the dependent match
	// at the bottom or through an exception.
	for (int i = 0; loopCount < 0 || i < loopCount; i++) {

	    LOGGER.debug("START: LOOP COUNT: {}", i);
	    DataControllerRequest loopRequest = request.clone();
	    flattenRequestParams(loopRequest, reqParamsMap, i);

	    Result result = null;


	    String timerName = prepareTimerName(srvc, loopRequest);
	    // The clone gets its own metrics bean for this iteration, and the returned original is put
	    // back on the clone in the finally block.
	    MetricsBean originalMetricsBean = getOriginalMetricsBeanAndPrepareClone(loopRequest, request.getParameter("current_appID"), srvc.getId(), request.getParameter("curent_apiVersion"), timerName);

	    Map<String, String> additionalTimerInfo = prepareTimerInfo(srvc, request,
		    originalMetricsBean.getServiceName());

	    FabricTimer childServiceTimer = FabricTimer.startNew(FabricTimerCategory.SERVICE, timerName, null,
		    additionalTimerInfo);

	    try (MWMetricsTimer orchServiceBackendRequestTimer = new MWMetricsTimer(request,
		    FabricTimerCategory.BACKEND_REQUEST, "serviceTimeInMillis")) {
		String eventServiceID = prepareServiceID(srvc, i);
		try {
		    // Each iteration registers a fresh observer under a per-iteration service ID. This
		    // lets events raised by the child be passed to the parent's observers together with
		    // iteration i.
		    ConnectorObserver invokingConnectorObserver = new ConnectorObserver();
		    invokingConnectorObserver.setServiceID(eventServiceID);
		    registerObserverToInvokingService(invokingConnectorObserver, srvc.getServiceType(), request);
		    loopRequest.addRequestParam_("eventObserverID", eventServiceID);
		    LOGGER.debug("Registered observer. Invoking service.");
		    result = getServiceDelegate().execute(srvc, loopRequest, response);
		    updateEventsForAllObservers(request, srvc, result, getObservers(),
			    invokingConnectorObserver.getEvents(), i, parentServiceID);
		    unregisterObserverToInvokingService(invokingConnectorObserver, srvc.getServiceType());
		} catch (Exception ex) {
		    childServiceTimer.markAsError();
		    // A result left on the clone under ResultOnException becomes this iteration's result.
		    // The attribute is then cleared.
		    result = (Result) loopRequest.getAttribute("ResultOnException");
		    if (result == null) {
			// With no such result, any exception other than a ProcessorException ends the whole
			// loop as a data provider error.
			if (!(ex instanceof ProcessorException)) {
			    throw new ConnectorException(CONNECTOR_NAME, ex,
				    Opstatus.CONNECTOR_DATA_PROVIDER_ERROR, ex.getMessage());
			}
			ProcessorException pe = (ProcessorException) ex;
			// An HTTP 429 from the child does not stop the loop. It becomes a result carrying the
			// message, the throttled opstatus and the status code. Other processor errors are
			// rethrown with the child's opstatus and status code.
			if (pe.getHttpStatusCode() == 429) {
			    result = new Result();
			    result.addErrMsgParam(pe.getMessage());
			    result.addOpstatusParam(Opstatus.MW_THROTTLED.getCode());
			    result.addHttpStatusCodeParam(pe.getHttpStatusCode());
			} else {
			    throw new ConnectorException(CONNECTOR_NAME, pe.getOpstatusCode(), pe.getMessage(),
				    pe.getHttpStatusCode(), ex);
			}
		    } else {
			loopRequest.setAttribute("ResultOnException", null);
		    }
		}
	    } finally {
		// This runs whether the call succeeded or threw. The timer is closed and child metrics are
		// pushed each iteration before the original metrics bean is restored on the clone.
		MonitoringUtils.closeTimerAndUpdateInternalDurationManually(childServiceTimer, MonitoringUtils.getMetricsBeanFromRequest(loopRequest), timerName);
		MetricsUtils.pushMetricsForChildServices(loopRequest, MiddlewareUtils.getServiceMetadata(srvc),
			childServiceTimer.getElapsedTimeInMilliseconds(),
			additionalTimerInfo.get(MonitoringProperties.SERVICE_CATEGORY.getName()));

		loopRequest.setAttribute("metricsBean", originalMetricsBean);
	    }



	    // Null results are not collected, so the list can be shorter than the number of
	    // iterations.
	    if (result != null) {
		LOGGER.debug("Adding the result to the arraylist of results for iteration: {}", i);
		resultsList.add(result);
	    }

	    // The tag is looked up among the result's params and compared exactly with the dependent
	    // value. For example, tag status with value done stops after the first result whose status
	    // param is done, and that result is kept.
	    if (result != null && !StringUtils.isBlank(dependent_tag) && dependent_value != null && dependent_value.equals(
		    result.getParamValueByName(dependent_tag))) {
		LOGGER.debug("Breaking from the loop as dependent_tag :{} and dependent_value {} have matched.",
			dependent_tag, dependent_value);
		break;
	    }
	}
	LOGGER.debug("Completed execution of services. Time taken = {}ms",
		(System.currentTimeMillis() - startTime));
	return resultsList;
    }

    /**
     * This method flattens the request params. Eg: [A] -> [a,b] becomes A=a in the
     * first iteration and A=b in the second iteration of the loop
     */
    private static void flattenRequestParams(final DataControllerRequest loopRequest,
	    Map<String, Object> reqParamsMap, int i) {
	for (Map.Entry<String, Object> reqParam : reqParamsMap.entrySet()) {
	    // Entries that are not String arrays are not passed to the child. This covers null from
	    // splitting a null value and any other object the preprocessor put in.
	    if (!(reqParam.getValue() instanceof String[])) {
		continue;
	    }
	    String[] values = (String[]) reqParam.getValue();
	    String valueToAdd = "";

	    // An index past the end of a short array reuses its last value. With A split into [a, b],
	    // iteration 2 gets A=b, and an empty array gives A="".
	    if (values.length > i) {
		valueToAdd = values[i];
	    }
	    else if (values.length > 0) {
		// Using last value as a backup
		valueToAdd = values[values.length - 1];
	    }
	    loopRequest.addRequestParam_(reqParam.getKey(), valueToAdd);
	}
	if (LOGGER.isDebugEnabled()) {
	    LOGGER.debug("Executing the service in iteration: {}", i);
	    LoopingConnectorHandler.logRequestParamsOfService(loopRequest, i, LOGGER);
	}
    }

    @SafeVarargs
    private static String getFirstNonBlankFromSuppliers(Supplier<String>... suppliers) {
	for (Supplier<String> supplier : suppliers) {
	    String value = supplier.get();
	    if (StringUtils.isNotBlank(value)) {
		return value;
	    }
	}
	return null;
    }

    /**
     * Removes the key whether or not its value ends up used, and converts a non-null value with
     * String.valueOf.
     */
    private static String removeIfFoundAndReturn(final Map<String, Object> map, final String key) {
	Object value = map.remove(key);
	return (value != null) ? String.valueOf(value) : null;
    }

    /**
     * Task for one concurrent iteration. The field named loopCount holds that iteration's index,
     * not the total, and is passed to invokeServiceTask.
     */
    private class LoopingConnectorServiceTask extends AbstractCompositeConnector.AbstractServiceTask {

	private final int loopCount;

	public LoopingConnectorServiceTask(Service service, DataControllerRequest request,
		DataControllerResponse response, int loopCount, String parentServiceID) {
	    super(service, request, response, parentServiceID);
	    this.loopCount = loopCount;
	}

	@Override
	public Result call() {
	    return invokeServiceTask(CONNECTOR_NAME, loopCount);
	}
    }
}
