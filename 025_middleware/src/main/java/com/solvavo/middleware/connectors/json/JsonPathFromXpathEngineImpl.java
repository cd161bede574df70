/*
 * Maps a JSON document onto output params, records and datasets described by configuration objects
 * whose XPath-style sources are converted to JsonPath by XpathToJsonPath before each read. The
 * document is parsed once in the constructor and shared by the three public fill methods. Records
 * and datasets recurse: each selected JSON object is re-parsed into its own DocumentContext, so
 * nested params, records and datasets are resolved against that object rather than the root. A
 * dataset makes a record from every object in a selected array, or from a single selected object,
 * while a record takes only the first object of an array. Selections that find nothing are
 * dropped.
 */
package com.solvavo.middleware.connectors.json;

import com.jayway.jsonpath.DocumentContext;
import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.exceptions.ConnectorException;
import com.solvavo.middleware.registry.vo.Dataset;
import com.solvavo.middleware.registry.vo.Param;
import com.solvavo.middleware.registry.vo.Record;
import com.solvavo.middleware.utilities.JsonPathUtil;

import java.util.ArrayList;
import java.util.List;

import javax.xml.xpath.XPathExpressionException;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fills params, records and datasets from a JSON document, using XPath style
 * sources that are converted to JsonPath expressions.
 */
public class JsonPathFromXpathEngineImpl implements JsonPathEngine {

	private static final Logger LOGGER = LogManager.getLogger(JsonPathFromXpathEngineImpl.class);

	/**
	 * Parsed once by the constructor and used as the root by fillParams, fillRecords and
	 * fillDatasets; nested records and datasets read from their own re-parsed contexts instead.
	 */
	private final DocumentContext jsonDocument;

	public JsonPathFromXpathEngineImpl(String jsonString) {
		jsonDocument = com.jayway.jsonpath.JsonPath.parse(jsonString);
	}

	@Override
	public List<com.solvavo.middleware.dataobject.Param> fillParams(List<Param> sparams,
			DataControllerRequest request, String parentPath)
			throws ConnectorException, JSONException, XPathExpressionException {

		List<com.solvavo.middleware.dataobject.Param> paramList = new ArrayList<>();
		for (Param sparam : sparams) {
			LOGGER.debug("Processing jsonpath for param: {}", sparam.getName());
			// A blank source converts to null, which the check below skips, so a param without a
			// source produces nothing.
			String source = XpathToJsonPath.convertXpathToJsonPath(sparam.getSource());

			if (StringUtils.isNotBlank(source)) {

				Object resultObj = JsonPath.read(jsonDocument, source);
				// Both a Java null and the org.json NULL sentinel count as absent; such params are
				// neither returned nor handed to JsonPathUtil.
				if (resultObj == null || JSONObject.NULL.equals(resultObj)) {
					continue;
				}

				com.solvavo.middleware.dataobject.Param param = prepareParam(sparam, resultObj);
				paramList.add(param);
				JsonPathUtil.setParamValueToSession(param, request, sparam);
			}
		}

		return paramList;
	}

	@Override
	public List<com.solvavo.middleware.dataobject.Record> fillRecords(List<Record> records,
			DataControllerRequest request, String parentPath) throws JSONException, XPathExpressionException {

		List<com.solvavo.middleware.dataobject.Record> recordList = new ArrayList<>();

		for (Record sRecord : records) {
			LOGGER.debug("Processing jsonpath for record: {}", sRecord.getId());
			// Each record definition is resolved against the whole document; a definition whose
			// path selects nothing, or only the string "NULL", yields null and is left out.
			com.solvavo.middleware.dataobject.Record record = processRecord(jsonDocument, sRecord, request);
			if (record != null) {
				recordList.add(record);
			}
		}

		return recordList;
	}

	@Override
	public List<com.solvavo.middleware.dataobject.Dataset> fillDatasets(List<Dataset> sdatasets,
			DataControllerRequest request, String parentPath) throws JSONException, XPathExpressionException {

		return processDatasetList(sdatasets, request, jsonDocument);
	}

	/**
	 * Resolves each child record definition against current, normally the context of the parent's
	 * own JSON object, and attaches the results to parentRecord; a null list adds nothing.
	 */
	public void fillRecordsOfDataset(List<Record> srecords, DocumentContext current,
			com.solvavo.middleware.dataobject.Record parentRecord, DataControllerRequest request)
			throws JSONException, XPathExpressionException {

		if (srecords != null) {
			for (Record sRecord : srecords) {
				com.solvavo.middleware.dataobject.Record record = processRecord(current, sRecord, request);
				if (record != null) {
					parentRecord.addRecord(record);
				}
			}
		}
	}

