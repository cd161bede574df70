/*
 * Runs one configured Siebel operation for a middleware service call and maps the backend reply
 * into the middleware's Result, Dataset and Record objects. execute reads the opcode from the
 * service config, runs the pre-processor (which can end the call early), and requires a session id
 * for every opcode except login. It then calls the matching operation, and these reattach a
 * SiebelDataBean by session id and detach it in a finally block. Whether the call succeeds or
 * fails, the backend time is recorded as a metric, and on success the post-processor runs over the
 * result. All operations share one SiebelConnectorUtils instance, and its callback can be replaced
 * through a setter.
 */
package com.solvavo.middleware.connectors.siebel;

import com.wellato.mobilefabric.timer.FabricTimerCategory;
import com.solvavo.commons.vo.AppVersion;
import com.solvavo.middleware.connectors.Connector;
import com.solvavo.middleware.connectors.ConnectorJsonUtils;
import com.solvavo.middleware.connectors.postprocessor.PostProcessUtils;
import com.solvavo.middleware.connectors.preprocessor.PreProcessUtils;
import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.controller.DataControllerResponse;
import com.solvavo.middleware.dataobject.Dataset;
import com.solvavo.middleware.dataobject.Result;
import com.solvavo.middleware.exceptions.ConnectorException;
import com.solvavo.middleware.exceptions.Opstatus;
import com.solvavo.middleware.metrics.MWMetricsTimer;
import com.solvavo.middleware.processor.Processor;
import com.solvavo.middleware.registry.vo.Param;
import com.solvavo.middleware.registry.vo.Record;
import com.solvavo.middleware.registry.vo.Service;
import com.solvavo.middleware.utilities.AnnotationUtils;
import com.solvavo.middleware.utilities.MiddlewareUtils;
import com.siebel.data.SiebelDataBean;
import com.siebel.data.SiebelException;
import com.siebel.data.SiebelPropertySet;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@SuppressWarnings("deprecation")
public class SiebelConnector implements Connector {

    private static final Logger LOGGER = LogManager.getLogger(SiebelConnector.class);

    /**
     * Connector identifier passed to ConnectorJsonUtils and used as the source of every
     * ConnectorException raised here.
     */
    public static final String NAME = "siebelConnector";
    /**
     * Opcode values compared against the "opcode" config entry in execute; a missing or unknown
     * opcode ends up as an unsupported-operation error after the session check.
     */
    public static final String OPCODE_LOGIN = "login";
    public static final String OPCODE_LOGOUT = "logout";
    public static final String OPCODE_CREATE = "create";
    public static final String OPCODE_UPDATE = "update";
    public static final String OPCODE_DELETE = "delete";
    public static final String OPCODE_QUERY = "query";
    public static final String OPCODE_SERVICE = "service";

    /**
     * Ids of service input-definition records: "fields" supplies the field tree for a query,
     * "inargs" the arguments for a service call.
     */
    public static final String QUERY_FIELDS = "fields";
    public static final String QUERY_INARGS = "inargs";

    /**
     * One instance shared by every operation on this connector; each operation uses it to log in
     * or reattach by session id, so setting a callback affects all later calls.
     */
    SiebelConnectorUtils siebelConnectorUtils = SiebelConnectorUtils.newInstance(null);


