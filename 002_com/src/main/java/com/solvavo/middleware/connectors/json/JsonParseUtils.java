/*
 * Maps a JSON document into the middleware's Result objects, driven by registry definitions of
 * params, records and datasets whose source paths are XPath strings converted to JSON paths before
 * each read. fillParams copies values from the document into the Result, and optionally into the
 * session, while fillRecords and constructResult build nested records and datasets. A record
 * definition uses only the first object its path matches, whereas a dataset definition turns every
 * object in a matched array into its own record. getRecordFromJSONObject and constructResult call
 * each other, so the nesting depth of the output follows the nesting of the dataset definitions.
 * Most paths that match nothing are skipped with a debug log.
 */
package com.solvavo.middleware.connectors.json;

import com.solvavo.jsonpath.JsonPath;
import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.dataobject.Result;
import com.solvavo.middleware.exceptions.ConnectorException;
import com.solvavo.middleware.registry.vo.Dataset;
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

public final class JsonParseUtils{

	private static final Logger LOGGER = Logger.getLogger (JsonParseUtils.class);
	/**
	 * Data type marker: a param of this type also receives the whole matched JSONArray as its
	 * object value, not only the first element as a string.
	 */
	private static final String COLLECTION = "collection";
	/**
	 * Fill Each parameter value according to xpath
	 * @param sparams all parameters
	 * @param root JSON document
	 * @param result Result to which parameters have to be added 
	 * @throws JSONException 
	 * @throws XPathExpressionException 
	 */
	public static void fillParams(List<Param> sparams, Object root, Result result, DataControllerRequest request) throws JSONException , XPathExpressionException, ConnectorException {
		
		if(sparams != null && sparams.size() > 0) {
			Iterator<Param> it = sparams.iterator();
			while( it.hasNext()){
				// The session is fetched for every param but only used when a param targets it,
				// and in that case it must exist.
				Session session = request.getSession();
				Param sparam = it.next();
				String source = sparam.getSource();
				String target = sparam.getTarget();
				// Conversion runs before the blank check below, so that check applies to the
				// converted path.
				source=XpathToJsonPath.convertXpathToJsonPath(source);
				// get the parameter name
				String name = sparam.getName();
				String retValue="";
				// A blank path skips this param only.
				if(source==null || source.trim().length()==0){
					continue;
				}
				Object resultObj = JsonPath.read(root, source);
				if(resultObj == null){
					continue;
				}
				JSONArray resultArray = null;
				// For an array match only the first element becomes the string value, so ["x","y"]
				// gives "x"; an empty array leaves "" and the param is still added.
				if (resultObj instanceof JSONArray) {
					resultArray = (JSONArray) resultObj;
					if(resultArray != null && resultArray.length()>0){
						retValue = resultArray.get(0).toString();
					}
				} else {
					retValue = resultObj.toString();
				}
				
				// The comparison ignores case; a session target stores the value in the session
				// and then still falls through, so the param is added to the result as well.
				if ("session".equalsIgnoreCase(target)) {

					if(session == null) {
						LOGGER.error("Error MW6000: Session doesn't exist where as source is mentioned as session for the param "+name);
						throw new ConnectorException("JSONConnector","6000","Session deosnt exist where as  source is mentioned as session.");
					}
		        	session.setAttribute(name, retValue);
				}

				com.solvavo.middleware.dataobject.Param param = new com.solvavo.middleware.dataobject.Param(name, retValue, sparam.getDataType(),sparam.getFormat(),sparam.getFormatvalue());
				// With dataType "collection", ["x","y"] yields a param with string value "x" and
				// object value the full array; a non-array match never gets an object value.
				if(resultArray != null && COLLECTION.equals(sparam.getDataType())){
					param.setObjectValue(resultArray);
				}
				result.setParam(param);
			}
		}
	}
	
