/*
 * Runs a composite service: it checks throttling, reads the `exec_type` and `unique_keys` config,
 * and lets the preprocessor decide whether the child services run at all. It then resolves the
 * child services from the `service` config entries and runs them one after another or in parallel
 * tasks. Their results are merged into one `Result`, which goes through the postprocessor before
 * the output event is sent. `compositeServices` and `inlineAppIdList` are filled side by side, so
 * each run path takes exactly one `AppVersion` from the shared iterator per child service, in the
 * same order.
 */
package com.solvavo.middleware.connectors;

import com.wellato.adapter.event.DataAdapterEventType;
import com.solvavo.commons.vo.AppVersion;
import com.solvavo.middleware.connectors.postprocessor.PostProcessUtils;
import com.solvavo.middleware.connectors.preprocessor.PreProcessUtils;
import com.solvavo.middleware.connectors.utility.CompositeConnectorHandler;
import com.solvavo.middleware.connectors.utility.OrchestrationServiceHandler;
import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.controller.DataControllerResponse;
import com.solvavo.middleware.dataobject.Dataset;
import com.solvavo.middleware.dataobject.Param;
import com.solvavo.middleware.dataobject.Record;
import com.solvavo.middleware.dataobject.Result;
import com.solvavo.middleware.dataobject.ResultToJSON;
import com.solvavo.middleware.exceptions.ConnectorException;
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
import java.util.Optional;
import java.util.StringTokenizer;

import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This connector forms the entry point into the composite service execution.
 * A composite service executes a collection of services, either
 * concurrently or sequentially, and unifies their results into a single
 * result.
 */
public class CompositeConnector extends AbstractCompositeConnector {

	private static final Logger LOGGER = LogManager.getLogger(CompositeConnector.class);
	public static final String CONNECTOR_NAME = "compositeConnector";

	@Override
	protected String getConnectorName() {
		return CONNECTOR_NAME;
	}

	@Override
	public Result execute(Service service, DataControllerRequest request, DataControllerResponse response)
			throws ConnectorException {

		LOGGER.debug("Composite Execute Service Called");
		ServiceMetadata serviceMetadata = MiddlewareUtils.getServiceMetadata(service);
		// Check if the service request has been throttled by the server instance.
		ThrottleUtil.checkThrottled(serviceMetadata, request);
		String appID = serviceMetadata.getAppId();
		Map<String, Object> configMap = MiddlewareUtils.populateConfigMap(service, serviceMetadata);
		// A missing `exec_type` defaults to "Sequential"; any other value, including a differently
		// cased "sequential", takes the concurrent branch at the ternary below.
		String execType = (String) Optional.ofNullable((String) configMap.get("exec_type")).orElseGet(() -> "Sequential");
		String uniqueKeys = (String) configMap.get("unique_keys");
		String eventObserverID = MiddlewareUtils.getEventObserverID(request);
		notifyConnectorInputEvent(request, MiddlewareUtils.isRequestPassThrough(service), DataAdapterEventType.OrchestrationServiceInput, eventObserverID);
		Map<String, Object> reqParamsMap = new HashMap<>();
		request.getParameterNames().forEachRemaining(param -> reqParamsMap.put(param, request.getParameter(param)));
		Result finalResult = new Result();
		AppVersion appVersion = MiddlewareUtils.getAppVersionFromService(service);
		// The preprocessor may fill `finalResult` itself and return false. In that case no child
		// service runs, and that same `Result` object is what gets post-processed and returned.
		boolean executeService = PreProcessUtils.execute(service, configMap, reqParamsMap, request, response, finalResult, appVersion, this);
		List<Service> compositeServices = new ArrayList<>();
		List<AppVersion> inlineAppIdList = new ArrayList<>();
		if (executeService) {
			// Also fills `inlineAppIdList` with one `AppVersion` per returned service, in matching
			// order, which the iterator below depends on.
			compositeServices = prepareInlineServiceListForCompositeService(service, serviceMetadata, inlineAppIdList, appID);
			LOGGER.debug("execution Type : {} AppID: {} Composite Service ID : {}", execType, service.getId(), appID);

			LOGGER.debug("START: Execution Type: {}", execType);
			Iterator<AppVersion> appIdIterator = inlineAppIdList.iterator();
			List<Result> results = "Sequential".equals(execType)
					? executeSequentialCompositeService(request, response, execType, appIdIterator, compositeServices, eventObserverID)
					: executeConcurrentCompositeService(service, request, response, execType, appIdIterator, compositeServices, eventObserverID);
			finalResult = unifyResults(results, uniqueKeys);
		}
		request.addRequestParam_("eventObserverID", eventObserverID);
		if (LOGGER.isDebugEnabled()) {
			try {
				LOGGER.debug("Result from Composite Connector before Post Processor - " + ResultToJSON.debugConvert(finalResult));
	    	} catch (Exception e) {
	    		LOGGER.error("error occurred in composite connector", e);
	    	}
		}
		if (finalResult != null) {
			finalResult = PostProcessUtils.execute(service, configMap, null, finalResult, request, response, appVersion, this);
		}
		notifyConnectorOutputEvent(eventObserverID, MiddlewareUtils.isResponsePassThrough(service), finalResult, DataAdapterEventType.OrchestrationServiceOutput);
		return finalResult;
	}

