/*
 * Maps registry definitions of params, records and datasets onto a parsed JSON tree and builds the
 * matching data objects. Each configured source is first passed through
 * XpathToJsonPath.convertXpathToJsonPath and then evaluated with JsonPath.read. fillParams writes
 * top-level params into a Result and can copy values into the session. fillRecords and
 * constructResult walk nested definitions: constructResult calls getRecordFromJSONObject, which
 * calls fillParamsOfDataset, fillRecordsOfDataset and constructResult again for child datasets,
 * each relative to the JSON object just matched.
 */
package com.solvavo.middleware.connectors.json;

import com.solvavo.jsonpath.JsonPath;
import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.dataobject.Dataset;
import com.solvavo.middleware.dataobject.Result;
import com.solvavo.middleware.exceptions.ConnectorException;
import com.solvavo.middleware.registry.vo.Param;
import com.solvavo.middleware.registry.vo.Record;
import com.solvavo.middleware.session.Session;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.xpath.XPathExpressionException;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static methods; the private constructor stops instantiation.
 */
public final class JsonParseUtils {
	private static final Logger LOGGER = Logger.getLogger(JsonParseUtils.class);
	/**
	 * Data type name for which a param also keeps the whole matched JSONArray as its object value,
	 * besides the first element's string.
	 */
	private static final String COLLECTION = "collection";	

	/**
	 * Adds one result param per definition with a non-blank converted path and a non-null match.
	 * Definitions that fail those checks add nothing. A null list is a no-op.
	 */
	public static void fillParams(List<Param> sparams, Object root, Result result,
			DataControllerRequest request) throws JSONException, XPathExpressionException, ConnectorException {
		if (sparams != null) {
			for (Param sparam : sparams) {
				// The request must be non-null once the list has entries. The session is only
				// required when a param's target is "session".
				Session session = request.getSession();
				// Get param attributes
				String source = sparam.getSource();
				String target = sparam.getTarget();
				// The blank check below tests the converted path, not the configured source.
				source = XpathToJsonPath.convertXpathToJsonPath(source);
				String name = sparam.getName();
				
				String retValue = "";

				// Handle param attributes
				if (source == null || source.trim().length() == 0) {
					continue;
				}

				Object resultObj = JsonPath.read(root, source);
				if (resultObj == null)
					continue;

				JSONArray resultArray = null;

				// For an array match the string value is its first element, for example ["a","b"]
				// gives "a". An empty array leaves the value as "".
				if (resultObj instanceof JSONArray) {
					resultArray = (JSONArray) resultObj;
					if (resultArray != null && resultArray.length() > 0) {
						retValue = resultArray.get(0).toString();
					}
				} else {
					retValue = resultObj.toString();
				}
				// The target is compared ignoring case. A missing session throws before this param
				// is added, so params already added stay in the result and later ones are never
				// processed.
				if ("session".equalsIgnoreCase(target)) {
					if (session == null) {
						LOGGER.error("Error MW6000: Session doesn't exist where as source is mentioned as session for the param "+name);
						throw new ConnectorException("JSONConnector", "6000", "Session deosnt exist where as  source is mentioned as session.");
					}
					session.setAttribute(name, retValue);
				}
				
				// Create new result param
				com.solvavo.middleware.dataobject.Param param = new com.solvavo.middleware.dataobject.Param(name, retValue, sparam.getDataType(), sparam.getFormat(),sparam.getFormatvalue());
								
				// Set field            
                if (resultArray != null && COLLECTION.equals(sparam.getDataType())) {
                		param.setObjectValue(resultArray);
                }
				
				// Create Param In Result
				result.addParam(param);
			}
		}
	}

