/*
 * Runs one Siebel operation per call, picked by the service's "opcode" config value, between the
 * middleware's pre- and post-processing hooks. execute gathers config values and request inputs,
 * lets the pre-processor end the call early, then dispatches. "login" returns a new session id.
 * Every other opcode needs that id in the input, rebuilds a data bean from it through the shared
 * utils instance, and (apart from logout) detaches the bean after the Siebel call. Handlers write
 * into the one Result passed down, mostly as a "RETURN" record or dataset. Query rows and
 * business-service output are turned recursively into nested datasets.
 */
package com.solvavo.middleware.connectors.siebel;

import com.solvavo.middleware.connectors.Connector;
import com.solvavo.middleware.connectors.ConnectorJsonUtils;
import com.solvavo.middleware.connectors.postprocessor.PostProcessUtils;
import com.solvavo.middleware.connectors.preprocessor.PreProcessUtils;
import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.controller.DataControllerResponse;
import com.solvavo.middleware.dataobject.Dataset;
import com.solvavo.middleware.dataobject.Param;
import com.solvavo.middleware.dataobject.Record;
import com.solvavo.middleware.dataobject.Result;
import com.solvavo.middleware.exceptions.ConnectorException;
import com.solvavo.middleware.exceptions.ConnectorInitializationException;
import com.solvavo.middleware.processor.Processor;
import com.solvavo.middleware.registry.vo.ConfigParam;
import com.solvavo.middleware.registry.vo.Service;
import com.siebel.data.SiebelDataBean;
import com.siebel.data.SiebelException;
import com.siebel.data.SiebelPropertySet;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class SiebelConnector implements Connector
{        
    
    public static final Logger logger = Logger.getLogger(SiebelConnector.class.getName());
    
    /**
     * Read once when the class loads, so a log level changed later does not switch the debug
     * messages below on or off.
     */
    public static final boolean isDebug = logger.isDebugEnabled();

    /**
     * Opcode constants are compared with the service's "opcode" config value in execute.
     */
    public static final String OPCODE_LOGIN = "login";
    public static final String OPCODE_LOGOUT = "logout";

    public static final String OPCODE_CREATE = "create";
    public static final String OPCODE_UPDATE = "update";
    public static final String OPCODE_DELETE = "delete";
    public static final String OPCODE_QUERY = "query";

    public static final String OPCODE_SERVICE = "service";

    public static final String OPCODE_META_REPO_BO = "REPO_BO";
    public static final String OPCODE_META_REPO_BC = "REPO_BC";

    /**
     * Id of the service-input record that lists which fields a query should select.
     */
    public static final String QUERY_FIELDS = "fields";
    
    /**
     * One helper per connector instance, shared by every handler; each handler gets its data bean
     * from it by session id.
     */
    SiebelConnectorUtils siebelConnectorUtils = SiebelConnectorUtils.newInstance(null);

	/**
	 * Flow: config map, input map, pre-processor, opcode dispatch, post-processor. Siebel errors
	 * become ConnectorException 8803, and other exceptions are logged and rethrown.
	 */
	public Result execute(Service service, DataControllerRequest dataControllerRequest, DataControllerResponse dataControllerResponse) throws ConnectorInitializationException, ConnectorException {
		boolean excuteService = true;
        HashMap<String, String> configParams = null;
        HashMap<String, Object> inputParams = null;
        Result result = null;

        ArrayList<ConfigParam> configs = service.getServiceConfig().getServiceConfig();
        configParams = new HashMap<>(5);
        // Config entries with the same name overwrite each other, so the last one wins; the
        // initial capacity of 5 is only a sizing hint.
        for (ConfigParam configParam : configs) {
            configParams.put(configParam.getName(), configParam.getValue());
        }
        inputParams = new ConnectorJsonUtils("siebelConnector")
                .processInputParam(service, dataControllerRequest);

        result = new Result();
        // The pre-processor may fill result itself and return false to skip the Siebel call and
        // post-processing entirely.
        excuteService = PreProcessUtils.execute(configParams, inputParams,
                dataControllerRequest, dataControllerResponse, result);
        if (!excuteService) {
            if (isDebug)
                logger.debug("Pre processor returned false; returning result");
            return result;
        }
        
        // A null or unknown opcode falls through to the session check first, so with no sessionid
        // the caller sees 8801 rather than 8802.
        String opCode = configParams.get("opcode");
        try {
        	if (isDebug)
        		logger.debug("Siebel operation - opcode: " + opCode);
        	
            if (OPCODE_LOGIN.equals(opCode)) {
                // Login is the only operation that runs without a session id; its output is the
                // new session id as a string param.
                String sessionId = login((String) inputParams.get("url"), (String)inputParams.get("username"), (String)inputParams.get("password"));
                result.setParam(new Param("sessionid", sessionId, "string"));
            } else {
            	String sessionId = (String) inputParams.get("sessionid");
            	if (sessionId == null || sessionId.length() == 0) {
            		if (isDebug)
                		logger.debug("Siebel session is required, but found empty");
                	throw new ConnectorException("siebelConnector", "8801", "Siebel sessionid is empty, login again");
            	}
	        	if (OPCODE_QUERY.equals(opCode)) {
	            	// Null when the service input defines no "fields" record; it is passed to the
	            	// query unchanged.
	            	SiebelRecord queryRecord = getQueryFieldsFromServiceInputDef(service);
	            	result = queryRecords(sessionId, result, 
	            			configParams.get("bo"), 
	            			configParams.get("bc"), 
	            			(String) inputParams.get("name"), 
	            			(String) inputParams.get("searchexpr"), 
	            			(String) inputParams.get("sortexpr"), 
	            			(String) inputParams.get("viewmode"), 
	            			queryRecord);
	            } else if (OPCODE_SERVICE.equals(opCode)) {
	            	// The return value is ignored here because invokeService fills result in
	            	// place.
	            	invokeService(sessionId, result, 
	            			configParams.get("service"), 
	            			configParams.get("method"), 
	            			(Record) inputParams.get("inargs"));
	            } else if (OPCODE_LOGOUT.equals(opCode)) {
	            	// Logout leaves result empty, but post-processing still runs on it.
	            	logout(sessionId);
	            } else if (OPCODE_CREATE.equals(opCode)) {
	            	// Only the first record of the INPUT dataset is written (see createRecord).
	            	createRecord(sessionId, result, 
	            			configParams.get("bo"), 
	            			configParams.get("bc"),
	            			(Dataset) inputParams.get("INPUT"));
	            } else if (OPCODE_UPDATE.equals(opCode)) {
	            	updateRecord(sessionId, result, 
	            			configParams.get("bo"), 
	            			configParams.get("bc"),
	            			(String) inputParams.get("searchexpr"),
	            			(Dataset) inputParams.get("INPUT"));
	            } else if (OPCODE_DELETE.equals(opCode)) {
	            	deleteRecord(sessionId, result, 
	            			configParams.get("bo"), 
	            			configParams.get("bc"),
	            			(String) inputParams.get("searchexpr"));
	            } else {
	            	if (isDebug)
	                	logger.debug("Unsupported siebel operation - opcode: " + opCode);
	            	throw new ConnectorException("siebelConnector", "8802", "Unsupported siebel operation - opcode: " + opCode);
	            }
            }
        } catch (SiebelException e) {
        	String message = "Siebel exception while performing operation=" + opCode;
        	// One specific Siebel error code gets a suffix on the logged message; every other code
        	// keeps the generic text.
        	if (e.getErrorCode() == 8716605) {
        		message += ": timeout";
        	}
        	logger.error(message, e);
        	throw new ConnectorException("siebelConnector", "8803", "Siebel exception while performing operation=" + opCode + ": " + message);
        } catch (Exception e) {
        	logger.error("Exception while performing Siebel operation: " + opCode, e);
        	// ConnectorExceptions thrown inside the try, including 8801 and 8802, also pass
        	// through here: they are logged at error level and rethrown unchanged.
        	throw e;
        }
		
        if (result != null) {
        	// The post-processor may return a different Result, which replaces the one built
        	// above.
        	result = PostProcessUtils.execute(configParams, result, dataControllerRequest, dataControllerResponse);
        }
        
		return result;
	}

	/**
	 * Left empty; this connector does not use the calling processor.
	 */
	public void setCallingProcessor(Processor processor) {
	}

	/**
	 * The loop does not stop at the first match, so if several input records have id "fields", the
	 * last one is used.
	 */
	private SiebelRecord getQueryFieldsFromServiceInputDef(Service service) {
		ArrayList<com.solvavo.middleware.registry.vo.Record> inRecords = service.getServiceInput().getRecords();
		com.solvavo.middleware.registry.vo.Record fieldsRecord = null;
        for (com.solvavo.middleware.registry.vo.Record inRecord : inRecords) {
        	if (QUERY_FIELDS.equals(inRecord.getId())) {
        		fieldsRecord = inRecord;
        	}
        }
        if (fieldsRecord == null) {
        	return null;
        }
        SiebelRecord siebelRecord = new SiebelRecord();
        setQueryFieldsAsSiebelRecord(fieldsRecord, siebelRecord);
        
        return siebelRecord;
	}

	/**
	 * Recursive: plain params become plain fields, and each child record becomes a multi-valued
	 * field whose selectFields are built the same way. Example: params A and B plus child
	 * "Contact" with param Name give fields [A, B, Contact(multi-valued, [Name])], always with
	 * plain fields first.
	 */
	private void setQueryFieldsAsSiebelRecord(com.solvavo.middleware.registry.vo.Record selectFieldsRecord, SiebelRecord siebelRecord) {
        ArrayList<com.solvavo.middleware.registry.vo.Param> params = selectFieldsRecord.getParams();
        for (com.solvavo.middleware.registry.vo.Param param : params) {
        	siebelRecord.fields.add(new SiebelField(param.getName()));
        }
        
        SiebelField mvField = null;
        ArrayList<com.solvavo.middleware.registry.vo.Record> records = selectFieldsRecord.getRecords();
        for (com.solvavo.middleware.registry.vo.Record record : records) {
        	mvField = new SiebelField();
        	mvField.isMultiValued = true;
        	mvField.name = record.getId();
        	mvField.selectFields = new SiebelRecord();
        	siebelRecord.fields.add(mvField);
        	setQueryFieldsAsSiebelRecord(record, mvField.selectFields);
        }
	}
	
	private void buildSuccessResult(Result result, String message) {
    	Record record = new Record();
		record.setID("RETURN");
    	record.setParam(new Param("result", message, "string"));
    	result.setRecord(record);
	}

	/**
	 * Builds the same RETURN record shape as buildSuccessResult, so callers tell success from
	 * failure only by the message text.
	 */
	private void buildErrorResult(Result result, String message) {
    	Record record = new Record();
		record.setID("RETURN");
    	record.setParam(new Param("result", message, "string"));
    	result.setRecord(record);
	}

	/**
	 * Copies only the record's top-level params as name/value properties; nested datasets of the
	 * record are not carried over.
	 */
	private SiebelPropertySet convertRecordToPropertySet(Record record){
		ArrayList<Param> params = record.getParams();
		SiebelPropertySet propertySet = new SiebelPropertySet();
        for (Param param : params) {
        	propertySet.setProperty(param.getName(), param.getValue());
        }
		return propertySet;
	}
	
	/**
	 * Opens a new Siebel connection and returns its session id, which later calls pass back to
	 * reattach.
	 */
	public String login(String url, String username, String password) throws ConnectorException, SiebelException {
		SiebelDataBean dataBean = siebelConnectorUtils.login(url, username, password, null);
		return siebelConnectorUtils.getSessionId(dataBean);
	}
	
	public void logout(String sessionId) throws SiebelException, ConnectorException {
		siebelConnectorUtils.logoff(sessionId);
	}
	
	/**
	 * Reattaches by session id, runs the business component query, and detaches before building
	 * output. Each returned SiebelRecord becomes one record of a "RETURN" dataset on the same
	 * Result, which is also returned.
	 */
	public Result queryRecords(String sessionId, Result result, String bo, String bc, String nameFilter, String searchSpec, String sortSpec, String viewMode, SiebelRecord queryRecord) throws ConnectorException, SiebelException {
		SiebelDataBean dataBean = siebelConnectorUtils.login(sessionId);
		
		List<SiebelRecord> records = siebelConnectorUtils.queryBusinessComponentRecords(
				dataBean, bo, bc, nameFilter, searchSpec, sortSpec, viewMode, queryRecord);
		if (dataBean != null)
			dataBean.detach();
		
		Dataset dataset = new Dataset();
    	dataset.setId("RETURN");
    	for (SiebelRecord record : records) {
    		dataset.getRecords().add(createDatasetFromSeibelRecord(record));
    	}
    	result.setDataSet(dataset);
		
		return result;
	}
	
	/**
	 * Recursive: a multi-valued field becomes a nested dataset named after the field, with one
	 * record per value record; any other field becomes a param carrying its value and type.
	 */
	private Record createDatasetFromSeibelRecord(SiebelRecord siebelRecord) {
		Record record = null;
		Dataset dataset = null;
		
		record = new Record();
		for (SiebelField siebelField : siebelRecord.fields) {
			if (siebelField.isMultiValued) {
				dataset = new Dataset();
				dataset.setId(siebelField.name);
				
				List<SiebelRecord> mvRecords = siebelField.mValue;
				for (SiebelRecord mvRecord : mvRecords) {
					dataset.getRecords().add(createDatasetFromSeibelRecord(mvRecord));
				}
				record.getDatasets().add(dataset);
			} else {
				record.getParams().add(new Param(siebelField.name, siebelField.value, siebelField.type));
			}
		}
		
		return record;
	}
	
	/**
	 * Only the first record of the dataset is used, so an empty dataset throws
	 * IndexOutOfBoundsException. The utils call gets both the full property set and the filtered
	 * one.
	 */
	public void createRecord(String sessionId, Result result, String bo, String bc, Dataset dataset) throws ConnectorException, SiebelException {
		SiebelDataBean dataBean = siebelConnectorUtils.login(sessionId);
		Record record = dataset.getRecords().get(0);
		SiebelPropertySet propertySet = convertRecordToPropertySet(record);
		// Calculated and read-only fields are left out of the property set used to write the record.
		Record filteredRecord = filterInputRecordParams(record);
		SiebelPropertySet filteredPropertySet = convertRecordToPropertySet(filteredRecord);
		
		SiebelRecord siebelRecord = siebelConnectorUtils.createRecord(dataBean, bo, bc, filteredPropertySet, propertySet);
		if (dataBean != null)
			dataBean.detach();
		// A null SiebelRecord from the utils call is the only failure signal here.
		if (siebelRecord != null) {//success
			if (isDebug)
				logger.debug("New record created, in BO=" + bo + ", BC=" + bc);
			buildSuccessResult(result, "New record created, in BO=" + bo + ", BC=" + bc);
			
			// On success, a "DATA" record holding each returned field as a flat param is added
			// next to the RETURN record.
			Record dataRecord = createRecordFromSeibelRecord(siebelRecord);
			dataRecord.setID("DATA");
    		result.getRecords().add(dataRecord);
		} else {//error
			if (isDebug)
				logger.debug("Failed to create new record, in BO=" + bo + ", BC=" + bc);
			buildErrorResult(result, "Failed to create new record, in BO=" + bo + ", BC=" + bc);
		}
	}

	private Record createRecordFromSeibelRecord(SiebelRecord siebelRecord) {
		Record record = new Record();
		for (SiebelField siebelField : siebelRecord.fields) {
			record.getParams().add(new Param(siebelField.name, siebelField.value, siebelField.type));
		}
		return record;
	}
	
	/**
	 * An access type is a comma-separated list compared case-insensitively. If any token is
	 * "readonly" or "calculated", the param is dropped. Example: "ReadOnly,required" is dropped
	 * and "required" is kept. Each param must have a non-null access type, or split throws
	 * NullPointerException.
	 */
	private Record filterInputRecordParams(Record record) {
		Record filteredRecord = new Record();
        ArrayList<Param> params = record.getParams();
        String accessType = null;
        nextParam:
        for (Param param : params) {
        	accessType = param.getAccessType();
			String[] accessTypes = accessType.split(",");
			for (String _accessType : accessTypes) {
				if ("readonly".equalsIgnoreCase(_accessType) ||
					"calculated".equalsIgnoreCase(_accessType))
					continue nextParam;// ignore all such readonly fields
			}
			filteredRecord.getParams().add(param);
         }
	
		return filteredRecord;
	}

	/**
	 * Unlike createRecord, every param of the first input record is sent, with no access-type
	 * filtering. The search expression picks the record or records the utils update.
	 */
	public void updateRecord(String sessionId, Result result, String bo, String bc, String searchExpr, Dataset dataset) throws SiebelException, ConnectorException {
		SiebelDataBean dataBean = siebelConnectorUtils.login(sessionId);
		SiebelPropertySet propertySet = convertRecordToPropertySet(dataset.getRecords().get(0));

		boolean isWrite = siebelConnectorUtils.updateRecord(dataBean, bo, bc, searchExpr, propertySet);
		if (dataBean != null)
			dataBean.detach();
		
		// The success message depends only on the boolean returned by the utils update.
		if (isWrite) {
			if (isDebug)
				logger.debug("Record Updated, in BO=" + bo + ", BC=" + bc);
			buildSuccessResult(result, "Record Updated, in BO=" + bo + ", BC=" + bc);
		} else {
			if (isDebug)
				logger.debug("Failed to update record, in BO=" + bo + ", BC=" + bc);
			buildErrorResult(result, "Failed to uodate record, in BO=" + bo + ", BC=" + bc);
		}
	}

	/**
	 * The search expression picks what the utils delete. The outcome is reported only as a RETURN
	 * message, with no DATA record.
	 */
	public void deleteRecord(String sessionId, Result result, String bo, String bc, String searchExpr) throws SiebelException, ConnectorException {
		SiebelDataBean dataBean = siebelConnectorUtils.login(sessionId);
		
		boolean isDeleted = siebelConnectorUtils.deleteRecord(dataBean, bo, bc, searchExpr);
		if (dataBean != null)
			dataBean.detach();
		
		if (isDeleted) {
			if (isDebug)
				logger.debug("Record deleted, in BO=" + bo + ", BC=" + bc);
			buildSuccessResult(result, "Record deleted, in BO=" + bo + ", BC=" + bc);
		} else {
			if (isDebug)
				logger.debug("Failed to delete record, in BO=" + bo + ", BC=" + bc);
			buildErrorResult(result, "Failed to delete record, in BO=" + bo + ", BC=" + bc);
		}
	}

	/**
	 * Flattens the inargs record's params into a name/value map, where a later duplicate name
	 * overwrites an earlier one. It then runs the business service method and converts the output
	 * property set into a "RETURN" dataset.
	 */
	public Result invokeService(String sessionId, Result result, String serviceName, String serviceMethod, Record inParamsRecord) throws SiebelException, ConnectorException {
		Map<String, String> inParams = new HashMap<String, String>();
		
		ArrayList<Param> params = inParamsRecord.getParams();
        for (Param param : params) {
        	inParams.put(param.getName(), param.getValue());
        }
		
		SiebelDataBean dataBean = siebelConnectorUtils.login(sessionId);
		SiebelPropertySet output = siebelConnectorUtils.executeService(dataBean, serviceName, serviceMethod, inParams, null);
		
		if (dataBean != null) {
			dataBean.detach();
		}
		
		Dataset dataset = new Dataset();
    	dataset.setId("RETURN");
    	iteratePropertySetGraph(output, dataset);
    	result.setDataSet(dataset);
    	return result;
	}

	/**
	 * Recursive: each property set becomes one record in the given dataset, and each property
	 * becomes a param typed with the set's own type. Any children go into one nested dataset whose
	 * id is that type. Example: output with property Status and two children gives RETURN holding
	 * one record, with param Status and a nested dataset of two records.
	 */
	private void iteratePropertySetGraph(SiebelPropertySet ps, Dataset dataset) {
    	Record record = new Record();
    	dataset.setRecord(record);
    	
    	//param value
    	Enumeration<String> propertyNames = ps.getPropertyNames();
    	String propName = null;
    	while (propertyNames.hasMoreElements()) {
			propName = propertyNames.nextElement();
			record.setParam(new Param(propName, ps.getProperty(propName), ps.getType()));
		}
    	
    	//dataset
    	int childCount = ps.getChildCount();
    	// A property set with no children adds no nested dataset, which ends the recursion.
    	if (childCount > 0) {
    		Dataset dataset2 = new Dataset();
    		dataset2.setId(ps.getType());
    		record.getDatasets().add(dataset2);
    		
    		SiebelPropertySet child = null;
    		for (int i = 0; i < childCount; i++) {
    			child = ps.getChild(i);
    			iteratePropertySetGraph(child, dataset2);
			}
    	}
	}

}