    @SuppressWarnings("unchecked")
    @Override
    public Result execute(Service service, DataControllerRequest request, DataControllerResponse response)
            throws ConnectorException {

        // serviceTime stays 0 unless login measures it, and the finally block treats 0 as "still
        // to be measured from startTime".
        long serviceTime = 0;
        long startTime = 0;

        //fetch service id
        String serviceId = service.getId();

        //fetch config values
        Map<String, Object> configMap = MiddlewareUtils.populateConfigMap(service);

        //Process the input and keep it ready according to the format (Maps/ JSON)
        Map<String, Object> inputParams = new ConnectorJsonUtils(NAME).processInputParam(service, request);

        //create a result object
        Result result = new Result();

        // Get the app version
        AppVersion appVersion = MiddlewareUtils.getAppVersionFromService(service);

        //The Pre-processor scripts are executed here
        boolean excuteService = PreProcessUtils.execute(service, configMap, inputParams, request, response, result, appVersion, null);
        // A false result from the pre-processor skips the backend call, the metric update and the
        // post-processor, and returns whatever the pre-processor put in result.
        if (excuteService == false) {
            LOGGER.debug("Pre processor returned false; returning result");
            return result;
        }

        //execute the operation based on the opcode
        String opCode = (String) configMap.get("opcode");
        try {
            LOGGER.debug("Siebel operation - opcode: " + opCode);
            if (OPCODE_LOGIN.equals(opCode)) {
                startTime = System.currentTimeMillis();
                // Only login gets its timing here, because it must finish before its session id is
                // added to the result.
                String sessionId = login((String) inputParams.get("url"), (String) inputParams.get("username"),
                        (String) inputParams.get("password"));
                serviceTime = System.currentTimeMillis() - startTime;
                result.addStringParam("sessionid", sessionId);
            } else {
                String sessionId = (String) inputParams.get("sessionid");
                // Checked before any backend call, so a missing or empty session id fails with the
                // service id in the error and nothing is sent to Siebel.
                if (sessionId == null || sessionId.length() == 0) {
                    throw new ConnectorException(NAME, Opstatus.CONNECTOR_SIEBEL_SESSION_ID_MISSING, new Object[] {
                            serviceId
                    });
                }

                if (OPCODE_QUERY.equals(opCode)) {
                    // May be null when the service input defines no record with id "fields".
                    SiebelRecord queryRecord = getSiebelRecordFromServiceInputDef(service, QUERY_FIELDS, true);

                    startTime = System.currentTimeMillis();
                    // queryRecords adds its dataset to the same result object and returns it, so
                    // the reassignment keeps the same instance.
                    result = queryRecords(sessionId, result, (String) configMap.get("bo"), (String) configMap.get("bc"),
                            (String) inputParams.get("name"), (String) inputParams.get("searchexpr"),
                            (String) inputParams.get("sortexpr"), (String) inputParams.get("viewmode"), queryRecord);
                } else if (OPCODE_SERVICE.equals(opCode)) {
                    // Built with the multi variant, which puts nested record ids into the field
                    // type rather than the name.
                    SiebelRecord inargs = getSiebelRecordFromServiceInputDef(service, QUERY_INARGS, false);

                    startTime = System.currentTimeMillis();
                    invokeService(sessionId, result, (String) configMap.get("service"), (String) configMap.get("method"),
                            inargs);
                } else if (OPCODE_LOGOUT.equals(opCode)) {
                    startTime = System.currentTimeMillis();
                    logout(sessionId);
                } else if (OPCODE_CREATE.equals(opCode)) {

                    // Assumes the request carries an INPUT dataset with at least one record; only
                    // record 0 is used.
                    Dataset inputDataset = (Dataset) inputParams.get("INPUT");
                    ArrayList<com.solvavo.middleware.registry.vo.Dataset> serviceDatasets = service.getServiceInput()
                            .getDatasets();

                    for (com.solvavo.middleware.registry.vo.Dataset dataset : serviceDatasets) {
                        // Access types are copied from the service definition onto the request
                        // params, because createRecord uses them to drop calculated and read-only
                        // fields.
                        if (!"INPUT".equals(dataset.getId())) {
                            continue;
                        }
                        for (Param p : dataset.getParams()) {
                            // A param declared in the definition but absent from record 0 of the
                            // request dataset is skipped.
                            if (inputDataset.getRecord(0).getParam(p.getName()) != null) {
                                inputDataset.getRecord(0).getParam(p.getName()).setAccessType(p.getAccessType());
                            }
                        }
                        // Only the first definition dataset with id INPUT is applied.
                        break;
                    }

                    startTime = System.currentTimeMillis();
                    createRecord(sessionId, result, (String) configMap.get("bo"), (String) configMap.get("bc"), inputDataset);
                } else if (OPCODE_UPDATE.equals(opCode)) {
                    startTime = System.currentTimeMillis();
                    // Update copies no access types and sends every param of record 0, read-only
                    // ones included.
                    updateRecord(sessionId, result, (String) configMap.get("bo"), (String) configMap.get("bc"),
                            (String) inputParams.get("searchexpr"), (Dataset) inputParams.get("INPUT"));
                } else if (OPCODE_DELETE.equals(opCode)) {
                    startTime = System.currentTimeMillis();
                    deleteRecord(sessionId, result, (String) configMap.get("bo"), (String) configMap.get("bc"),
                            (String) inputParams.get("searchexpr"));
                } else {
                    throw new ConnectorException(NAME, Opstatus.CONNECTOR_SIEBEL_UNSUPPORTED_OPERATION, new Object[] {
                            opCode, serviceId
                    });
                }
            }
        } catch (SiebelException e) {
            // The post-processor's exception hook runs first, then the SiebelException is wrapped
            // with the opcode and service id.
            AnnotationUtils.callPostProcessorOnException(request, response, configMap, result, inputParams, e);
            throw new ConnectorException(NAME, e, Opstatus.CONNECTOR_SIEBEL_OPERATION_ERROR, new Object[] {
                    opCode, serviceId
            });
        } catch (Exception e) {
            // Any other exception, including ConnectorExceptions thrown above, is logged and
            // rethrown after the post-processor's exception hook.
            AnnotationUtils.callPostProcessorOnException(request, response, configMap, result, inputParams, e);
            LOGGER.error("Exception while performing Siebel operation: {}", opCode, e);
            throw e;
        } finally {
            // Calculate the service time.
            LOGGER.debug("Setting the service time in milli sec");
            // Login measures its own time; the other operations are measured from their start time here.
            serviceTime = serviceTime == 0 ? System.currentTimeMillis() - startTime : serviceTime;
            // Runs whether the operation succeeded or failed, so failed backend calls are timed
            // too.
            MWMetricsTimer.manualUpdate(request, FabricTimerCategory.BACKEND_REQUEST,
                    "serviceTimeInMillis", serviceTime);
        }

        if (result != null) {
            // The post-processor may replace the result, and its return value is what the caller
            // receives.
            result = PostProcessUtils.execute(service, configMap, inputParams, result, request, response, appVersion, null);
        }

        return result;
    }


