/*
 * Runs a composite service by resolving its configured child services, invoking them either one
 * after another on the calling thread or as concurrent tasks, and merging their outputs into a
 * single Result. executeCore runs the pre-processors, builds the child list together with a
 * parallel list of app versions that an iterator consumes in the same order, picks the execution
 * mode from exec_type, unifies the results and then runs the post-processors. In sequential mode
 * every child shares one request, and earlier children's params, datasets and records are copied
 * into it before each later child runs. In concurrent mode each task gets its own cloned request
 * and response. Merging keeps the first param of each name, and it either appends child records or
 * merges those whose unique-key hash matches.
 */
package com.solvavo.middleware.connectors;

import com.wellato.mobilefabric.temenos.Logger;
import com.wellato.mobilefabric.temenos.Tracer;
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
import com.solvavo.middleware.exceptions.ProcessorException;
import com.solvavo.middleware.registry.impl.ServiceMetadata;
import com.solvavo.middleware.registry.vo.ConfigParam;
import com.solvavo.middleware.registry.vo.Service;
import com.solvavo.middleware.utilities.MiddlewareUtils;
import com.solvavo.middleware.utilities.ServiceUtils;
import com.temenos.tracer.TemnSpan;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

/**
 * Provides the connector name, input-map and core-execution overrides of
 * AbstractCompositeConnector, plus the sequential, concurrent and result-merging logic they use.
 */
public class CompositeConnector extends AbstractCompositeConnector{
	private static final Logger LOGGER = Logger.getLogger(CompositeConnector.class);
    /**
     * Also passed to invokeService and invokeServiceTask when each child service is run.
     */
    public static final String CONNECTOR_NAME = "compositeConnector";

    @Override
    protected String getConnectorName() {
        return CONNECTOR_NAME;
    }

    @Override
    protected Result executeCore(Service service, ServiceMetadata serviceMetadata, Map<String, Object> configMap, Map<String, Object> inputParams,
                                 DataControllerRequest request, DataControllerResponse response, Result finalResult) throws ConnectorException {
        // Get the execution type for the service
        String execType = Optional.ofNullable((String) configMap.get("exec_type")).orElseGet(() -> "Sequential");
        // Comma-separated param names used to spot duplicate records; when absent or blank,
        // records from different children are appended without de-duplication.
        String uniqueKeys = (String) configMap.get("unique_keys");
        // The span is stopped in the finally block, so it closes even when a child or processor
        // throws.
        Optional<TemnSpan> span = Tracer.createSpan(this.getClass(), "excecuteCore");
        try {
            AppVersion appVersion = ServiceUtils.getAppVersionFromService(service);
            // When the pre-processors return false, no child runs and the incoming finalResult
            // goes on to post-processing unchanged.
            boolean executeService = PreProcessUtils.execute(service, configMap, inputParams, request, response, finalResult, appVersion, this);
            String eventObserverID = MiddlewareUtils.getEventObserverID(request);
            if (executeService) {
                List<AppVersion> inlineAppIdList = new ArrayList<>();
                // Fills inlineAppIdList in step with the returned list, so the iterator below
                // yields the app version for the same child that each loop is handling.
                List<Service> compositeServices = prepareInlineServiceListForCompositeService(service, serviceMetadata, inlineAppIdList);
                LOGGER.D().debugLog(Logger.T, "execution Type : {} Service ID : {}", execType, service.getId());
                LOGGER.D().debugLog(Logger.T, "START: Execution Type: {}", execType);
                Iterator<AppVersion> appIdIterator = inlineAppIdList.iterator();
                List<Result> results;
				// check if it is a sequential composite service
                if ("Sequential".equals(execType)) {
                    // The match is exact and case-sensitive, so any other exec_type value,
                    // including a lower-cased one, takes the concurrent branch.
                    results = executeSequentialCompositeService(request, response, execType, appIdIterator, compositeServices, eventObserverID);
                } else {// concurrent
                    results = executeConcurrentCompositeService(service, request, response, execType, appIdIterator, compositeServices, eventObserverID);
                }
                // Replaces the incoming finalResult entirely with the merged result of all
                // children.
                finalResult = unifyResults(results, uniqueKeys);
            }

            // Writes back the observer ID that was read before the children ran, whether or not
            // they were executed.
            request.addRequestParam_("eventObserverID", eventObserverID);
            // The guard skips the JSON conversion when debug logging is off; a failed conversion
            // is only logged and does not stop the call.
            if (LOGGER.D().isDebugEnabled()) {
                try {
                    LOGGER.D().debugLog(Logger.T, "Result from Composite Connector before Post Processor - " + ResultToJSON.debugConvert(finalResult));
                } catch (Exception e) {
                    LOGGER.E().errorLog(Logger.T, "error occurred in composite connector", e);
                }
            }

            // finalResult can be null only when the children were skipped and the caller passed
            // null, in which case post-processing is skipped too.
            if (finalResult != null) {
				// Execute post processors
                finalResult = PostProcessUtils.execute(service, configMap, null, finalResult, request, response, appVersion, this);
            }
        } finally {
            Tracer.stopSpan(span);
        }
        return finalResult;
    }

