/*
 * Maps a parsed JSON document onto result params, records and datasets, following registry
 * definitions whose source fields hold JsonPath expressions. fillRecords and fillDatasets call
 * each other recursively and pass down the path built so far, so a child's source is read relative
 * to its parent's location. A dataset whose source ends in a [*] or .* wildcard is expanded index
 * by index against this document. Any other dataset source is read first, and the selection is
 * handed to a fresh engine that expands it with a wildcard source. Missing paths are logged and
 * treated as absent rather than thrown, and each param that fillParams resolves is also written to
 * the request session.
 */
package com.solvavo.middleware.connectors.json;

import com.jayway.jsonpath.DocumentContext;
import com.jayway.jsonpath.PathNotFoundException;
import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.exceptions.ConnectorException;
import com.solvavo.middleware.registry.vo.Dataset;
import com.solvavo.middleware.registry.vo.Param;
import com.solvavo.middleware.utilities.JsonPathUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Implementation of JsonPathEngine interface using the Jayway JsonPath library.
 * 
 *
 */
public class JsonPathEngineImpl implements JsonPathEngine {

    private static final Logger LOGGER = LogManager.getLogger(JsonPathEngineImpl.class);
    private static final String RELATIVE_JSON_PATH_APPENDER = ".";
    /**
     * Matches a source ending with the [*] or .* wildcard, such as "$.items[*]"; each element of
     * that array becomes one record.
     */
    private static final String DATASET_PATTERN = ".*(\\[\\*\\]|\\.\\*)$";

    /**
     * Every path read in this instance runs against this parsed document; a nested evaluation over
     * a narrower selection uses a separate instance.
     */
    private final DocumentContext documentContext;

    public JsonPathEngineImpl(String jsonString) {
        this.documentContext = com.jayway.jsonpath.JsonPath.parse(jsonString);
    }

    @Override
    public List<com.solvavo.middleware.dataobject.Param> fillParams(
            List<com.solvavo.middleware.registry.vo.Param> sparams, DataControllerRequest request, String parentPath) throws ConnectorException {

        List<com.solvavo.middleware.dataobject.Param> finalParams =
                new ArrayList<com.solvavo.middleware.dataobject.Param>();
        for (Param sparam : sparams) {
            LOGGER.debug("Processing JSON path for param: {}", sparam.getName());
            // A blank source with no parent yields a blank path, and the param is skipped rather
            // than read.
            String path = getRelativePath(parentPath, sparam.getSource());
            if (StringUtils.isNotBlank(path)) {
                Object resultObj = readPathFromDocumentContext(path);
                // A null result, from a missing path or a JSON null, leaves the param out of both
                // the returned list and the session.
                if(resultObj != null) {
                    com.solvavo.middleware.dataobject.Param param = prepareParam(sparam, resultObj);
                    finalParams.add(param);
                    JsonPathUtil.setParamValueToSession(param, request, sparam);
                }
            }
        }
        return finalParams;
    }

    @Override
    public List<com.solvavo.middleware.dataobject.Record> fillRecords(
            List<com.solvavo.middleware.registry.vo.Record> records, DataControllerRequest request,
            String parentPath) throws ConnectorException {

        List<com.solvavo.middleware.dataobject.Record> finalRecords =
                new ArrayList<com.solvavo.middleware.dataobject.Record>();
        for (com.solvavo.middleware.registry.vo.Record sRecord : records) {
            LOGGER.debug("Processing JSON path for record: {}", sRecord.getId());
            // The record's path becomes the parent path for its params, child records and
            // datasets, so an empty record source keeps them at the parent's location.
            String recordPath = getRelativePath(parentPath, sRecord.getSource());
            com.solvavo.middleware.dataobject.Record record = new com.solvavo.middleware.dataobject.Record();
            record.setId(sRecord.getId());
            record.addAllParams(fillParams(sRecord.getParams(), request, recordPath));
            record.addAllRecords(fillRecords(sRecord.getRecords(), request, recordPath));
            record.addAllDatasets(fillDatasets(sRecord.getDatasets(), request, recordPath));
            finalRecords.add(record);
        }

        return finalRecords;
    }

