/*
 * Runs one configured child service many times and merges every run's result into a single
 * dataset. prepareInputMap turns each ordinary request parameter into a String[] by splitting it
 * on a separator. executeCore works out the loop count and the stop tag and value from the
 * request, the service config and the input map, in that order. It then runs the iterations either
 * as concurrent tasks or one after another with an early stop. Each iteration gets a cloned
 * request whose parameters hold the i-th token of each array. unifyLoopResults merges the
 * iteration results, which then go to postprocessing.
 */
package com.solvavo.middleware.connectors;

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
import com.solvavo.middleware.utilities.MiddlewareUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * EXEC_TYPE - Specifies an execution type that can be Sequential or Concurrent
 * SERVICE - The service to be executed repeatedly
 * LOOP_COUNT - Defines the number of times the service has to be iterated
 * DEPENDENT_TAG - Specifies the paramter whose value has to be used to check for termination condition
 * DEPENDENT_VALUE - Specifies the value that should be compared with the value associated with dependent tag to check for termination condition
 *
 */
public class LoopingConnector extends AbstractCompositeConnector {

	private static final Logger LOGGER = LogManager.getLogger(LoopingConnector.class);

	public static final String CONNECTOR_NAME = "loopingConnector";

	/**
	 * Both spellings are accepted as keys; when both are present, the "dependant" form is read
	 * first.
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
	 * Config keys controlling whether the client may override loop_count and the upper limit on
	 * such an override.
	 */
	private static final String ALLOW_LOOP_COUNT_FROM_CLIENT = "allow_loop_count_from_client";
	private static final String MAX_LOOP_COUNT_FROM_CLIENT = "max_loop_count_from_client";

	@Override
	protected String getConnectorName() {
		return CONNECTOR_NAME;
	}