    /**
     * Scans every input-definition record; if several share the id, the last one wins, and none
     * gives null. isSelectFields chooses whether nested records are named by field name or by
     * field type.
     */
    private SiebelRecord getSiebelRecordFromServiceInputDef(Service service, String queryParam,
            boolean isSelectFields) {
        ArrayList<Record> inRecords = service.getServiceInput().getRecords();
        Record fieldsRecord = null;
        for (Record inRecord : inRecords) {
            if (queryParam.equals(inRecord.getId())) {
                fieldsRecord = inRecord;
            }
        }
        if (fieldsRecord == null) {
            return null;
        } else {
            SiebelRecord siebelRecord = new SiebelRecord();
            if (isSelectFields) {
                setQueryFieldAsSelectedSiebelRecord(fieldsRecord, siebelRecord);
            } else {
                setQueryFieldAsMultiSiebelRecord(fieldsRecord, siebelRecord);
            }

            return siebelRecord;
        }
    }

    /**
     * Query parameter is injected by using the input def in the Dynamic Service Definition
     * This will be a recursive function to contruct the Fields graph
     * @param selectFieldsRecord
     * @param siebelRecord
     */
    private void setQueryFieldAsSelectedSiebelRecord(Record selectFieldsRecord, SiebelRecord siebelRecord) {
        // Each param becomes a plain field with its name and definition value; each nested record
        // becomes a multi-valued field named by the record id, filled by recursion. For example,
        // params A and B plus a nested record "Contact" holding C give the fields [A, B,
        // Contact{C}].
        ArrayList<Param> params = selectFieldsRecord.getParams();

        for (Param param : params) {
            siebelRecord.fields.add(new SiebelField(param.getName(), param.getValue()));
        }

        SiebelField mvField = null;
        ArrayList<Record> records = selectFieldsRecord.getRecords();
        for (Record record : records) {
            mvField = new SiebelField();
            mvField.isMultiValued = true;
            mvField.name = record.getId();
            mvField.record = new SiebelRecord();
            siebelRecord.fields.add(mvField);
            setQueryFieldAsSelectedSiebelRecord(record, mvField.record);
        }
    }

    /**
     * This will be a recursive function to contruct the Fields graph
     * @param mwRecord
     * @param siebelRecord
     */
    private void setQueryFieldAsMultiSiebelRecord(Record mwRecord, SiebelRecord siebelRecord) {
        // Same walk as the selected-field variant, except that nested record ids go into the field
        // type and the field name is left unset.
        ArrayList<Param> mwParams = mwRecord.getParams();

        for (Param mwParam : mwParams) {
            siebelRecord.fields.add(new SiebelField(mwParam.getName(), mwParam.getValue()));
        }

        SiebelField siebelField = null;
        ArrayList<Record> mwRecords = mwRecord.getRecords();
        for (Record record : mwRecords) {
            siebelField = new SiebelField();
            siebelField.isMultiValued = true;
            siebelField.type = record.getId();
            siebelField.record = new SiebelRecord();
            siebelRecord.fields.add(siebelField);
            setQueryFieldAsMultiSiebelRecord(record, siebelField.record);
        }
    }