	/**
	 * Merges child results into one `Result`. For params, the first result wins by name. Datasets
	 * and records with the same id are combined: either by appending, or, when `unique_keys` is
	 * set, by merging entries whose key values match. Null results are skipped but still count
	 * toward `results.size()`. For example, with three results of which two carry opstatus "0",
	 * successfulServices is 2, 2 < 3, so a failed opstatus is added. An empty list gives 0 < 0,
	 * which is not marked failed.
	 */
	public Result unifyResults(List<Result> results, String uniqueKeys) {
		int successfulServices = 0;

		Result finalResult = new Result();
		LOGGER.debug("Total no. of results : {}", results.size());
		Map<String, Map<String, Record>> dsRecordMap = new HashMap<>();
		ArrayList<String> ukeysList = new ArrayList<>();
		if (StringUtils.isNotBlank(uniqueKeys)) {
			// For example, "id, type" becomes ["id", "type"]; each token is trimmed, and empty
			// tokens are never returned by the tokenizer.
			StringTokenizer st = new StringTokenizer(uniqueKeys, ",");
			while (st.hasMoreElements()) {
				ukeysList.add(st.nextToken().trim());
			}
		}
		for (Result result : results) {
			if (result == null) {
				continue;
			}
			for (Param sparam : result.getAllParams()) {
				Param existParam = finalResult.getParamByName(sparam.getName());
				if (existParam == null) {
					finalResult.addParam(sparam);
				}
				// if atleast one opstatus of the service is failed then both opstatus
				// and middleware opstatus will be failed. else its successful.
				if (("opstatus".equals(sparam.getName())) && "0".equals(sparam.getValue())) {
					// Counted even when an earlier result already supplied `opstatus`, so each
					// child reporting "0" adds one whether or not its param was kept.
					successfulServices++;
				}
			}
			for (Dataset sDataset : result.getAllDatasets()) {
				Dataset existDataset = finalResult.getDatasetById(sDataset.getId());
				if (existDataset == null) {
					// The first dataset seen for an id becomes the target that later results
					// append or merge into. Its records are indexed by key hash so those later
					// merges can find them.
					finalResult.addDataset(sDataset);
					if (!ukeysList.isEmpty()) {
						dsRecordMap.put(sDataset.getId(), prepareRecordMap(sDataset.getAllRecords(), ukeysList));
					}
				} else {
					if (ukeysList.isEmpty()) {
						existDataset.addAllRecords(sDataset.getAllRecords());
					} else {
						// Matching records are merged into the existing ones in place; only
						// unmatched records come back here to be appended.
						List<Record> extraRecords = mergeRecordsByKeys(sDataset.getAllRecords(), ukeysList, dsRecordMap.get(existDataset.getId()));
						existDataset.addAllRecords(extraRecords);
					}
				}
			}
			// Built afresh for each result, so top-level record matching only sees records indexed
			// while processing the current result.
			Map<String, Record> recordsMap = new HashMap<>();
			for (Record srecord : result.getAllRecords()) {
				Record existRecord = finalResult.getRecordById(srecord.getId());
				if (existRecord == null) {
					finalResult.addRecord(srecord);
					if (!ukeysList.isEmpty()) {
						recordsMap.putAll(prepareRecordMap(finalResult.getAllRecords(), ukeysList));
					}
				} else {
					if (ukeysList.isEmpty()) {
						existRecord.addAllRecords(srecord.getAllRecords());
					} else {
						List<Record> extraRecords = mergeRecordsByKeys(srecord.getAllRecords(), ukeysList, recordsMap);
						existRecord.addAllRecords(extraRecords);
					}
				}
			}
		}
		// Mark the whole result as failed if any child service did not succeed
		if (successfulServices < results.size()) {
			OrchestrationServiceHandler.addFailedOpstatusForOrchestrationService(finalResult, "One or more of the services failed in composite service.");
		}
		return finalResult;
	}