    @Override
    protected Map<String, Object> prepareInputMap(Service service, ServiceMetadata serviceMetadata, Map<String, Object> configMap,
                                                  DataControllerRequest request) throws ConnectorException {
        // Copies each request parameter into a new map keyed by its name.
        Map<String, Object> inputParams = new HashMap<>();
		// Iterate the input params
        request.getParameterNames().forEachRemaining(param -> inputParams.put(param, request.getParameter(param))); 
        return inputParams;
    }

    /**
     * This method will identify duplicate records based on the unique keys and merge the records
     */
    public Result unifyResults(List<Result> results, String uniqueKeys) {
        LOGGER.D().debugLog(Logger.T, "Total no. of results : {}", results.size());
        final Optional<TemnSpan> span = Tracer.createSpan(this.getClass(), "unifyResults");
        // Keys are split on commas and trimmed, so "id, type" becomes [id, type]; a null or blank
        // value leaves the list empty and turns off key-based merging.
        List<String> ukeysList = new ArrayList<>();
        // Identify all the unique keys
        if (StringUtils.isNotBlank(uniqueKeys)) {
            for (String key : uniqueKeys.split(",")) {
                ukeysList.add(key.trim());
            }
        }
        // Counts the results whose opstatus param is "0". Null entries still count toward
        // results.size(), so with three results, one of them null and two successful, 2 < 3 marks
        // the whole result as failed.
        int successfulServices = 0;
        Result finalResult = new Result();
        // Maps dataset id to a map from key hash to record. It persists across all results, so
        // records from a third child are matched against those of the first two.
        Map<String, Map<String, Record>> dsRecordMap = new HashMap<>();
        for (Result result : results) {
            if (result == null) {
                continue;
            }

            // Params are merged first; the returned count is 1 for each opstatus param equal to
            // "0".
            successfulServices += mergeParams(finalResult, result);

            // process datasets
            mergeDataset(dsRecordMap, ukeysList, finalResult, result);

            // process records
            mergeRecords(ukeysList, finalResult, result);
        }
        if (successfulServices < results.size()) {
            OrchestrationServiceHandler.addFailedOpstatusForOrchestrationService(finalResult, "One or more of the services failed in composite service.");
        }
        Tracer.stopSpan(span);
        return finalResult;
    }

    /**
     * The first value seen for a name wins. Because setMiddlewareStatusCodes adds copies named
     * opstatus_<serviceId> and similar, each child's own status still survives the merge even
     * though only one plain opstatus is kept.
     */
    private int mergeParams(Result finalResult, Result result) {
        int successCount = 0;
        for (Param sparam : result.getAllParams()) {
            Param existParam = finalResult.getParamByName(sparam.getName());
            if (existParam == null) {
                finalResult.addParam(sparam);
            }
            if ("opstatus".equals(sparam.getName()) && "0".equals(sparam.getValue())) {
                successCount++;
            }
        }
        return successCount;
    }

    /**
     * The first dataset with a given id is added to finalResult itself, and later records are
     * appended into that object.
     */
    private void mergeDataset(Map<String, Map<String, Record>> dsRecordMap, List<String> ukeysList, Result finalResult, Result result) {
        for (Dataset sDataset : result.getAllDatasets()) {

            Dataset existDataset = finalResult.getDatasetById(sDataset.getId());
            if (existDataset == null) {

                finalResult.addDataset(sDataset);
                if (!ukeysList.isEmpty()) {
                    // The hash map is built only when the dataset is first seen; if two records in
                    // it share a hash, the later one is the one kept in the map.
                    dsRecordMap.put(sDataset.getId(), prepareRecordMap(sDataset.getAllRecords(), ukeysList));
                }

            } else {
                // Without unique keys, every record of a repeated dataset id is appended, so
                // duplicates remain.
                if (ukeysList.isEmpty()) {
                    existDataset.addAllRecords(sDataset.getAllRecords());

                } else {
                    // The stored map is updated by mergeRecordsByKeys, so records added here can
                    // be matched by later results.
                    List<Record> extraRecords = mergeRecordsByKeys(sDataset.getAllRecords(), ukeysList, dsRecordMap.get(existDataset.getId()));
                    existDataset.addAllRecords(extraRecords);
                }
            }
        }
    }

