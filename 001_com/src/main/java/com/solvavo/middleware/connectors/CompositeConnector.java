/*
 * Runs a composite service by resolving every config entry named "service" into an inline service
 * plus app version, invoking those services, and merging their results into one. In sequential
 * mode the services run one after another on the shared request, and each call first has the
 * outputs of all earlier calls copied into that request. Any other execution type clones the
 * request and response per service and runs them as ServiceTask callables on a thread pool, so the
 * services cannot see each other's output. Each result's status params are tagged with the service
 * id before unifyResults merges params, datasets and records, optionally matching nested rows by
 * unique keys. The merged result then goes through the post processors configured for the
 * composite.
 */
package com.solvavo.middleware.connectors;

import com.solvavo.commons.vo.AppVersion;
import com.solvavo.middleware.common.CSRIssueLogger;
import com.solvavo.middleware.connectors.postprocessor.PostProcessUtils;
import com.solvavo.middleware.connectors.utility.CompositeConnectorHandler;
import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.controller.DataControllerResponse;
import com.solvavo.middleware.convertions.ResultToJSON;
import com.solvavo.middleware.dataobject.Dataset;
import com.solvavo.middleware.dataobject.Param;
import com.solvavo.middleware.dataobject.Record;
import com.solvavo.middleware.dataobject.Result;
import com.solvavo.middleware.exceptions.ConnectorException;
import com.solvavo.middleware.exceptions.ConnectorInitializationException;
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
import java.util.StringTokenizer;
import java.util.concurrent.Callable;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.log4j.NDC;

public class CompositeConnector extends AbstractCompositeConnector {

    private static final Logger LOGGER = Logger.getLogger(CompositeConnector.class);

    private static final String INT_CONST = "int";

    private static final String OPSTATUS = "opstatus";

    private static final String ERRMSG = "errmsg";