	private Map<String, Record> prepareRecordMap(List<Record> resultRecords, List<String> ukeysList) {
		Map<String, Record> recordsMap = new HashMap<>();
		for (Record existRecord : resultRecords) {
			recordsMap.put(getRecordHash(existRecord, ukeysList), existRecord);
		}
		return recordsMap;
	}

	/**
	 * Builds a lookup key from the record's unique-key values, e.g. keys [id, type] with values 7
	 * and A give "id#7|type#A". Records that agree on every key map to the same entry.
	 */
	private String getRecordHash(Record record, List<String> ukeysList) {
		StringBuilder sb = new StringBuilder();
		for (String key : ukeysList) {
			if (!sb.toString().isEmpty()) {
				sb.append("|"); // General Delimiter
			}
			sb.append(key + "#" + record.getParamValueByName(key));
		}
		return sb.toString();
	}

	/**
	 * Returns only the records with no match. Each unmatched record is also put into `recordMap`,
	 * so a later duplicate in the same list merges into it instead of being appended twice.
	 */
	private List<Record> mergeRecordsByKeys(List<Record> records, List<String> ukeysList, Map<String, Record> recordMap) {
		List<Record> extraRecords = new ArrayList<>();
		for (Record record : records) {
			Record existRecord = recordMap.get(getRecordHash(record, ukeysList));
			if (existRecord != null) {
				CompositeConnectorHandler.mergeRecords(existRecord, record);
			} else {
				recordMap.put(getRecordHash(record, ukeysList), record);
				extraRecords.add(record);
			}
		}
		return extraRecords;
	}

	/**
	 * Copies a child's status params under service-specific names, e.g. service id `getUser` adds
	 * `opstatus_getUser`. This keeps each child's status visible after `unifyResults` keeps only
	 * the first generic `opstatus`. The generic `faultcode` is dropped unless the exec type is
	 * sequential, compared ignoring case.
	 */
	private Result setMiddlewareStatusCodes(Result result, Service service, String execType) {
		Param opstatus = result.getParamByName("opstatus");
		if (opstatus != null) {
			result.addIntParam("opstatus_" + service.getId(), opstatus.getValue());
		}

		Param errmsg = result.getParamByName("errmsg");
		if (errmsg != null) {
			result.addStringParam("errmsg_" + service.getId(), errmsg.getValue());
		}

		Param faultcode = result.getParamByName("faultcode");
		if (faultcode != null) {
			result.addStringParam("faultcode_" + service.getId(), faultcode.getValue());
			if (!"Sequential".equalsIgnoreCase(execType)) {
				result.removeParam(faultcode);
			}
		}

		return result;
	}

	/**
	 * Executes the given compositeServices concurrently
	 * 
	 * @param service
	 * @param request
	 * @param response
	 * @param execType
	 * @param appIdIterator
	 * @param compositeServices
	 * @param parentObserverID
	 * @throws ConnectorException
	 */
	private List<Result> executeConcurrentCompositeService(Service service, DataControllerRequest request, DataControllerResponse response, String execType, Iterator<AppVersion> appIdIterator, List<Service> compositeServices,
			String parentObserverID) throws ConnectorException {

		List<CompositeConnectorServiceTask> serviceTasks = new ArrayList<>();
		List<Result> results = new ArrayList<>();
		for (Service srvc : compositeServices) {
			LOGGER.debug("Service of Type: {} with ID:{}", srvc.getServiceType(), srvc.getId());
			// Each task gets its own cloned request and response, so the per-service data set by
			// `updateCurrentServiceData` does not leak between parallel tasks.
			DataControllerRequest clonedRequest = request.clone();
			AppVersion currentAppVersion = appIdIterator.next();
			MiddlewareUtils.updateCurrentServiceData(clonedRequest, currentAppVersion.getAppId(), currentAppVersion.getVersion(), srvc.getId());
			serviceTasks.add(new CompositeConnectorServiceTask(srvc, clonedRequest, response.clone(), execType, parentObserverID));
		}
		// `runTasks` is expected to fill `results`; the list is returned as `runTasks` leaves it.
		runTasks(serviceTasks, service, results);
		return results;
	}

