/*
 * Maps a JSON payload onto the middleware's param, record and dataset objects by evaluating each
 * template's JsonPath source against one parsed document. fillParams, fillRecords and fillDatasets
 * call one another recursively, passing down the path built so far, so that a child's source is
 * read relative to its parent. Datasets whose source ends in a wildcard get one record per array
 * element; other dataset sources are evaluated first and then expanded by a second engine built
 * over the selection. A path that is not found is logged and yields no value rather than an error.
 */
package com.solvavo.middleware.connectors.json;

import com.jayway.jsonpath.DocumentContext;
import com.jayway.jsonpath.PathNotFoundException;
import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.dataobject.Dataset;
import com.solvavo.middleware.dataobject.Param;
import com.solvavo.middleware.dataobject.Record;
import com.solvavo.middleware.exceptions.ConnectorException;
import com.solvavo.middleware.utilities.JsonPathUtil;

import java.util.ArrayList;
import java.util.List;

import net.minidev.json.JSONArray;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * 
 * Implementation of <code>JsonPathEngine</code> using the jsonpath library to parse data.
 * 
 */
public class JsonPathEngineImpl implements JsonPathEngine {

    private static final Logger LOGGER = LogManager.getLogger(JsonPathEngineImpl.class);

    /**
     * Joins a parent path to a child source in getRelativePath.
     */
    private static final String RELATIVE_JSON_PATH_APPENDER = ".";
    /**
     * Matches sources whose last step is a wildcard, either "[*]" or ".*", such as "$.items[*]";
     * these take the element-by-element dataset route.
     */
    private static final String DATASET_PATTERN = ".*(\\[\\*\\]|\\.\\*)$";

    /**
     * Parsed once in the constructor; every read in this engine queries this same document.
     */
    private final DocumentContext documentContext;

    /**
     * 
     * Constructs a <code>JsonpathEngine</code> by initialize the <code>DocumentContext</code>
     * <code>documentContext</code> with the input payload string.
     * 
     * @param jsonString
     */
    public JsonPathEngineImpl(String jsonString) {
        this.documentContext = com.jayway.jsonpath.JsonPath.parse(jsonString);
    }

    /**
     * @see com.solvavo.middleware.connectors.json.JsonPathEngine#fillParams(List,
     *      DataControllerRequest, String )
     */
    @Override
    public List<Param> fillParams(List<com.solvavo.middleware.registry.vo.Param> sparams, DataControllerRequest request,
            String parentPath) throws ConnectorException {

        // Each result is added to the list first and then stored in the session through
        // JsonPathUtil, so the session sees the same Param object that is returned.
        List<Param> finalParams = new ArrayList<>();
        for (com.solvavo.middleware.registry.vo.Param sparam : sparams) {
            LOGGER.debug("Processing JSON path for param: {}", sparam.getName());
            String path = getRelativePath(parentPath, sparam.getSource());
            // The path is blank only when both the source and the parent path are empty, and such
            // a param is skipped.
            if (StringUtils.isNotBlank(path)) {
                Object resultObj = readPathFromDocumentContext(path);
                // A null read means either a missing path or a JSON null; in both cases no Param
                // is produced.
                if (resultObj != null) {
                    Param param = prepareParam(sparam, resultObj);
                    finalParams.add(param);
                    JsonPathUtil.setParamValueToSession(param, request, sparam);
                }
            }
        }
        return finalParams;
    }

    /**
     * @see com.solvavo.middleware.connectors.json.JsonPathEngine#fillRecords(List, DataControllerRequest,
     *      String)
     */
    @Override
    public List<Record> fillRecords(List<com.solvavo.middleware.registry.vo.Record> records,
            DataControllerRequest request, String parentPath) throws ConnectorException {

        List<Record> finalRecords = new ArrayList<>();
        for (com.solvavo.middleware.registry.vo.Record sRecord : records) {
            LOGGER.debug("Processing JSON path for record: {}", sRecord.getId());
            // The record path is not read here; it only becomes the parent for the record's
            // children, so a record is added even when none of its children resolve.
            String recordPath = getRelativePath(parentPath, sRecord.getSource());

            Record record = new Record();
            record.setId(sRecord.getId());

            record.addAllParams(fillParams(sRecord.getParams(), request, recordPath));
            record.addAllRecords(fillRecords(sRecord.getRecords(), request, recordPath));
            record.addAllDatasets(fillDatasets(sRecord.getDatasets(), request, recordPath));
            finalRecords.add(record);
        }
        return finalRecords;
    }