	/**
	 * The list must be non-null because it is iterated without a check. Each definition yields at
	 * most one record, built from the first JSON object its path matches.
	 */
	public static void fillRecords(List<Record> srecords, Object current, Result result) throws JSONException, XPathExpressionException {
		for (Record sRecord : srecords) {
			com.solvavo.middleware.dataobject.Record record = new com.solvavo.middleware.dataobject.Record();
			record.setId(sRecord.getId());

			ArrayList<Param> sparams = sRecord.getParams();
			String source = sRecord.getSource();
			
			source = XpathToJsonPath.convertXpathToJsonPath(source);

			// A path matching a single object is taken as a one-element array; a scalar match
			// throws ClassCastException here.
			Object read = JsonPath.read(current, source);
			JSONArray object = read instanceof JSONObject ? new JSONArray().put(read) : (JSONArray) read;
			// Only element 0 is used, so a path matching three objects still yields one record.
			// The definition is skipped when that element is not a JSON object.
			if (object == null || object.length() == 0 || object.optJSONObject(0) == null) {
				LOGGER.debug("Ignoring|No Record found for Json Path [" + sRecord.getSource() + "]");
				continue;
			}
			JSONObject next = (JSONObject) object.get(0);
			fillParamsOfDataset(sparams, next, record);

			// The record is added to the result before its datasets and child records are filled
			// in. The later steps mutate this same instance.
			result.addRecord(record);
			// Handled Recursion
			List<Dataset> datasetList = constructResult(sRecord.getDatasets(), next);
			record.addAllDatasets(datasetList);

			ArrayList<Record> childRecords = sRecord.getRecords();
			fillRecordsOfDataset(childRecords, next, record);
			
		}
	}

	/**
	 * Evaluates each dataset definition against root. A null converted path is skipped, and an
	 * empty path selects root itself. An array match gives one record per object element. A single
	 * object gives one record. An empty array, a null match or a scalar leaves the dataset out. A
	 * non-empty array holding no objects still adds a dataset with zero records.
	 */
	public static ArrayList<Dataset> constructResult(List<com.solvavo.middleware.registry.vo.Dataset> sdatasets, Object root)
			throws JSONException, XPathExpressionException {
		com.solvavo.middleware.registry.vo.Dataset sdataset = null;
		String dsource = null;
		Object currentSelection = null;
		String id = null;
		ArrayList<Dataset> datasetList = new ArrayList<Dataset>();
		Iterator<com.solvavo.middleware.registry.vo.Dataset> itr = sdatasets.iterator();
		while (itr.hasNext()) {
			sdataset = itr.next();
			dsource = sdataset.getSource();
			dsource = XpathToJsonPath.convertXpathToJsonPath(dsource);
			id = sdataset.getId();
			LOGGER.debug("Source==="+dsource);
			if (dsource == null) {
				continue;
			} else {
				currentSelection = null;
				if("".equalsIgnoreCase(dsource)) {
				//Dataset source of "" should return root level record
					currentSelection = root;
				} else {
					currentSelection = JsonPath.read(root, dsource);
				}
					
				if(currentSelection == null) {
					LOGGER.debug("Dataset '" + id + "' with Path '" + dsource + "' Not Found");
					continue;
				}
				
				Dataset rdataset = new Dataset();
				rdataset.setId(id);
				if (currentSelection instanceof JSONArray) {
					JSONArray jsonArray = (JSONArray) currentSelection;
					if (jsonArray.length() == 0) {
						LOGGER.debug("Ignoring|No Dataset found for Json Path [" + dsource + "]");
						continue;
					}

					// Iterating through each entry in Dataset
					for (int i = 0; i < jsonArray.length(); i++) {
						// optJSONObject returns null for non-object elements, so [1, {"a":2}]
						// produces one record.
						JSONObject current = (JSONObject) jsonArray.optJSONObject(i);
						if(current == null) {
							continue;
						}
						com.solvavo.middleware.dataobject.Record record = getRecordFromJSONObject(sdataset, current);
						rdataset.addRecord(record);
					}
				} else if (currentSelection instanceof JSONObject) {
						com.solvavo.middleware.dataobject.Record record = getRecordFromJSONObject(sdataset, (JSONObject) currentSelection);
						rdataset.addRecord(record);
				} else {
					LOGGER.debug("Ignoring|Dataset '" + id + "' specified with Path '" + dsource + "' Not found");
					continue;
				}

				if (rdataset != null) {
					datasetList.add(rdataset);
				}
			}
		}

		// Add datasets to dataobject
		return datasetList;
	}