	/**
	 * Fill Result with Records in JSON 
	 * @param srecords
	 * @param current
	 * @param result
	 * @throws JSONException
	 * @throws XPathExpressionException
	 */
	public static void fillRecords(List<Record> srecords, Object current, Result result) throws JSONException, XPathExpressionException {
		LOGGER.debug("Records size== "+ srecords.size());
		if(srecords != null && srecords.size() > 0) {
			Iterator<Record> it = srecords.iterator();
			while( it.hasNext()){
				// A fresh output record is built for each definition, keyed by the definition's
				// id.
				com.solvavo.middleware.dataobject.Record record = new com.solvavo.middleware.dataobject.Record();
				Record sRecord=  it.next();
				record.setID(sRecord.getId());
				LOGGER.debug("Record== "+ sRecord);
				ArrayList<Param>sparams = sRecord.getParams();    
				String source = sRecord.getSource();
				source=XpathToJsonPath.convertXpathToJsonPath(source);
				// The path must resolve to an array or a single object; only the first element is
				// used, and it must be a JSON object or the record is skipped.
				Object read = JsonPath.read( current,  source);
				// A single object is wrapped in a one-element array so both shapes are handled
				// alike; any other non-null result is cast to JSONArray.
				JSONArray object = read instanceof JSONObject ? new JSONArray().put(read) : (JSONArray) read;
				if( object == null || object.length()==0 || object.optJSONObject(0) == null ){
					LOGGER.debug("Ignoring|No Record found for Json Path ["+ sRecord.getSource()+"]");
					continue;
				}
				// Only the first match is used, so a path matching three objects still yields one
				// record.
				JSONObject next  = (JSONObject) object.get(0);
				fillParamsOfDataset(sparams, next, record);
				// The record joins the result before its datasets and children are filled; this
				// works because the same object is mutated afterwards.
				result.getRecords().add(record);
				// Dataset definitions are resolved relative to the matched object, not the
				// document root.
				record.addAllDatasets(constructResult(sRecord.getDatasets(), next));
				ArrayList<Record> childRecords =sRecord.getRecords();
				fillRecordsOfDataset(childRecords, next, record);
			}
		}
	}

	/**
	 * Constructs the Dataset from the given XPath
	 * @param sdatasets
	 * @param root
	 * @return
	 * @throws JSONException 
	 * @throws XPathExpressionException 
	 */
	public static ArrayList<com.solvavo.middleware.dataobject.Dataset> constructResult(List<Dataset> sdatasets, Object root) throws JSONException, XPathExpressionException{

		Dataset sdataset = null;
		String dsource = null;
		String id = null;
		ArrayList<com.solvavo.middleware.dataobject.Dataset> datasetList = new ArrayList<>();

		// Each definition produces at most one output dataset, in definition order.
		Iterator<Dataset> itr = sdatasets.iterator();
		while(itr.hasNext()) {

			sdataset = itr.next();
			dsource = sdataset.getSource(); // "/Bank/customer";

			dsource=XpathToJsonPath.convertXpathToJsonPath(dsource);
			id = sdataset.getId();
			LOGGER.debug("Source==="+dsource );
			// A null converted path skips the definition, while an empty one selects root itself
			// so a dataset can map the current object directly.
			if(dsource == null) {
				continue;
			}
			Object currentSelection	= null;
			if("".equalsIgnoreCase(dsource)) {
				currentSelection = root;
			}else {
				currentSelection = JsonPath.read(root,dsource);
			}
			LOGGER.debug("CurrentSelection===="+ currentSelection);
			if(currentSelection==null) {
				LOGGER.debug("Dataset '" + id + "' with Path '" + dsource + "' Not Found");
				continue;
			}else {
				com.solvavo.middleware.dataobject.Dataset rdataset = new com.solvavo.middleware.dataobject.Dataset();
				rdataset.setId(id);
				// Each object element becomes one record and other elements are dropped: [{"a":1},
				// 5, {"a":2}] gives a dataset with two records, and an empty array gives no
				// dataset.
				if(currentSelection instanceof JSONArray) {
					JSONArray jsonArray= (JSONArray) currentSelection;
					if(! (jsonArray.length() == 0) ) {
						for(int i=0; i< jsonArray.length();i++) {
							JSONObject current=jsonArray.optJSONObject(i);
							if (current!=null) {
								com.solvavo.middleware.dataobject.Record record=getRecordFromJSONObject(sdataset,current);
								rdataset.setRecord(record);
							}
						}
					}else {
						LOGGER.debug("Ignoring|No Dataset found for Json Path ["+dsource+"]");
						continue;
					}

				}else if(currentSelection instanceof JSONObject) {
					com.solvavo.middleware.dataobject.Record record=getRecordFromJSONObject(sdataset,(JSONObject) currentSelection);
					rdataset.setRecord(record);
				}else {
					LOGGER.debug("Ignoring|Dataset '" + id + "' specified with Path '" + dsource + "' Not found");
					continue;
				}

				if(rdataset!=null) {
					datasetList.add(rdataset);
				}
			}
		}
		// Skipped definitions leave no entry, so the list can be shorter than sdatasets.
		return datasetList;
	}