    @Override
    public List<com.solvavo.middleware.dataobject.Dataset> fillDatasets(
            List<com.solvavo.middleware.registry.vo.Dataset> sdatasets, DataControllerRequest request, String parentPath)
            throws ConnectorException {
        List<com.solvavo.middleware.dataobject.Dataset> datasets =
                new ArrayList<com.solvavo.middleware.dataobject.Dataset>();
        for (com.solvavo.middleware.registry.vo.Dataset sdataset : sdatasets) {

            LOGGER.debug("Processing JSON path for dataset: {}", sdataset.getId());
            String datasetPath = getRelativePath(parentPath, sdataset.getSource());

            // The wildcard test looks at the dataset's own source, not at the combined path.
            com.solvavo.middleware.dataobject.Dataset dataset =
                    sdataset.getSource().matches(DATASET_PATTERN)
                    ? evaluateDatasetWithoutExpression(sdataset, request, datasetPath)
                            : evaluateDatasetWithExpression(sdataset, request, datasetPath);
                    // Null datasets and datasets with no records are dropped, so the returned list
                    // holds only datasets with at least one record.
                    if ((dataset != null) && (dataset.getAllRecords().size() > 0)) {
                        datasets.add(dataset);
                    }
        }

        return datasets;
    }

    private com.solvavo.middleware.dataobject.Dataset evaluateDatasetWithoutExpression(com.solvavo.middleware.registry.vo.Dataset sdataset, DataControllerRequest request, String datasetPath) throws ConnectorException {

        LOGGER.debug("Processing dataset without expression");
        com.solvavo.middleware.dataobject.Dataset rdataset = new com.solvavo.middleware.dataobject.Dataset(sdataset.getId());
        // Removes every [*] or .* occurrence so a concrete index can be appended; "$.items[*]"
        // becomes "$.items", giving record paths "$.items[0]", "$.items[1]" and so on.
        String path = datasetPath.replaceAll("(\\[\\*\\]|\\.\\*)", "");
        // A missing path gives 0, and the dataset comes back with no records, which fillDatasets
        // then drops.
        int length = getDatasetLength(datasetPath);
        LOGGER.debug("Total dataset records {}", length);
        if (length > 0) {
            // Construct Params list for the DataSet
            List<List<com.solvavo.middleware.dataobject.Param>> paramsList = fillParamsForDataSet(sdataset.getParams(), datasetPath);
            for (int i = 0; i < length; i++) {
                com.solvavo.middleware.dataobject.Record record = new com.solvavo.middleware.dataobject.Record();
                // Both checks skip the call when there is nothing to add; the record can still get
                // content from the nested records and datasets below.
                if(paramsList.size()>0 && paramsList.get(i).size()>0) {
                    record.addAllParams(paramsList.get(i)); 
                }

                String currentPath = path.concat("[" + i + "]");

                record.addAllRecords(fillRecords(sdataset.getRecords(), request, currentPath));
                record.addAllDatasets(fillDatasets(sdataset.getDatasets(), request, currentPath));
                // Records for which isEmpty reports true are not added, so the record count can be
                // lower than the array length.
                if (!record.isEmpty()) {
                    rdataset.addRecord(record);
                }
            }
        }
        return rdataset;
    }

    private com.solvavo.middleware.dataobject.Dataset evaluateDatasetWithExpression(
            com.solvavo.middleware.registry.vo.Dataset sdataset, DataControllerRequest request, String datasetPath) throws ConnectorException {

        LOGGER.debug("Processing dataset with expression");
        Object currentSelection = readPathFromDocumentContext(datasetPath);
        // A missing path, a value with empty text, or an empty array leaves nothing to expand, and
        // null tells fillDatasets to drop the dataset.
        if (currentSelection  == null || StringUtils.isEmpty(currentSelection.toString()) ||
                currentSelection instanceof net.minidev.json.JSONArray && ((net.minidev.json.JSONArray) currentSelection).size() == 0) {
            return null;
        }

        // Evaluate the selected JSON as a dataset of all its elements
        JsonPathEngineImpl engine = new JsonPathEngineImpl(currentSelection instanceof Map
                ? documentContext.configuration().jsonProvider().toJson(currentSelection)
                : currentSelection.toString());
        Dataset currentDataset = copyDataset(sdataset);
        List<com.solvavo.middleware.registry.vo.Dataset> datasetList = new ArrayList<com.solvavo.middleware.registry.vo.Dataset>();
        datasetList.add(currentDataset);
        // A null parent path makes the child engine read the copied source "$.[*]" as it stands,
        // so every element of the selection becomes a record; the single definition yields at most
        // one dataset.
        List<com.solvavo.middleware.dataobject.Dataset> datasets = engine.fillDatasets(datasetList, request, null);
        return datasets.size() > 0 ? datasets.get(0) : null;
    }