    @Override
    public Result execute(Service service, DataControllerRequest request, DataControllerResponse response)
            throws ConnectorInitializationException, ConnectorException {

        // These two lists are filled together in one loop and in the same order, so the nth app
        // version belongs to the nth service; appIdIterator later relies on this pairing.
        List<Service> compositeServices;
        List<AppVersion> inlineAppIdList;

        LOGGER.debug("Composite Execute Service Called");
        ServiceMetadata serviceMetadata = MiddlewareUtils.getServiceMetadata(service);
        // The throttle check runs before any inline service is resolved or invoked.
        ThrottleUtil.checkThrottled(serviceMetadata, request);

        compositeServices = new ArrayList<>();
        inlineAppIdList = new ArrayList<>();
        String appID = serviceMetadata.getAppId();

        Map<String, Object> configMap = MiddlewareUtils.populateConfigMap(service, serviceMetadata);
        // Only the exact value "Sequential" selects sequential mode; any other exec_type value,
        // not only a parallel one, leads to the threaded branch.
        String execType = "Sequential";
        if (configMap.containsKey("exec_type")) {
            execType = (String) configMap.get("exec_type");
        }
        // This may be null or blank, in which case unifyResults merges without key matching.
        String uniqueKeys = (String) configMap.get("unique_keys");

        List<ConfigParam> cparams = service.getServiceConfig().getServiceConfig();
        if (cparams != null) {
            for (ConfigParam param : cparams) {
                // Config params with any other name are ignored here; each "service" entry adds
                // one inline service, and duplicates are invoked twice.
                if ("service".equals(param.getName())) {
                    String inlineAppId;
                    String inlineServiceId = param.getValue();
                    // A dotted value names the app and the service together, e.g.
                    // "bank.getAccounts" gives app "bank" and service "getAccounts"; any parts
                    // after the second are ignored.
                    if (inlineServiceId.contains(".")) {
                        String[] name = StringUtils.split(inlineServiceId, ".");
                        inlineAppId = name[0];
                        inlineServiceId = name[1];
                    } else {
                        // Without a dot, the param's own appid wins, otherwise the composite's app
                        // id is used.
                        inlineAppId = StringUtils.isNotBlank(param.getAppid()) ? param.getAppid() : appID;
                    }
                    // An explicit API version on the param wins; otherwise the runtime version the
                    // app cache holds for the resolved app is used.
                    String inlineAPIVersion = StringUtils.isNotBlank(param.getApiVersion()) ? param.getApiVersion() : MiddlewareUtils.getRuntimeVersion(serviceMetadata.getAppMetadata().getAppCache(), inlineAppId);
                    try {
                        AppVersion inlineAppVersion = new AppVersion(inlineAppId, inlineAPIVersion);
                        inlineAppIdList.add(inlineAppVersion);
                        ApplicationMetadata appMetadata = (ApplicationMetadata) serviceMetadata.getAppMetadata().getAppCache().getAppMetadata(inlineAppVersion);
                        if (appMetadata == null) {
                            LOGGER.error("Application does not exist for the inline appId : " + inlineAppId);
                            throw new ConnectorException("compsoitConnector", "1582", "Not able to lookup service " + inlineServiceId);
                        }
                        ServiceMetadata inlineServiceMetadata = appMetadata.getServiceMetadata(inlineServiceId);
                        if (inlineServiceMetadata == null) {
                            LOGGER.error("Service does not exist for the inline serviceId : " + inlineServiceId);
                            throw new ConnectorException("compsoitConnector", "1582", "Not able to lookup service " + inlineServiceId);
                        }
                        Service srvc = inlineServiceMetadata.getService();
                        compositeServices.add(srvc);
                    } catch (ConnectorException e) {
                        throw e;
                    } catch (Exception ex) {
                        // Any other lookup failure is logged through maskTrace and wrapped under
                        // code 1582, which ends the whole composite before any service runs.
                        MiddlewareUtils.maskTrace("Not able to lookup service with svcID : " + inlineServiceId, ex);
                        throw new ConnectorException("compsoitConnector", "1582", "Not able to lookup service " + inlineServiceId, ex);
                    }
                }
            }

        }
        LOGGER.debug("execution Type : " + execType + " AppID: " + appID + " Composite Service ID : " + service.getId());

        List<Result> results = new ArrayList<>();
        long startTime = System.currentTimeMillis();
        LOGGER.debug("-----------------------START<Execution Type:" + execType + ">START----------------------");
        // Both branches advance this iterator exactly once per service, which keeps service and
        // app version paired.
        Iterator<AppVersion> appIdIterator = inlineAppIdList.iterator();
        if ("Sequential".equals(execType)) {
            for (Service srvc : compositeServices) {
                // Starting with an empty Result means the error params below still have a target
                // when invocation throws and no "ResultOnException" attribute is set.
                Result res = new Result();
                LOGGER.debug("Service of Type:" + srvc.getServiceType() + " with ID:" + srvc.getId());

                // Each earlier result is copied into the request before every call, so with three
                // services the third sees the params, datasets and records of the first two.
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
                    res = invokeService("CompositeConnector", srvc, request, response);
                } catch (ConnectorException ce) {
                    // A partial result left on the request is used as this service's result, and
                    // the attribute is cleared so the next failing service does not pick it up
                    // again.
                    if (request.getAttribute("ResultOnException") != null) {
                        res = (Result) request.getAttribute("ResultOnException");
                        request.setAttribute("ResultOnException", null);
                    }

                    LOGGER.error("Unable to execute the service " + srvc.getId() + " due to previous errors.");
                    // The failure is recorded as opstatus set to the exception's error code plus
                    // errmsg, and the loop continues, so one failed service does not stop the ones
                    // after it.
                    res.addParam(new Param(OPSTATUS, ce.getErrorCode(), INT_CONST));
                    res.addParam(new Param(ERRMSG, ce.getMessage(), "string"));
                }
                res = setMiddlewareStatusCodes(res, srvc, execType);
                results.add(res);
            }
        } else {
            List<ServiceTask> servicTasks = new ArrayList<>();
            for (Service srvc : compositeServices) {
                ServiceTask stask = new ServiceTask();
                LOGGER.debug("Service of Type: " + srvc.getServiceType() + " with ID:" + srvc.getId());
                // Each task gets its own cloned request and response and a copy of the NDC stack,
                // so parallel services do not share request state and their logs keep the caller's
                // context.
                DataControllerRequest clonedRequest = request.clone();
                AppVersion currentAppVersion = appIdIterator.next();
                MiddlewareUtils.updateCurrentServiceData(clonedRequest, currentAppVersion.getAppId(), currentAppVersion.getVersion(), srvc.getId());
                stask.setServiceExecInfo(srvc, clonedRequest, response.clone(), NDC.cloneStack(), execType);
                servicTasks.add(stask);
            }
            LOGGER.debug("Total no. of services : " + servicTasks.size());
            if (servicTasks.size() > 0) {
                // A new pool is created on every call and sized by the number of tasks.
                ServiceThreadPooler stp = new ServiceThreadPooler(servicTasks.size(), 5);
                try {
                    // runTasks is expected to add the tasks' results into the shared results list
                    // that unifyResults reads.
                    stp.runTasks(servicTasks, results);
                } catch (Exception ex) {
                    LOGGER.error("Not able to execute service parallely", ex);
                    // A failure of the pool itself aborts the composite with code 1582 instead of
                    // returning partial results.
                    throw new ConnectorException("compsoitConnector", "1582", "Not able to execute service parallely for service " + service.getId(), ex);
                } finally {
                    if (stp != null) {
                        stp.shutDown();
                    }
                    stp = null;
                }
            }
        }
        long endTime = System.currentTimeMillis();