    /**
     * Adds a record with id RETURN holding the message in a "result" string param.
     */
    private void buildSuccessResult(Result result, String message) {
        com.solvavo.middleware.dataobject.Record record = new com.solvavo.middleware.dataobject.Record();
        record.setId("RETURN");
        record.addStringParam("result", message);

        result.addRecord(record);
    }

    /**
     * Adds a RETURN record in the same shape as the success case, so only the message text tells
     * the two outcomes apart.
     */
    private void buildErrorResult(Result result, String message) {
        com.solvavo.middleware.dataobject.Record record = new com.solvavo.middleware.dataobject.Record();
        record.setId("RETURN");
        record.addStringParam("result", message);

        result.addRecord(record);
    }

    /**
     * Copies only top-level params of the record as name/value properties; nested records and
     * datasets are not included.
     */
    private SiebelPropertySet convertRecordToPropertySet(com.solvavo.middleware.dataobject.Record record) {
        SiebelPropertySet propertySet = new SiebelPropertySet();
        for (com.solvavo.middleware.dataobject.Param param : record.getAllParams()) {
            propertySet.setProperty(param.getName(), param.getValue());
        }
        return propertySet;
    }


    /************************************************************************************************************************************************
     * Siebel Connector operations
     ************************************************************************************************************************************************/
    public String login(String url, String username, String password) throws ConnectorException, SiebelException {
        // Opens a new session from credentials and returns its id, which callers pass to the other
        // operations as "sessionid".
        SiebelDataBean dataBean = siebelConnectorUtils.login(url, username, password, null);
        return siebelConnectorUtils.getSessionId(dataBean);
    }

    public void logout(String sessionId) throws SiebelException, ConnectorException {
        siebelConnectorUtils.logoff(sessionId);
    }

    public Result queryRecords(String sessionId, Result result, String bo, String bc, String nameFilter,
            String searchSpec, String sortSpec, String viewMode, SiebelRecord queryRecord)
            throws ConnectorException, SiebelException {
        // Reattaches to an existing session rather than opening one; the finally block detaches
        // the bean even when the query throws.
        SiebelDataBean dataBean = siebelConnectorUtils.login(sessionId);
        try {
            List<SiebelRecord> records = siebelConnectorUtils.queryBusinessComponentRecords(dataBean, bo, bc, nameFilter,
                    searchSpec, sortSpec, viewMode, queryRecord);
            Dataset dataset = new Dataset();
            dataset.setId("RETURN");
            // One output record per returned SiebelRecord, in the order the utils return them, all
            // inside a single RETURN dataset.
            for (SiebelRecord record : records) {
                dataset.addRecord(createDatasetFromSeibelRecord(record));
            }

            result.addDataset(dataset);
            return result;
        } finally {
            if (dataBean != null) {
                dataBean.detach();
            }
        }
    }

    /**
     * Returns one Record despite the name. Plain fields become Params carrying name, value and
     * type, and each multi-valued field becomes a nested Dataset named after the field, with one
     * Record per entry in mValue built by recursion.
     */
    private com.solvavo.middleware.dataobject.Record createDatasetFromSeibelRecord(SiebelRecord siebelRecord) {
        Dataset dataset = null;
        com.solvavo.middleware.dataobject.Record record = new com.solvavo.middleware.dataobject.Record();
        for (SiebelField siebelField : siebelRecord.fields) {
            if (siebelField.isMultiValued) {
                dataset = new Dataset();
                dataset.setId(siebelField.name);
                List<SiebelRecord> mvRecords = siebelField.mValue;
                for (SiebelRecord mvRecord : mvRecords) {
                    dataset.addRecord(createDatasetFromSeibelRecord(mvRecord));
                }

                record.addDataset(dataset);
            } else {
                record.addParam(new com.solvavo.middleware.dataobject.Param(siebelField.name, siebelField.value, siebelField.type));
            }
        }
        return record;
    }