	/**
	 * Builds one record from a JSON object in a fixed order: params, then nested records, then one
	 * child dataset per definition. The child datasets are evaluated against this object and
	 * appended in definition order.
	 */
	private static com.solvavo.middleware.dataobject.Record getRecordFromJSONObject(com.solvavo.middleware.registry.vo.Dataset sdataset, JSONObject current)
			throws XPathExpressionException, JSONException {
		com.solvavo.middleware.dataobject.Record record = new com.solvavo.middleware.dataobject.Record();
		
		// Get parameters in resultant dataset
		fillParamsOfDataset(sdataset.getParams(), current, record);
		fillRecordsOfDataset(sdataset.getRecords(), current, record);
		
		// Handle recursion
		List<com.solvavo.middleware.registry.vo.Dataset> datasets = sdataset.getDatasets();
		if (datasets != null && datasets.size() > 0) {
			Iterator<com.solvavo.middleware.registry.vo.Dataset> it2 = datasets.iterator();
			while (it2.hasNext()) {
				com.solvavo.middleware.registry.vo.Dataset chSDataset = it2.next();
				// Wraps the single definition so constructResult can be reused. Its result holds
				// zero or one dataset.
				List<com.solvavo.middleware.registry.vo.Dataset> chDatList = new ArrayList<com.solvavo.middleware.registry.vo.Dataset>();
				chDatList.add(chSDataset);
				List<Dataset> chDatasetList = constructResult(chDatList, current);
				if (chDatasetList != null && chDatasetList.size() > 0) {
					Iterator<Dataset> it = chDatasetList.iterator();
					while (it.hasNext()) {
						Dataset chDataset = (Dataset) it.next();
						record.addDataset(chDataset);
					}
				}
			}
		}
		return record;
	}

	/**
	 * Same value extraction as fillParams, but the params go into a record and no session is
	 * involved. A null or empty list is a no-op.
	 */
	public static void fillParamsOfDataset(ArrayList<Param> sparams, JSONObject current, com.solvavo.middleware.dataobject.Record record)
			throws JSONException, XPathExpressionException {
		// Check input
		if (sparams != null && sparams.size() > 0) {
			Iterator<Param> it = sparams.iterator();
			while (it.hasNext()) {
				Param sparam = (Param) it.next();
				
				// Get param attributes
				String source = sparam.getSource();
				source = XpathToJsonPath.convertXpathToJsonPath(source);
				String name = sparam.getName();
				String retValue = "";

				// Handle param attributes
				if (source == null || source.trim().length() == 0) {
					continue;
				}
				Object resultObj = JsonPath.read(current, source);

				if (resultObj == null) {
					continue;
				}

				JSONArray resultArray = null;

				if (resultObj instanceof JSONArray) {
					resultArray = (JSONArray) resultObj;
					if (resultArray != null && resultArray.length() > 0) {
						retValue = resultArray.get(0).toString();
					}
				} else {
					retValue = resultObj.toString();
				}
			
				// Create new result param
				com.solvavo.middleware.dataobject.Param param = new com.solvavo.middleware.dataobject.Param(name, retValue, sparam.getDataType(), sparam.getFormat(),sparam.getFormatvalue());

				// Set field
                if (resultArray != null && COLLECTION.equals(sparam.getDataType())) {
					param.setObjectValue(resultArray); 
                }
				
				// Create Param In Result
				record.addParam(param);
			}
		}
	}

	/**
	 * For each child definition, takes the first object its path matches relative to current. An
	 * empty array or a null match skips it. getJSONObject throws JSONException when element 0 is
	 * not an object, and a scalar match fails the cast.
	 */
	public static void fillRecordsOfDataset(ArrayList<Record> srecords, JSONObject current, com.solvavo.middleware.dataobject.Record parentRecord)
			throws JSONException, XPathExpressionException {
		if (srecords != null && srecords.size() > 0) {
			Iterator<Record> it = srecords.iterator();
			while (it.hasNext()) {
				com.solvavo.middleware.dataobject.Record record = new com.solvavo.middleware.dataobject.Record();
				Record sRecord = (Record) it.next();
				record.setId(sRecord.getId());
				ArrayList<Param> sparams = sRecord.getParams();
				String source = XpathToJsonPath.convertXpathToJsonPath(sRecord.getSource());

				Object jsonObject = JsonPath.read(current, source);
				JSONObject next;
				if (jsonObject instanceof JSONArray) {
					next = (((JSONArray) jsonObject).length() > 0) ?
							((JSONArray) jsonObject).getJSONObject(0) : null;
				} else {
					next = (JSONObject) jsonObject;
				}
				if (next == null) {
					LOGGER.debug("Ignoring|No Record found for Json Path [" + sRecord.getSource() + "]");
					continue;
				}
				fillParamsOfDataset(sparams, next, record);
				// The record is attached to its parent before its own children are filled
				// recursively beneath it.
				parentRecord.addRecord(record);

				ArrayList<Record> childRecords = sRecord.getRecords();
				fillRecordsOfDataset(childRecords, next, record);
			}
		}
	}

	private JsonParseUtils() {
		// Empty private constructor
	}

}