	/**
	 * Keeps the configured order and drops datasets whose path found nothing usable.
	 */
	private List<com.solvavo.middleware.dataobject.Dataset> processDatasetList(List<Dataset> sdatasets,
			DataControllerRequest request, DocumentContext input) throws XPathExpressionException {

		List<com.solvavo.middleware.dataobject.Dataset> datasetList = new ArrayList<>();

		for (Dataset sdataset : sdatasets) {
			LOGGER.debug("Processing jsonpath for dataset: {}", sdataset.getId());
			com.solvavo.middleware.dataobject.Dataset processDataset = processDataset(sdataset, request, input);
			if (processDataset != null) {
				datasetList.add(processDataset);
			}
		}

		return datasetList;
	}

	/**
	 * Flattens a read result to one string: the first element's text for a non-empty JSONArray, an
	 * empty string for an empty one, and toString otherwise. For the "collection" data type the
	 * raw result is also kept as the object value, with a lone JSONObject wrapped in a one-element
	 * array; for example {"a":1} becomes [{"a":1}], while ["x","y"] gives value "x" and the whole
	 * array as object value.
	 */
	private com.solvavo.middleware.dataobject.Param prepareParam(Param sparam, Object resultObj) {
		LOGGER.debug("Preparing param for: {}", sparam.getName());
		String retValue = "";
		if (resultObj instanceof JSONArray) {
			JSONArray resultArray = (JSONArray) resultObj;
			if (resultArray.length() > 0) {
				retValue = resultArray.get(0).toString();
			}
		} else {
			retValue = resultObj.toString();
		}

		com.solvavo.middleware.dataobject.Param param = new com.solvavo.middleware.dataobject.Param(
				sparam.getName(), retValue, sparam.getDataType(), sparam.getFormat(), sparam.getFormatvalue());
		
		// A text value of "NULL" in any case, such as the "null" that toString gives for the
		// org.json NULL sentinel, gets no object value.
		if (!"NULL".equalsIgnoreCase(retValue) && "collection".equals(sparam.getDataType())) {
            if (resultObj instanceof JSONObject) {
                JSONArray arrayValue = new JSONArray().put(resultObj);
                param.setObjectValue(arrayValue);
            } else {
            	param.setObjectValue(resultObj);
            }
        }

		return param;
	}

	/**
	 * Builds one record from the first JSON object the definition's path selects, then fills its
	 * params, nested datasets and nested records, in that order, against that object only.
	 */
	private com.solvavo.middleware.dataobject.Record processRecord(DocumentContext current, Record sRecord,
			DataControllerRequest request)
			throws XPathExpressionException {

		LOGGER.debug("Processing jsonpath for record: {}", sRecord.getId());
		com.solvavo.middleware.dataobject.Record record;

		String source = XpathToJsonPath.convertXpathToJsonPath(sRecord.getSource());
		Object jsonObject = JsonPath.read(current, source);
		// The string "NULL" in any letter case means no record.
		if (jsonObject instanceof String && "NULL".equalsIgnoreCase((String) jsonObject)) {
			return null;
		}
		// An array contributes only its first element, and only if that element is an object;
		// later elements are never examined. A null read result also ends up as null here.
		JSONObject next = jsonObject instanceof JSONArray ? ((JSONArray) jsonObject).length() > 0
				&& ((JSONArray) jsonObject).optJSONObject(0)
						!= null ? ((JSONArray) jsonObject).getJSONObject(0) : null
				: (JSONObject) jsonObject;
		if (next == null) {
			LOGGER.debug("Ignoring|No Record found for Json Path [{}]", sRecord.getSource());
			return null;
		}
		record = new com.solvavo.middleware.dataobject.Record();
		record.setId(sRecord.getId());

		// Re-parsing the selected object makes it the root, so child paths starting with "$."
		// resolve relative to this record instead of the whole document.
		DocumentContext nextData = com.jayway.jsonpath.JsonPath.parse(next.toString());
		fillParamsOfDataset(sRecord.getParams(), nextData, record);

		List<com.solvavo.middleware.dataobject.Dataset> datasetList = processDatasetList(sRecord.getDatasets(),
				request, nextData);
		record.addAllDatasets(datasetList);

		fillRecordsOfDataset(sRecord.getRecords(), nextData, record, request);
		return record;
	}