    public void createRecord(String sessionId, Result result, String bo, String bc, Dataset dataset)
            throws ConnectorException, SiebelException {
        // Reattached before the property sets are built, but detached only inside the later try
        // block.
        SiebelDataBean dataBean = siebelConnectorUtils.login(sessionId);


        // Uses only record 0 of the dataset; any further records are ignored.
        com.solvavo.middleware.dataobject.Record record = dataset.getRecord(0);

        SiebelPropertySet propertySet = convertRecordToPropertySet(record);

        // The filtered set leaves out calculated and read-only params, while the full set keeps
        // them, and both go to the utils create call.
        com.solvavo.middleware.dataobject.Record filteredRecord = filterInputRecordParams(record);
        SiebelPropertySet filteredPropertySet = convertRecordToPropertySet(filteredRecord);

        try {
            SiebelRecord siebelRecord = siebelConnectorUtils.createRecord(dataBean, bo, bc, filteredPropertySet,
                    propertySet);
            // A non-null record means the create succeeded: a RETURN message plus a DATA record
            // with the created record's fields. Null gives only a RETURN message.
            if (siebelRecord != null) {
                LOGGER.debug("New record created, in BO={}, BC={}", bo, bc);
                buildSuccessResult(result, "New record created, in BO=" + bo + ", BC=" + bc);

                com.solvavo.middleware.dataobject.Record dataRecord = createRecordFromSeibelRecord(siebelRecord);
                dataRecord.setId("DATA");
                result.addRecord(dataRecord);
            } else {
                LOGGER.debug("Failed to create new record, in BO={}, BC={}", bo, bc);
                buildErrorResult(result, "Failed to create new record, in BO=" + bo + ", BC=" + bc);
            }
        } finally {
            if (dataBean != null) {
                dataBean.detach();
            }
        }
    }

    /**
     * Each field becomes one flat Param, including multi-valued ones; their nested records are not
     * walked.
     */
    private com.solvavo.middleware.dataobject.Record createRecordFromSeibelRecord(SiebelRecord siebelRecord) {
        com.solvavo.middleware.dataobject.Record record = new com.solvavo.middleware.dataobject.Record();
        for (SiebelField siebelField : siebelRecord.fields) {
            record.addParam(new com.solvavo.middleware.dataobject.Param(siebelField.name, siebelField.value, siebelField.type));
        }
        return record;
    }

    /**
     * A param is dropped when any comma-separated part of its access type equals "calculated" or
     * "readonly", ignoring case. For example, "readonly,required" is dropped and "required" is
     * kept. Parts are compared as split, with no trimming, so "required, readonly" is kept.
     */
    private com.solvavo.middleware.dataobject.Record filterInputRecordParams(
            com.solvavo.middleware.dataobject.Record record) {
        com.solvavo.middleware.dataobject.Record filteredRecord = new com.solvavo.middleware.dataobject.Record();
        for (com.solvavo.middleware.dataobject.Param param : record.getAllParams()) {
            boolean ignoreParam = false;
            for (String accessType : param.getAccessType().split(",")) {
                if ("calculated".equalsIgnoreCase(accessType) || "readonly".equalsIgnoreCase(accessType)) {
                    ignoreParam = true;
                }
            }

            if (!ignoreParam) {
                filteredRecord.addParam(param);
            }
        }

        return filteredRecord;
    }

    public void updateRecord(String sessionId, Result result, String bo, String bc, String searchExpr, Dataset dataset)
            throws SiebelException, ConnectorException {
        SiebelDataBean dataBean = siebelConnectorUtils.login(sessionId);

        // Only record 0 is sent, unfiltered; searchExpr selects which Siebel records are written.
        SiebelPropertySet propertySet = convertRecordToPropertySet(dataset.getRecord(0));
        try {
            boolean isWrite = siebelConnectorUtils.updateRecord(dataBean, bo, bc, searchExpr, propertySet);
            // The boolean from the utils alone decides between the success message and the failure
            // message.
            if (isWrite) {
                LOGGER.debug("Record Updated, in BO={}, BC={}", bo, bc);
                buildSuccessResult(result, "Record Updated, in BO=" + bo + ", BC=" + bc);
            } else {
                LOGGER.debug("Failed to update record, in BO={}, BC={}", bo, bc);
                buildErrorResult(result, "Failed to uodate record, in BO=" + bo + ", BC=" + bc);
            }
        } finally {
            if (dataBean != null) {
                dataBean.detach();
            }
        }
    }

