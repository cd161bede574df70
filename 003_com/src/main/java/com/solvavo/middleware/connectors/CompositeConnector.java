/*
 * Runs a composite service by resolving the child services named in the parent's "service" config
 * params, running them, and merging their results into one Result. Pre-processing first decides
 * whether the children run at all, and post-processing then runs on whatever result exists. In
 * sequential mode every child reuses the one request, and the outputs of earlier children are
 * copied into it first. In concurrent mode each child gets its own cloned request and response.
 * Each child's opstatus, errmsg and faultcode are also copied under names suffixed with its
 * service id, so they can still be told apart after the merge.
 */
package com.solvavo.middleware.connectors;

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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CompositeConnector extends AbstractCompositeConnector {
    private static final Logger LOGGER = LogManager.getLogger(CompositeConnector.class);
    /**
     * Returned by getConnectorName and passed as the connector name whenever a child service is
     * invoked, in either execution mode.
     */
    public static final String CONNECTOR_NAME = "compositeConnector";

    @Override
    protected String getConnectorName() {
        return CONNECTOR_NAME;
    }

    @Override
    protected Result executeCore(Service service, ServiceMetadata serviceMetadata, Map<String, Object> configMap,
                                 Map<String, Object> inputParams, DataControllerRequest request, DataControllerResponse response, Result finalResult)
            throws ConnectorException {
        // A missing exec_type means "Sequential". The check below is exact and case-sensitive, so
        // any other value, including "sequential" in lower case, selects concurrent execution.
        String execType = Optional.ofNullable((String) configMap.get("exec_type"))
                .orElseGet(() -> "Sequential");
        // A comma-separated list of param names used to match rows across child results; if it is
        // null or blank, rows are appended instead of matched.
        String uniqueKeys = (String) configMap.get("unique_keys");
        AppVersion appVersion = ServiceUtils.getAppVersionFromService(service);

        // If pre-processing returns false, no child runs, and the finalResult passed in goes
        // straight to post-processing unchanged.
        boolean executeService = PreProcessUtils.execute(service, configMap, inputParams, request,
                response, finalResult, appVersion, this);

        // Fetch event observerID before fetching child services
        String eventObserverID = MiddlewareUtils.getEventObserverID(request);

        if (executeService) {
            // Filled in step with compositeServices, so the iterator below yields the app version
            // that belongs to each child in the same order; each execution path calls next() once
            // per child.
            List<AppVersion> inlineAppIdList = new ArrayList<>();
            List<Service> compositeServices = prepareInlineServiceListForCompositeService(service, serviceMetadata,
                    inlineAppIdList);
            LOGGER.debug("execution Type : {} Service ID : {}", execType, service.getId());
            LOGGER.debug("START: Execution Type: {}", execType);
            List<Result> results;
            Iterator<AppVersion> appIdIterator = inlineAppIdList.iterator();
            if ("Sequential".equals(execType)) {
                results = executeSequentialCompositeService(request, response, execType, appIdIterator,
                        compositeServices, eventObserverID);
            } else {
                results = executeConcurrentCompositeService(service, request, response, execType, appIdIterator,
                        compositeServices, eventObserverID);
            }
            // Replaces the incoming finalResult entirely with the merge of the child results.
            finalResult = unifyResults(results, uniqueKeys);
        }

        // Writes back the observer id that was read before the children ran, whether or not they
        // ran.
        request.addRequestParam_("eventObserverID", eventObserverID);

        if (LOGGER.isDebugEnabled()) {
            try {
                // Serialising the result is only for debug output, so a failure here is logged and
                // execution continues.
                LOGGER.debug("Result from Composite Connector before Post Processor - " +
                        ResultToJSON.debugConvert(finalResult));
            } catch (Exception e) {
                LOGGER.error("error occurred in composite connector", e);
            }
        }
        // A null result skips post-processing and is returned as null.
        if (finalResult != null) {
            finalResult = PostProcessUtils.execute(service, configMap, null, finalResult, request, response, appVersion, this);
        }
        return finalResult;
    }

    @Override
    protected Map<String, Object> prepareInputMap(Service service, ServiceMetadata serviceMetadata,
                                                  Map<String, Object> configMap, DataControllerRequest request) throws ConnectorException {
        // Copies each request parameter name to its value, and nothing else, into the map.
        Map<String, Object> inputParams = new HashMap<>();
        request.getParameterNames().forEachRemaining(param -> {
            inputParams.put(param, request.getParameter(param));
        });

        return inputParams;
    }

    /**
     * Processes results in list order, merging params, then datasets, then records from each one.
     * Null entries are skipped but still count in results.size(). For example, three results where
     * one is null and two carry opstatus "0" give 2 < 3, so the failure opstatus is added. Keys
     * are trimmed, so " id , type " becomes [id, type].
     */
    public Result unifyResults(List<Result> results, String uniqueKeys) {
        LOGGER.debug("Total no. of results : {}", results.size());
        List<String> ukeysList = new ArrayList<>();
        if (StringUtils.isNotBlank(uniqueKeys)) {
            for (String key : uniqueKeys.split(",")) {
                ukeysList.add(key.trim());
            }
        }
        int successfulServices = 0;
        Result finalResult = new Result();
        // Holds one key map per dataset id and lives for the whole merge, so a dataset row from a
        // later result is matched against every row already kept for that id, including rows added
        // from earlier results.
        Map<String, Map<String, Record>> dsRecordMap = new HashMap<>();
        for (Result result : results) {
            if (result == null) {
                continue;
            }
            successfulServices += mergeParams(finalResult, result);
            mergeDataset(dsRecordMap, ukeysList, finalResult, result);
            mergeRecords(ukeysList, finalResult, result);
        }
        if (successfulServices < results.size()) {
            OrchestrationServiceHandler.addFailedOpstatusForOrchestrationService(finalResult, "One or more of the services failed in composite service.");
        }
        return finalResult;
    }

    /**
     * The first result to supply a param name wins, and later params with that name are dropped.
     * The return value counts params named opstatus whose value is "0", and unifyResults compares
     * the total against the number of results.
     */
    private int mergeParams(Result finalResult, Result result) {
        Param existParam;
        int successCount = 0;
        // Merge Params
        for (Param sparam : result.getAllParams()) {
            existParam = finalResult.getParamByName(sparam.getName());
            if (existParam == null) {
                finalResult.addParam(sparam);
            }
            // This is checked on the incoming param whether or not it was kept, so a child that
            // succeeded is counted even though an earlier child's opstatus stays in the final
            // result.
            if ("opstatus".equals(sparam.getName()) && "0".equals(sparam.getValue())) {
                successCount++;
            }
        }
        return successCount;
    }

    private void mergeDataset(Map<String, Map<String, Record>> dsRecordMap, List<String> ukeysList,
                              Result finalResult, Result result) {
        Dataset existDataset;// Merge Datasets
        for (Dataset sDataset : result.getAllDatasets()) {
            existDataset = finalResult.getDatasetById(sDataset.getId());
            // The first dataset seen with a given id is added as the base. When keys are set, its
            // rows seed the key map that later datasets with the same id are matched against.
            if (existDataset == null) {
                finalResult.addDataset(sDataset);
                if (!ukeysList.isEmpty()) {
                    dsRecordMap.put(sDataset.getId(), prepareRecordMap(sDataset.getAllRecords(), ukeysList));
                }
            } else {
                if (ukeysList.isEmpty()) {
                    existDataset.addAllRecords(sDataset.getAllRecords());
                } else {
                    // Rows whose key matches are merged into the existing row in place, and only
                    // rows with unseen keys are returned to be appended.
                    List<Record> extraRecords = mergeRecordsByKeys(sDataset.getAllRecords(), ukeysList,
                            dsRecordMap.get(existDataset.getId()));
                    existDataset.addAllRecords(extraRecords);
                }
            }
        }
    }

    /**
     * The key map is rebuilt from the nested rows of the matching record, so rows are matched
     * against the rows that record already holds.
     */
    private void mergeRecords(List<String> ukeysList, Result finalResult, Result result) {
        Record existRecord;
        // Merge Records
        for (Record srecord : result.getAllRecords()) {
            existRecord = finalResult.getRecordById(srecord.getId());
            // The first record with a given id is added as it is; later records with the same id
            // contribute only their nested rows.
            if (existRecord == null) {
                finalResult.addRecord(srecord);
            } else {
                if (ukeysList.isEmpty()) {
                    existRecord.addAllRecords(srecord.getAllRecords());
                } else {
                    // Unlike datasets, this key map is not kept in dsRecordMap and is built anew
                    // for each incoming record.
                    List<Record> extraRecords = mergeRecordsByKeys(srecord.getAllRecords(), ukeysList,
                            prepareRecordMap(existRecord.getAllRecords(), ukeysList));
                    existRecord.addAllRecords(extraRecords);
                }
            }
        }
    }

    /**
     * If two rows share the same key, the later one replaces the earlier in the map, so later
     * matches merge into the last such row.
     */
    private Map<String, Record> prepareRecordMap(List<Record> resultRecords, List<String> ukeysList) {
        Map<String, Record> recordsMap = new HashMap<>();
        for (Record existRecord : resultRecords) {
            recordsMap.put(getRecordHash(existRecord, ukeysList), existRecord);
        }
        return recordsMap;
    }

    /**
     * Joins each key as name#value, separated by "|", in the order given by unique_keys. For
     * example, keys [id, type] on a row with id 7 and type A give "id#7|type#A". Callers reach
     * this only with a non-empty key list.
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
     * An unmatched row is put into recordMap before it is returned. So if two incoming rows in the
     * same batch share a key, the second merges into the first instead of being appended too. For
     * example, incoming keys k1, k1, k2 against an empty map return the first k1 row and the k2
     * row.
     */
    private List<Record> mergeRecordsByKeys(List<Record> records, List<String> ukeysList, Map<String, Record> recordMap) {
        List<Record> extraRecords = new ArrayList<>();
        Record existRecord;
        for (Record record : records) {
            existRecord = recordMap.get(getRecordHash(record, ukeysList));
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
     * Applied to every child result, whether it succeeded or failed. For a child with id svcA and
     * opstatus 0, the result gains opstatus_svcA with value 0 next to the plain opstatus.
     */
    private Result setMiddlewareStatusCodes(Result result, Service service, String execType) {
        // Add suffix of serviceid for opstatus
        String opstatus = result.getOpstatusParamValue();
        if (opstatus != null) {
            result.addIntParam("opstatus_" + service.getId(), opstatus);
        }
        // Add suffix of serviceid for Error Msg
        String errmsg = result.getErrMsgParamValue();
        if (errmsg != null) {
            result.addStringParam("errmsg_" + service.getId(), errmsg);
        }
        // Add suffix of serviceid for Fault Code
        Param faultcode = result.getParamByName("faultcode");
        if (faultcode != null) {
            result.addStringParam("faultcode_" + service.getId(),
                    faultcode.getValue());
            // In case of concurrent execution faultcode is removed from the result
            // to avoid overwrite of fault code in the unify result
            if (!"Sequential".equalsIgnoreCase(execType)) {
                result.removeParam(faultcode);
            }
        }
        return result;
    }

    private List<Result> executeConcurrentCompositeService(Service service, DataControllerRequest request, DataControllerResponse response,
                                                           String execType, Iterator<AppVersion> appIdIterator, List<Service> compositeServices,
                                                           String parentObserverID) throws ConnectorException {
        List<CompositeConnectorServiceTask> serviceTasks = new ArrayList<>();
        List<Result> results = new ArrayList<>();
        DataControllerRequest clonedRequest;
        AppVersion currentAppVersion;

        // Each child gets its own clone of the request and the response, and the current app id,
        // version and service id are set only on its clone. Children in this mode therefore do not
        // see each other's outputs.
        for (Service srvc : compositeServices) {
            LOGGER.debug("Service of Type: {} with ID:{}", srvc.getServiceType(), srvc.getId());
            clonedRequest = request.clone();
            currentAppVersion = appIdIterator.next();
            MiddlewareUtils.updateCurrentServiceData(clonedRequest, currentAppVersion.getAppId(), currentAppVersion.getVersion(), srvc.getId());
            serviceTasks.add(new CompositeConnectorServiceTask(srvc, clonedRequest, response.clone(), execType,
                    parentObserverID));
        }
        // runTasks, from the base class, runs the tasks and adds their results to the list passed
        // in.
        runTasks(service.getId(), serviceTasks, results);
        return results;
    }

    private List<Result> executeSequentialCompositeService(DataControllerRequest request, DataControllerResponse response,
                                                           String execType, Iterator<AppVersion> appIdIterator, List<Service> compositeServices,
                                                           String parentObserverID) {
        // The start time is taken only to log how long all the children took in total.
        long startTime = System.currentTimeMillis();
        List<Result> results = new ArrayList<>();
        Result res;
        AppVersion currentAppVersion;
        for (Service srvc : compositeServices) {
            // If invocation throws and no ResultOnException attribute is set, this empty result is
            // the one that receives the error opstatus and message.
            res = new Result();
            LOGGER.debug("Service of Type:{} with ID:{}", srvc.getServiceType(), srvc.getId());
            // Before each child runs, every earlier result is copied again into the shared
            // request, so the nth child sees the params, datasets and records of children 1 to
            // n-1.
            for (Result result : results) {
                if (result != null) {
                    //Assigning a Result output of one service to the request parameters of another
                    CompositeConnectorHandler.paramsToRequestParam(result.getAllParams(), request);
                    CompositeConnectorHandler.datasetToRequestParam(result.getAllDatasets(), request);
                    CompositeConnectorHandler.recordsToRequestParam(result.getAllRecords(), request);
                }
            }
            try {
                currentAppVersion = appIdIterator.next();
                MiddlewareUtils.updateCurrentServiceData(request, currentAppVersion.getAppId(), currentAppVersion.getVersion(), srvc.getId());
                res = invokeService(CompositeConnector.CONNECTOR_NAME, srvc, request, response, -1, parentObserverID);
            } catch (ProcessorException ce) {
                // The stored result is cleared once it has been taken, so a later child's failure
                // cannot pick it up again.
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
        LOGGER.debug("Completed execution of services. Time taken = {}ms", (System.currentTimeMillis() - startTime));
        return results;
    }

    /**
     * Prepares a list of inline services present in composite service.
     */
    private List<Service> prepareInlineServiceListForCompositeService(Service parentService,
                                                                      ServiceMetadata parentServiceMetadata, List<AppVersion> inlineAppIdList)
            throws ConnectorException {
        List<Service> compositeServices = new ArrayList<>();
        for (ConfigParam param : parentService.getServiceConfig().getServiceConfig()) {
            if ("service".equals(param.getName())) {
                String inlineAppId;
                String inlineServiceId = param.getValue();
                if (inlineServiceId.contains(".")) {
                    String[] name = StringUtils.split(inlineServiceId, ".");
                    inlineAppId = name[0];
                    inlineServiceId = name[1];
                } else {
                    //set app id
                    inlineAppId = getAppId(parentServiceMetadata, param);
                }
                String inlineAPIVersion = getAppVersion(parentServiceMetadata, param, inlineAppId);
                AppVersion inlineAppVersion = new AppVersion(inlineAppId, inlineAPIVersion);
                inlineAppIdList.add(inlineAppVersion);
                compositeServices.add(getChildService(parentServiceMetadata, inlineAppVersion, inlineServiceId));
            }
        }
        return compositeServices;
    }

    /**
     * An inner, non-static class, so call() can use the enclosing connector's
     * setMiddlewareStatusCodes. Each task carries the exec type so that the faultcode is dropped
     * from concurrent results.
     */
    private class CompositeConnectorServiceTask extends AbstractServiceTask {

        private final String execType;

        CompositeConnectorServiceTask(Service service, DataControllerRequest request, DataControllerResponse response,
                                      String execType, String parentServiceID) {
            super(service, request, response, parentServiceID);
            this.execType = execType;
        }

        @Override
        public Result call() {
            Result result =
                    invokeServiceTask(CompositeConnector.CONNECTOR_NAME, -1);
            // Tags the child's result with the suffixed status params before it is returned to
            // runTasks.
            return setMiddlewareStatusCodes(result, getService(), execType);
        }
    }
}