    /**
     * Builds a registry definition with this dataset's id, params, records and nested datasets,
     * but with a wildcard source over the document root, which routes it to the wildcard branch of
     * fillDatasets.
     */
    private Dataset copyDataset(com.solvavo.middleware.registry.vo.Dataset sdataset) {
        Dataset currentDataset = new Dataset();
        currentDataset.setDatasets(sdataset.getDatasets());
        currentDataset.setId(sdataset.getId());
        currentDataset.setRecords(sdataset.getRecords());
        currentDataset.setParams(sdataset.getParams());
        currentDataset.setSource("$.[*]");
        return currentDataset;
    }

    private List<List<com.solvavo.middleware.dataobject.Param>> fillParamsForDataSet(List<Param> params, String parentPath) {
        List<List<com.solvavo.middleware.dataobject.Param>> paramList = new ArrayList<List<com.solvavo.middleware.dataobject.Param>>();
        // Reached only after getDatasetLength found a non-empty array at this path; the selection
        // is re-parsed so its size can be read with the length() function.
        Object dataSetObject = documentContext.read(parentPath);
        DocumentContext dataSetcontext = com.jayway.jsonpath.JsonPath.parse(dataSetObject);
        int dataSetlength = dataSetcontext.read("$.length()");
        for (int recordIndex = 0; recordIndex < dataSetlength; recordIndex++) {
            paramList.add(recordIndex, new ArrayList<com.solvavo.middleware.dataobject.Param>());
            for (com.solvavo.middleware.registry.vo.Param sparam : params) {
                try {
                    // Builds an absolute path to the param inside element recordIndex; for
                    // example, "$.items[*]" with source "name" at index 2 gives "$.items[2].name".
                    String paramSource = parentPath.replaceAll("(\\[\\*\\]|\\.\\*)", "").concat("[" + recordIndex + "].").concat(sparam.getSource());
                    Object result = documentContext.read(paramSource);
                    if(result!=null) {
                        paramList.get(recordIndex).add(prepareParam(sparam, result));
                    }
                } catch(PathNotFoundException exception) {
                    LOGGER.error("No record found in the given path: {}",exception.getMessage());
                    LOGGER.warn("No record found in the given path", exception);
                }
            }
        }
        return paramList;
    }

    private int getDatasetLength(String datasetPath) {
        try {
            // Reading the path typed as a JSONArray yields the element count through size().
            net.minidev.json.JSONArray resultArray = documentContext.read(datasetPath, net.minidev.json.JSONArray.class);
            return resultArray.size();
        } catch(PathNotFoundException exception) {
            LOGGER.error("No record found in the given path", exception);
            return 0;
        }
    }

    private String getRelativePath(String parentPath, String path) {
        // For example, parent "$.items[0]" with source "price" gives "$.items[0].price"; an empty
        // source returns the parent, and a null parent returns the source unchanged.
        return (StringUtils.isEmpty(path) ? parentPath : ((parentPath != null) ? (parentPath + RELATIVE_JSON_PATH_APPENDER + path) : path));
    }

    private com.solvavo.middleware.dataobject.Param prepareParam(com.solvavo.middleware.registry.vo.Param sparam, Object resultObj) {
        String retValue = "";
        // An array result is reduced to the text of its first element: an empty array leaves the
        // empty string, and a null first element gives a null value.
        if (resultObj instanceof net.minidev.json.JSONArray) {
            net.minidev.json.JSONArray resultArray = (net.minidev.json.JSONArray) resultObj;
            if(resultArray.size()>0) {
                Object value = resultArray.get(0);
                retValue = value!=null? value.toString():null;
            }
        } else {
            retValue = resultObj.toString();
        }

        com.solvavo.middleware.dataobject.Param param =
                new com.solvavo.middleware.dataobject.Param( sparam.getName(), retValue,
                        sparam.getDataType(), sparam.getFormat(), sparam.getFormatvalue());
        // For collection params the raw read result is kept as well, so the whole structure stays
        // available beside the string value.
        if("collection".equals(sparam.getDataType())) {
            param.setObjectValue(resultObj);
        }
        return param;
    }

    private Object readPathFromDocumentContext(String path) {
        try {
            // Turns a missing path into null so callers can treat it like an absent value; other
            // read failures are not caught here.
            return documentContext.read(path);
        } catch (PathNotFoundException e) {
            LOGGER.error("No record found in the given path", e);
            return null;
        } 
    }
}