    public void deleteRecord(String sessionId, Result result, String bo, String bc, String searchExpr)
            throws SiebelException, ConnectorException {
        SiebelDataBean dataBean = siebelConnectorUtils.login(sessionId);
        try {
            // searchExpr selects which records are deleted; false gives the failure message rather
            // than an exception.
            boolean isDeleted = siebelConnectorUtils.deleteRecord(dataBean, bo, bc, searchExpr);
            if (isDeleted) {
                LOGGER.debug("Record deleted, in BO={}, BC={}", bo, bc);
                buildSuccessResult(result, "Record deleted, in BO=" + bo + ", BC=" + bc);
            } else {
                LOGGER.debug("Failed to delete record, in BO={}, BC={}", bo, bc);
                buildErrorResult(result, "Failed to delete record, in BO=" + bo + ", BC=" + bc);
            }
        } finally {
            if (dataBean != null) {
                dataBean.detach();
            }
        }
    }

    /**
     * The whole output property set of the business service call becomes a single top-level record
     * inside a RETURN dataset.
     */
    public Result invokeService(String sessionId, Result result, String serviceName, String serviceMethod,
            SiebelRecord siebelRecord) throws SiebelException, ConnectorException {
        SiebelDataBean dataBean = siebelConnectorUtils.login(sessionId);
        try {
            SiebelPropertySet output = siebelConnectorUtils.executeService(dataBean, serviceName, serviceMethod,
                    siebelRecord);

            Dataset dataset = new Dataset();
            dataset.setId("RETURN");
            iteratePropertySetGraph(output, dataset);
            result.addDataset(dataset);

            return result;
        } finally {
            if (dataBean != null) {
                dataBean.detach();
            }
        }
    }

    /**
     * This will be a recursive function to contruct the Dataset & Record graph
     * @param ps
     * @param dataset
     */
    @SuppressWarnings("unchecked")
    private void iteratePropertySetGraph(SiebelPropertySet ps, Dataset dataset) {
        // Each property set becomes one Record added to the given dataset. Its params are "value",
        // "type" and one param per property, and its children go into a single nested dataset. For
        // example, a set of type "Output" with property Status and two children gives record
        // Output with params value, type and Status, plus dataset Output holding two records.
        com.solvavo.middleware.dataobject.Record record = new com.solvavo.middleware.dataobject.Record();
        dataset.addRecord(record);

        // A null or empty type falls back to the id CHILD, and the child dataset below uses the
        // same rule.
        if (ps.getType() != null && ps.getType().length() > 0) {
            record.setId(ps.getType());
        } else {
            record.setId("CHILD");
        }

        // Value as parameter.
        record.addParam(new com.solvavo.middleware.dataobject.Param("value", ps.getValue(), ps.getType()));
        record.addParam(new com.solvavo.middleware.dataobject.Param("type", ps.getType(), ps.getType()));

        // SiebelPropertySet properties to contruct the static graph.
        Enumeration<String> propertyNames = ps.getPropertyNames();
        String propName = null;
        while (propertyNames.hasMoreElements()) {
            propName = propertyNames.nextElement();
            // Every param carries the property set's own type as its param type, not a type per
            // property.
            record.addParam(new com.solvavo.middleware.dataobject.Param(propName, ps.getProperty(propName), ps.getType()));
        }

        // Children are walked in index order, and each recursive call adds exactly one record to
        // childDataset.
        int childCount = ps.getChildCount();
        if (childCount > 0) {
            Dataset childDataset = new Dataset();
            if (ps.getType() != null && ps.getType().length() > 0) {
                childDataset.setId(ps.getType());
            } else {
                childDataset.setId("CHILD");
            }
            record.addDataset(childDataset);

            SiebelPropertySet child = null;
            for (int i = 0; i < childCount; i++) {
                child = ps.getChild(i);
                iteratePropertySetGraph(child, childDataset);
            }
        }
    }

    /**
     * Forwarded to the shared utils instance, so it applies to every later operation on this
     * connector.
     */
    public void setSiebelConnectorUtilsCallback(SiebelConnectorUtilsCallback callback) {
        this.siebelConnectorUtils.setCallBack(callback);
    }

    /**
     * The processor is not stored or used.
     */
    @Override
    public void setCallingProcessor(Processor processor) {

    }

}
