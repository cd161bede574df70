package com.solvavo.middleware.cloud;

import com.solvavo.middleware.controller.DataControllerRequest;

import java.util.ArrayList;
import java.util.Map;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

/***
 * This class contains methods to manage metricsmap
 * 
 *
 */

public class Metrics {
	
    private static final Logger  logger = Logger.getLogger(Metrics.class);
    private static final boolean isDebug = logger.isDebugEnabled();
    private Map<String,Object> metricMap;

    
    /**
     * This method sets the user defined input metrics in a HashMap using Map interface. <br>
     * If metric map is already set the user use addParamToExistingMetrics or addMapToExistingMetrics methods to add more to the existing map.
     * @param metricsInput - metrics input in Map.
     * @param request - request on which to set Metrics Attribute
     */
    public void setMetrics(Map<String,Object> metricsInput,DataControllerRequest request){
		// A null or empty input leaves both the field and the request attribute as they were.
		if(metricsInput != null && metricsInput.size() > 0){
			// Validation can change the input: null values are replaced with empty strings before
			// the map is stored.
			if(this.validateInputMap(metricsInput)){
				if (isDebug)logger.debug("Setting metricsInput HashMap in middleware");
				// The field and the request attribute hold the same map object, so later changes
				// made through the request attribute are also seen through this field.
				this.metricMap = metricsInput;
				request.setAttribute("metricsMap", metricsInput);
				if (isDebug)logger.debug("SetMap is "+ (Map)request.getAttribute("metricsMap"));
			}else{
				if (isDebug)logger.debug("input metrics map validation failed, Please pass Java wrapper objects or HashMap or ArrayList  ");
			}
		}else{
			if (isDebug)logger.debug("metric input map is either null or empty, metrics map is not set");
		}
	}
    
    /**
     * This metod returns the metrics map set for the current request.<br>
     * @return metricsMap input in Map, or null if not set
     */
    public Map<String, Object> getMetricsMap(DataControllerRequest request) {
    	if(isDebug) logger.debug("Getting metricInput HashMap from middleware");
		return (Map)request.getAttribute("metricsMap");
	}
	
	/**
     * Method adds user input key value pair to the custom metrics map.<br>
     * If custom metrics map is not set then user should set custom metrics by calling setMetrics method.<br>
     * @param key - key for user input parameter
     * @param value - value for the user input parameter
     */
    public void addParamToExistingMetrics(String key, Object value,DataControllerRequest request) {
		// Changes are made to the map already stored on the request. Setting the attribute again
		// afterwards keeps the same object.
		Map<String, Object> metricsMap = (Map)request.getAttribute("metricsMap");
		if (metricsMap != null) {
			// Accepts Integer, Float, Double, String, Boolean, any Map or an ArrayList, and also
			// null. Any other type, including Long, is refused and the map stays unchanged.
			if(validateMapValue(value)){		
				metricsMap.put(key, value);
				request.setAttribute("metricsMap", metricsMap);
			}else{
				if(isDebug)logger.debug("Invalid object passed to metricsMap");
			}
		} else {
			if(isDebug)logger.debug("Existing metrics map is empty, please set the map using setMetrics method" );
		}
	}

    /**
     * Method is used to add user input metrics map to exiting metrics map.<br>
     * If custom metrics map is not set then user should call setmetrics method instead of this method.<br>
     * @param additionalMetricsMap - metrics map to be added
     */
    public void addMapToExistingMetrics(Map<String, Object> additionalMetricsMap,DataControllerRequest request) {
		if(isDebug) logger.debug("Adding to existing map");
		Map<String, Object> metricsMap = (Map)request.getAttribute("metricsMap");
		if (metricsMap != null) {
			if(this.validateInputMap(additionalMetricsMap)){
				if(isDebug) logger.debug("InitialMetricsMap" + metricsMap);
				metricsMap.putAll(additionalMetricsMap);
				if(isDebug) logger.debug("FinalMetricsMap" + metricsMap);
				request.setAttribute("metricsMap", metricsMap);
			}
		} else {
			if(isDebug) logger.debug("Existing map is null, please use setMetrics method to set values");
		}
	}
    
    /**
     * Method removes the element specified in the input by user from the metrics map.<br>
     * A null or empty key, a missing or empty metrics map and an unknown key leave the map unchanged.<br><br>
     * @param key - String type
     * @return boolean false if an error occurred while removing, otherwise true
     */
    public boolean removeMetricsMapElement(String key,DataControllerRequest request){
    	// Returns false only if an exception is thrown. An unknown key or a missing map still
    	// returns true.
    	boolean status = true;
    	if(isDebug) logger.debug("removing element from metrics map with key :"+ key);    		
    	try{
    		if((key != null) && (key instanceof String) && !key.equalsIgnoreCase("")){
    			Map<String,Object> metricMap = (Map)request.getAttribute("metricsMap");
    			if((metricMap != null) && (metricMap.size() > 0)){
    				if(metricMap.containsKey(key)){
    					if(isDebug) logger.debug(key + " found, removing from the metrics map");
    					metricMap.remove(key);
    					request.setAttribute("metricsMap", metricMap);
    				}else{
    					if(isDebug) logger.debug("key :"+ key + " not found in metrics map");
    				}
    			}else{
    				if(isDebug) logger.debug("existing metricsMap is null or empty, no element to remove");
    			}
    		}
    	}catch(Exception e){
    		if(isDebug) logger.debug("Error occured while removing element from customMetrics : " + e.getMessage());
    		status = false;
    	}    		    	
		return status;    		
	}
    
    
    