	/**
	 * Executes the given compositeServices sequentially
	 * 
	 * @param request
	 * @param response
	 * @param execType
	 * @param appIdIterator
	 * @param compositeServices
	 * @param parentObserverID
	 */
	private List<Result> executeSequentialCompositeService(DataControllerRequest request, DataControllerResponse response, String execType, Iterator<AppVersion> appIdIterator, List<Service> compositeServices,
			String parentObserverID) {
		long startTime = System.currentTimeMillis();
		List<Result> results = new ArrayList<>();
		// Every child shares the one request object, so the service data and the outputs written
		// for earlier children stay on it for the next one.
		for (Service srvc : compositeServices) {
			Result res = new Result();
			LOGGER.debug("Service of Type:{} with ID:{}", srvc.getServiceType(), srvc.getId());
			// Handling previous service result
			for (Result result : results) {
				if (result != null) {
					CompositeConnectorHandler.paramsToRequestParam(result.getAllParams(), request);
					CompositeConnectorHandler.datasetToRequestParam(result.getAllDatasets(), request);
					CompositeConnectorHandler.recordsToRequestParam(result.getAllRecords(), request);
				}
			}
			try {
				AppVersion currentAppVersion = appIdIterator.next();
				MiddlewareUtils.updateCurrentServiceData(request, currentAppVersion.getAppId(), currentAppVersion.getVersion(), srvc.getId());
				res = invokeService(CONNECTOR_NAME, srvc, request, response, -1, parentObserverID);
			} catch (ConnectorException ce) {
				// If the failing call left a partial result in the `ResultOnException` attribute,
				// that result is used and the attribute is cleared, so it cannot be picked up for
				// a later child. The error status is then added to it.
				if (request.getAttribute("ResultOnException") != null) {
					res = (Result) request.getAttribute("ResultOnException");
					request.setAttribute("ResultOnException", null);
				}
				LOGGER.error("Unable to execute the service {} due to previous errors.", srvc.getId());
				res.addOpstatusParam(ce.getOpstatusCode());
				res.addErrMsgParam(ce.getMessage());
			}

			res = setMiddlewareStatusCodes(res, srvc, execType);
			results.add(res);
		}
		LOGGER.debug("Completed execution of services. Time taken = {}ms", System.currentTimeMillis() - startTime);
		return results;
	}

	/**
	 * Collects config entries named `service` in config order. A value like "bank.getAccounts"
	 * splits into app "bank" and service "getAccounts". A value without a dot uses the entry's own
	 * appid, or the composite's app id when that is blank. The API version comes from the entry,
	 * or else from the runtime version in the app cache.
	 */
	private List<Service> prepareInlineServiceListForCompositeService(Service service, ServiceMetadata serviceMetadata, List<AppVersion> inlineAppIdList, String appID)
			throws ConnectorException {
		List<Service> compositeServices = new ArrayList<>();
		for (ConfigParam param : service.getServiceConfig().getServiceConfig()) {
			if ("service".equals(param.getName())) {
				String inlineServiceId = param.getValue();
				String inlineAppId;
				if (inlineServiceId.contains(".")) {
					String[] name = StringUtils.split(inlineServiceId, ".");
					inlineAppId = name[0];
					inlineServiceId = name[1];
				} else {
					inlineAppId = StringUtils.isNotBlank(param.getAppid()) ? param.getAppid() : appID;
				}
				String inlineAPIVersion = StringUtils.isNotBlank(param.getApiVersion()) ? param.getApiVersion()
						: MiddlewareUtils.getRuntimeVersion(serviceMetadata.getAppMetadata().getAppCache(), inlineAppId);
				AppVersion inlineAppVersion = new AppVersion(inlineAppId, inlineAPIVersion);
				inlineAppIdList.add(inlineAppVersion);
				compositeServices.add(getChildService(serviceMetadata, inlineAppVersion, inlineServiceId));
			}
		}
		return compositeServices;
	}

	/**
	 * Executes the service concurrently
	 *
	 */
	private class CompositeConnectorServiceTask extends AbstractCompositeConnector.AbstractServiceTask {

		private final String execType;

		public CompositeConnectorServiceTask(Service service, DataControllerRequest request, DataControllerResponse response, String execType, String parentServiceID) {
			super(service, request, response, parentServiceID);
			this.execType = execType;
		}

		@Override
		public Result call() {
			return setMiddlewareStatusCodes(invokeServiceTask(CONNECTOR_NAME, -1), getService(), execType);
		}

	}

}