    /**
     * Top-level records are matched by record id rather than by key hash; only their child records
     * are matched by hash.
     */
    private void mergeRecords(List<String> ukeysList, Result finalResult, Result result) {
        for (Record srecord : result.getAllRecords()) {

            Record existRecord = finalResult.getRecordById(srecord.getId());
            if (existRecord == null) {
                finalResult.addRecord(srecord);
            } else {
                if (ukeysList.isEmpty()) {
                    existRecord.addAllRecords(srecord.getAllRecords());

                } else {
                    // Child records are matched against the existing record's own child records.
                    // Only children with unseen hashes are appended.
                    List<Record> extraRecords = mergeRecordsByKeys(srecord.getAllRecords(), ukeysList, prepareRecordMap(existRecord.getAllRecords(), ukeysList));
                    existRecord.addAllRecords(extraRecords);
                }

            }
        }
    }

    private Map<String, Record> prepareRecordMap(List<Record> resultRecords, List<String> ukeysList) {
        Map<String, Record> recordsMap = new HashMap<>();
        for (Record existRecord : resultRecords) {
            // Records that share a hash overwrite each other, so a match always resolves to the
            // last of them.
            recordsMap.put(getRecordHash(existRecord, ukeysList), existRecord);

        }
        return recordsMap;
    }

    /**
     * Joins each key with its value in key order; keys [id, type] on a record with id 5 and type A
     * give "id#5|type#A". A null value is appended as the text null.
     */
    private String getRecordHash(Record record, List<String> ukeysList) {
        StringBuilder sb = new StringBuilder();
        for (String key : ukeysList) {
            if (!sb.toString().isEmpty()) {
                sb.append("|");
            }
            sb.append(key + "#" + record.getParamValueByName(key));
        }

        return sb.toString();
    }

    /**
     * A matching record is merged into the existing one. A non-matching record is registered in
     * the map, so a later duplicate in the same list merges into it, and it is returned for the
     * caller to append.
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
     * For a service with id getAccounts and opstatus 0, adds opstatus_getAccounts = 0, so each
     * child's status stays distinct after the merge.
     */
    private Result setMiddlewareStatusCodes(Result result, Service service, String execType) {
        // Copy the opstatus under a service specific name
        String opstatus = result.getOpstatusParamValue();
        if (opstatus != null) {
            result.addIntParam("opstatus_" + service.getId(), opstatus);
        }
        // Copy the error message under a service specific name
        String errmsg = result.getErrMsgParamValue();
        if (errmsg != null) {
            result.addStringParam("errmsg_" + service.getId(), errmsg);
        }

        // Copy the fault code under a service specific name
        Param faultcode = result.getParamByName("faultcode");
        if (faultcode != null) {
            result.addStringParam("faultcode_" + service.getId(), faultcode.getValue());
            // This check ignores case, unlike the exact match in executeCore. Only outside
            // sequential mode is the plain faultcode removed after being copied.
            if (!"Sequential".equalsIgnoreCase(execType)) { // not sequential
                result.removeParam(faultcode);
            }
        }

        return result;
    }

    /**
     * This method will invoke inline services concurrently as service tasks
     */
    private List<Result> executeConcurrentCompositeService(Service service, DataControllerRequest request, DataControllerResponse response, String execType,
                                              Iterator<AppVersion> appIdIterator, List<Service> compositeServices, String parentObserverID) throws ConnectorException {
        // Each child gets a clone of the request and of the response, so concurrent tasks do not
        // share or mutate the same objects.
        List<CompositeConnectorServiceTask> serviceTasks = new ArrayList<>();
        List<Result> results = new ArrayList<>();
        final Optional<TemnSpan> span = Tracer.createSpan(this.getClass(), "executeConcurrentCompositeService");
        try {
            for (Service srvc : compositeServices) {
                LOGGER.D().debugLog(Logger.T, "Service of Type: {} with ID:{}", srvc.getServiceType(), srvc.getId());
                DataControllerRequest clonedRequest = request.clone();
                // Advances in step with compositeServices; the two lists were filled together, one
                // entry per child.
                AppVersion currentAppVersion = appIdIterator.next();
                MiddlewareUtils.updateCurrentServiceData(clonedRequest, currentAppVersion.getAppId(), currentAppVersion.getVersion(), srvc.getId());
                serviceTasks.add(new CompositeConnectorServiceTask(srvc, clonedRequest, response.clone(), execType, parentObserverID));
            }
            // runTasks receives the parent service id and the task list and fills results, which
            // is returned as it is.
            runTasks(service.getId(), serviceTasks, results);
        } finally {
            Tracer.stopSpan(span);
        }

        return results;
    }