    /**
     * @see com.solvavo.middleware.connectors.json.JsonPathEngine#fillDatasets(List,
     *      DataControllerRequest, String)
     */
    @Override
    public List<Dataset> fillDatasets(List<com.solvavo.middleware.registry.vo.Dataset> sdatasets,
            DataControllerRequest request, String parentPath) throws ConnectorException {

        List<Dataset> datasets = new ArrayList<>();
        for (com.solvavo.middleware.registry.vo.Dataset sdataset : sdatasets) {
            LOGGER.debug("Processing JSON path for dataset: {}", sdataset.getId());
            String datasetPath = getRelativePath(parentPath, sdataset.getSource());
            Dataset dataset;
            // The choice uses the dataset's own source, not the joined path, so a parent path that
            // has wildcards does not by itself select this route.
            if (sdataset.getSource().matches(DATASET_PATTERN)) {
                dataset = evaluateDatasetWithoutExpression(sdataset, request, datasetPath);
            } else {
                dataset = evaluateDatasetWithExpression(sdataset, request, datasetPath);
            }
            // Only the expression route can return null, for an empty or missing selection; such
            // datasets are left out of the result.
            if (dataset != null) {
                datasets.add(dataset);
            }
        }
        return datasets;
    }

    private Dataset evaluateDatasetWithoutExpression(com.solvavo.middleware.registry.vo.Dataset sdataset,
            DataControllerRequest request, String datasetPath) throws ConnectorException {
        LOGGER.debug("Processing dataset without expression");
        Dataset rdataset = new Dataset(sdataset.getId());
        // Removes every wildcard to get the array's base path, so "$.a[*].b[*]" becomes "$.a.b";
        // the indexed child paths below are built from it.
        String path = datasetPath.replaceAll("(\\[\\*\\]|\\.\\*)", "");
        List<List<Param>> paramsList;
        // Returns 0 for a missing path, which yields an empty dataset with only its id.
        int length = getDatasetLength(datasetPath);
        LOGGER.debug("Total dataset records {}", length);
        if (length > 0) {
            // a single wildcard means a flat dataset, more than one means nested
            int starCounter = 0;
            for (int i = 0; i < datasetPath.length(); i++) {
                if (datasetPath.charAt(i) == '*') {
                    starCounter++;
                }
            }
            if (starCounter == 1)
                paramsList = fillParamsForDataSet(sdataset.getParams(), datasetPath);
            else
                paramsList = fillParamsForNestedDataSet(sdataset.getParams(), datasetPath);
            for (int i = 0; i < length; i++) {
                Record record = new Record();
                // The params list can be shorter than the element count, so rows past its end or
                // without matches get no params but still receive child records and datasets.
                if (paramsList.size() > i && paramsList.get(i).size() > 0) {
                    record.addAllParams(paramsList.get(i));
                }
                // For "$.items[*]", record 2 gives "$.items[2]", which becomes the parent path for
                // the nested records and datasets of that row.
                String currentPath = path.concat("[" + i + "]");
                record.addAllRecords(fillRecords(sdataset.getRecords(), request, currentPath));
                record.addAllDatasets(fillDatasets(sdataset.getDatasets(), request, currentPath));
                rdataset.addRecord(record);
            }
        }

        return rdataset;
    }

    /**
     * Processes dataset which is defined with expression.
     *
     * @param sdataset
     *            Dataset object
     * @param request
     *            DataControllerRequest object
     * @param datasetPath
     *            Parent source of the dataset
     * @return Resulting dataset, or null if nothing was selected
     */
    private Dataset evaluateDatasetWithExpression(com.solvavo.middleware.registry.vo.Dataset sdataset,
            DataControllerRequest request, String datasetPath) throws ConnectorException {
        LOGGER.debug("Processing dataset with expression");
        // A missing path, a null result, an empty string form or an empty JSONArray all mean
        // nothing was selected.
        Object currentSelection = readPathFromDocumentContext(datasetPath);
        if (currentSelection == null || StringUtils.isEmpty(currentSelection.toString())
                || (currentSelection instanceof JSONArray && ((JSONArray) currentSelection).size() == 0))
            return null;
        // Re-parses the selection's string form as its own document, so the copied dataset's
        // wildcard source below is read from the selection's root.
        JsonPathEngineImpl engine = new JsonPathEngineImpl(currentSelection.toString());
        com.solvavo.middleware.registry.vo.Dataset currentDataset = copyDataset(sdataset);
        List<com.solvavo.middleware.registry.vo.Dataset> datasetList = new ArrayList<>();
        datasetList.add(currentDataset);
        // A null parent path makes the copy's source "$.[*]" the full path; since it matches
        // DATASET_PATTERN, the nested engine expands it element by element.
        List<Dataset> datasets = engine.fillDatasets(datasetList, request, null);
        return datasets.size() > 0 ? datasets.get(0) : null;
    }

    private com.solvavo.middleware.registry.vo.Dataset copyDataset(
            com.solvavo.middleware.registry.vo.Dataset sdataset) {
        com.solvavo.middleware.registry.vo.Dataset currentDataset = new com.solvavo.middleware.registry.vo.Dataset();
        currentDataset.setDatasets(sdataset.getDatasets());
        currentDataset.setId(sdataset.getId());
        currentDataset.setRecords(sdataset.getRecords());
        currentDataset.setParams(sdataset.getParams());
        // Setting the source on a new object leaves the caller's template source unchanged.
        currentDataset.setSource("$.[*]");
        return currentDataset;
    }

