/*
 * Runs one inline service several times and merges what each run returns into a single result.
 * execute reads the loop settings from the service config, lets request parameters and then the
 * pre-processed input map override them, and resolves the inline service from the first "service"
 * config entry. It then hands off to sequentialServiceCall or concurrentServiceCall. Each run
 * receives the i-th piece of every request parameter after that parameter is split by the
 * separator. Sequential runs can stop early on a dependant tag/value match, while concurrent runs
 * go through ServiceTask objects on a ServiceThreadPooler. unifyLoopResults wraps every result
 * into one dataset, and post-processing runs on that merged result.
 */
package com.solvavo.middleware.connectors;

import com.wellato.mobilefabric.timer.FabricTimer;
import com.wellato.mobilefabric.timer.FabricTimerCategory;
import com.solvavo.commons.vo.AppVersion;
import com.solvavo.middleware.common.CSRIssueLogger;
import com.solvavo.middleware.connectors.postprocessor.PostProcessUtils;
import com.solvavo.middleware.connectors.preprocessor.PreProcessUtils;
import com.solvavo.middleware.connectors.utility.LoopingConnectorHandler;
import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.controller.DataControllerResponse;
import com.solvavo.middleware.dataobject.Dataset;
import com.solvavo.middleware.dataobject.Param;
import com.solvavo.middleware.dataobject.Record;
import com.solvavo.middleware.dataobject.Result;
import com.solvavo.middleware.exceptions.ConnectorException;
import com.solvavo.middleware.exceptions.ConnectorInitializationException;
import com.solvavo.middleware.exceptions.ProcessorException;
import com.solvavo.middleware.metrics.MWMetricsTimer;
import com.solvavo.middleware.metrics.MetricsBean;
import com.solvavo.middleware.monitoring.MonitoringUtils;
import com.solvavo.middleware.registry.impl.ApplicationMetadata;
import com.solvavo.middleware.registry.impl.ServiceMetadata;
import com.solvavo.middleware.registry.vo.ConfigParam;
import com.solvavo.middleware.registry.vo.Service;
import com.solvavo.middleware.session.Session;
import com.solvavo.middleware.throttle.ThrottleUtil;
import com.solvavo.middleware.utilities.MiddlewareUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.concurrent.Callable;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.log4j.Logger;
import org.apache.log4j.NDC;

public class LoopingConnector extends AbstractCompositeConnector {

	/**
	 * Both spellings, "dependant" and "dependent", are supported for the tag and the value; each
	 * lookup tries the "dependant" key first and falls back to "dependent" only when the first is
	 * blank.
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
	 * The allow flag decides whether the request or the input map may replace the configured
	 * loop_count. The max value caps only such replaced counts, never the configured one.
	 */
	private static final String ALLOW_LOOP_COUNT_FROM_CLIENT = "allow_loop_count_from_client";
	private static final String MAX_LOOP_COUNT_FROM_CLIENT = "max_loop_count_from_client";

	private static final String INT_CONST = "int";
	private static final String HTTP_STATUS_CODE = "httpStatusCode";
	private static final String STRING_CONST = "string";
	private static final String ERR_MSG = "errmsg";

	private static final Logger LOGGER = Logger.getLogger(LoopingConnector.class);