	/**
	 * The actual service execution.
	 */
	@Override
	protected Result executeCore(Service service, ServiceMetadata serviceMetadata, Map<String, Object> configMap, Map<String, Object> reqParamsMap,
			DataControllerRequest request, DataControllerResponse response, Result result) throws ConnectorException {

		// Initialize all the parameters
		String dependent_tag = getFirstNonBlankFromSuppliers(
				() -> request.getParameter(DEPENDANT_TAG),
				() -> request.getParameter(DEPENDENT_TAG),
				() -> (String)configMap.get(DEPENDANT_TAG),
				() -> (String)configMap.get(DEPENDENT_TAG));

		// Same precedence as the tag: the request parameters in both spellings, then the config in
		// both spellings. The value is null when every source is blank.
		String dependent_value = getFirstNonBlankFromSuppliers(
				() -> request.getParameter(DEPENDANT_VALUE),
				() -> request.getParameter(DEPENDENT_VALUE),
				() -> (String)configMap.get(DEPENDANT_VALUE),
				() -> (String)configMap.get(DEPENDENT_VALUE));

		// Initialize loop-count
		int loopCount = (Integer) TypeConverter.toType((String)configMap.get(LOOP_COUNT), Integer.class, -1);
		// Overriding is allowed when the config key is absent, because true is passed as the
		// default.
		boolean allowOverriddingLoopCount = (Boolean) TypeConverter.toType((String) configMap.get(ALLOW_LOOP_COUNT_FROM_CLIENT), Boolean.class, true);
		// Set by either override path, so that the max-count check below applies only to counts
		// that did not come from the config.
		boolean loopCountWasOverridden = false;

		// A request-level loop_count replaces the config value. If it does not parse, the earlier
		// value stays, which is the config count or -1.
		String overrideValue = request.getParameter(LOOP_COUNT);
		try {
			if (allowOverriddingLoopCount && StringUtils.isNotBlank(overrideValue)) {
				loopCount = Integer.parseInt(overrideValue);
				loopCountWasOverridden = true;
				LOGGER.debug("Obtained the loop_count from request: {}", loopCount);
			}
		} catch (NumberFormatException e) {
			LOGGER.error("Invalid loop_count value in the request. Defaulting to value in servicedef");
		}

		// If the loop-count is not defined, check for dependent tag and value
		if (loopCount < 0 && (StringUtils.isBlank(dependent_tag) || StringUtils.isBlank(dependent_value))) {
			// A negative count means "loop until the tag matches", so a tag and a value are both
			// needed. For example, with no loop_count in the config and none in the request,
			// loopCount is -1, and a blank dependent_tag ends here. This check sees only request
			// and config values; input-map values are read after it.
			throw new ConnectorException(CONNECTOR_NAME, Opstatus.CONNECTOR_LOOPING_PARAMS_MISSING);
		}

		AppVersion appVersion = MiddlewareUtils.getAppVersionFromService(service);

		// Preprocessing receives reqParamsMap and may change it before the override keys below are
		// read. Its return value decides whether the child service runs at all.
		boolean executeService = PreProcessUtils.execute(service, configMap, reqParamsMap, request, response, result, appVersion, this);

		// Input-map values win over the request and config values. Removing the keys keeps them
		// from being flattened into child requests as ordinary parameters.
		overrideValue = getFirstNonBlankFromSuppliers(
				() -> removeIfFoundAndReturn(reqParamsMap, DEPENDANT_TAG),
				() -> removeIfFoundAndReturn(reqParamsMap, DEPENDENT_TAG));
		if (StringUtils.isNotBlank(overrideValue)) {
			dependent_tag = overrideValue;
			LOGGER.debug("Obtained the dependent_tag from input map: {}", dependent_tag);
		}

		overrideValue = getFirstNonBlankFromSuppliers(
				() -> removeIfFoundAndReturn(reqParamsMap, DEPENDANT_VALUE),
				() -> removeIfFoundAndReturn(reqParamsMap, DEPENDENT_VALUE));
		if (StringUtils.isNotBlank(overrideValue)) {
			dependent_value = overrideValue;
			LOGGER.debug("Obtained the dependent_value from input map: {}", dependent_value);
		}

		// The input-map loop_count is read last, so it wins over both the config and the request
		// value. A parse failure keeps the previous count.
		overrideValue = removeIfFoundAndReturn(reqParamsMap, LOOP_COUNT);
		try {
			if (allowOverriddingLoopCount && StringUtils.isNotBlank(overrideValue)) {
				loopCount = Integer.parseInt(overrideValue);
				loopCountWasOverridden = true;
				LOGGER.debug("Obtained the loop_count from input map: {}", loopCount);
			}
		} catch (NumberFormatException e) {
			LOGGER.error("Invalid loop_count value in the input map.");
		}

		// Only the exact, case-sensitive string "Concurrent" selects parallel execution. Anything
		// else, including a missing value, runs sequentially.
		String execType = getFirstNonBlankFromSuppliers(
				() -> (String)configMap.get(EXEC_TYPE),
				() -> "Sequential");
		LOGGER.debug("AppID: {} Looping Service ID : {}", serviceMetadata.getAppId(), service.getId());
		LOGGER.debug("Looping Connector exec_type = {}", execType);
		LOGGER.debug("Looping Connector loop_count = {}", loopCount);
		LOGGER.debug("Looping Connector dependent tag = {}", dependent_tag);
		LOGGER.debug("Looping Connector dependent value = {}", dependent_value);

		// Check max loop-count
		String maxLoopCount = (String) configMap.get(MAX_LOOP_COUNT_FROM_CLIENT);
		// The limit applies only to overridden counts and only when the config maximum is numeric.
		// For example, with max "10", an override of 25 fails, while a config loop_count of 25
		// with no override runs.
		if (loopCountWasOverridden && NumberUtils.isCreatable(maxLoopCount) && loopCount > Integer.parseInt(maxLoopCount)) {
			throw new ConnectorException(CONNECTOR_NAME, Opstatus.CONNECTOR_LOOPING_COUNT_GT_MAX);
		}

		// Get event observer ID
		String eventObserverID = MiddlewareUtils.getEventObserverID(request);

		// Service call
		List<Result> resultsList = null;
		// When preprocessing returns false, resultsList stays null. The incoming result then goes
		// straight to postprocessing.
		if (executeService) {
			if ("Concurrent".equals(execType)) {
				resultsList = concurrentServiceCall(service, serviceMetadata, request, response, reqParamsMap, loopCount);
			} else {
				resultsList = sequentialServiceCall(service, serviceMetadata, request, response, reqParamsMap, loopCount, dependent_tag, dependent_value);
			}
		}
		// Puts the observer ID captured before the iterations back onto the request.
		request.addRequestParam_("eventObserverID", eventObserverID);

		// The merged loop result replaces the incoming result only when iterations actually ran.
		if (resultsList != null) {
			result = unifyLoopResults(resultsList);
		}

		if (result != null) {
			result = PostProcessUtils.execute(service, configMap, reqParamsMap, result, request, response, appVersion, this);
		}
		return result;
	}