	/**
	 * Returns null when the source is blank, the path selects nothing, the selection is an empty
	 * array, or it is neither an array nor an object; otherwise the dataset holds one record per
	 * selected object.
	 */
	private com.solvavo.middleware.dataobject.Dataset processDataset(Dataset sdataset, DataControllerRequest request,
			DocumentContext input) throws XPathExpressionException {

		LOGGER.debug("Processing jsonpath for dataset: {}", sdataset.getId());
		com.solvavo.middleware.dataobject.Dataset rdataset;
		String dsource = XpathToJsonPath.convertXpathToJsonPath(sdataset.getSource());
		String id = sdataset.getId();

		LOGGER.debug("Source: {}", dsource);

		// A blank source converts to null, so such a dataset is skipped.
		if (dsource != null) {

			Object currentSelection = "".equalsIgnoreCase(dsource) ? input : JsonPath.read(input, dsource);

			if (currentSelection == null) {
				LOGGER.debug("Dataset '{}' with Path '{}' Not Found", id, dsource);
				return null;
			}

			rdataset = new com.solvavo.middleware.dataobject.Dataset(id);

			if (currentSelection instanceof JSONArray) {
				JSONArray jsonArray = (JSONArray) currentSelection;
				if (jsonArray.length() == 0) {
					LOGGER.debug("Ignoring. No Dataset found for JSON Path [{}]", dsource);
					return null;
				}
				prepareRecordFromDataset(sdataset, request, rdataset, jsonArray);
			} else if (currentSelection instanceof JSONObject) {
				// A single object becomes a one-record dataset.
				rdataset.addRecord(getRecordFromJSONObject(sdataset, request, (JSONObject) currentSelection));
			} else {
				LOGGER.debug("Ignoring. Dataset '{}' specified with Path '{}' Not found", id, dsource);
				return null;
			}

			return rdataset;

		} else {
			return null;
		}
	}

	/**
	 * Adds a record for each array element that is a JSON object, in array order; strings,
	 * numbers, nested arrays and nulls are passed over without a placeholder.
	 */
	private void prepareRecordFromDataset(Dataset sdataset, DataControllerRequest request,
			com.solvavo.middleware.dataobject.Dataset rdataset, JSONArray jsonArray) throws XPathExpressionException {

		for (int i = 0; i < jsonArray.length(); i++) {
			JSONObject current = jsonArray.optJSONObject(i);
			if(jsonArray.optJSONObject(i) !=null){
				rdataset.addRecord(getRecordFromJSONObject(sdataset, request, current));
			}
		}
	}

	/**
	 * Unlike fillParams, only a Java null is skipped here: an org.json NULL result still becomes a
	 * param with the value "null", and nothing is passed to JsonPathUtil.
	 */
	private void fillParamsOfDataset(List<Param> sparams, DocumentContext current,
			com.solvavo.middleware.dataobject.Record record) throws JSONException, XPathExpressionException {

		for (Param sparam : sparams) {
			LOGGER.debug("processing jsonpath for param:{} for record {}", sparam.getName(),record.getId());
			String source = XpathToJsonPath.convertXpathToJsonPath(sparam.getSource());
			if (StringUtils.isNotBlank(source)) {
				Object resultObj = JsonPath.read(current, source);
				if (resultObj != null) {
					record.addParam(prepareParam(sparam, resultObj));
				}
			}
		}
	}

	/**
	 * Turns one JSON object into a record with no id set, filling params, then nested records,
	 * then nested datasets from the dataset definition, all read against that object re-parsed as
	 * root.
	 */
	private com.solvavo.middleware.dataobject.Record getRecordFromJSONObject(Dataset sdataset,
			DataControllerRequest request, JSONObject current) throws XPathExpressionException, JSONException {
		com.solvavo.middleware.dataobject.Record record;
		record = new com.solvavo.middleware.dataobject.Record();
		DocumentContext nextData = com.jayway.jsonpath.JsonPath.parse(current.toString());
		fillParamsOfDataset(sdataset.getParams(), nextData, record);
		fillRecordsOfDataset(sdataset.getRecords(), nextData, record, request);
		List<Dataset> datasets = sdataset.getDatasets();
		if (datasets != null) {

			for (Dataset chSDataset : datasets) {
				com.solvavo.middleware.dataobject.Dataset processDataset = processDataset(chSDataset, request,
						nextData);
				// Child datasets that found nothing are omitted rather than added empty.
				if (processDataset != null)
					record.addDataset(processDataset);
			}
		}
		return record;
	}

}
