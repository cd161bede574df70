/*
 * Connects middleware services to Siebel by dispatching on the service's "opcode" config value. A
 * login call returns a Siebel session id, and query, business-service, create, update, delete and
 * logout calls take that id back as the "sessionid" input. execute flattens the config, reads the
 * input params and runs the pre-processor, which can end the call early. It then dispatches to one
 * operation, records timing and a log entry in a finally block, and runs the post-processor on the
 * result. Each record or service operation reattaches a SiebelDataBean from the session id through
 * the shared SiebelConnectorUtils and detaches it in its own finally block, then converts the
 * Siebel data into nested middleware records and datasets with id "RETURN".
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
import com.solvavo.middleware.dataobject.Result;
import com.solvavo.middleware.exceptions.ConnectorException;
import com.solvavo.middleware.exceptions.ConnectorInitializationException;
import com.solvavo.middleware.factory.KonyAppFactory;
import com.solvavo.middleware.processor.Processor;
import com.solvavo.middleware.registry.vo.ConfigParam;
import com.solvavo.middleware.registry.vo.Record;
import com.solvavo.middleware.registry.vo.Service;
import com.solvavo.middleware.utilities.AnnotationUtils;
import com.solvavo.middleware.utilities.MiddlewareUtils;
import com.siebel.data.SiebelDataBean;
import com.siebel.data.SiebelException;
import com.siebel.data.SiebelPropertySet;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;

import org.apache.log4j.Logger;

public class SiebelConnector implements Connector {
	public static final Logger logger = Logger.getLogger(SiebelConnector.class.getName());
	/**
	 * Read once when the class loads, so later changes to the logger level do not affect the
	 * guarded debug calls.
	 */
	public static final boolean isDebug = logger.isDebugEnabled();
	
	/**
	 * Compared with the "opcode" config value using equals, so matching is case sensitive.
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
	 * Ids of the service input records that getSiebelRecordFromServiceInputDef looks for: "fields"
	 * for a query and "inargs" for a business-service call.
	 */
	public static final String QUERY_FIELDS = "fields";
	public static final String QUERY_INARGS= "inargs";
	
	/**
	 * One utils instance per connector, shared by every call on this instance, including the
	 * callback installed by setSiebelConnectorUtilsCallback.
	 */
	SiebelConnectorUtils siebelConnectorUtils = SiebelConnectorUtils.newInstance(null);

	/**
	 * Constructor
	 */
	public SiebelConnector(){
	}

	@Override
	public Result execute(Service service, DataControllerRequest dataControllerRequest, DataControllerResponse response)
			throws ConnectorInitializationException, ConnectorException {
		long serviceTime = 0;
		long startTime = 0;
		ArrayList<ConfigParam> configParams = service.getServiceConfig()
				.getServiceConfig();

		// When two config params have the same name, the later one overwrites the earlier, because
		// they go into a HashMap.
		HashMap<String, String> config = new HashMap<String, String>(5);
		for (ConfigParam configParam : configParams) {
			config.put(configParam.getName(), configParam.getValue());
		}
		String serviceId = service.getId();
		// The values are cast to String or Dataset further down, depending on the opcode, so the
		// input definition must supply the matching types.
		HashMap<String, Object> inputParams = new ConnectorJsonUtils(
				"siebelConnector").processInputParam(service,
				dataControllerRequest);
		
		Result result = new Result();
		
		// When the pre-processor returns false, whatever it put into result is returned as is: no
		// Siebel call, no timing update and no post-processing.
		boolean excuteService = PreProcessUtils.execute(config, inputParams, dataControllerRequest, response, result);
		if(!excuteService){
			if (isDebug) logger.debug("Pre processor returned false; returning result");
			return result;
		}
		
		// A null or unknown opcode fails the login test and falls into the else branch. It gets
		// 8801 when sessionid is empty and 8802 otherwise.
		String opCode = config.get("opcode");
		try {
			if (isDebug) logger.debug("Siebel operation - opcode: "+opCode);
			if(OPCODE_LOGIN.equals(opCode)) { 
				String sessionId = null;
				startTime = System.currentTimeMillis();
				sessionId = login((String) inputParams.get("url"), (String) inputParams.get("username"),
						(String) inputParams.get("password"));
				serviceTime = System.currentTimeMillis() - startTime;
				result.setParam(new Param("sessionid",sessionId, "string"));
				
			} else{
				// The session check runs before the opcode dispatch, so every opcode except login
				// needs a non-empty sessionid, and an unknown opcode with no session reports 8801
				// rather than 8802.
				String sessionId = (String) inputParams.get("sessionid");
				if(null == sessionId  || sessionId.length() ==0 ){
					if (isDebug) logger.debug("Siebel session is required, but found empty");
					throw new ConnectorException("siebelConnector", "8801", "Siebel sessionid is empty for service" +serviceId+" , login again");
				}else if(OPCODE_QUERY.equals(opCode) ){
					// This is null when the service input declares no "fields" record, and it is
					// passed on to the query as null.
					SiebelRecord queryRecord = getSiebelRecordFromServiceInputDef(service, QUERY_FIELDS, true);
										
					startTime = System.currentTimeMillis();
					result = queryRecords(sessionId, result, config.get("bo"), config.get("bc"), 
								            (String) inputParams.get("name"), (String) inputParams.get("searchexpr"), (String) inputParams.get("sortexpr"), (String) inputParams.get("viewmode"), queryRecord);
				
				} else if(OPCODE_SERVICE.equals(opCode)){
					// isSelectFields is false here, so nested records become fields typed by their
					// record id instead of named by it.
					SiebelRecord inargs = getSiebelRecordFromServiceInputDef(service, QUERY_INARGS, false);
					startTime = System.currentTimeMillis();
					result = invokeService(sessionId, result, config.get("service"), config.get("method"), inargs);
				
				} else if(OPCODE_LOGOUT.equals(opCode)){
					startTime = System.currentTimeMillis();
					logout(sessionId);
				
				} else if(OPCODE_CREATE.equals(opCode)){
					Dataset inputDataset = (Dataset)inputParams.get("INPUT");
					
					// Only the first INPUT dataset definition is applied, because the loop breaks
					// right after it.
					ArrayList<com.solvavo.middleware.registry.vo.Dataset> serviceDatasets = service.getServiceInput().getDatasets();
					for (com.solvavo.middleware.registry.vo.Dataset dataset : serviceDatasets) {
						if (!"INPUT".equals(dataset.getId()))
							continue;
						for (com.solvavo.middleware.registry.vo.Param  p : dataset.getParams()) {
							// Copies each declared param's access type from the service's INPUT
							// definition onto the runtime INPUT record. filterInputRecordParams
							// later reads these access types. This step assumes the runtime
							// dataset has a record 0; a declared param absent from it is skipped.
							if (inputDataset.getRecord(0).getParam(p.getName()) != null)
								inputDataset.getRecord(0).getParam(p.getName()).setAccessType(p.getAccessType());
						}
						break;
					}
					
					startTime = System.currentTimeMillis();
					// createRecord writes its outcome into result and returns nothing, so result
					// keeps the same object.
					createRecord(sessionId, result, config.get("bo"), config.get("bc"), inputDataset);
				
				} else if(OPCODE_UPDATE.equals(opCode)){
					startTime = System.currentTimeMillis();
					// Only record 0 of the INPUT dataset is sent, with all of its params.
					// searchexpr selects the Siebel record to change.
					updateRecord(sessionId, result, config.get("bo"), config.get("bc"), (String) inputParams.get("searchexpr"), (Dataset)inputParams.get("INPUT"));
					
				} else if(OPCODE_DELETE.equals(opCode)){
					startTime = System.currentTimeMillis();
					deleteRecord(sessionId, result, config.get("bo"), config.get("bc"), (String) inputParams.get("searchexpr"));
				
				}
				else{
					if (isDebug) logger.debug("Unsupported siebel operation - opcode: "+opCode);
					throw new ConnectorException("siebelConnector", "8802", "Unsupported siebel operation - opcode: "+opCode +" for service "+ serviceId);
				}
			}
		} catch (SiebelException e) {
			// The exception hook sees the raw SiebelException before it is wrapped.
			AnnotationUtils.callPostProcessorOnException(dataControllerRequest, response, config, result, inputParams, e);
			String message = "Siebel exception while performing operation="+opCode;
			if(e.getErrorCode() == 8716605){
				message = message + ": timeout";
			}
			logger.error(message, e);
			// SiebelException is rethrown as ConnectorException code 8803, with the original
			// exception kept as the cause.
			throw new ConnectorException(
					"siebelConnector",
					"8803",
					"Siebel exception while performing operation="+opCode +": "+ message + "for service "+ serviceId,
					e);
		} catch(Exception e){
			// The connector's own 8801 and 8802 ConnectorExceptions also land in this catch, so
			// the exception hook runs for them as well before they are rethrown unchanged.
			AnnotationUtils.callPostProcessorOnException(dataControllerRequest, response, config, result, inputParams, e);
			logger.error("Exception while performing Siebel operation: "+opCode, e);
			throw e;
		}finally {
			logger.debug("Setting the service time in milli sec");
			serviceTime = (serviceTime != 0)? (System.currentTimeMillis() - startTime):serviceTime;
			MiddlewareUtils.updateServiceTimeToRequest(dataControllerRequest,
					serviceTime, service.getId());
			// log record of intermediate operation if applicable
			KonyAppFactory.getLogService().logService(dataControllerRequest,
					"com.solvavo.middleware.connectors.siebel.SiebelConnector",
					System.currentTimeMillis() - startTime + "");
		}
		if(result!=null)
			result = PostProcessUtils.execute(config, result, dataControllerRequest, response);
		return result;
	}
	
	/**
	 * Scans all input records, so when several share the requested id, the last one wins. Returns
	 * null when none matches.
	 */
	private SiebelRecord getSiebelRecordFromServiceInputDef(Service service, String queryParam, boolean isSelectFields) {
		ArrayList<Record> inRecords = service.getServiceInput().getRecords();

		Record fieldsRecord = null;
		for(Record inRecord: inRecords){
			if(queryParam.equals(inRecord.getId())){
				fieldsRecord = inRecord;
			}
		}
		if(null == fieldsRecord) return null;
		
		SiebelRecord siebelRecord = new SiebelRecord();
		if(isSelectFields)
			setQueryFieldAsSelectedSiebelRecord(fieldsRecord, siebelRecord);
		else
			setQueryFieldAsMultiSiebelRecord(fieldsRecord, siebelRecord);
		return siebelRecord;
	}
	/**
	 * Recursive: params become plain fields with their name and value, and each nested record
	 * becomes a multi-valued field named by its id, holding a child record built the same way.
	 * Example: "fields" with params A and B and a nested record "Contact" holding C gives fields
	 * [A, B, Contact(multi-valued: [C])].
	 */
	private void setQueryFieldAsSelectedSiebelRecord(Record selectFieldsRecord, SiebelRecord siebelRecord) {
		ArrayList<com.solvavo.middleware.registry.vo.Param> params = selectFieldsRecord.getParams();
		for(com.solvavo.middleware.registry.vo.Param param: params){
			siebelRecord.fields.add(new SiebelField(param.getName(), param.getValue()));
		}
		
		SiebelField mvField = null;
		ArrayList<Record> records = selectFieldsRecord.getRecords();
		for(Record record: records){
			mvField = new SiebelField();
			mvField.isMultiValued = true;
			mvField.name = record.getId();
			mvField.record = new SiebelRecord();
			
			siebelRecord.fields.add(mvField);
			
			setQueryFieldAsSelectedSiebelRecord(record, mvField.record);
		}
	}
	
	/**
	 * Same shape as the selected-fields version, except that the nested record id goes into the
	 * field's type and its name stays unset.
	 */
	private void setQueryFieldAsMultiSiebelRecord(Record mwRecord, SiebelRecord siebelRecord) {
		ArrayList<com.solvavo.middleware.registry.vo.Param> mwParams = mwRecord.getParams();
		for(com.solvavo.middleware.registry.vo.Param mwParam: mwParams){
			siebelRecord.fields.add(new SiebelField(mwParam.getName(), mwParam.getValue()));
		}
		
		SiebelField siebelField = null;
		ArrayList<Record> mwRecords = mwRecord.getRecords();
		for(Record record: mwRecords){
			siebelField = new SiebelField();
			siebelField.isMultiValued = true;
			siebelField.type = record.getId();
			siebelField.record = new SiebelRecord();
			
			siebelRecord.fields.add(siebelField);
			
			setQueryFieldAsMultiSiebelRecord(record, siebelField.record);
		}
	}
	
	/**
	 * The success and error builders produce the same RETURN record with a "result" param, so
	 * callers can tell the outcome only from the message text.
	 */
	private void buildSuccessResult(Result result, String message) {
		com.solvavo.middleware.dataobject.Record record = new com.solvavo.middleware.dataobject.Record();
		record.setID("RETURN");
		record.setParam(new Param("result", message, "string"));
		result.setRecord(record);
				
	}
	
	private void buildErrorResult(Result result, String message) {
		com.solvavo.middleware.dataobject.Record record = new com.solvavo.middleware.dataobject.Record();
		record.setID("RETURN");
		record.setParam(new Param("result", message, "string"));
		result.setRecord(record);
				
	}

	/**
	 * Only the record's top-level params become properties, keyed by param name. Nested datasets
	 * and records are ignored.
	 */
	private SiebelPropertySet convertRecordToPropertySet(com.solvavo.middleware.dataobject.Record record) {
		ArrayList<Param> params = record.getParams();

		SiebelPropertySet propertySet = new SiebelPropertySet();
		for(Param param: params){
			propertySet.setProperty(param.getName(), param.getValue());
		}
		
		return propertySet;
	}
	
	/* ***************** Siebel specific operations ********************************** */
	public String login(String url, String username, String password) throws ConnectorException, SiebelException{
		// The session id returned here is what later calls pass back as "sessionid".
		SiebelDataBean dataBean  = siebelConnectorUtils.login(url, username, password, null);
		return siebelConnectorUtils.getSessionId(dataBean);
	}
	
	public void logout(String sessionId) throws SiebelException, ConnectorException{
		// No data bean is reattached here; the session id goes straight to the utils.
		siebelConnectorUtils.logoff(sessionId);
	}
	
	public Result queryRecords(String sessionId, Result result, String bo, String bc, String nameFilter, String searchSpec, 
			String sortSpec, String viewMode, SiebelRecord queryRecord
			) throws ConnectorException, SiebelException{

		// Reattaches to the existing session. The finally block detaches the bean even when the
		// query throws.
		SiebelDataBean dataBean = siebelConnectorUtils.login(sessionId);
		try{
			List<SiebelRecord> records = siebelConnectorUtils.queryBusinessComponentRecords(dataBean, bo, bc, nameFilter, searchSpec, sortSpec, viewMode, queryRecord);
			
			com.solvavo.middleware.dataobject.Dataset dataset = new com.solvavo.middleware.dataobject.Dataset();
			dataset.setId("RETURN");
			// Each Siebel record becomes one record of the RETURN dataset, in the order the utils
			// return them.
			for(SiebelRecord record: records) {
				dataset.getRecords().add(createDatasetFromSeibelRecord(record));
			}
			
			result.setDataSet(dataset);
			return result;
		}finally{
			if(null != dataBean) dataBean.detach();
		}
	}
	
	/**
	 * Multi-valued fields become nested datasets named by the field, with one record per entry of
	 * mValue, converted recursively. Other fields become params carrying name, value and type.
	 * mValue is iterated without a null check, so multi-valued fields must carry a list.
	 */
	private com.solvavo.middleware.dataobject.Record createDatasetFromSeibelRecord(SiebelRecord siebelRecord) {
		com.solvavo.middleware.dataobject.Record record = null;
		com.solvavo.middleware.dataobject.Dataset dataset = null;
		record = new com.solvavo.middleware.dataobject.Record();
		for (SiebelField siebelField : siebelRecord.fields) {
			if(siebelField.isMultiValued){
				dataset = new com.solvavo.middleware.dataobject.Dataset();
				dataset.setId(siebelField.name);
				
				List<SiebelRecord> mvRecords = siebelField.mValue;
				for (SiebelRecord siebelRecord2 : mvRecords) {
					dataset.getRecords().add(createDatasetFromSeibelRecord(siebelRecord2));
				}
				record.getDatasets().add(dataset);
			}else{
				record.getParams().add(new Param(siebelField.name, siebelField.value, siebelField.type));
			}
		}
		return record;
	}

	public void createRecord(String sessionId, Result result, String bo, String bc, Dataset dataset) throws ConnectorException, SiebelException {
		SiebelDataBean dataBean = siebelConnectorUtils.login(sessionId);
		
		com.solvavo.middleware.dataobject.Record record = (com.solvavo.middleware.dataobject.Record) dataset.getRecords().get(0);
		// Record 0 is converted twice: the full property set and a copy without calculated or
		// read-only params, and both are passed to the utils.
		SiebelPropertySet propertySet = convertRecordToPropertySet(record);
		com.solvavo.middleware.dataobject.Record filteredRecord = filterInputRecordParams(record);
		SiebelPropertySet filteredPropertySet = convertRecordToPropertySet(filteredRecord);
		
		try{
			SiebelRecord siebelRecord = siebelConnectorUtils.createRecord(dataBean, bo, bc, filteredPropertySet, propertySet);
			// A null return counts as a failure and is reported as a RETURN message, not as an
			// exception.
			if (null != siebelRecord) {
				if (isDebug) logger.debug("New record created, in BO="+bo+", BC="+bc);
				buildSuccessResult(result, "New record created, in BO="+bo+", BC="+bc);
				com.solvavo.middleware.dataobject.Record dataRecord = createRecordFromSeibelRecord(siebelRecord);
				dataRecord.setID("DATA");
				// On success, a DATA record with the created record's fields is added next to the
				// RETURN message.
				result.getRecords().add(dataRecord);
			}else{
				if (isDebug) logger.debug("Failed to create new record, in BO="+bo+", BC="+bc);
				buildErrorResult(result, "Failed to create new record, in BO="+bo+", BC="+bc);
			}
		}finally{
			if(null != dataBean) dataBean.detach();
		}
	}
	/**
	 * Flat copy of name, value and type for every field. Nested records of multi-valued fields are
	 * not converted.
	 */
	private com.solvavo.middleware.dataobject.Record createRecordFromSeibelRecord(SiebelRecord siebelRecord) {
		com.solvavo.middleware.dataobject.Record record = new com.solvavo.middleware.dataobject.Record();
		for (SiebelField siebelField : siebelRecord.fields) {
			record.getParams().add(new Param(siebelField.name, siebelField.value, siebelField.type));
		}
		return record;
	}

	/**
	 * Access types are comma-separated and compared case-insensitively, and a param is dropped if
	 * any token is "calculated" or "readonly". Example: "key,ReadOnly" is dropped and "editable"
	 * is kept. Tokens are not trimmed, so "key, readonly" is kept.
	 */
	private com.solvavo.middleware.dataobject.Record filterInputRecordParams(com.solvavo.middleware.dataobject.Record record) {
		com.solvavo.middleware.dataobject.Record filteredRecord = new com.solvavo.middleware.dataobject.Record();
		ArrayList<Param> params = record.getParams();
		String accessType =null;
		String[] accessTypes;
		// skip params that are calculated or read-only
		outer:for (Param param : params) {
			accessType = param.getAccessType();
			// split is called without a null check, so every param must carry an access type, such
			// as the one execute copies from the INPUT definition.
			accessTypes = accessType.split(",");
			for (String _accessType : accessTypes) {
				if("calculated".equalsIgnoreCase(_accessType) || "readonly".equalsIgnoreCase(_accessType))
					continue outer;
			}
			filteredRecord.getParams().add(param);
		}
		return filteredRecord;
	}
	public void updateRecord(String sessionId, Result result, String bo, String bc, String searchExpr, Dataset dataset) throws SiebelException, ConnectorException{
		SiebelDataBean dataBean = siebelConnectorUtils.login(sessionId);
		SiebelPropertySet propertySet = convertRecordToPropertySet((com.solvavo.middleware.dataobject.Record) dataset.getRecords().get(0));
		
		try{
			// Unlike create, update sends every param unfiltered. A false return becomes an error
			// message, not an exception.
			boolean isWrite = siebelConnectorUtils.updateRecord(dataBean, bo, bc, searchExpr, propertySet);
			if (isWrite) {
				if (isDebug) logger.debug("Record Updated, in BO="+bo+", BC="+bc);
				buildSuccessResult(result, "Record Updated, in BO="+bo+", BC="+bc);
			} else {
				if (isDebug) logger.debug("Failed to update record, in BO="+bo+", BC="+bc);
				buildErrorResult(result, "Failed to uodate record, in BO="+bo+", BC="+bc);
			}
		}finally{
			if(null != dataBean) dataBean.detach();
		}
	}
	public void deleteRecord(String sessionId, Result result, String bo, String bc, String searchExpr) throws SiebelException, ConnectorException{
		SiebelDataBean dataBean = siebelConnectorUtils.login(sessionId);
		try{
			// searchExpr picks the records to delete. A false return is reported through the
			// RETURN message.
			boolean isDeleted = siebelConnectorUtils.deleteRecord(dataBean, bo, bc, searchExpr);
			if (isDeleted) {
				if (isDebug) logger.debug("Record deleted, in BO="+bo+", BC="+bc);
				buildSuccessResult(result, "Record deleted, in BO="+bo+", BC="+bc);
			} else {
				if (isDebug) logger.debug("Failed to delete record, in BO="+bo+", BC="+bc);
				buildErrorResult(result, "Failed to delete record, in BO="+bo+", BC="+bc);
			}
		}finally{
			if(null != dataBean) dataBean.detach();
		}
	}

	/**
	 * @param sessionId Siebel session id
	 * @param result result to add the output dataset to
	 * @param serviceName business service name
	 * @param serviceMethod business service method
	 * @param siebelRecord input arguments
	 * @return the result with the service output
	 * @throws SiebelException
	 * @throws ConnectorException
	 */
	public Result invokeService(String sessionId, Result result, String serviceName, String serviceMethod, SiebelRecord siebelRecord) throws SiebelException, ConnectorException {
		SiebelDataBean dataBean = siebelConnectorUtils.login(sessionId);
		try{
			// The output property-set tree is flattened into a RETURN dataset that is added to the
			// result's dataset list, whereas queryRecords sets the dataset directly.
			SiebelPropertySet output = siebelConnectorUtils.executeService(dataBean, serviceName, serviceMethod, siebelRecord);
			
			com.solvavo.middleware.dataobject.Dataset dataset = new com.solvavo.middleware.dataobject.Dataset();
			dataset.setId("RETURN");
			iteratePropertySetGraph(output, dataset);
			result.getDataSets().add(dataset);
			return result;
		}finally{
			if(null != dataBean) dataBean.detach();
		}
	}
	
	/**
	 * Each property set becomes one record in the given dataset, with id equal to its type, or
	 * "CHILD" when the type is null or empty. The record holds "value", "type" and one param per
	 * property, and every param uses the set's type as its type. Children go into one nested
	 * dataset, following the same id rule, in index order. Example: an untyped root with two
	 * "Contact" children gives record CHILD, whose dataset CHILD holds two records with id
	 * Contact.
	 */
	private void iteratePropertySetGraph(SiebelPropertySet ps, Dataset dataset){
		com.solvavo.middleware.dataobject.Record record = new com.solvavo.middleware.dataobject.Record();
		dataset.setRecord(record);
		if(null != ps.getType() && ps.getType().length() > 0){
			record.setID(ps.getType());
		}else{
			record.setID("CHILD");
		}

		record.setParam(new Param("value", ps.getValue(), ps.getType()));
		record.setParam(new Param("type", ps.getType(), ps.getType()));
		//add all attributes to the record
		Enumeration<String> propertyNames = ps.getPropertyNames();
		String propName = null;
		while (propertyNames.hasMoreElements()) {
			propName = propertyNames.nextElement();
			record.setParam(new Param(propName, ps.getProperty(propName), ps.getType()));
		}
		
		int childCount = ps.getChildCount();
		if(childCount > 0){
			com.solvavo.middleware.dataobject.Dataset dataset2 = new com.solvavo.middleware.dataobject.Dataset();
			if(null != ps.getType() && ps.getType().length()>0){
				dataset2.setId(ps.getType());
			}else{
				dataset2.setId("CHILD");
			}
			record.getDatasets().add(dataset2);
			
			SiebelPropertySet child = null;
			for(int i = 0; i < childCount; i++){
				child =	ps.getChild(i);
				iteratePropertySetGraph(child, dataset2);
			}
		}
	}
	
	/**
	 * The callback is stored on the shared utils instance, so it applies to every later call on
	 * this connector.
	 */
	public void setSiebelConnectorUtilsCallback(SiebelConnectorUtilsCallback callback){
		siebelConnectorUtils.setCallBack(callback);
	}
	
	@Override
	public void setCallingProcessor(Processor processor) {
		// Do Nothing
	}
}
