/*
 * Maps a JSON document onto registry-defined params, records and datasets, each located by an
 * XPath-style source that XpathToJsonPath turns into a JSONPath expression before JsonPath.read
 * evaluates it. The document is parsed once in the constructor, and the three public fill methods
 * all start from that root context. Records and datasets recurse: each selected JSON object is
 * serialized and re-parsed into its own DocumentContext, so child sources are evaluated relative
 * to that object rather than the root. Only top-level params are also written to the request
 * session.
 */
package com.solvavo.middleware.connectors.json;

import com.jayway.jsonpath.DocumentContext;
import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.dataobject.Dataset;
import com.solvavo.middleware.dataobject.Param;
import com.solvavo.middleware.dataobject.Record;
import com.solvavo.middleware.exceptions.ConnectorException;
import com.solvavo.middleware.utilities.JsonPathUtil;

import java.util.ArrayList;
import java.util.List;

import javax.xml.xpath.XPathExpressionException;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class JsonPathFromXpathEngineImpl implements JsonPathEngine {
    /**
     * Root context built from the constructor's JSON string; never reassigned, so every top-level
     * fill call reads the same document.
     */
    private final DocumentContext jsonDocument;
    private static final Logger LOGGER = Logger.getLogger(JsonPathFromXpathEngineImpl.class);

    public JsonPathFromXpathEngineImpl(String jsonString){
        jsonDocument = com.jayway.jsonpath.JsonPath.parse(jsonString);
    }

    /**
     * Top-level params only: each resolved Param is both returned and passed to
     * JsonPathUtil.setParamValueToSession together with its registry definition, which the nested
     * fillParamsOfDataset does not do. parentPath is not read.
     */
    @Override
    public List<Param> fillParams(List<com.solvavo.middleware.registry.vo.Param> sparams,
                                  DataControllerRequest request, String parentPath) throws ConnectorException, JSONException, XPathExpressionException {
        List<Param> paramList = new ArrayList<>();
        for (com.solvavo.middleware.registry.vo.Param sparam : sparams) {
            LOGGER.debug("processing jsonpath for param:" + sparam.getName());
            // A blank converted source skips the param entirely, so it appears neither in the
            // result list nor in the session.
            String source = XpathToJsonPath.convertXpathToJsonPath(sparam.getSource());
            if (StringUtils.isNotBlank(source)) {
                Object resultObj = JsonPath.read(jsonDocument, source);
                if(resultObj == null && JSONObject.NULL.equals(resultObj)){
                    continue;
                }
                // The param is added to the list before the session call, so the returned list
                // holds it even if the session call fails.
                Param param = this.prepareParam(sparam, resultObj);
                paramList.add(param);
                JsonPathUtil.setParamValueToSession(param, request, sparam);
            }
        }
        return paramList;
    }

    /**
     * Records whose source resolves to nothing come back as null from processRecord and are left
     * out, so the result can be shorter than the input list.
     */
    @Override
    public List<Record> fillRecords(List<com.solvavo.middleware.registry.vo.Record> records,
                                    DataControllerRequest request, String parentPath) throws JSONException, XPathExpressionException {
        List<Record> recordList = new ArrayList<>();

        for (com.solvavo.middleware.registry.vo.Record sRecord : records) {
            LOGGER.debug("processing jsonpath for record :" + sRecord.getId());
            Record record = this.processRecord(jsonDocument, sRecord, request);
            if (record != null) {
                recordList.add(record);
            }

        }
        return recordList;
    }

    @Override
    public List<Dataset> fillDatasets(List<com.solvavo.middleware.registry.vo.Dataset> sdatasets,
                                      DataControllerRequest request, String parentPath)
            throws JSONException, XPathExpressionException {
        // Datasets are evaluated against the root document; parentPath is not used.
        return processDatasetList(sdatasets, request, jsonDocument);
    }

    /**
     * Tolerates a null srecords list, since nested definitions may have no child records; each
     * found record is attached to parentRecord rather than returned.
     */
    public void fillRecordsOfDataset(List<com.solvavo.middleware.registry.vo.Record> srecords, DocumentContext current,
                                     Record parentRecord, DataControllerRequest request)
            throws JSONException, XPathExpressionException {

        if (srecords != null) {
            for (com.solvavo.middleware.registry.vo.Record sRecord : srecords) {
                Record record = this.processRecord(current, sRecord, request);
                if (record != null) {
                    parentRecord.addRecord(record);
                }
            }
        }


    }

    private List<Dataset> processDatasetList(List<com.solvavo.middleware.registry.vo.Dataset> sdatasets,
                                             DataControllerRequest request, DocumentContext next) throws XPathExpressionException {
        List<Dataset> datasetList = new ArrayList<>();

        for (com.solvavo.middleware.registry.vo.Dataset sdataset : sdatasets) {
            LOGGER.debug("processing jsonpath for dataset:" + sdataset.getId());
            Dataset processDataset = this.processDataset(sdataset, request, next);
            if (processDataset != null) {
                datasetList.add(processDataset);
            }
        }
        return datasetList;
    }


    /**
     * Reduces a lookup result to one string: for a JSONArray it takes the first element's
     * toString, for example ["a","b"] gives "a" and [] gives "". Any other object uses its own
     * toString.
     */
    private Param prepareParam(com.solvavo.middleware.registry.vo.Param sparam, Object resultObj) {
        LOGGER.debug("Preparing param for :" + sparam.getName());
        String retValue = "";
        JSONArray resultArray = null;
        if (resultObj instanceof JSONArray) {
            resultArray = (JSONArray) resultObj;
            if (resultArray.length() > 0) {
                retValue = resultArray.get(0).toString();
            }
        } else {
            retValue = resultObj.toString();
        }

        Param param = new Param(sparam.getName(), retValue, sparam.getDataType(), sparam.getFormat(),
                sparam.getFormatvalue());

        // For the "collection" type the untouched result, such as the whole array, is kept as the
        // object value, so consumers get every element and not just the first string.
        if ("collection".equals(sparam.getDataType())) {
            param.setObjectValue(resultObj);
        }
        return param;
    }

    private Record processRecord(DocumentContext current,
                                 com.solvavo.middleware.registry.vo.Record sRecord, DataControllerRequest request)
            throws XPathExpressionException {
        LOGGER.debug("processing jsonpath for record:" + sRecord.getId());
        String source = XpathToJsonPath.convertXpathToJsonPath(sRecord.getSource());
        Object jsonObject = JsonPath.read(current, source);
        // An array selection is narrowed to its first element, which getJSONObject requires to be
        // a JSON object. A non-array selection is cast straight to JSONObject. An empty array
        // becomes null, which drops the record.
        JSONObject next = jsonObject instanceof JSONArray ? (((JSONArray) jsonObject).length() > 0? ((JSONArray) jsonObject).getJSONObject(0) : null) : (JSONObject) jsonObject;
        if (next == null) {
            LOGGER.debug("Ignoring|No Record found for Json Path [" + sRecord.getSource() + "]");
            return null;
        }
        Record record = new Record();
        record.setId(sRecord.getId());

        // Re-parsing the selected object makes it the root for every child source below, so child
        // paths are relative to this record.
        DocumentContext nextData 	= com.jayway.jsonpath.JsonPath.parse(next.toString());

        // Children are filled in order: params, then datasets, then nested records.
        // getRecordFromJSONObject fills nested records before datasets, which affects only the
        // order in which they are added.
        this.fillParamsOfDataset(sRecord.getParams(), nextData, record);

        List<Dataset> datasetList = this.processDatasetList(sRecord.getDatasets(), request, nextData);
        record.addAllDatasets(datasetList);

        this.fillRecordsOfDataset(sRecord.getRecords(), nextData, record, request);
        return record;
    }

    /**
     * Returns null, so the caller omits the dataset, when the converted source is null, finds
     * nothing, is an empty array or selects a scalar. Otherwise the dataset holds one record per
     * JSON object found.
     */
    private Dataset processDataset(com.solvavo.middleware.registry.vo.Dataset sdataset, DataControllerRequest request,
                                   DocumentContext input) throws XPathExpressionException {
        LOGGER.debug("processing jsonpath for dataset:" + sdataset.getId());
        String dsource = XpathToJsonPath.convertXpathToJsonPath(sdataset.getSource());
        String id = sdataset.getId();
        LOGGER.debug("Source===" + dsource);
        if (dsource != null) {
            // An empty converted source means "the current node itself". JSONTokener re-reads the
            // context's JSON text into an org.json value, so the same array or object checks below
            // apply to it.
            Object currentSelection = "".equalsIgnoreCase(dsource) ? new JSONTokener(input.jsonString()).nextValue() : JsonPath.read(input, dsource);
            if (currentSelection == null) {// no child selection
                LOGGER.debug("Dataset '" + id + "' with Path '" + dsource + "' Not Found");
                return null;
            }
            Dataset rdataset = new Dataset(id);
            if (currentSelection instanceof JSONArray) {
                JSONArray jsonArray = (JSONArray) currentSelection;
                if (jsonArray.length() == 0) {
                    LOGGER.debug("Ignoring|No Dataset found for Json Path [" + dsource + "]");
                    return null;
                }
                // A non-empty array yields one record per element that is a JSON object.
                prepareRecordFromDataset(sdataset, request, rdataset, jsonArray);
            } else if (currentSelection instanceof JSONObject) {
                // A single object yields a dataset holding exactly one record.
                rdataset.addRecord(getRecordFromJSONObject(sdataset, request, (JSONObject) currentSelection));
            } else {
                LOGGER.debug("Ignoring|Dataset '" + id + "' specified with Path '" + dsource + "' Not found");
                return null;
            }
            return rdataset;
        }
        return null;
    }

    private void prepareRecordFromDataset(com.solvavo.middleware.registry.vo.Dataset sdataset,
                                          DataControllerRequest request, Dataset rdataset, JSONArray jsonArray) throws XPathExpressionException {
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject current = jsonArray.optJSONObject(i);
            // optJSONObject returns null for elements that are not objects, such as strings,
            // numbers or nested arrays. Those are skipped, so [{"a":1}, 5, {"a":2}] produces two
            // records.
            if (jsonArray.optJSONObject(i) != null) {
                rdataset.addRecord(getRecordFromJSONObject(sdataset, request, current));
            }
        }
    }

    /**
     * Nested counterpart of fillParams: it writes into the given record, skips null lookups and
     * does not touch the session.
     */
    private void fillParamsOfDataset(List<com.solvavo.middleware.registry.vo.Param> sparams, DocumentContext current,
                                     Record record) throws JSONException, XPathExpressionException {
        for (com.solvavo.middleware.registry.vo.Param sparam : sparams) {
            LOGGER.debug("processing jsonpath for param:" + sparam.getName() + " for record " + record.getId());
            String source = XpathToJsonPath.convertXpathToJsonPath(sparam.getSource());
            if (StringUtils.isNotBlank(source)) {
                Object resultObj =  JsonPath.read(current, source);
                if(resultObj != null) {
                    record.addParam(this.prepareParam(sparam, resultObj));
                }
            }
        }

    }

    /**
     * Builds one dataset row from a JSON object. Unlike processRecord it sets no record id, since
     * the dataset definition has no per-record id.
     */
    private Record getRecordFromJSONObject(com.solvavo.middleware.registry.vo.Dataset sdataset,
                                           DataControllerRequest request, JSONObject current) throws XPathExpressionException, JSONException {
        Record record = new Record();

        // The object is re-parsed so that the dataset's param, record and child-dataset sources
        // resolve relative to this row.
        DocumentContext nextData 	= com.jayway.jsonpath.JsonPath.parse(current.toString());
        this.fillParamsOfDataset(sdataset.getParams(), nextData, record);

        this.fillRecordsOfDataset(sdataset.getRecords(), nextData, record, request);

        List<com.solvavo.middleware.registry.vo.Dataset> datasets = sdataset.getDatasets();
        if (datasets != null) {
            for (com.solvavo.middleware.registry.vo.Dataset chSDataset : datasets) {
                // Recurses through processDataset, so datasets can nest to any depth the registry
                // definition describes. Children that resolve to nothing are omitted.
                Dataset processDataset = processDataset(chSDataset, request, nextData);
                if (processDataset != null) {
                    record.addDataset(processDataset);
                }
            }
        }

        return record;
    }

}