	@Override
	protected Map<String, Object> prepareInputMap(Service service, ServiceMetadata serviceMetadata, Map<String, Object> configMap, DataControllerRequest request)
			throws ConnectorException {
		// Separator precedence is the request, then the config, then a comma.
		String separator = getFirstNonBlankFromSuppliers(
				() -> request.getParameter(LOOP_SEPARATOR),
				() -> (String)configMap.get(LOOP_SEPARATOR),
				() -> ",");
		LOGGER.debug("Looping Connector loop_separator = {}", separator);

		Map<String, Object> reqParamsMap = new HashMap<>();
		// Control parameters are excluded, so they never reach the child requests. Every other
		// value is split with StringUtils.split, which treats the separator as a set of characters
		// and drops empty tokens: "a,b,,c" becomes ["a","b","c"]. A null value yields null, which
		// flattenRequestParams later skips.
		request.getParameterNames().forEachRemaining(paramName -> {
			if (!LOOP_SEPARATOR.equals(paramName) && !LOOP_COUNT.equals(paramName) &&
				!DEPENDANT_TAG.equals(paramName) && !DEPENDANT_VALUE.equals(paramName) &&
				!DEPENDENT_TAG.equals(paramName) && !DEPENDENT_VALUE.equals(paramName)) {
				String paramValues = request.getParameter(paramName);
				reqParamsMap.put(paramName, StringUtils.split(paramValues, separator));
			}
		});
		return reqParamsMap;
	}