        HttpServletRequest originalReq = (HttpServletRequest) request.getOriginalRequest();

        // Per-service timing is only gathered when an original servlet request exists; it feeds
        // logging only and does not change the result.
        if (originalReq != null) {
            @SuppressWarnings("unchecked")
            Hashtable<String, String> serviceTimesTable = (Hashtable<String, String>) originalReq.getAttribute("serviceTimesTable");

            long sTime;
            long totalServiceTime = 0;

            LOGGER.info("CompositeConnector|" + service.getId() + "|" + execType + "|Service Times Table==" + serviceTimesTable);

            for (Service serv : compositeServices) {
                // Entries are keyed "<serviceId>_serviceTimeInMillis", and their value is a
                // comma-separated list whose first element is the time in milliseconds.
                String serviceTime = serviceTimesTable != null ? serviceTimesTable.get(serv.getId() + "_" + "serviceTimeInMillis") : null;
                LOGGER.debug("CompositeConnector|" + service.getId() + "|Service Time for " + serv.getId() + " ==" + serviceTime);

                if (serviceTime != null) {
                    String[] serviceTimes = serviceTime.split(",");

                    if (StringUtils.isNumeric(serviceTimes[0])) {
                        sTime = Long.parseLong(serviceTimes[0]);
                        // Sequential times are summed and parallel times use the maximum, e.g. 120
                        // and 80 give 200 sequentially but 120 in parallel.
                        if ("Sequential".equals(execType)) {
                            totalServiceTime = totalServiceTime + sTime;
                        } else {
                            if (sTime > totalServiceTime) {
                                totalServiceTime = sTime;
                            }
                        }
                    } else {
                        LOGGER.debug("CompositeConnector|" + service.getId() + "|Service Time is Not a Number");
                    }

                    // After reading, the entry is removed, so the table no longer holds this
                    // service's time once the composite has accounted for it.
                    serviceTimesTable.remove(serv.getId() + "_" + "serviceTimeInMillis");
                }
            }

            // If no usable times were recorded, the wall-clock time of the whole execution stands
            // in.
            if (totalServiceTime == 0) {
                totalServiceTime = endTime - startTime;
            }

            LOGGER.debug("-----------------------END<Service:" + service.getId() + "; Execution Type:" + execType + "; Total Time:" + (endTime - startTime) + "; Service Time:" + totalServiceTime + ">END----------------------");
        }
        Result finalResult = unifyResults(results, uniqueKeys);