    /**
     * Method removes the metrics Map from request.
     */
    public void removeMetricsMap(DataControllerRequest request){
    	if(isDebug) logger.debug("Removing metricMap from request");
    	this.metricMap = null;
    	request.setAttribute("metricsMap", this.metricMap);
    }
    
    /**
     * This method prepares the JSON metrics contents from the metrics objects and addes to the konyreportingparams<br>
     * @param request - request on which to set metrics Attribute
     */
    private void setMetricsToRequest(DataControllerRequest request) {
    	// The parameter is parsed as JSON. If parsing fails, or the parameter is absent, jsonobj
    	// stays null and only the request attribute is set.
    	String konyreportingparams = request.getParameter("konyreportingparams");
        JSONObject jsonobj = null;
        try{
			jsonobj = new JSONObject(konyreportingparams);
		}catch (Exception e){} //do nothing
        JSONArray arrayToPut = null;
 		 		
 		try {
 			 // Uses the instance field, not the request attribute, so entries added through the
 			 // request map after setMetrics are read only because both refer to the same object.
 			 if (metricMap != null && metricMap.size() > 0) {
				if(validateInputMap(metricMap)){
					arrayToPut= this.mapToJSON(metricMap);
					if(jsonobj!=null)
						jsonobj.put("metrics", arrayToPut);
				}	
			 }
		} catch (Exception e) {}
	 	// Set even when no array was built, in which case the attribute is null.
	 	request.setAttribute("customMetricsArray", arrayToPut);				
	}
    
     /**
      * Thie method validates the input metrics map present.
      * Null values are replaced with empty strings.
      * @param metricMap - Map to validate
      * @return boolean (true|false)
      */
	private boolean validateInputMap(Map<String,Object> metricMap){
		boolean validationResult = true;
		for(String key : metricMap.keySet()){
			Object value = metricMap.get(key);
			if(value == null){
				// Replacing the value of an existing key does not change the map's structure, so
				// the keySet iteration carries on.
				metricMap.put(key, new String());
			}else{
				if(!(value instanceof Integer) && !(value instanceof Float) && !(value instanceof Double) && !(value instanceof String) && !(value instanceof Boolean)){
					if(value instanceof Map){
						if(!validateInputMap((Map)value)){
							validationResult = false;
							break;
						} 
					}else if(value instanceof ArrayList){
						if(!validateInputList((ArrayList)value)){
							} 	
					}else{
						validationResult = false;
						break;
					}
				}				
			}
		}		
		return validationResult;
	}
	
	/**
	 * This method is used recursively to validate ArrayList objects in the map.
	 * @param value - ArrayList value in the map.
	 * @return always false
	 */
	private boolean validateInputList(ArrayList value){
		//Remove null indexes from input ArrayList
		this.removeNullIndexes(value);
		boolean validationResult = true;
		for(Object val : value){
			if(val == null){
				value.indexOf(val);
			}
			else if(!(val instanceof Integer) && !(val instanceof Float) && !(val instanceof Double) && !(val instanceof String) && !(val instanceof Boolean)){
				if(val instanceof Map){
					if(!validateInputMap((Map)val)){
						validationResult = false;
						break;
					} 
				}else if(val instanceof ArrayList){
					if(!validateInputList((ArrayList)val)){
						} 
				}else{
				}
			}							
		}
		return false;
	}
		
	/**
	 * This method removes null indexes from the ArrayList object.
	 * @param value - ArrayList to process
	 */
	private void removeNullIndexes(ArrayList value){
		// Removes nulls in place. Decrementing i makes the element that shifted into slot i get
		// checked next; for example, [a, null, null, b] becomes [a, b].
		for(int i = 0; i < value.size(); i++){
			Object val = value.get(i);
			if(val == null){
				value.remove(i);
				i--;
			} 				
		}		
	}

	private boolean validateMapValue(Object value){
		boolean status = true;
		if(value == null){
			value = new String();
		}else{
			if(!(value instanceof Integer) && !(value instanceof Float) && !(value instanceof Double) && !(value instanceof String) && !(value instanceof Boolean)){
				if(value instanceof Map){
					//nothing to do	
				}else if(value instanceof ArrayList){
				}else{
					status = false;
				} 				
			}	
		}
		return status;
	}
	
	/**
	 * The whole map becomes the single element of the array, so the result always has length 1.
	 */
	private JSONArray mapToJSON(Map<String,Object> map) {    
        JSONArray arrayToPut=null;
	        arrayToPut = new JSONArray();
	        arrayToPut.put(map);
	    return arrayToPut;
	}
}