	@Override
	public Result execute(Service service, DataControllerRequest request, DataControllerResponse response)
			throws ConnectorInitializationException, ConnectorException {
		LOGGER.debug("------ LoopingConnector Service Called ----- ");

		// Input representation
		// Service Configuration Setting
		// exec_type = Sequential | Concurrent
		// loop_count = %d (valid positive number)
		// loop_separator = %s | , (this is the default value) this will split
		// mar,habana and will convert it into 2 values
		// dependent_tag = %s
		// dependent_value = %s

		// Handled sequential and concurrent execution types

		ServiceMetadata serviceMetadata = MiddlewareUtils.getServiceMetadata(service);
		// Runs before any config parsing or inline service lookup.
		ThrottleUtil.checkThrottled(serviceMetadata, request);
		String appID = serviceMetadata.getAppId();

		Map<String, Object> configMap = MiddlewareUtils.populateConfigMap(service, serviceMetadata);

		// Set the default execution type to the be sequential
		String execType = "Sequential";
		String separator = ",";
		// A value of -1 means there is no fixed count. Such a call must supply a dependant tag and
		// value (checked further down), and a sequential loop then runs until they match.
		int loopCount = -1;

		boolean allowLoopCount = true;
		boolean overrideLoopCount = false;

		if (configMap.containsKey(EXEC_TYPE)) {
			execType = (String) configMap.get(EXEC_TYPE);
		}

		if (configMap.containsKey(LOOP_SEPARATOR)) {
			separator = (String) configMap.get(LOOP_SEPARATOR);
		}

		// An unparsable configured loop_count, for example "abc", is only logged and leaves the
		// count at -1.
		String loopCountConfig = (String) configMap.get(LOOP_COUNT);
		if (StringUtils.isNotBlank(loopCountConfig)) {
			try {
				loopCount = Integer.parseInt(loopCountConfig);
			} catch (NumberFormatException e) {
				LOGGER.error("The loopCount value provided is invalid.", e);
			}
		}

		String allowLoopCountConfig = (String) configMap.get(ALLOW_LOOP_COUNT_FROM_CLIENT);
		if (StringUtils.isNotBlank(allowLoopCountConfig)) {
			allowLoopCount = BooleanUtils.toBoolean(allowLoopCountConfig);
		}

		// Kept as a string and applied only when it is numeric, in the max-count check before
		// dispatch.
		String maxLoopCount = (String) configMap.get(MAX_LOOP_COUNT_FROM_CLIENT);
		// For backward compatibility, dependent_tag/dependent_value are also
		// accepted
		String dependantTag = (String) configMap.get(DEPENDANT_TAG);
		if (StringUtils.isBlank(dependantTag)) {
			dependantTag = (String) configMap.get(DEPENDENT_TAG);
		}

		String dependantValue = (String) configMap.get(DEPENDANT_VALUE);
		if (StringUtils.isBlank(dependantValue)) {
			dependantValue = (String) configMap.get(DEPENDENT_VALUE);
		}

		// Read the service config parameters to resolve the inline looping
		// service; only the first "service" entry is used.
		Service loopingService = null;
		// Only the first config entry named "service" is used, because of the break. Its appid and
		// apiVersion default to the outer app id and that app's runtime version. The
		// current-service data is written to the request before the lookup happens. If no such
		// entry exists, loopingService stays null and is passed on as null.
		List<ConfigParam> cparams = service.getServiceConfig().getServiceConfig();
		if (cparams != null) {
			for (ConfigParam param : cparams) {
				String paramName = param.getName();
				if (SERVICE.equals(paramName)) {
					// Add the serviceID to the request to populate at the time
					// of pre-processing.
					String inlineServiceId = param.getValue();
					String inlineAppId = StringUtils.isNotBlank(param.getAppid()) ? param.getAppid() : appID;
					String inlineAPIVersion = StringUtils.isNotBlank(param.getApiVersion()) ? param.getApiVersion()
							: MiddlewareUtils.getRuntimeVersion(serviceMetadata.getAppMetadata().getAppCache(),
									inlineAppId);
					MiddlewareUtils.updateCurrentServiceData(request, inlineAppId, inlineAPIVersion, inlineServiceId);
					// Get the serviceDef from the registry
					try {
						AppVersion inlineAppVersion = new AppVersion(inlineAppId, inlineAPIVersion);
						ApplicationMetadata appMetadata = (ApplicationMetadata) serviceMetadata.getAppMetadata()
								.getAppCache().getAppMetadata(inlineAppVersion);

						if (appMetadata == null) {
							LOGGER.error("Application does not exist for the inline appId : " + inlineAppId);
							throw new ConnectorException("LoopingConnector", "1582",
									"Not able to lookup service " + inlineServiceId);
						}
						ServiceMetadata inlineServiceMetadata = appMetadata.getServiceMetadata(inlineServiceId);
						if (inlineServiceMetadata == null) {
							LOGGER.error("Service does not exist for the inline serviceId : " + inlineServiceId);
							throw new ConnectorException("LoopingConnector", "1582",
									"Not able to lookup service " + inlineServiceId);
						}
						loopingService = inlineServiceMetadata.getService();
					} catch (Exception ex) {
						MiddlewareUtils.maskTrace("MW1582: Not able to lookup service with svcID:" + inlineAPIVersion,
								ex);
						throw new ConnectorException("LoopingConnector", "1582", "Not able to lookup service", ex);
					}
					break;
				}
			}
		}
		// Request values now override the configured ones; a separator given in the request
		// replaces the configured one only when it is non-blank.
		String requestValue = null;
		requestValue = request.getParameter(LOOP_SEPARATOR);
		if (StringUtils.isNotBlank(requestValue)) {
			separator = requestValue;
			LOGGER.debug("Obtained the loop_separator from request : " + separator);
		} else
			LOGGER.debug(
					"Request parameter loop_separator is missing. Defaulting to value present in service-definition file");

		// Accept both spellings: "dependant" and "dependent"
		requestValue = request.getParameter(DEPENDANT_TAG);
		if (StringUtils.isBlank(requestValue)) {
			requestValue = request.getParameter(DEPENDENT_TAG);
		}

		if (requestValue != null && requestValue.length() != 0) {
			dependantTag = requestValue;
			LOGGER.debug("Obtained the dependant_tag from request : " + dependantTag);
		}
		// Accept both spellings: "dependant" and "dependent"
		requestValue = request.getParameter(DEPENDANT_VALUE);
		if (StringUtils.isBlank(requestValue)) {
			requestValue = request.getParameter(DEPENDENT_VALUE);
		}
		// A dependant value from the request is taken only when a dependant tag is already known
		// from either config or request.
		if (StringUtils.isNotBlank(dependantTag) && StringUtils.isNotBlank(requestValue)) {
			dependantValue = requestValue;
			LOGGER.debug("Obtained the dependant_value from request : " + dependantValue);
		}

		// A loop_count that is not allowed, or that fails to parse, leaves the configured count in
		// place. On a parse failure overrideLoopCount stays false, because the exception is thrown
		// before that assignment.
		requestValue = request.getParameter(LOOP_COUNT);
		try {
			if (allowLoopCount && StringUtils.isNotBlank(requestValue)) {
				loopCount = Integer.parseInt(requestValue);
				overrideLoopCount = true;
				LOGGER.debug("Obtained the loop_count from request : " + loopCount);
			} else {
				LOGGER.info("loop_count is not allowed from request, will be used from servicedef : " + loopCount);
			}
		} catch (Exception e) {
			LOGGER.error("Request parameter loop_count not found in the request. Defaulting to value in servicedef ",
					e);
		}
		// The call needs either a non-negative count or both a tag and a value. This check runs
		// before the input-map overrides below, so a count supplied by pre-processing cannot
		// satisfy it.
		if (loopCount < 0 && (dependantTag == null || dependantTag.length() == 0 || dependantValue == null
				|| dependantValue.length() == 0))
			throw new ConnectorException("loopingConnector", "6003",
					"Mandatory request parameter loop_count or dependant_tag/dependant_value not found in the request");

		String[] paramBuff = null;
		String paramName = null;
		// Every parameter except the loop ones becomes a String[] of its parts. With separator
		// ",", "a,b,c" becomes ["a","b","c"]. StringUtils.split treats the separator as a set of
		// characters and drops empty tokens, so "a,,b" becomes ["a","b"].
		Iterator<String> itr = request.getParameterNames();
		HashMap<String, Object> reqParamsMap = new HashMap<>();

		// Split each request parameter by the separator, leaving out the loop
		// parameters so they are not passed to the looped service
		while (itr.hasNext()) {
			paramName = itr.next();

			// Skip the loop specific parameters
			if (LOOP_SEPARATOR.equals(paramName) || LOOP_COUNT.equals(paramName) || DEPENDANT_TAG.equals(paramName)
					|| DEPENDANT_VALUE.equals(paramName) || DEPENDENT_TAG.equals(paramName)
					|| DEPENDENT_VALUE.equals(paramName)) {
				continue;
			}

			String paramValues = request.getParameter(paramName);
			paramBuff = StringUtils.split(paramValues, separator);

			reqParamsMap.put(paramName, paramBuff);
		}

		// PreProcessUtils.execute
		Result result = null;
		AppVersion appVersion = MiddlewareUtils.getAppVersionFromService(service);
		// Pre-processing receives the split map and may change it, and result is still null at
		// this point. When it returns false no run happens, resultsList stays empty, and the
		// merged result reports opstatus 0 with an empty dataset.
		boolean executeService = PreProcessUtils.execute(configMap, reqParamsMap, request, response, result,
				appVersion);

		// Accept both spellings: "dependant" and "dependent"
		requestValue = reqParamsMap.get(DEPENDANT_TAG) instanceof String ? (String) reqParamsMap.remove(DEPENDANT_TAG)
				: null;
		if (StringUtils.isBlank(requestValue)) {
			requestValue = reqParamsMap.get(DEPENDENT_TAG) instanceof String
					? (String) reqParamsMap.remove(DEPENDENT_TAG) : null;
		}
		if (requestValue != null && requestValue.length() != 0) {
			dependantTag = requestValue;
			LOGGER.debug("Obtained the dependant_tag from input map: " + dependantTag);
		}

		// Accept both spellings: "dependant" and "dependent"
		requestValue = reqParamsMap.get(DEPENDANT_VALUE) instanceof String ? (String) reqParamsMap.remove(DEPENDANT_VALUE)
				: null;
		if (StringUtils.isBlank(requestValue)) {
			requestValue = reqParamsMap.get(DEPENDENT_VALUE) instanceof String
					? (String) reqParamsMap.remove(DEPENDENT_VALUE) : null;
		}
		if (dependantTag != null && dependantTag.length() != 0 && requestValue != null && requestValue.length() != 0) {
			dependantValue = requestValue;
			LOGGER.debug("Obtained the dependant_value from input map : " + dependantValue);
		}
		// loop_count is removed from the map whether or not client counts are allowed.
		// NumberUtils.isNumber accepts "2.5", which then fails Integer.parseInt; that failure is
		// logged and the earlier count is kept.
		Object loopCountValue = reqParamsMap.remove(LOOP_COUNT);
		requestValue = loopCountValue != null ? String.valueOf(loopCountValue) : null;
		try {
			if (allowLoopCount && NumberUtils.isNumber(requestValue)) {
				loopCount = Integer.parseInt(requestValue);
				overrideLoopCount = true;
				LOGGER.debug("Obtained the loop_count from input map : " + loopCount);
			}
		} catch (Exception e) {
			LOGGER.error("Error parsing the loop_count found in the input map.", e);
		}

		LOGGER.debug(" AppID: " + appID + " Looping Service ID : " +  service.getId());
		// Print the looping configuration in effect
		LOGGER.debug("Looping Connector exec_type = " + execType);
		LOGGER.debug("Looping Connector loop_count = " + loopCount);
		LOGGER.debug("Looping Connector loop_separator = " + separator);
		LOGGER.debug("Looping Connector dependent tag = " + dependantTag);
		LOGGER.debug("Looping Connector dependent value = " + dependantValue);

		// check if loop count is greater than max defined loop count
		if (allowLoopCount &&  overrideLoopCount && NumberUtils.isNumber(maxLoopCount) && loopCount > Integer.parseInt(maxLoopCount))
			throw new ConnectorException("loopingConnector", "6006",
					"Loop count in request is greater than the maximum allowed loop count");

		List<Result> resultsList = new ArrayList<>();

		// Measure the service call time
		long startTime = System.currentTimeMillis();

		// Only the exact, case-sensitive string "Concurrent" selects concurrent runs; any other
		// exec_type runs sequentially.
		if (executeService) {
			if ("Concurrent".equals(execType)) {
				resultsList = concurrentServiceCall(loopCount, reqParamsMap, request, response, loopingService);
			} else {
				resultsList = sequentialServiceCall(loopCount, dependantTag, dependantValue, reqParamsMap, request,
						response, loopingService);
			}
		}

		// Calculating Total Service Time
		long endTime = System.currentTimeMillis();

		long totalServiceTime = 0;

		// Per-run times are read from the original HTTP request's "serviceTimesTable" under
		// "<serviceId>_serviceTimeInMillis" as a comma-separated list. For "120,80,200",
		// concurrent mode takes the longest time (200) and sequential mode takes the sum (400).
		// Non-numeric entries are skipped.
		if (request.getOriginalRequest() != null) {
			HttpServletRequest originalRequest = (HttpServletRequest) request.getOriginalRequest();
			Hashtable<String, String> serviceTimesTable = (Hashtable) originalRequest.getAttribute("serviceTimesTable");
			
			String serviceTime = serviceTimesTable != null ? serviceTimesTable.get(service.getId()+"_"+"serviceTimeInMillis") : null;
			LOGGER.info("LoopingConnector|" +service.getId()+"|"+ execType +"|Service Times Table=="+ serviceTimesTable);
			
			if(serviceTime!=null && StringUtils.isNotBlank(serviceTime)){
				String[] serviceTimes = serviceTime.split(",");
				for (String s : serviceTimes) {
					if(StringUtils.isNumeric(s)) {
						long sTime = Long.parseLong(s);
						if ("Concurrent".equals(execType)) {
							if(sTime>totalServiceTime) {
								totalServiceTime = sTime;
							}
						} else {
							totalServiceTime += sTime;
						}
					} else {
							// Skip non-numeric entries
							LOGGER.error("LoopingConnector|"+service.getId()+"|Service Time["+s+"] is Not a Number");
					}
				}
			}
		}

		// If no usable times were found, wall-clock time is used instead. The total is only
		// logged.
		if (totalServiceTime == 0) {
			totalServiceTime = endTime - startTime;
		}
		LOGGER.debug("-----------------------END<Total Time:" + (endTime - startTime) + ", Total Service Time:"
				+ totalServiceTime + ">END----------------------");


		// unifyLoopResults always returns a new Result, so post-processing always runs after it.
		result = unifyLoopResults(resultsList);

		// PostProcessUtils.execute
		if (result != null)
			result = PostProcessUtils.execute(configMap, result, request, response, appVersion);

		return result;
	}