        // Rendering the debug JSON is guarded so that a failure while logging does not fail the
        // request.
        try {
            LOGGER.debug("Result from Composite Connector before Post Processor - " + ResultToJSON.debugConvert(finalResult));
        } catch (Exception e) {
            LOGGER.error("error occurred in composite connector", e);
        }
        if (finalResult != null) {

            // Post processors run on the merged result with the composite's own config map and app
            // version, not those of the inline services.
            AppVersion appVersion = MiddlewareUtils.getAppVersionFromService(service);
            finalResult = PostProcessUtils.execute(configMap, finalResult, request, response, appVersion);
        }
        return finalResult;
    }

    /**
     * Merges results in list order: for params the first occurrence of each name wins, and
     * datasets and top-level records with the same id are combined into the first one seen. With
     * keys, a later nested row whose key values match an earlier row is merged into it through
     * CompositeConnectorHandler.mergeRecords, and unmatched rows are appended. A failed opstatus
     * is added unless every result contributed an opstatus of "0".
     */
    public Result unifyResults(List<Result> results, String uniqueKeys){
        int successfulServices = 0;
        Result finalResult = new Result();
        LOGGER.debug("Total no. of results : " + results.size());
        Map<String, Map<String, Record>> dsRecordMap = new HashMap<>();
        Map<String, Map<String, Record>> recordsMap = new HashMap<>();
        ArrayList<String> ukeysList = new ArrayList<>();
        // Keys are comma-separated and trimmed, e.g. "accountId, branch" gives [accountId,
        // branch].
        if(StringUtils.isNotBlank(uniqueKeys)){
            StringTokenizer st = new StringTokenizer(uniqueKeys, ",");
            while(st.hasMoreElements()){
                ukeysList.add(st.nextToken().trim());
            }
        }
        for (Result result : results) {
            if (result == null) {
                continue;
            }
            for (Param sparam : result.getAllParams()) {

                Param existParam = finalResult.getParamByName(sparam.getName());
                if (existParam == null)
                    finalResult.addParam(sparam);

                // Successes are counted per opstatus param, not per result, so the check at the
                // end compares param counts with result counts.
                if (OPSTATUS.equals(sparam.getName()) && "0".equals(sparam.getValue()))
                    successfulServices++;
            }


            for (Dataset sDataset : result.getAllDatasets()) {
                Dataset existDataset = finalResult.getDatasetById(sDataset.getId());
                if (existDataset == null) {
                    finalResult.addDataset(sDataset);
                    if(!ukeysList.isEmpty())
                        dsRecordMap.put(sDataset.getId(), prepareRecordMap(sDataset.getAllRecords(), ukeysList));
                } else {
                    if(ukeysList.isEmpty())
                        existDataset.addAllRecords(sDataset.getAllRecords());
                    else {
                        List<Record> extraRecords = mergeRecordsByKeys(sDataset.getAllRecords(), ukeysList, dsRecordMap.get(existDataset.getId()));
                        existDataset.addAllRecords(extraRecords);
                    }
                }
            }
            // The first record with a given id becomes the target. Its nested rows are indexed
            // by key so later records with the same id can merge into them.
            for (Record srecord : result.getAllRecords()) {
                Record existRecord = finalResult.getRecordById(srecord.getId());
                if (existRecord == null){
                    finalResult.addRecord(srecord);
                    if(!ukeysList.isEmpty())
                        recordsMap.put(srecord.getId(), prepareRecordMap(srecord.getAllRecords(), ukeysList));
                } else {
                    if(ukeysList.isEmpty())
                        existRecord.addAllRecords(srecord.getAllRecords());
                    else{
                        List<Record> extraRecords = mergeRecordsByKeys(srecord.getAllRecords(), ukeysList, recordsMap.get(existRecord.getId()));
                        existRecord.addAllRecords(extraRecords);
                    }
                }
            }
        }
        // Null results still count in results.size() but never add a success, e.g. three results
        // with two opstatus "0" and one null mark the composite as failed.
        if (successfulServices < results.size())
            CompositeConnectorHandler.addFailedopstatusForCompositeService(finalResult);
        return finalResult;
    }

    /**
     * Indexes rows by their key string; if two rows share key values, the later one replaces the
     * earlier in the map.
     */
    private Map<String, Record> prepareRecordMap(List<Record> resultRecords, List<String> ukeysList){
        Map<String, Record> recordsMap = new HashMap<>();
        for(Record existRecord : resultRecords){
            recordsMap.put(getRecordHash(existRecord, ukeysList), existRecord);
        }
        return recordsMap;
    }

    /**
     * Builds "key#value" pairs joined by "|", e.g. keys [id, type] with values 7 and S give
     * "id#7|type#S", so rows match only when every key value is equal.
     */
    private String getRecordHash(Record record, List<String> ukeysList){
        StringBuilder sb = new StringBuilder();
        for(String key : ukeysList){
            if (!sb.toString().isEmpty())
                sb.append("|");
            sb.append(key + "#" + record.getParam(key).getValue());
        }
        return sb.toString();
    }

    /**
     * The index passed in belongs to one dataset or record id and is updated in place, so rows
     * added from one result can be matched by rows from later results.
     */
    private List<Record> mergeRecordsByKeys(List<Record> records, List<String> ukeysList, Map<String, Record> recordMap){
        List<Record> extraRecords = new ArrayList<>();
        for(Record record : records){
            Record existRecord = recordMap.get(getRecordHash(record, ukeysList));
            // A matching row is merged into the row already in the final result, so it is not
            // returned for appending.
            if(existRecord!= null)
                CompositeConnectorHandler.mergeRecords(existRecord, record);
            else{
                recordMap.put(getRecordHash(record, ukeysList), record);
                // New rows go into the index and are returned so the caller can append them to the
                // existing dataset or record.
                extraRecords.add(record);
            }
        }
        return extraRecords;
    }


    /**
     * One invocation of an inline service for the threaded branch; setServiceExecInfo must be
     * called before call, because every field starts as null.
     */
    public class ServiceTask implements Callable<Result> {
        private Service srvc = null;
        private DataControllerRequest request = null;
        private DataControllerResponse response = null;
        private Stack<String> ndcStack = null;
        private String execType = null;

        public void setServiceExecInfo(Service service, DataControllerRequest request, DataControllerResponse response, Stack<String> ndcStack, String execType) {
            this.srvc = service;
            this.request = request;
            this.response = response;
            this.ndcStack = ndcStack;
            this.execType = execType;
        }

        @Override
        public Result call() {
            // NDC.inherit puts the caller's logging context on the worker thread before any log
            // line from the service.
            NDC.inherit(this.ndcStack);
            Result result = null;
            try {
                result = invokeService("CompositeConnector", srvc, request, response);
            } catch (ConnectorException ex) {
                String csrID = CSRIssueLogger.generateCSRID();
                result = CompositeConnectorHandler.prepareResultOnExceptionForOrchestrationService(request, ex);
                Session session = request.getSession(false);
                CSRIssueLogger.logCSRIssue(csrID, ex.getErrorCode(), session != null ? session.getId() : null, Calendar.getInstance().getTime(),
                        ex.getMessage());
                MiddlewareUtils.maskTrace(ex.getMessage(), ex);
            }
            // The same tagging as in the sequential branch runs here, so the merged result carries
            // per-service status params in both modes.
            result = setMiddlewareStatusCodes(result, this.srvc, this.execType);
            return result;
        }
    }

    /**
     * Copies "opstatus", "errmsg" and "faultcode" into params suffixed with the service id;
     * outside sequential execution the plain "faultcode" param is removed.
     */
    private Result setMiddlewareStatusCodes(Result result, Service service, String execType) {

        // The plain params stay in the result, so unifyResults still counts successes; the
        // suffixed copies, e.g. opstatus_getBal=0, keep each service's status after the merge,
        // where only the first plain opstatus survives.
        Param opstatus = result.getParamByName(OPSTATUS);
        if (opstatus != null) {
            Param newOpstatus = new Param(OPSTATUS + "_" + service.getId(), opstatus.getValue(), INT_CONST);
            result.addParam(newOpstatus);
        }
        Param errmsg = result.getParamByName(ERRMSG);
        if (errmsg != null) {
            Param newErrmsg = new Param(ERRMSG + "_" + service.getId(), errmsg.getValue(), "string");
            result.addParam(newErrmsg);
        }

        Param faultcode = result.getParamByName("faultcode");
        if (faultcode != null) {
            Param newErrmsg = new Param("faultcode" + "_" + service.getId(), faultcode.getValue(), "string");
            result.addParam(newErrmsg);

            if (!"Sequential".equalsIgnoreCase(execType)) {
                result.removeParam(faultcode);
            }
        }

        return result;
    }

}