    /**
     * This method will invoke inline services sequentially using same thread that has entered the composite service
     */
    private List<Result> executeSequentialCompositeService(DataControllerRequest request, DataControllerResponse response,
               String execType, Iterator<AppVersion> appIdIterator, List<Service> compositeServices, String parentObserverID) {

        final Optional<TemnSpan> span = Tracer.createSpan(this.getClass(), "executeSequentialCompositeService");
        long startTime = System.currentTimeMillis();
        // Holds one entry per child in invocation order, and later children read from it.
        List<Result> results = new ArrayList<Result>();
        for (Service srvc : compositeServices) {
            // Starts empty so that, when a ProcessorException occurs without a stored
            // ResultOnException, the opstatus and error message are added to a fresh Result.
            Result res = new Result();
            LOGGER.D().debugLog(Logger.T, "Service of Type:{} with ID:{}", srvc.getServiceType(), srvc.getId());
            //convert the results in to request params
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
            } catch (ProcessorException ce) {
                // Uses the partial result stored on the request when there is one, then clears the
                // attribute so the next child does not pick it up.
                if (request.getAttribute("ResultOnException") != null) {
                    res = (Result) request.getAttribute("ResultOnException");
                    request.setAttribute("ResultOnException", null);
                }
                // Service task not executed
                LOGGER.E().errorLog(Logger.T, "Unable to execute the service {} due to previous errors.", srvc.getId());
                // Only ProcessorException is caught; the loop goes on, and later children still
                // run after a failed one.
                res.addOpstatusParam(ce.getOpstatusCode());
                res.addErrMsgParam(ce.getMessage());
            }
            // Status codes are copied under service-specific names for both successful and failed
            // children.
            res = setMiddlewareStatusCodes(res, srvc, execType);
            results.add(res);
        }
        LOGGER.D().debugLog(Logger.T, "Completed execution of services. Time taken = {}ms", System.currentTimeMillis() - startTime);
        Tracer.stopSpan(span);
        return results;
    }

    private List<Service> prepareInlineServiceListForCompositeService(Service parentService, ServiceMetadata parentServiceMetadata,
                                                                      List<AppVersion> inlineAppIdList) throws ConnectorException {
        List<Service> compositeServices = new ArrayList<>();
        // Only config params named "service" define children, and children are resolved in the
        // order those params appear.
        for (ConfigParam param : parentService.getServiceConfig().getServiceConfig()) {
            if ("service".equals(param.getName())) {
                String inlineServiceId = param.getValue();

                String inlineAppId = null;
                // A value such as "app.svc" yields app id "app" and service id "svc"; with more
                // dots, any tokens after the second are ignored.
                if (inlineServiceId.contains(".")) {
                    String[] name = StringUtils.split(inlineServiceId, ".");
                    inlineAppId = name[0];
                    inlineServiceId = name[1];
                } else {// get id from config
                    inlineAppId = getAppId(parentServiceMetadata, param);
                }
                String inlineAPIVersion = getAppVersion(parentServiceMetadata, param, inlineAppId);

                AppVersion inlineAppVersion = new AppVersion(inlineAppId, inlineAPIVersion);
                // Added at the same position as the child service, which is what lets the
                // iterators in the execute methods line up with it.
                inlineAppIdList.add(inlineAppVersion);

				//Fetch the details of the child service
                Service srvc = getChildService(parentServiceMetadata, inlineAppVersion, inlineServiceId);
                compositeServices.add(srvc);
            }
        }
        return compositeServices;
    }

    /**
     * This class represents the inline service task and will invoke the service
     */
    private class CompositeConnectorServiceTask extends AbstractServiceTask{
        /**
         * Kept so that faultcode handling in setMiddlewareStatusCodes follows the composite's
         * execution mode.
         */
        private final String execType;

        CompositeConnectorServiceTask(Service service, DataControllerRequest request, DataControllerResponse response, String execType, String parentServiceID){
            super(service, request, response, parentServiceID);
			this.execType = execType;
        }

		/**
		 *  This method invokes the service and sets the service specific status codes.
		 */
        @Override
        public Result call()  {
            // Runs the child through the inherited task invocation, then adds the service-specific
            // status params before the result is returned to runTasks.
            Result res = invokeServiceTask(CONNECTOR_NAME, -1);
            return CompositeConnector.this.setMiddlewareStatusCodes(res, getService(), execType);
        }
    }
}