	/**
	 * Each non-null result becomes one "LoopRecord" in the "LoopDataset", carrying its datasets,
	 * records and params. Null entries are skipped but still count toward results.size(), so any
	 * null result makes the merged status fail.
	 */
	private Result unifyLoopResults(List<Result> results) {
		Result finalResult = new Result();
		LOGGER.debug("Total no. of results : " + results.size());

		Result result = null;
		Dataset dset = new Dataset();
		dset.setId("LoopDataset");
		int successfulServices = 0;
		for (int i = 0; i < results.size(); i++) {
			result = (Result) results.get(i);
			if (result != null) {
				Record record = new Record();
				record.setId("LoopRecord");
				record.addAllDatasets(result.getAllDatasets());
				record.addAllRecords(result.getAllRecords());
				record.addAllParams(result.getAllParams());
				for (Param param : result.getAllParams()) {
					if ("opstatus".equals(param.getName()) && "0".equals(param.getValue()))
						successfulServices++;
				}
				dset.addRecord(record);
			}
		}
		// Success requires every result to carry opstatus "0". For example, three results with two
		// successes give the failed status from the handler, while zero results give opstatus 0.
		if (successfulServices < results.size()) {
			LoopingConnectorHandler.addFailedopstatusForLoopingService(finalResult);
		} else {
			finalResult.addParam(new Param("opstatus", "0", "int"));
		}

		finalResult.addDataset(dset);
		return finalResult;
	}