	/**
	 * Unify all the results into a single result object.
	 *
	 * @param results 	:The results of all iterations
	 * @return 			:The unified result
	 */
	private static Result unifyLoopResults(List<Result> results) {
		// Each non-null result becomes one "LoopRecord" inside "LoopDataset", in list order,
		// carrying that result's datasets, records and params. An empty list produces success with
		// an empty dataset.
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

				// Opstatus is checked until the first failure only. For example, opstatuses 0, 0,
				// 8 mark the whole loop as failed, and all three records are still kept.
				if (allServicesSuccessful) {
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
	 * Concurrently execution of services
	 * @param parentService 			:The parent service
	 * @param parentServiceMetadata 	:The parent service metadata
	 * @param parentRequest 			:The parent Request Object
	 * @param response 					:The response
	 * @param reqParamsMap 				:Input parameters
	 * @param loopCount 				:loop-count
	 * @return 							:Returns the List of results
	 * @throws ConnectorException
	 */
	private List<Result> concurrentServiceCall(Service parentService, ServiceMetadata parentServiceMetadata, DataControllerRequest parentRequest, DataControllerResponse response, Map<String, Object> reqParamsMap,
			int loopCount) throws ConnectorException {

		//Initialize the Inputs from the configs
		if (loopCount < 0)
			throw new ConnectorException(CONNECTOR_NAME, Opstatus.CONNECTOR_LOOPING_INVALID_COUNT);

		// The child service ID comes from the "service" config param, and its app ID and API
		// version are resolved from that same param. Concurrent mode ignores the stop tag and
		// value, so it needs a fixed count; a count of 0 creates no tasks.
		ConfigParam param = parentService.getServiceConfig().getConfigParam(SERVICE);
		String inlineServiceId = param.getValue();
		String inlineAppId = getAppId(parentServiceMetadata, param);
		String inlineAPIVersion = getAppVersion(parentServiceMetadata, param, inlineAppId);
		AppVersion inlineAppVersion = new AppVersion(inlineAppId, inlineAPIVersion);
		Service loopingService = getChildService(parentServiceMetadata, inlineAppVersion, inlineServiceId);

		List<LoopingConnectorServiceTask> serviceTasksList = new ArrayList<>();
		List<Result> resultsList = new ArrayList<>();

		for (int i = 0; i < loopCount; i++) {
			// Every task gets its own cloned request and cloned response, so parameters added for
			// one iteration do not leak into another.
			DataControllerRequest loopRequest = parentRequest.clone();
			flattenRequestParams(loopRequest, reqParamsMap, i);
			MiddlewareUtils.updateCurrentServiceData(loopRequest, inlineAppId, inlineAPIVersion, loopingService.getId());

			// The iteration index i is passed as the task's loopCount.
			serviceTasksList.add(new LoopingConnectorServiceTask(loopingService, loopRequest, response.clone(), i, parentService.getId()));
		}

		//Execute the tasks
		runTasks(parentService.getId(), serviceTasksList, resultsList);

		return resultsList;
	}

	/**
	 * sequentialServiceCall to execute the collection of Services
	 * @param parentService 			: The service
	 * @param parentServiceMetadata 	:Service Metadata
	 * @param parentRequest				:Request Object
	 * @param response 					:The response
	 * @param reqParamsMap 				:Request Params
	 * @param loopCount 				:Loop-count
	 * @param dependent_tag 			:Specifies the parameter using which the termination condition can be validated
	 * @param dependent_value 			:Specifies the value using which the termination condition can be validated
	 * @return 							: Returns the list of results
	 * @throws ConnectorException
	 */
	private List<Result> sequentialServiceCall(Service parentService, ServiceMetadata parentServiceMetadata, DataControllerRequest parentRequest, DataControllerResponse response, Map<String, Object> reqParamsMap,
			int loopCount, String dependent_tag, String dependent_value) throws ConnectorException {

		// Used only for the total-duration debug log at the end.
		long startTime = System.currentTimeMillis();

		ConfigParam param = parentService.getServiceConfig().getConfigParam(SERVICE);
		String inlineServiceId = param.getValue();
		String inlineAppId = getAppId(parentServiceMetadata, param);
		String inlineAPIVersion = getAppVersion(parentServiceMetadata, param, inlineAppId);
		AppVersion inlineAppVersion = new AppVersion(inlineAppId, inlineAPIVersion);
		Service loopingService = getChildService(parentServiceMetadata, inlineAppVersion, inlineServiceId);

		List<Result> resultsList = new ArrayList<>();

		// With a negative count there is no upper bound. The loop continues until a result matches
		// the stop tag and value, or until an exception propagates.
		for (int i = 0; loopCount < 0 || i < loopCount; i++) {
			LOGGER.debug("START: LOOP COUNT: {}", i);

			DataControllerRequest loopRequest = parentRequest.clone();
			flattenRequestParams(loopRequest, reqParamsMap, i);
			MiddlewareUtils.updateCurrentServiceData(loopRequest, inlineAppId, inlineAPIVersion, inlineServiceId);

			// The request's metrics bean is swapped for a clone set up for the child service; the
			// original is put back in the finally block.
			String timerName = prepareTimerName(loopingService, loopRequest);
			MetricsBean originalMetricsBean = getOriginalMetricsBeanAndPrepareClone(loopRequest, 
					parentRequest.getParameter("current_appID"), loopingService.getId(), parentRequest.getParameter("curent_apiVersion"), timerName);
			Map<String, String> additionalTimerInfo = prepareTimerInfo(loopingService, parentRequest, originalMetricsBean.getServiceName());

			Result result = null;
			FabricTimer childServiceTimer = FabricTimer.startNew(FabricTimerCategory.SERVICE, timerName, null, additionalTimerInfo);
			try (MWMetricsTimer orchServiceBackendRequestTimer = MonitoringUtils.createMetricsTimer(parentRequest, FabricTimerCategory.BACKEND_REQUEST, 
					"serviceTimeInMillis")) {
				String eventServiceID = prepareServiceID(loopingService, i);
				try {
					// An observer is registered for this iteration under a per-iteration service
					// ID. Events collected during the call are then passed on to all observers
					// before the observer is unregistered.
					ConnectorObserver invokingConnectorObserver = new ConnectorObserver();
					invokingConnectorObserver.setServiceID(eventServiceID);
					registerObserverToInvokingService(invokingConnectorObserver, loopingService.getServiceType(), parentRequest);
					loopRequest.addRequestParam_("eventObserverID", eventServiceID);
					LOGGER.debug("Registered observer. Invoking service.");
					result = getServiceDelegate().execute(loopingService, loopRequest, response);
					updateEventsForAllObservers(parentRequest, loopingService, result, getObservers(), invokingConnectorObserver.getEvents(), i, parentService.getId());
					unregisterObserverToInvokingService(invokingConnectorObserver, loopingService.getServiceType());
				} catch (Exception ex) {
					childServiceTimer.markAsError();
					// A result stored under "ResultOnException" during the failed call takes
					// precedence over the exception. The attribute is cleared afterwards so that
					// it is not reused.
					result = (Result) loopRequest.getAttribute("ResultOnException");
					if (result == null) {
						// Exceptions that are not ProcessorExceptions abort the whole loop with a
						// data-provider error.
						if (!(ex instanceof ProcessorException)) {
							throw new ConnectorException(CONNECTOR_NAME, ex, Opstatus.CONNECTOR_DATA_PROVIDER_ERROR, ex.getMessage());
						}
						ProcessorException pe = (ProcessorException) ex;
						// A 429 response becomes a throttled result carrying the message and
						// status, so the loop continues. Any other ProcessorException is rethrown
						// with its own opstatus and HTTP code.
						if (((ProcessorException)ex).getHttpStatusCode() == 429) {
							result = new Result();
							result.addErrMsgParam(pe.getMessage());
							result.addOpstatusParam(Opstatus.MW_THROTTLED.getCode());
							result.addHttpStatusCodeParam(pe.getHttpStatusCode());
						} else
							throw new ConnectorException(CONNECTOR_NAME, pe.getOpstatusCode(), pe.getMessage(), pe.getHttpStatusCode(), ex);
					} else {
						loopRequest.setAttribute("ResultOnException", null);
					}
				}
			} finally {
				// Runs on success and failure alike, so the timer is closed and child metrics are
				// pushed for every iteration.
				MonitoringUtils.closeTimerAndUpdateInternalDurationManually(childServiceTimer, MonitoringUtils.getMetricsBeanFromRequest(loopRequest), timerName);
				MetricsUtils.pushMetricsForChildServices(loopRequest, MiddlewareUtils.getServiceMetadata(loopingService), childServiceTimer.getElapsedTimeInMilliseconds(), additionalTimerInfo.get(MonitoringProperties.SERVICE_CATEGORY.getName()));
				loopRequest.setAttribute("metricsBean", originalMetricsBean);
			}

			// Null results are skipped and do not count as failures when results are merged.
			if (result != null) {
				LOGGER.debug("Adding the result to the arraylist of results for iteration: {}", i);
				resultsList.add(result);
			}

			// The stop check runs after the result is added, so the matching iteration is
			// included. For example, with tag "hasMore" and value "false", if iteration 3 returns
			// hasMore=false, results 0–3 are kept. The comparison is exact string equality.
			if (result != null && !StringUtils.isBlank(dependent_tag)) {
				if (dependent_value != null && dependent_value.equals(result.getParamValueByName(dependent_tag))) {
					LOGGER.debug("Breaking from the loop as dependent_tag :{} and dependent_value {} have matched.", dependent_tag, dependent_value);
					break;
				}
			}
		}
		LOGGER.debug("Completed execution of services. Time taken = {}ms", System.currentTimeMillis() - startTime);
		return resultsList;
	}

	/**
	 * Gives each parameter the token at the iteration index. When the array is shorter, the last
	 * token is used, and an empty array gives an empty string. For example, ids ["a","b"] at i=3
	 * gives "b". Entries that are not String[], including null values, are skipped.
	 */
	private static void flattenRequestParams(DataControllerRequest loopRequest, Map<String, Object> reqParamsMap, int i) {
		// Set the parameter for each service
		for (Map.Entry<String, Object> reqParam : reqParamsMap.entrySet()) {
			if (!(reqParam.getValue() instanceof String[])) {
				continue;
			}

			String[] values = (String[]) reqParam.getValue();
			String valueToAdd = "";
			if (values.length > i) {
				valueToAdd = values[i];
			} else if (values.length > 0) {
				valueToAdd = values[values.length-1];
			}
			loopRequest.addRequestParam_(reqParam.getKey(), valueToAdd);
		}

		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("Executing the service in iteration: {}", i);
			LoopingConnectorHandler.logRequestParamsOfService(loopRequest, i, LOGGER);
		}
	}

	/**
	 * Utility method to get the first non-blank string from a collection of methods that provide strings.
	 * This will lazily evaluate.
	 *
	 * @param suppliers - Any method that returns a string
	 * @return The first non-blank string returned by the suppliers if exists, else null
	 */
	@SafeVarargs
	private static String getFirstNonBlankFromSuppliers(Supplier<String> ... suppliers) {
		String value;
		for (Supplier<String> supplier : suppliers) {
			value = supplier.get();
			if (StringUtils.isNotBlank(value))
				return value;
		}
		return null;
	}

	/**
	 * Utility method for removing given key from the map while fetching the value for the key.
	 *
	 * @param map - Map with string as key and value as Object
	 * @param key - The key for Map
	 * @return Null if key doesn't exist in the passed map or value is null else toString of value
	 */
	private static String removeIfFoundAndReturn(Map<String, Object> map, String key) {
		// The entry is removed whether or not its value is null. A non-null value is turned into
		// text with String.valueOf.
		Object value = map.remove(key);
		return value != null ? String.valueOf(value) : null;
	}

	/**
	 * Task for loopingConnector service call.
	 */
	private class LoopingConnectorServiceTask extends AbstractCompositeConnector.AbstractServiceTask {
		/**
		 * Holds the iteration index of this task, not the total number of iterations.
		 */
		private final int loopCount;

		public LoopingConnectorServiceTask(Service service, DataControllerRequest request, DataControllerResponse response, int loopCount, String parentServiceID) {
			super(service, request, response, parentServiceID);
			this.loopCount = loopCount;
		}

		@Override
		public Result call() {
			// Delegates to the base class with the connector name and this task's iteration index.
			return invokeServiceTask(CONNECTOR_NAME, loopCount);
		}
	}
}
