/*
 * Turns a parsed JSON document into middleware params, records and datasets by evaluating the
 * JsonPath sources of registry definitions against one DocumentContext. fillRecords builds each
 * record by calling fillParams, fillRecords and fillDatasets with the record's path appended to
 * the parent path, so nesting in the definitions becomes nesting in the result. fillDatasets
 * chooses per dataset between expanding a wildcard array by index and evaluating an expression,
 * which re-parses the selected JSON into a new engine and runs fillDatasets again there. Every
 * param found is also handed to JsonPathUtil.setParamValueToSession with the request.
 */
package com.solvavo.middleware.connectors.json;

import com.jayway.jsonpath.DocumentContext;
import com.jayway.jsonpath.JsonPath;
import com.jayway.jsonpath.PathNotFoundException;
import com.jayway.jsonpath.Predicate;
import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.dataobject.Dataset;
import com.solvavo.middleware.dataobject.Param;
import com.solvavo.middleware.dataobject.Record;
import com.solvavo.middleware.exceptions.ConnectorException;
import com.solvavo.middleware.utilities.JsonPathUtil;

import java.util.ArrayList;
import java.util.List;

import net.minidev.json.JSONArray;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class JsonPathEngineImpl implements JsonPathEngine {

	/**
	 * Parsed once in the constructor; every read in this instance runs against this document.
	 */
	private final DocumentContext documentContext;
	private static final Logger LOGGER = Logger
			.getLogger(JsonPathEngineImpl.class);

	private static final String RELATIVE_JSON_PATH_APPENDER = ".";

	public JsonPathEngineImpl(String jsonString) {
		documentContext = JsonPath.parse(jsonString);
	}

	@Override
	public List<Param> fillParams(List<com.solvavo.middleware.registry.vo.Param> sparams,
			DataControllerRequest request, String parentPath)
			throws ConnectorException {
		List<Param> finalParams = new ArrayList<Param>();
		for (com.solvavo.middleware.registry.vo.Param sparam : sparams) {
			LOGGER.debug("processing jsonpath for param:" + sparam.getName());
			// For example, parent "$.a" and source "b" give "$.a.b"; an empty source gives the
			// parent path, and a null parent gives the source unchanged.
			String path = getRelativePath(parentPath, sparam.getSource());
			if (StringUtils.isNotBlank(path)) {
				Object resultObj = readPathFromDocumentContext(path);
				// readPathFromDocumentContext returns "" for a missing path, so such a param is
				// still added with an empty value; only a JSON null at the path is skipped here.
				if (resultObj != null) {
					Param param = prepareParam(sparam, resultObj);
					finalParams.add(param);
					JsonPathUtil.setParamValueToSession(param, request, sparam);
				}
			}
		}
		return finalParams;
	}

	@Override
	public List<Record> fillRecords(List<com.solvavo.middleware.registry.vo.Record> records,
			DataControllerRequest request, String parentPath)
			throws ConnectorException {
		List<Record> finalRecords = new ArrayList<Record>();
		for (com.solvavo.middleware.registry.vo.Record sRecord : records) {
			LOGGER.debug("processing jsonpath for record :" + sRecord.getId());
			// The record's own source extends the parent path, and all of the record's children
			// are resolved under that combined path.
			String recordPath = getRelativePath(parentPath,
					sRecord.getSource());
			Record record = new Record();
			record.setId(sRecord.getId());
			record.addAllParams(fillParams(sRecord.getParams(), request,
					recordPath));
			record.addAllRecords(fillRecords(sRecord.getRecords(), request,
					recordPath));
			record.addAllDatasets(fillDatasets(sRecord.getDatasets(), request,
					recordPath));
			finalRecords.add(record);
		}
		return finalRecords;
	}

	@Override
	public List<Dataset> fillDatasets(List<com.solvavo.middleware.registry.vo.Dataset> sdatasets,
			DataControllerRequest request, String parentPath)
			throws ConnectorException {
		List<Dataset> datasets = new ArrayList<Dataset>();
		// Matches sources ending in "[*]" or ".*"; the test below is applied to the raw source,
		// not to the combined path.
		String datasetPattern = ".*(\\[\\*\\]|\\.\\*)$";
		for (com.solvavo.middleware.registry.vo.Dataset sdataset : sdatasets) {
			String datasetPath = getRelativePath(parentPath,
					sdataset.getSource());
			Dataset dataset = null;

			if (sdataset.getSource().matches(datasetPattern)) {
				dataset = evaluateDatasetWithoutExpression(sdataset, request,
						datasetPath);
			} else {
				dataset = evaluateDatasetWithExpression(sdataset, request,
						datasetPath);
			}
			if (dataset != null) {
				datasets.add(dataset);
			}
		}
		return datasets;
	}

	private Dataset evaluateDatasetWithoutExpression(
			com.solvavo.middleware.registry.vo.Dataset sdataset,
			DataControllerRequest request, String datasetPath)
			throws ConnectorException {
		LOGGER.debug("processing dataset without expression");
		Dataset rdataset = new Dataset(sdataset.getId());
		// Removes every wildcard, not only the trailing one, so "$.items[*]" becomes "$.items",
		// which is then indexed as "$.items[0]", "$.items[1]" and so on.
		String path = datasetPath.replaceAll("(\\[\\*\\]|\\.\\*)", "");
		// A wildcard path selecting an array of 3 elements gives 3 records; a missing path gives
		// 0, so an empty dataset is returned rather than null.
		int length = getDatasetLength(datasetPath);
		List<List<Param>> paramsList = fillParamsForDataSet(
				sdataset.getParams(), path, length);
		LOGGER.debug("total dataset records " + length);
		for (int i = 0; i < length; i++) {
			Record record = new Record();
			// paramsList only has rows when the dataset defines params, so this guard keeps
			// records without params from indexing past its end.
			if (i < paramsList.size()) {
				record.addAllParams(paramsList.get(i));
			}
			String currentPath = path.concat("[" + i + "]");
			record.addAllRecords(fillRecords(sdataset.getRecords(), request,
					currentPath));
			record.addAllDatasets(fillDatasets(sdataset.getDatasets(), request,
					currentPath));
			rdataset.addRecord(record);
		}
		return rdataset;
	}

	private Dataset evaluateDatasetWithExpression(
			com.solvavo.middleware.registry.vo.Dataset sdataset,
			DataControllerRequest request, String datasetPath)
			throws ConnectorException {
		LOGGER.debug("processing dataset with expression");
		Object currentSelection = readPathFromDocumentContext(datasetPath);
		// A null, empty-text or empty-array selection yields null, which fillDatasets then leaves
		// out of its result.
		if (currentSelection == null
				|| StringUtils.isEmpty(currentSelection.toString())
				|| (currentSelection instanceof JSONArray && ((JSONArray) currentSelection)
						.size() == 0)) {
			return null;
		}
		// The selection is serialised and re-parsed so the copied definition can address it from
		// its own root with a null parent path.
		JsonPathEngineImpl engine = new JsonPathEngineImpl(
				currentSelection.toString());
		com.solvavo.middleware.registry.vo.Dataset currentDataset = copyDataset(sdataset);
		List<com.solvavo.middleware.registry.vo.Dataset> datasetList = new ArrayList<com.solvavo.middleware.registry.vo.Dataset>();
		datasetList.add(currentDataset);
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
		// "$.[*]" matches the wildcard pattern, so the nested fillDatasets call always takes the
		// index-expansion branch over the selected array.
		currentDataset.setSource("$.[*]");
		return currentDataset;
	}

	private List<List<Param>> fillParamsForDataSet(
			List<com.solvavo.middleware.registry.vo.Param> params, String arrayPath, int length) {
		List<List<Param>> paramList = new ArrayList<List<Param>>();
		for (com.solvavo.middleware.registry.vo.Param sparam : params) {
			// Wildcards are stripped so the source reads relative to one element: with arrayPath
			// "$.items", source "name" and i = 1, the path is "$.items[1].name".
			String source = sparam.getSource()
					.replaceAll("(\\[\\*\\]|\\.\\*)", "");
			// The param path is read per array element; the value at element i becomes a
			// param of record i.
			for (int i = 0; i < length; i++) {
				// Rows are added only as needed; a later param over a longer array extends the
				// row list.
				if (paramList.size() < (i + 1)) {
					paramList.add(i, new ArrayList<Param>());
				}
				String paramPath = getRelativePath(
						arrayPath.concat("[" + i + "]"), source);
				try {
					Object element = documentContext.read(paramPath,
							new Predicate[] {});
					if (element != null) {
						paramList.get(i).add(prepareParam(sparam, element));
					}
				} catch (PathNotFoundException exception) {
					// A missing value in one element only leaves that record without the param;
					// the other elements are still read.
					LOGGER.debug("No value found in the given path " + paramPath);
				}
			}
		}
		return paramList;
	}

	/**
	 * Reads the path as a JSONArray and returns its size, or 0 when the path is not found.
	 */
	private int getDatasetLength(String datasetPath) {
		int size = 0;
		try {
			size = documentContext
					.read(datasetPath, JSONArray.class, new Predicate[] {})
					.size();
		} catch (PathNotFoundException exception) {
			LOGGER.error("No record found in the given path ", exception);
		}
		return size;
	}

	private String getRelativePath(String parentPath, String path) {
		return StringUtils.isEmpty(path) ? parentPath
				: parentPath != null ? parentPath
						+ RELATIVE_JSON_PATH_APPENDER + path : path;
	}

	private Param prepareParam(com.solvavo.middleware.registry.vo.Param sparam,
			Object resultObj) {

		// Array results keep only their first element's text; an empty array leaves "", and a null
		// first element gives a null value.
		String retValue = "";

		if (resultObj instanceof JSONArray) {
			JSONArray resultArray = (JSONArray) resultObj;
			if (resultArray.size() > 0) {
				retValue = ((resultArray.get(0) != null) ? resultArray.get(0)
						.toString() : null);
			}
		} else {
			retValue = resultObj.toString();
		}

		Param param = new Param(sparam.getName(), retValue,
				sparam.getDataType(), sparam.getFormat(),
				sparam.getFormatvalue());
		// For the "collection" data type the raw result, for example a whole JSONArray, is also
		// kept as the object value.
		if ("collection".equals(sparam.getDataType())) {

			param.setObjectValue(resultObj);

		}
		return param;
	}

	private Object readPathFromDocumentContext(String path) {
		// Starts as "" so that a missing path returns an empty string instead of null.
		Object value = "";
		try {
			value = documentContext.read(path, new Predicate[] {});
		} catch (PathNotFoundException e) {
			LOGGER.error("No record found in the given path ", e);
		}
		return value;
	}

}