	/**
	 * A concurrent run has no early stop, so a negative count is rejected with 6004. A count of 0
	 * creates no tasks and returns an empty list. Each task gets its own clone of the request and
	 * response and a copy of the caller's NDC stack.
	 */
	private List<Result> concurrentServiceCall(int loopCount, HashMap<String, Object> reqParamsMap,
			DataControllerRequest request, DataControllerResponse response, Service srvc)
			throws ConnectorException {
		if (loopCount < 0) {
			throw new ConnectorException("loopingConnector", "6004",
					"Invalid loop count while execution type is concurrent");
		}

		int i = 0;
		List<ServiceTask> serviceTasksList = new ArrayList<>();
		List<Result> resultsList = new ArrayList<>();

		Iterator<String> itr = null;
		DataControllerRequest loopRequest = null;

		for (i = 0; i < loopCount; i++) {
			loopRequest = request.clone();
			itr = reqParamsMap.keySet().iterator();
			if (itr != null) {
				String key = "";
				String[] val = null;
				while (itr.hasNext()) {
					key = (String) itr.next();
					if (!(reqParamsMap.get(key) instanceof String[]))
						continue;

					// Use the i-th split value, or the last one when there are fewer values
					val = (String[]) (String[]) reqParamsMap.get(key);
					// The run index picks the value. For example, ["x","y"] with three runs gives
					// x, y, y. An empty array gives "".
					if (val.length > i)
						loopRequest.addRequestParam_(key, val[i]);
					else if (val.length == 0)
						loopRequest.addRequestParam_(key, "");
					else {
						int size = val.length;
						loopRequest.addRequestParam_(key, val[size - 1]);
					}
				}
				ServiceTask stask = new ServiceTask();
				stask.setServiceExecInfo(srvc, loopRequest, response.clone(), NDC.cloneStack());
				serviceTasksList.add(stask);
				stask = null;
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug("Adding the service to the stasks for iteration :" + i);
					LoopingConnectorHandler.logRequestParamsOfService(loopRequest, i, LOGGER);
				}

			}
		}