	/**
	 * Builds a record from the given JSON object using the dataset definition,
	 * including its params, records and child datasets.
	 * @param sdataset
	 * @param current
	 * @return
	 * @throws XPathExpressionException
	 * @throws JSONException
	 */
	private static com.solvavo.middleware.dataobject.Record getRecordFromJSONObject(Dataset sdataset,
			JSONObject current) throws XPathExpressionException, JSONException{
		// Params, nested records and then child datasets are all read relative to current, the
		// object this record stands for.
		com.solvavo.middleware.dataobject.Record record = new com.solvavo.middleware.dataobject.Record();

		fillParamsOfDataset(sdataset.getParams(), current, record);	
		fillRecordsOfDataset(sdataset.getRecords(), current, record);
		List<Dataset> datasets = sdataset.getDatasets();
		if(datasets != null && datasets.size()>0) {
			Iterator<Dataset> it2 = datasets.iterator();
			while(it2.hasNext()) {
				Dataset chSDataset = it2.next();
				// Each child definition is passed alone to constructResult, which calls back here
				// for every object it matches; the recursion ends at definitions with no child
				// datasets.
				List<Dataset> chDatList = new ArrayList<>();
				chDatList.add(chSDataset);
				List<com.solvavo.middleware.dataobject.Dataset> chDatasetList = constructResult(chDatList, current);
				if(chDatasetList!=null&& chDatasetList.size()>0) {
					Iterator<com.solvavo.middleware.dataobject.Dataset> it = chDatasetList.iterator();
					while(it.hasNext()) {
						com.solvavo.middleware.dataobject.Dataset chDataset = it.next();
						// Every returned dataset is attached, and a child definition that matched
						// nothing adds none.
						record.setDataset(chDataset);
					}

				}

			}
		}

		return record;

	}

	/**
	 * Fills parameter values of a Dataset with respect to specified path
	 * @param sparams
	 * @param current
	 * @param record
	 * @throws JSONException
	 * @throws XPathExpressionException
	 */
	public static void fillParamsOfDataset(ArrayList<Param> sparams, JSONObject current,
			com.solvavo.middleware.dataobject.Record record) throws JSONException, XPathExpressionException {
		if(sparams != null && sparams.size() > 0) {
			Iterator<Param> it = sparams.iterator();
			while( it.hasNext()){
				Param sparam = it.next();
	 			String source = sparam.getSource();
				source=XpathToJsonPath.convertXpathToJsonPath(source);

				// get the parameter name
				String name = sparam.getName();
				String retValue="";
				// As in fillParams, a blank path skips this param only.
				if(source==null || source.trim().length()==0){
					continue;
				}

				// The path is read relative to the current object rather than the document root;
				// unlike fillParams there is no session target, so the param goes only into the
				// record.
				Object resultObj = JsonPath.read(current,source);
				if(resultObj == null){
					continue;
				}
				JSONArray resultArray = null;
				if (resultObj instanceof JSONArray) {
					resultArray = (JSONArray) resultObj;
					if(resultArray != null && resultArray.length()>0){
						retValue = resultArray.get(0).toString();
					}
				} else {
					retValue = resultObj.toString();
				}

				com.solvavo.middleware.dataobject.Param param=new com.solvavo.middleware.dataobject.Param(name, retValue, sparam.getDataType(),sparam.getFormat(),sparam.getFormatvalue());

    				// Same collection rule as fillParams: an empty array match still attaches the
    				// empty array.
    				if(resultArray != null && COLLECTION.equals(sparam.getDataType())){
					param.setObjectValue(resultArray);
				}
    				record.setParam(param);
			}

		}

	}

	/**
	 * Fills the Records of a Dataset with respect to given Xpath
	 * @param srecords
	 * @param current
	 * @param prarentRecord
	 * @throws JSONException
	 * @throws XPathExpressionException
	 */
	public static void fillRecordsOfDataset(ArrayList<Record> srecords, JSONObject current,
			com.solvavo.middleware.dataobject.Record prarentRecord) throws JSONException, XPathExpressionException {
		if(srecords != null && srecords.size() > 0) {
			Iterator<Record> it = srecords.iterator();
			while( it.hasNext()){
				com.solvavo.middleware.dataobject.Record record = new com.solvavo.middleware.dataobject.Record();
				Record sRecord=  it.next();
				record.setID(sRecord.getId());
				ArrayList<Param>sparams = sRecord.getParams();
				// Unlike fillRecords there is no blank-path check here, and only params and nested
				// records are resolved, not datasets of the record definition.
				String source = XpathToJsonPath.convertXpathToJsonPath(sRecord.getSource());
				Object read = JsonPath.read( current,  source);
				JSONArray object = read instanceof JSONObject ? new JSONArray().put(read) : (JSONArray) read;
				if( object == null || object.length()==0 || object.optJSONObject(0) == null ){
					LOGGER.debug("Ignoring|No Record found for Json Path ["+ sRecord.getSource()+"]");
					continue;
				}
				JSONObject next  = (JSONObject) object.get(0);
				fillParamsOfDataset(sparams, next, record);
				// The child joins the parent's record list, and the recursive call below nests
				// deeper definitions under it, so the output tree mirrors the definition tree.
				prarentRecord.getRecords().add(record);
				ArrayList<Record> childRecords = sRecord.getRecords();
				fillRecordsOfDataset(childRecords, next, record);
			}

		}

	}
	
	/**
	 * Private constructor to prevent instantiation.
	 */
	private JsonParseUtils(){
	    //Utility classes should not have a public or default constructor.
	}
}
