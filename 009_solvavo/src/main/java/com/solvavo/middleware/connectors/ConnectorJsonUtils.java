/*
 * Turns a service's declared inputs into one name-to-value map for a connector call.
 * processInputParam walks the service input's params, then records, then datasets. Each populate
 * method reads every entry's value from the request parameter or the session attribute of the same
 * name, chosen by the entry's source. Request-sourced records and datasets arrive as JSON text and
 * are parsed into record and dataset objects, while session-sourced ones are stored as found.
 * Values whose names are in the validation listener's key list are masked in debug logs, and a bad
 * source or parse failure ends the build with a ConnectorException.
 */
package com.solvavo.middleware.connectors;

import com.solvavo.middleware.common.MiddlewareValidationListener;
import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.exceptions.ConnectorException;
import com.solvavo.middleware.exceptions.Opstatus;
import com.solvavo.middleware.registry.vo.Dataset;
import com.solvavo.middleware.registry.vo.Param;
import com.solvavo.middleware.registry.vo.Record;
import com.solvavo.middleware.registry.vo.Service;
import com.solvavo.middleware.registry.vo.ServiceInput;
import com.solvavo.middleware.session.Session;
import com.solvavo.middleware.utilities.MiddlewareUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConnectorJsonUtils {

	/**
	 * Name passed into every ConnectorException this instance raises, so errors identify the
	 * connector.
	 */
	private String connectorName;

	public static final Logger logger = Logger.getLogger(ConnectorJsonUtils.class.getName());
	/**
	 * Read once when the class loads, so changing the log level later does not turn these debug
	 * branches on or off.
	 */
	public static final boolean isDebug =  logger.isDebugEnabled();
	
	public ConnectorJsonUtils(String connectorName){
		this.connectorName=connectorName;
	}
	
	
	/**
	 * Builds the input parameter map to scrap service
	 * 
	 * @param service
	 * @param request
	 */
	public HashMap<String,Object> processInputParam(
			final Service service, 
			final DataControllerRequest request) throws ConnectorException {
		ServiceInput serviceInput=service.getServiceInput();
		ArrayList<Param> params = serviceInput.getParams();
		ArrayList<Record> records = serviceInput.getRecords();
		ArrayList<Dataset> datasets = serviceInput.getDatasets();
		// Shared by the three populate steps, which all write into this one map, so a later entry
		// with the same name replaces an earlier one; for example, a dataset whose id equals a
		// param name wins over that param.
		HashMap<String,Object> inputMap= new HashMap<String,Object>();
		if(isDebug) {
			logger.debug("Param Size : " + params.size());
			logger.debug("Record Size : " + records.size());
			logger.debug("Dataset Size : " + datasets.size());
		}
		// Any failure stops the remaining steps, is logged and is thrown as a ConnectorException.
		try {
			this.populateParams(request, params, inputMap);
			this.populateRecords(request, records, inputMap);
			this.populateDatasets(request, datasets, inputMap);
		} catch (ConnectorException e) {
			// ConnectorExceptions from the populate methods, such as an invalid source, are
			// rethrown unchanged and keep their own codes 8804 to 8806.
			logger.error("Connector exception for input params" + e);
			throw e;
		} catch (Exception e) {
			logger.error("Exception for input params" + e);
			e.printStackTrace();
			throw new ConnectorException(connectorName, e, Opstatus.CONNECTOR_UNKNOWN_ERROR, service.getId(), e.getMessage());
		}
		return inputMap;
		
	}
	
	/**
	 * Looks up the session without creating one. A source that is null, blank or "request" takes
	 * the request parameter, "session" takes the attribute, and anything else throws with code
	 * 8804 at the first such param, leaving earlier values in the map.
	 */
	private void populateParams(final DataControllerRequest request, ArrayList<Param> params, HashMap<String, Object> inputMap) throws ConnectorException {
		Session session = request.getSession(false);
		if(session == null) {
			logger.error("Very rare scenario. Did not find an exisitng session when in scrapping connector.");
		}
		for (Param param : params) {
			String source = param.getSource();
			String paramName = param.getName();
			if(isDebug) logger.debug("Param Source : " + source + " Name: " + paramName);
			if (source == null || source.trim().length()==0 || "request".equals(source)) {
				String paramValue = request.getParameter(paramName);
				if(isDebug) {
					// Names in the key list have their values masked before logging; only the log
					// line differs, and the map gets the raw value.
					if(MiddlewareValidationListener.getKeyList().contains(paramName))
						logger.debug("Param Value : " + MiddlewareUtils.maskString(paramValue));
					else
						logger.debug("Param Value : " + paramValue);
				}
				inputMap.put(paramName, paramValue);
			} else if ("session".equals(source)) {
				// Stored as the attribute object itself, not converted to a string.
				Object paramValue = session.getAttribute(paramName);
				if(isDebug) {
					// Masking needs a String, so a non-string attribute with a listed name is
					// logged through its toString.
					if(MiddlewareValidationListener.getKeyList().contains(paramName) &&
							session.getAttribute(paramName) instanceof String) {
						logger.debug("Param Value : " + MiddlewareUtils.maskString((String)paramValue));
					}
					else
						logger.debug("Param Value : " + paramValue);
				}
				inputMap.put(paramName, paramValue);
			} else {
				if(isDebug) logger.debug("Invalid source type "+source+" while preparing request for scraping service");
				throw new ConnectorException(connectorName, "8804", "Invalid source to the param for  "+paramName);
			}
		}
	}
	/**
	 * Same source rules as params, but keyed by the record id and failing with code 8805. Request
	 * values are parsed from a JSON object into a record, while session values go in unchanged, so
	 * the map can hold either kind.
	 */
	private void populateRecords(final DataControllerRequest request, ArrayList<Record> records, HashMap<String, Object> inputMap) throws ConnectorException {
		Session session = request.getSession(false);
		if(session == null) {
			logger.error("Very rare scenario. Did not find an exisitng session when in scrapping connector.");
		}
		for (Record record : records) {
			String source = record.getSource();
			String paramName =record.getId();
			if(isDebug) logger.debug("Record Source : " + source + " Name: " + paramName);
			if (source == null || source.trim().length()==0 || "request".equals(source)) {
				String paramValue = request.getParameter(paramName);
				if(isDebug) {
					if(MiddlewareValidationListener.getKeyList().contains(paramName))
						logger.debug("Record Value : " + MiddlewareUtils.maskString(paramValue));
					else
						logger.debug("Record Value : " + paramValue);
				}
				// Whatever the converter throws escapes this method and reaches
				// processInputParam's generic catch.
				com.solvavo.middleware.dataobject.Record convertedRecord = convertJSON2Record(paramValue, record.getId());
				inputMap.put(paramName, convertedRecord);
			} else if ("session".equals(source)) {
				Object paramValue = session.getAttribute(paramName);
				if(isDebug) {
					if(MiddlewareValidationListener.getKeyList().contains(paramName) &&
							session.getAttribute(paramName) instanceof String) {
						logger.debug("Record Value : " + MiddlewareUtils.maskString((String)paramValue));
					}
					else
						logger.debug("Record Value : " + paramValue);
				}
				inputMap.put(paramName, paramValue);
			} else {
				if(isDebug) logger.debug("Invalid source type "+source+" while preparing request for scraping service");
				throw new ConnectorException(connectorName, "8805", "Invalid source to the param for  "+paramName);
			}
		}
	}
	/**
	 * Same as records with code 8806, but the request value must be a JSON array, and each of its
	 * elements becomes a record of the dataset.
	 */
	private void populateDatasets(final DataControllerRequest request, ArrayList<Dataset> datasets, HashMap<String, Object> inputMap) throws ConnectorException {
		Session session = request.getSession(false);
		if(session == null) {
			logger.error("Very rare scenario. Did not find an exisitng session when in scrapping connector.");
		}
		for (Dataset dataset : datasets) {
			String source = dataset.getSource();
			String paramName = dataset.getId();
			if(isDebug) logger.debug("Record Source : " + source + " Name: " + paramName);
			if (source == null || source.trim().length()==0 || "request".equals(source)) {
				String paramValue = request.getParameter(paramName);
				if(isDebug) {
					if(MiddlewareValidationListener.getKeyList().contains(paramName))
						logger.debug("Record Value : " + MiddlewareUtils.maskString(paramValue));
					else
						logger.debug("Record Value : " + paramValue);
				}
				com.solvavo.middleware.dataobject.Dataset convertedDataset = convertJSON2Dataset(paramValue, paramName);
				inputMap.put(paramName, convertedDataset);
			} else if ("session".equals(source)) {
				Object paramValue = session.getAttribute(paramName);
				if(isDebug) {
					if(MiddlewareValidationListener.getKeyList().contains(paramName) &&
							session.getAttribute(paramName) instanceof String) {
						logger.debug("Record Value : " + MiddlewareUtils.maskString((String)paramValue));
					}
					else
						logger.debug("Record Value : " + paramValue);
				}
				inputMap.put(paramName, paramValue);
			} else {
				if(isDebug) logger.debug("Invalid source type "+source+" while preparing request for scraping service");
				throw new ConnectorException(connectorName, "8806", "Invalid source to the param for  "+paramName);
			}
		}
	}
	
	/**
	 * Never returns null: bad or null JSON is logged and thrown.
	 */
	private com.solvavo.middleware.dataobject.Record convertJSON2Record(String jsonString, String id){
		// The record carries the id even when it has no params; for example, "{}" gives an empty
		// record with that id.
		com.solvavo.middleware.dataobject.Record record = new com.solvavo.middleware.dataobject.Record();
		record.setID(id);
		try{
			JSONObject jsonObject= new JSONObject(jsonString);
			// Keys come in the JSONObject's own iteration order, which need not match their order
			// in the text.
			Iterator i = jsonObject.keys();
			while(i.hasNext()){
				String key = (String) i.next();
				com.solvavo.middleware.dataobject.Param param = new com.solvavo.middleware.dataobject.Param();
				param.setName(key);
				// The param is attached before its value is set; non-string values are stored
				// as their text, and null as "".
				record.setParam(param);
				param.setValue(jsonObject.optString(key));
				
			}
		}catch(Exception ex)
		{
			logger.error("JSON to Record conversion exception", ex);
			throw new IllegalArgumentException("JSON to Record conversion exception for " + id, ex);
		}
		return record;
	}
	/**
	 * Each array element becomes one record. Nested arrays become child datasets one level deep;
	 * other values are stored as their text (null as ""). Example: [{"a":"1","b":[{"c":"2"}]}] gives one record with
	 * param a=1 and child dataset b holding one record c=2.
	 */
	private com.solvavo.middleware.dataobject.Dataset convertJSON2Dataset(String jsonString, String id){
		com.solvavo.middleware.dataobject.Dataset dataset = new com.solvavo.middleware.dataobject.Dataset();
		dataset.setId(id);
		try{
			// Text that is not a JSON array, such as "{}", fails here with a JSONException.
			JSONArray jsonArray = new JSONArray(jsonString);
			if(jsonArray != null) {
				for (int idx = 0; idx < jsonArray.length(); idx++) {
				// A non-object element such as [1] throws a ClassCastException, which the
				// JSONException catch below does not handle.
				JSONObject jsonObj = (JSONObject) jsonArray.get(idx);
					com.solvavo.middleware.dataobject.Record record = new com.solvavo.middleware.dataobject.Record();
					Iterator i = jsonObj.keys();
					while(i.hasNext()) {
						String chKey = (String) i.next();
						Object obj = jsonObj.get(chKey);
						// Each key holding a nested array becomes one child dataset named after
						// the key and attached to the current record.
						if(obj instanceof JSONArray) {
							com.solvavo.middleware.dataobject.Dataset dset =  new com.solvavo.middleware.dataobject.Dataset();
							dset.setId(chKey);
							com.solvavo.middleware.dataobject.Record rec =  new com.solvavo.middleware.dataobject.Record();

							for(int i1=0; i1<((JSONArray) obj).length(); i1++) {
								rec = new com.solvavo.middleware.dataobject.Record();
								// Child elements must also be objects; values inside them,
								// including deeper arrays or objects, are stored only as text via
								// optString.
								JSONObject jsonOb = (JSONObject) ((JSONArray) obj).get(i1);
								Iterator j = jsonOb.keys();
								while(j.hasNext()) {
									String chhKey = (String) j.next();
									com.solvavo.middleware.dataobject.Param p = new com.solvavo.middleware.dataobject.Param();
									p.setName(chhKey);
									p.setValue(jsonOb.optString(chhKey));
									rec.getParams().add(p);
								}
								// Empty child objects add no record, so [{},{"c":"2"}] yields one
								// child record.
								if(rec.getParams().size() > 0) {
									dset.setRecord(rec);
								}
							}
							record.setDataset(dset);
						}
						else {
							com.solvavo.middleware.dataobject.Param param = new com.solvavo.middleware.dataobject.Param();
							param.setName(chKey);
							param.setValue(jsonObj.optString(chKey));
							record.setParam(param);
						}
					}
					// Each outer element adds a record, even when its object has no keys.
					dataset.setRecord(record);
				}
			}			
		}catch(JSONException jExe)
		{
			// Only JSON parse errors are handled here; they are logged and thrown.
			logger.error("JSON to Dataset conversion exception", jExe);
			throw new IllegalArgumentException("JSON to Dataset conversion exception for " + id, jExe);
		}
		return dataset;
	}
}