		if (serviceTasksList.size() > 0) {
			// A pool is built per call from the task count and shut down in finally, even when
			// runTasks fails. Any failure from runTasks becomes error 6005.
			ServiceThreadPooler stp = new ServiceThreadPooler(serviceTasksList.size(), 10);
			try {
				stp.runTasks(serviceTasksList, resultsList);
			} catch (Exception e) {
				MiddlewareUtils.maskTrace("Unable to execute the services parallely", e);
				throw new ConnectorException("loopingConnector", "6005", "Unable to execute services parallely.", e);
			} finally {
				if (stp != null) {
					stp.shutDown();
				}
				stp = null;
			}
		}
		return resultsList;
	}

	/**
	 * With a negative count the loop condition is always true, so only a dependant match or a
	 * thrown exception ends the loop. Once i passes the split length, the last value of each
	 * parameter is reused.
	 */
	private List<Result> sequentialServiceCall(int loopCount, String dependantTag, String dependantValue,
			HashMap<String, Object> reqParamsMap, DataControllerRequest request, DataControllerResponse response,
			Service srvc) throws ConnectorException {
		List<Result> resultsList = new ArrayList<>();
		Iterator<String> itr = null;
		DataControllerRequest loopRequest = null;
		Result result = null;
		FabricTimer childServiceTimer;
		for (int i = 0; loopCount < 0 || i < loopCount; i++) {
			LOGGER.debug("-----------------------START<LOOP COUNT: " + i + ">START----------------------");
			loopRequest = request.clone();
			itr = reqParamsMap.keySet().iterator();
			if (itr != null) {
				String key = "";
				String[] val = null;
				while (itr.hasNext()) {
					key = (String) itr.next();
					if (!(reqParamsMap.get(key) instanceof String[]))
						continue;

					// Use the i-th split value, or the last one when there are fewer values
					val = (String[]) (String[]) reqParamsMap.get(key);
					// The value is picked the same way as in concurrentServiceCall: the i-th
					// value, or the last one when there are fewer values, or "" for an empty
					// array.
					if (val.length > i)
						loopRequest.addRequestParam_(key, val[i]);
					else if (val.length == 0)
						loopRequest.addRequestParam_(key, "");
					else {
						int size = val.length;
						loopRequest.addRequestParam_(key, val[size - 1]);
					}
				}
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug("Executing the service in iteration :" + i);
					LoopingConnectorHandler.logRequestParamsOfService(loopRequest, i, LOGGER);
				}
			}

			// Each run gets its own timer and a cloned metrics bean on its request. The original
			// bean is put back on that request in finally, and the child timer is closed there
			// even on failure.
			String timerName = prepareTimerName(srvc, loopRequest);
			MetricsBean originalMetricsBean = getOriginalMetricsBeanAndPrepareClone(loopRequest, srvc.getId(), timerName);
			Map<String, String> additionalTimerInfo = prepareTimerInfo(srvc, request,
					originalMetricsBean.getServiceName());

			result = null;
			childServiceTimer =  FabricTimer.startNew(FabricTimerCategory.SERVICE, timerName, null, additionalTimerInfo);
			// The try-with-resources closes this backend timer on the outer request after every
			// run, including runs that throw.
			try (MWMetricsTimer orchServiceBackendRequestTimer = new MWMetricsTimer(request, FabricTimerCategory.BACKEND_REQUEST, "serviceTimeInMillis")) {
				try {
					result = getServiceDelegate().execute(srvc, loopRequest, response);
				} catch (Exception ex) {
					childServiceTimer.markAsError();
					// A result left under "ResultOnException" on the run's request is used in
					// place of the exception, and the attribute is then cleared.
					result = (Result) loopRequest.getAttribute("ResultOnException");
					if (result == null) {
						if (ex instanceof ProcessorException) {
							ProcessorException pe = (ProcessorException) ex;
							// A 429 ProcessorException becomes a result with errmsg, opstatus
							// 14049 and httpStatusCode 429, and the loop goes on. Any other
							// failure throws, which ends the whole loop and drops the results
							// gathered so far.
							if (((ProcessorException) ex).getHttpStatusCode() == 429) {
								// Throttled: report as a result instead of failing the loop
								result = new Result();
								result.addParam(new Param(ERR_MSG, pe.getMessage(), STRING_CONST));
								result.addParam(new Param("opstatus", "14049", INT_CONST));
								result.addParam(new Param(HTTP_STATUS_CODE, pe.getHttpStatusCode() + "", INT_CONST));
							} else
								throw new ConnectorException("loopingConnector", pe.getErrorCode(),
										pe.getHttpStatusCode(), pe.getMessage(), ex);
						} else {
							LOGGER.error("Unable to instantiate the connector class ");
							throw new ConnectorException("loopingConnector", "6004",
									"Unable to instantiate the connector class", ex);
						}
					} else {
						loopRequest.setAttribute("ResultOnException", null);
					}
				}
			} finally {
				MonitoringUtils.closeTimerAndUpdateInternalDurationManually(childServiceTimer, MonitoringUtils.getMetricsBeanFromRequest(loopRequest), timerName);
				loopRequest.setAttribute("metricsBean", originalMetricsBean);
			}
			// A null result is not added and cannot stop the loop.
			if (result != null) {
				LOGGER.debug("Adding the result to the arraylist of results for iteration :" + i);
				resultsList.add(result);
			}
			// check dependant tag and dependant value and break
			if (result != null && !StringUtils.isBlank(dependantTag)) {
				Param resParam = result.getParamByName(dependantTag);
				if (dependantValue != null && resParam != null && dependantValue.equals(resParam.getValue())) {
					LOGGER.debug("Breaking from the loop as dependant_tag :" + dependantTag + " and dependant_value "
							+ dependantValue + " have matched.");
					return resultsList;
				}
			}
			result = null;
		}
		return resultsList;
	}

	/**
	 * Runs one concurrent iteration; setServiceExecInfo must be called before call(). call()
	 * restores the caller's NDC stack so the worker thread's logs carry the same context. A
	 * ConnectorException is turned into an error result and logged with a new CSR id and the
	 * session id, so one failed run yields a result instead of failing the pool. Other exceptions
	 * are not caught.
	 */
	public class ServiceTask implements Callable<Result> {
		private Service srvc = null;
		private DataControllerRequest request = null;
		private DataControllerResponse response = null;
		private Stack<String> ndcStack = null;

		public void setServiceExecInfo(Service service, DataControllerRequest request,
				DataControllerResponse response, Stack<String> ndcStack) {
			srvc = service;
			this.request = request;
			this.response = response;
			this.ndcStack = ndcStack;
		}

		@Override
		public Result call() {
			NDC.inherit(ndcStack);

			Result result = null;
			try {
				result = invokeService("LoopingConnector", srvc, request, response);
			} catch (ConnectorException ex) {
				String csrID = CSRIssueLogger.generateCSRID();
				// Generate the result objects which needs to be sent out, in
				// case of exception
				result = LoopingConnectorHandler.prepareResultOnExceptionForOrchestrationService(request, ex);

				// Log the CSR ID AND ASSOCIATED INFO in logs
				Session session = request.getSession(false);
				CSRIssueLogger.logCSRIssue(csrID, ex.getErrorCode(), session != null ? session.getId() : null,
						Calendar.getInstance().getTime(), ex.getMessage()
								);
				
				MiddlewareUtils.maskTrace(ex.getMessage(), ex);
			}
			return result;
		}
	}
}
