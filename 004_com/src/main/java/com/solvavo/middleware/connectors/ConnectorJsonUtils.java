/*
 * Turns a service's declared inputs (params, records, datasets) into one map of values for a
 * connector call. Each entry is read from the request or the session, depending on its declared
 * source. Request strings for records and datasets are parsed as JSON into middleware data
 * objects. processInputParam runs the three populate steps in order. Any failure surfaces as a
 * ConnectorException tagged with the connector name.
 */
package com.solvavo.middleware.connectors;

import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.exceptions.ConnectorException;
import com.solvavo.middleware.exceptions.Opstatus;
import com.solvavo.middleware.registry.vo.Dataset;
import com.solvavo.middleware.registry.vo.Param;
import com.solvavo.middleware.registry.vo.Record;
import com.solvavo.middleware.registry.vo.Service;
import com.solvavo.middleware.registry.vo.ServiceInput;
import com.solvavo.middleware.session.Session;
import com.solvavo.middleware.utilities.MaskUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConnectorJsonUtils {

    
    /**
     * Passed as the first argument to every ConnectorException built here, so errors name the
     * owning connector.
     */
    private final String connectorName;
    
    private static final Logger LOGGER = Logger.getLogger(ConnectorJsonUtils.class);
    
    public ConnectorJsonUtils(String connectorName){
    	this.connectorName = connectorName;
    }
    
    /**
     * Collects the service's declared inputs into a map keyed by name. Failures are logged and
     * thrown as a ConnectorException, so callers never receive a partial map.
     */
    public HashMap<String,Object> processInputParam(Service service,
			DataControllerRequest request) throws ConnectorException {
		ServiceInput serviceInput = service.getServiceInput();
		ArrayList<Param> params = serviceInput.getParams();
		ArrayList<Record> records = serviceInput.getRecords();
		ArrayList<Dataset> datasets = serviceInput.getDatasets();
		HashMap<String,Object> inputMap = new HashMap<>();
		// The guard keeps the size concatenations from running when debug logging is off.
		if (LOGGER.isDebugEnabled()){
			LOGGER.debug("Param Size : " + params.size());
			LOGGER.debug("Record Size : " + records.size());
			LOGGER.debug("Dataset Size : " + datasets.size());
		}
		String serviceId = service.getId();
		try{
			// Params, then records, then datasets share one map. A later entry with the same name
			// overwrites an earlier one. An exception stops the remaining steps and is thrown.
			populateParams(request, params, inputMap);
			populateRecords(request, records, inputMap);
			populateDatasets(request,datasets,inputMap);
		}
		catch (ConnectorException e){
			// Rethrown unchanged so its specific code (8804, 8805 or 8806) reaches the caller.
			LOGGER.error("Connector exception for input params of service " + serviceId, e);
			throw e;
		}
		catch(Exception e){
			// Reached, among other cases, by the IllegalArgumentException from the JSON converters
			// and by a ClassCastException from a non-object array element; both are wrapped with
			// CONNECTOR_UNKNOWN_ERROR and the original message.
			LOGGER.error("Exception for input params of service "+ serviceId,e);
			throw new ConnectorException(connectorName, e, Opstatus.CONNECTOR_UNKNOWN_ERROR, serviceId, e.getMessage());
		}
		return inputMap;		
	}

    
    private void populateParams(DataControllerRequest request, ArrayList<Param> params, HashMap<String, Object> inputMap) throws ConnectorException{
    	// The service id from the request is used only to enrich log and error messages.
    	String serviceId = null;
    	if (request != null)
    	     serviceId = request.getParameter("serviceID");
    	// getSession(false) does not create a session; a missing one is only logged, and the loop
    	// still runs.
    	Session session = request.getSession(false);
    	 if (session == null){
			if (serviceId != null)
			   LOGGER.error("Very rare scenario. Did not find an exisitng session when in scrapping connector for service "+serviceId);
			else
    		   LOGGER.error("Very rare scenario. Did not find an exisitng session when in scrapping connector");
			}
    	for(Param param : params){
			String source = param.getSource();
			String paramName = param.getName();
			// A null, blank or "request" source reads the request parameter; for example "  "
			// trims to length 0 and counts as request.
			if(source == null || source.trim().length() == 0 || "request".equals(source)){
				String paramValue = request.getParameter(paramName);
				if(LOGGER.isDebugEnabled()){
				LOGGER.debug("Param Source : " + source + " Name: " + paramName);
				LOGGER.debug("Param Value : " + MaskUtils.maskParamValue(paramName, paramValue));
				}
				// The key is stored even when the parameter is absent, so the map may hold a name
				// mapped to null.
				inputMap.put(paramName, paramValue);
			}
			else if ("session".equals(source)){
			    // The session attribute is stored as it is, of whatever type, without conversion.
			    Object paramValue = session.getAttribute(paramName);
                MaskUtils.logDebugWithMasking("Param",paramName, String.valueOf(paramValue));
				inputMap.put(paramName, paramValue);
			}
			else {
				// The first unknown source, such as "header", throws code 8804 and ends the loop;
				// the partly filled map is never returned.
				LOGGER.debug("Invalid source type " + source + " while preparing request for scraping service");
				if (serviceId != null)
					throw new ConnectorException(connectorName, "8804", "Invalid source to the param for " + paramName+ " for service "+serviceId);
				else
					throw new ConnectorException(connectorName, "8804", "Invalid source to the param for " + paramName);
			}
		}
    }

    private void populateRecords(DataControllerRequest request, ArrayList<Record> records, HashMap<String, Object> inputMap) throws ConnectorException{
    	String serviceId = null;
    	if (request != null)
    		serviceId = request.getParameter("serviceID");
    	Session session = request.getSession(false);
    	if (session == null){
			if (serviceId != null)
			LOGGER.error("Very rare scenario. Did not find an exisitng session when in scrapping connector for service "+serviceId);
		    else
				LOGGER.error("Very rare scenario. Did not find an exisitng session when in scrapping connector");

		}
    	for (Record record : records) {
			String source = record.getSource();
			// Records are keyed by their id rather than a name, both for the request lookup and in
			// the map.
			String paramName = record.getId();
			if(source == null || source.trim().length() == 0 || "request".equals(source)){
				String paramValue = request.getParameter(paramName);
				if(LOGGER.isDebugEnabled()){
				LOGGER.debug("Record Source : " + source + " Name: " + paramName);
				LOGGER.debug("Record Value : " + MaskUtils.maskParamValue(paramName, paramValue));
				}
				// Unlike params, a null or empty value adds no entry at all; a whitespace-only
				// value is not empty and goes on to JSON parsing, where it fails.
				if (!StringUtils.isEmpty(paramValue)) {
					com.solvavo.middleware.dataobject.Record convertedRecord = convertJSON2Record(paramValue,record.getId());
					inputMap.put(paramName, convertedRecord);
				}
			}
			else if ("session".equals(source)){
			    Object paramValue = session.getAttribute(paramName);
				MaskUtils.logDebugWithMasking("Record", paramName, String.valueOf(paramValue));
				inputMap.put(paramName, paramValue);
			}
			else {
				// Same handling as for params, with code 8805.
				LOGGER.debug("Invalid source type " + source + " while preparing request for scraping service "+serviceId);
				if (serviceId != null)
					throw new ConnectorException(connectorName, "8805", "Invalid source to the param for  " + paramName+ " for service "+serviceId);
				else
					throw new ConnectorException(connectorName,"8805","Invalid source to the param for  " + paramName);
			}					
		}
			
    	
    }
    
    private void populateDatasets(DataControllerRequest request, ArrayList<Dataset> datasets, HashMap<String, Object> inputMap) throws ConnectorException {
    	String serviceId = null;
    	if (request != null)
    		serviceId = request.getParameter("serviceID");
    	Session session = request.getSession(false);
    	if (session == null){
			if (serviceId != null)
				LOGGER.error("Very rare scenario. Did not find an exisitng session when in scrapping connector for service "+serviceId);
			else
			    LOGGER.error("Very rare scenario. Did not find an exisitng session when in scrapping connector.");
		}
    	for (Dataset dataset : datasets) {
    		String source = dataset.getSource();
    		// Datasets follow the same source rules as records, keyed by id.
    		String paramName = dataset.getId();
    		if (source == null || source.trim().length() == 0 || "request".equals(source)){
    		String paramValue = request.getParameter(paramName);
    		if(LOGGER.isDebugEnabled()){
			LOGGER.debug("Record Source : " + source + " Name: " + paramName);
			LOGGER.debug("Record Value : " + MaskUtils.maskParamValue(paramName, paramValue));
			}
			// An empty or missing value leaves the dataset out of the map entirely.
			if (!StringUtils.isEmpty(paramValue)) {
				com.solvavo.middleware.dataobject.Dataset convertedDataset = convertJSON2Dataset(paramValue,paramName);
				inputMap.put(paramName, convertedDataset);
			}
		}
    		else if ("session".equals(source)){
    			Object paramValue = session.getAttribute(paramName);
                MaskUtils.logDebugWithMasking("Record", paramName, String.valueOf(paramValue));
    			inputMap.put(paramName, paramValue);
    		}
    		else {
    			// Same handling as for params, with code 8806.
    			LOGGER.debug("Invalid source type "+source+" while preparing request for scraping service "+serviceId);
				if (serviceId!= null)
					throw new ConnectorException(connectorName, "8806", "Invalid source to the param for  " + paramName+ " for service "+serviceId);
				else
					throw new ConnectorException(connectorName, "8806", "Invalid source to the param for  " + paramName);
			}
		}
	}
	
	
	

    /**
     * Builds a flat record from a JSON object string, with one Param per top-level key, each value
     * read as text. Parse errors are logged and thrown.
     */
    private com.solvavo.middleware.dataobject.Record convertJSON2Record(String jsonString, String id){
		com.solvavo.middleware.dataobject.Record record = new com.solvavo.middleware.dataobject.Record();
		// The id is set before parsing, so the thrown message can name the record.
		record.setId(id);
		try{
			JSONObject jsonObject = new JSONObject(jsonString);
			
			// Keys come in whatever order the JSONObject iterator yields.
			Iterator<String> it = jsonObject.keys();
			while (it.hasNext()){
				String key = it.next();
				// optString turns non-string values into text, so {"amt":12,"ok":true} gives
				// params "12" and "true".
				record.addParam(new com.solvavo.middleware.dataobject.Param(key, jsonObject.optString(key)));
			}
		}
		catch(Exception ex){
			LOGGER.error("JSON to Record conversion exception",ex);
			// Wrapped unchecked; processInputParam turns it into a ConnectorException.
			throw new IllegalArgumentException("JSON to Record conversion exception for " + id, ex);
		}
		return record;
	}
	
	
	/**
	 * Builds a dataset from a JSON array of objects, with one record per element. Other values
	 * become params as text, and array values become nested datasets named by their key. Only one level of
	 * nesting is handled.
	 */
	private com.solvavo.middleware.dataobject.Dataset convertJSON2Dataset(String jsonString, String id) {
		
		// For example, [{"a":1,"items":[{"x":"y"},{}]}] yields one record with param a="1" and a
		// nested dataset "items" holding one record x="y"; the empty object is dropped.
		com.solvavo.middleware.dataobject.Dataset dataset = new com.solvavo.middleware.dataobject.Dataset();
		dataset.setId(id);
        Object obj;
		try {
			// Text that is not a JSON array throws JSONException, handled below.
			JSONArray jsonArray = new JSONArray(jsonString);
			if (jsonArray != null){
				for(int idx = 0; idx < jsonArray.length(); ++idx){
					// A non-object element throws ClassCastException, which is not caught here and
					// reaches the generic catch in processInputParam.
					JSONObject jsonObj = (JSONObject) jsonArray.get(idx);
					com.solvavo.middleware.dataobject.Record record = new com.solvavo.middleware.dataobject.Record();
					
					Iterator<String> it = jsonObj.keys();
					while(it.hasNext()){
						String chKey = it.next();
						obj = jsonObj.get(chKey);
						// Only direct array values become nested datasets; deeper arrays inside
						// their elements are kept as text by optString.
						if (obj instanceof JSONArray) {
							com.solvavo.middleware.dataobject.Dataset dset = new com.solvavo.middleware.dataobject.Dataset();
							dset.setId(chKey);
							com.solvavo.middleware.dataobject.Record rec = new com.solvavo.middleware.dataobject.Record();
							for(int i=0;i<((JSONArray)obj).length();++i){
								rec = new com.solvavo.middleware.dataobject.Record();							
								// Nested elements must be objects as well, under the same cast
								// rule as the top level.
								JSONObject jsonOb = (JSONObject) ((JSONArray)obj).get(i);
								Iterator<String> j = jsonOb.keys();
								while (j.hasNext()){
									String chhKey = j.next();
									rec.addParam(new com.solvavo.middleware.dataobject.Param(chhKey, jsonOb.optString(chhKey)));
								}
								// Nested records without params, from {} elements, are not added.
								if (rec.getAllParams().size() > 0)
									dset.addRecord(rec);
							}
							// The nested dataset is attached even if all its elements were empty.
							record.addDataset(dset);
						}
						else{
							// Other values, nested objects included, are kept as text.
							record.addParam(new com.solvavo.middleware.dataobject.Param(chKey, jsonObj.optString(chKey)));
						}						
					}		
					// Top-level records are always added, even when the element was {}.
					dataset.addRecord(record);
				}
			}
		} catch (JSONException jExe) {
			// Only parse errors are caught here; they are wrapped with the dataset id for the
			// caller.
			LOGGER.error("JSON to Dataset conversion exception",jExe);
			throw new IllegalArgumentException("JSON to Dataset conversion exception for " + id, jExe);
		}
		return dataset;
	}


}