    private List<List<Param>> fillParamsForDataSet(List<com.solvavo.middleware.registry.vo.Param> params,
            String parentPath) {

        List<List<Param>> paramList = new ArrayList<>();

        Object dataSetObject = documentContext.read(parentPath);
        DocumentContext dataSetcontext = com.jayway.jsonpath.JsonPath.parse(dataSetObject);
        // The array length decides the row count; for each row every param is read by its own
        // indexed path, such as "$.items[0].name".
        int dataSetlength = ((Integer) (dataSetcontext.read("$.length()")));

        for (int recordIndex = 0; recordIndex < (dataSetlength); recordIndex++) {
            paramList.add(recordIndex, new ArrayList<>());
            for (com.solvavo.middleware.registry.vo.Param sparam : params) {
                try {
                    String paramSource = parentPath.replaceAll("(\\[\\*\\]|\\.\\*)", "")
                            .concat("[" + recordIndex + "].").concat(sparam.getSource());
                    Object result = documentContext.read(paramSource);
                    if (result != null) {
                        paramList.get(recordIndex).add(prepareParam(sparam, result));
                    }
                } catch (PathNotFoundException exception) {
                    LOGGER.warn("No record found in the given path", exception);
                }
            }
        }

        return paramList;
    }

    private List<List<Param>> fillParamsForNestedDataSet(List<com.solvavo.middleware.registry.vo.Param> params,
            String parentPath) {

        List<List<Param>> paramList = new ArrayList<>();

        for (com.solvavo.middleware.registry.vo.Param sparam : params) {
            // Keeps the wildcards in the parent path but strips them from the param source, so
            // "$.a[*].b[*]" with "name" reads "$.a[*].b[*].name", a flat list holding one value
            // per nested element.
            String paramPath = getRelativePath(parentPath, sparam.getSource().replaceAll("(\\[\\*\\]|\\.\\*)", ""));
            LOGGER.debug("evaluating paramPath {}", paramPath);
            try {
                List<Object> resultObj = documentContext.read(paramPath);
                for (int i = 0; i < resultObj.size(); i++) {
                    // Rows are created on demand, so the list grows to the longest result of any
                    // param; row i then collects the i-th value of each param.
                    if (paramList.size() < i + 1)
                        paramList.add(i, new ArrayList<>());
                    if (resultObj.get(i) != null) {
                        paramList.get(i).add(prepareParam(sparam, resultObj.get(i)));
                    }
                }
            } catch (PathNotFoundException exception) {
                LOGGER.warn("No record found in the given path", exception);
            }
        }
        return paramList;
    }

    private int getDatasetLength(String datasetPath) {
        try {
            // Reads the matched elements as one array; for a nested wildcard path this counts the
            // flattened elements across all parents.
            JSONArray arr = documentContext.read(datasetPath, JSONArray.class);
            return arr.size();
        } catch (PathNotFoundException exception) {
            LOGGER.error("No record found in the given path: {}", exception.getMessage());
            LOGGER.warn("No record found in the given path", exception);
        }
        return 0;
    }

    /**
     * Returns the concatenated form of parent path and child path using "." (Example:parentPath.path)
     * 
     * @param parentPath
     *            Parent source of the Param, Record or Dataset
     * 
     * @param path
     *            Source of the Param, Record or Dataset
     * 
     * @return Concatenated path
     */
    private String getRelativePath(String parentPath, String path) {
        // With parent "$.items" and path "name" this gives "$.items.name"; an empty path returns
        // the parent unchanged, and a null parent returns the path alone.
        if (StringUtils.isEmpty(path))
            return parentPath;
        else if (parentPath != null) {
            return parentPath + RELATIVE_JSON_PATH_APPENDER + path;
        }
        return path;
    }

    /**
     * Processes value of source object to prepare necessary data for param
     * 
     * @param sparam
     * 
     * @param resultObj
     *            Value of source object
     * 
     * @return param object
     */
    private Param prepareParam(com.solvavo.middleware.registry.vo.Param sparam, Object resultObj) {

        String retValue = "";
        // An array yields the string of its first element only: "" when it is empty and null when
        // that element is null.
        if (resultObj instanceof JSONArray) {
            JSONArray resultArray = (JSONArray) resultObj;
            if (resultArray.size() > 0) {
                Object value = resultArray.get(0);
                retValue = (value != null) ? value.toString() : null;
            }
        } else {
            retValue = resultObj.toString();
        }
        Param param = new Param(sparam.getName(), retValue, sparam.getDataType(), sparam.getFormat(),
                sparam.getFormatvalue());
        // For the "collection" type the raw result, whether array, map or scalar, is kept next to
        // the string value.
        if ("collection".equals(sparam.getDataType())) {
            param.setObjectValue(resultObj);
        }
        return param;
    }

    /**
     * Reads a <code>Json</code> data from <code>documentContext</code> at the specified
     * <code>path</code>.
     * 
     * @param path
     * 
     * @return Object
     */
    private Object readPathFromDocumentContext(String path) {
        try {
            // Only PathNotFoundException is caught; any other exception from the read propagates
            // to the caller.
            return documentContext.read(path);
        } catch (PathNotFoundException e) {
            LOGGER.error("No record found in the given path: {}", e.getMessage());
            LOGGER.warn("No record found in the given path", e);
        }
        return null;
    }
}
