package com.solvavo.middleware.connectors.siebel;

import com.solvavo.middleware.exceptions.ConnectorException;
import com.siebel.data.SiebelBusComp;
import com.siebel.data.SiebelBusObject;
import com.siebel.data.SiebelDataBean;
import com.siebel.data.SiebelException;
import com.siebel.data.SiebelPropertySet;
import com.siebel.data.SiebelService;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class SiebelConnectorUtils {
	
	public static final String SIEBEL_INPUT_PARAM_TYPE = "Input";
	public static final String SIEBEL_OUTPUT_PARAM_TYPE = "Output";
	
	/**
	 * Instance field, not static, so static code cannot read it; the metadata helpers reach it
	 * through this instance.
	 */
	public final String REPOSITORY_DETAILS = "Repository Details";
		// Specialized repository business objects and components
		public static final String REPOSITORY_BUSINESS_OBJECT_COMPONENT = "Repository Business Object Component";
		public static final String REPOSITORY_BUSINESS_OBJECT = "Repository Business Object";
		public static final String REPOSITORY_BUSINESS_COMPONENT = "Repository Business Component";
		
			public static final String REPOSITORY_FIELD = "Repository Field";
			
			public static final String REPOSITORY_BUSINESS_SERVICE = "Repository Business Service";
				public static final String REPOSITORY_BUSINESS_SERVICE_METHOD = "Repository Business Service Method";
				public static final String REPOSITORY_BUSINESS_SERVICE_METHOD_ARG = "Repository Business Service Method Arg";
				
				/**
				 * Order matters: getBusinessComponentFieldsMeta reads the returned row by
				 * position, e.g. meta[3] is "Multi Valued" and meta[9] is "Hidden".
				 */
				public static final String[] REPOSITORY_FIELD_ATTRIB = new String[]{
					"Name","Type","Text Length","Multi Valued","Multi Value Link","Calculated",
					"Required","Read Only","Inactive","Hidden"};
				
				/**
				 * A mode's index in this array is the int passed to setViewMode, e.g. "AllView" is
				 * 3; keep the order aligned with the SiebelBusComp view mode constants.
				 */
				public static final String[] BUSINESS_COMPONENT_VIEW_MODES = new String[]{
					"SalesRepView","ManagerView","PersonalView","AllView",
					"NoneSetView","OrganizationView","ContactView","GroupView",
					"CatalogView","SubOrganizationView"
				};
				
				public static final String[] SERVICE_METHOD_ARG_ATTRIB = new String[]{
					"Name","Parent Id","Parent Name","Data Type",
					"Storage Type","Type","Optional","Inactive",
					"Hidden"
				};
				/**
				 * Positions within SERVICE_METHOD_ARG_ATTRIB: index 3 is "Data Type" and index 5
				 * is "Type".
				 */
				public static final int ATTRIB_DATATYPE_INDEX = 3,
					ATTRIB_PARAM_TYPE_INDEX = 5;
				
	
	public static final String FIELD_PARENT_NAME = "Parent Name";
	public static final String FIELD_BUSCOMP = "BusComp";
	public static final String FIELD_NAME= "Name";
	public static final String SIEBEL_CONNECTOR = "siebelConnector";
	
	private static Logger logger = Logger
			.getLogger(SiebelConnectorUtils.class.getName());
	
	private static boolean isDebug = logger.isDebugEnabled();
	private SiebelConnectorUtilsCallback callBack;
	
	/**
	 * Never leaves the instance with a null callback, because the query methods call it without a
	 * null check.
	 */
	public static SiebelConnectorUtils newInstance(SiebelConnectorUtilsCallback callBack){
		SiebelConnectorUtils connectorUtils = new SiebelConnectorUtils();
		if(callBack == null){
			//Use stub - don't accept null values
			callBack = SiebelConnectorUtilsCallback.Stub;
		}
		connectorUtils.setCallBack(callBack);
		return connectorUtils;
	}
	
	public SiebelConnectorUtilsCallback getCallBack() {
		return callBack;
	}

	public void setCallBack(SiebelConnectorUtilsCallback callBack) {
		this.callBack = callBack;
	}

	/**
	 * Login to Siebel - connect.
	 * @param connUrl - The connection URL
	 * @param username - Siebel User name
	 * @param password - Password
	 * @param lang - Locale (optional)
	 * @return SiebelDataBean
	 * @throws SiebelException
	 * @throws ConnectorException
	 */
	public SiebelDataBean login(String connUrl,String username,String password,String lang) throws SiebelException, ConnectorException{
		if(StringUtils.isBlank(connUrl) || StringUtils.isBlank(username) ||
				StringUtils.isBlank(password)){
			throw new ConnectorException(SIEBEL_CONNECTOR,"8804","Invalid connection URL or username or password");
		}
		// A blank but non-empty lang such as " " is passed through as it is; only null or "" fall
		// back to "enu".
		if(lang==null||lang.length()==0){
			lang = "enu";
		}
		if(isDebug){
			logger.debug("Connecting to "+connUrl+", username: "+username);
		}
		SiebelDataBean dataBean = new SiebelDataBean();
		dataBean.login(connUrl, username, password, lang);
		return dataBean;
	}
	/**
	 * Attaches to an existing session rather than opening a new one; the id normally comes from
	 * getSessionId.
	 */
	public SiebelDataBean login(String sessionId) throws ConnectorException, SiebelException{
		if(StringUtils.isBlank(sessionId)){
			throw new ConnectorException(SIEBEL_CONNECTOR,"8805","Invalid session id");
		}
		if(isDebug){
			logger.debug("Attaching to existing Siebel sesion");
		}
		SiebelDataBean dataBean = new SiebelDataBean();
		dataBean.attach(sessionId);
		return dataBean;
	}
	
	/**
	 * Detaching hands back the session id, which login(String) and logoff(String) take later.
	 */
	public String getSessionId(SiebelDataBean dataBean) throws SiebelException{
		return dataBean.detach();
	}
	

	/**
	 * Builds a fresh bean and attaches it, so logging off needs only the session id and no bean
	 * kept from login.
	 */
	public void logoff(String sessionId) throws SiebelException, ConnectorException{
		if(StringUtils.isBlank(sessionId)){
			throw new ConnectorException(SIEBEL_CONNECTOR,"8805","Invalid session id");
		}
		if(isDebug){
			logger.debug("Disconneting from Siebel sesion");
		}
		SiebelDataBean dataBean = new SiebelDataBean();
		dataBean.attach(sessionId);
		dataBean.logoff();
	}
	
	/**
	 * Create a record in Siebel
	 * @param bo - Business Object name
	 * @param bc - Business Component name
	 * @param readPropSet - The field names and respective values to set on the new record
	 * @param propSet - The fields with field as the key, and field value as the value. Used to look up the created record and defines the list of fields returned
	 * @return SiebelRecord on success, null otherwise.
	 * @throws SiebelException
	 * @throws ConnectorException
	 */
	public SiebelRecord createRecord(SiebelDataBean dataBean,String bo, String bc, SiebelPropertySet readPropSet, SiebelPropertySet propSet) throws SiebelException, ConnectorException{
        // Returns null when writeRecord fails; a successful write whose read-back finds nothing
        // returns an empty SiebelRecord, not null.
        SiebelBusObject busObject = dataBean.getBusObject(bo);
        SiebelBusComp busComp = busObject.getBusComp(bc);
        busComp.newRecord(false);
        
        //Set the fields with field as key
        busComp.setMultipleFieldValues(readPropSet);
        boolean isWrite = busComp.writeRecord();
        if(!isWrite){
        	return null;
        }
        
        SiebelRecord siebelRecord = new SiebelRecord();
        //Set the read values
        busComp.clearToQuery();
        busComp.activateMultipleFields(propSet);
        Enumeration<String> propertyNames = propSet.getPropertyNames();
    	String propName =null;
    	while(propertyNames.hasMoreElements()){
    		propName = propertyNames.nextElement();
    		// Each value in propSet becomes an exact search spec, so the lookup finds the new
    		// record only if those values identify it.
    		busComp.setSearchSpec(propName, propSet.getProperty(propName));
    	}
    	busComp.executeQuery(true);
    	boolean isRecord = busComp.firstRecord();
    	if(isRecord){
    		//The record has been created. Return the property map
    		siebelRecord = new SiebelRecord();
    		String propertyName = null;
    		propertyNames = propSet.getPropertyNames();
    		while(propertyNames.hasMoreElements()){
    			propertyName = propertyNames.nextElement();
    			siebelRecord.fields.add(new SiebelField(propertyName,busComp.getFieldValue(propertyName)));
    		}
    	}
    	busComp.release();
        busObject.release();
        return siebelRecord;
	}
	
	
	/**
	 * Returns false when no record matches, when a field cannot be set, or when the write fails;
	 * only the first matching record is changed.
	 */
	public boolean updateRecord(SiebelDataBean dataBean,String bo, String bc, String searchExpr, SiebelPropertySet propSet) throws SiebelException{

        SiebelBusObject busObject = dataBean.getBusObject(bo);
        SiebelBusComp busComp = busObject.getBusComp(bc);
        busComp.activateMultipleFields(propSet);
        busComp.setSearchExpr(searchExpr);
        // executeQuery(false) opens the result for update, which setFieldValue and writeRecord
        // below need.
        busComp.executeQuery(false);
        boolean isRecord = busComp.firstRecord();
        // Names and values are kept in two parallel lists, so index i in one always matches index
        // i in the other.
        List<String> fieldNames = new ArrayList<String>();
        List<String> fieldValues = new ArrayList<String>();
        
        //Get all the field names and respective field values
        Enumeration<String> propertyNames = propSet.getPropertyNames();
    	String propName =null;
    	while(propertyNames.hasMoreElements()){
    		propName = propertyNames.nextElement();
    		fieldNames.add(propName);
    		fieldValues.add(propSet.getProperty(propName));
    	}
    	
        String fieldName = null;
        String fieldValue = null;
        if(isRecord){
        	// i advances only after a successful set; any exception returns at once, so the loop
        	// cannot repeat a field.
        	for(int i=0;i<fieldNames.size();){
        		//for single field
        		fieldName = fieldNames.get(i);
        		fieldValue = fieldValues.get(i);
        		try{
        			busComp.setFieldValue(fieldName, fieldValue);
        			i++;
        		}
        		catch (SiebelException e) {
					// This might be a multi valued field - not handled yet
        			logger.debug("This might be a multi valued field - not handled yet");
        			// The component and object are not released on this path or when no record is
        			// found.
        			return false;
				}
        		catch (Exception e) {
        			logger.debug("Exception when updating: ",e);
        			return false;
				}
        	}
        	boolean isWrite = busComp.writeRecord();
        	busComp.release();
            busObject.release();
            return isWrite;
        }
        return false;
	}
	
	/**
	 * Writes one value through the field's MVG component and then releases it; errors from release
	 * are ignored so that a write that succeeded is not reported as failed.
	 */
	private static void setMultiValuedFieldValue(SiebelBusComp busComp,String fieldName,String value) throws SiebelException{
		SiebelBusComp mvgBusComp = busComp.getMVGBusComp(fieldName);
        mvgBusComp.setFieldValue(fieldName, value);
        mvgBusComp.writeRecord();
        try{
        	mvgBusComp.release();
        }
        catch (Throwable e) {
			//May throw error, but let it go
		}
	}
	
	/**
	 * Deletes every record matching searchExpr, not just the first; returns false when nothing
	 * matches.
	 */
	public boolean deleteRecord(SiebelDataBean dataBean,String bo, String bc, String searchExpr) throws SiebelException{

        SiebelBusObject busObject = dataBean.getBusObject(bo);
        SiebelBusComp busComp = busObject.getBusComp(bc);

        busComp.setSearchExpr(searchExpr);
        busComp.executeQuery(false);
        boolean isRecord = busComp.firstRecord();
        if(!isRecord){
        	return false;
        }
        while(isRecord){
        	busComp.deleteRecord();
        	isRecord = busComp.firstRecord();
        }
        boolean isWrite = busComp.writeRecord();
        busComp.release();
        busObject.release();
        return isWrite;
	}
	
	/**
	 * Matches case-insensitively and returns -1 for null or unknown names; the record query does
	 * not pass that -1 to setViewMode.
	 */
	private int getViewMode(String viewMode){
		for(int i=0;i<BUSINESS_COMPONENT_VIEW_MODES.length;i++){
			if(BUSINESS_COMPONENT_VIEW_MODES[i].equalsIgnoreCase(viewMode)){
				return i;
			}
		}
		return -1;
	}
	
	
	/**
	 * 
	 * @param dataBean - The Siebel connection bean
	 * @param busObject - Business Object - Can be a standard object (like Account) or Specialised business objects
	 * @param busComponent - Business Component - Can be a standard object or specialized business components
	 * @param recordNameFilter - Name of the record
	 * @param viewMode
	 * @param fields - The fields of the components to retrieved for each object. Default is "Name" field
	 * 
	 * @return List<String[]> - List of String array.
	 * @throws SiebelException
	 */
	public List<String[]> getBusinessComponentsByBusinessObject(SiebelDataBean dataBean,
			String busObject,String busComponent,String parentNameFilter,
			String recordNameFilter,String searchExpr,String viewMode, String... fields) throws SiebelException{
		SiebelBusObject busObj = dataBean.getBusObject(busObject);
		SiebelBusComp busComp = busObj.getBusComp(busComponent);
		busComp.clearToQuery();	
		// A null viewMode means AllView; any other name goes through getViewMode, so an unknown
		// name becomes -1, not AllView.
		if(viewMode!=null){
			busComp.setViewMode(getViewMode(viewMode));
		}
		else{ //Default is "All View"
			busComp.setViewMode(SiebelBusComp.AllView);
		}
		// A null fields array defaults to just "Name", so every returned row then has one column.
		if(fields==null){
			fields = new String[1];
			fields[0] = FIELD_NAME;
		}
		// The column order of each returned String[] follows fieldsFinal exactly.
		final String fieldsFinal[] = fields;
		for(String field:fields){
			busComp.activateField(field);
		}
        if(recordNameFilter!=null){
        	busComp.setSearchSpec(FIELD_NAME, recordNameFilter);
        }
        // Parent Name is activated as well as searched, because it need not be among the returned
        // fields.
        if(parentNameFilter!=null){
        	busComp.activateField(FIELD_PARENT_NAME);
        	busComp.setSearchSpec(FIELD_PARENT_NAME, parentNameFilter);
        }
        if(searchExpr!=null){
        	busComp.setSearchExpr(searchExpr);
        }
        busComp.executeQuery(true);
        
        for(String name:fieldsFinal){
        	System.out.print(name+"|");
        }
        System.out.println();
        List<String[]> list = new ArrayList<String[]>();
        String[] fieldVals = null;
        boolean isRecord = busComp.firstRecord();
    	while(isRecord){
    		fieldVals = new String[fieldsFinal.length];
    		for(int i=0;i<fieldsFinal.length;i++){
    			fieldVals[i] = busComp.getFieldValue(fieldsFinal[i]);
    			System.out.print(fieldVals[i]+"|");
    		}
    		System.out.println();

    		// Each row goes to the callback as it is read and is also collected, so callers can
    		// stream the rows or use the list.
    		callBack.newRecord(fieldVals);
    		list.add(fieldVals);
			isRecord = busComp.nextRecord();
    	}
    	// complete() fires once, even when the query returns no rows.
    	callBack.complete();
    	busObj.release();
        busComp.release();
        return list;
	}
	
	/**
	 * Retrieve records based on the passed parameters.
	 * @param dataBean
	 * @param busObject
	 * @param busComponent
	 * @param parentNameFilter
	 * @param recordNameFilter
	 * @param searchExpr
	 * @param sortExpr
	 * @param viewMode
	 * @param argRecord - SiebelRecord hierarchy for any deep-level details. Pass null for only direct field values
	 * @return
	 * @throws SiebelException
	 * @throws ConnectorException
	 */
	private List<SiebelRecord> queryBusinessRecords(SiebelDataBean dataBean,
			String busObject, String busComponent, String parentNameFilter,
			String recordNameFilter, String searchExpr, String sortExpr,
			String viewMode, SiebelRecord argRecord) throws SiebelException,
			ConnectorException {
		SiebelBusObject busObj = dataBean.getBusObject(busObject);
		SiebelBusComp busComp = busObj.getBusComp(busComponent);
		busComp.clearToQuery();
		// A null viewMode means AllView, as in getBusinessComponentsByBusinessObject; an unknown
		// name keeps the bus comp's own view mode.
		int mode = viewMode != null ? getViewMode(viewMode) : SiebelBusComp.AllView;
		if (mode >= 0) {
			busComp.setViewMode(mode);
		}
		// With a null argRecord, the fields to return come from SiebelRecord.stub().
		if(argRecord==null){
			//Lets stub
			argRecord = SiebelRecord.stub();
		}
		// Activate all return fields
		for (String field : argRecord.getAllFieldNames()) {
			busComp.activateField(field);
		}
		
		if (recordNameFilter != null) {
			busComp.setSearchSpec(FIELD_NAME, recordNameFilter);
		}
		if (parentNameFilter != null) {
			busComp.activateField(FIELD_PARENT_NAME);
			busComp.setSearchSpec(FIELD_PARENT_NAME, parentNameFilter);
		}
		if (searchExpr != null) {
			busComp.setSearchExpr(searchExpr);
		}
		if (sortExpr != null) {
			busComp.setSortSpec(sortExpr);
		}
		busComp.executeQuery(true);
		argRecord.getAllFieldNames();
		List<SiebelRecord> resultRecords = new ArrayList<SiebelRecord>();
		SiebelRecord siebelRecord = null;
		SiebelField siebelField = null;
		boolean isRecord = busComp.firstRecord();
		while (isRecord) {
			siebelRecord = new SiebelRecord();
			for (SiebelField selectField : argRecord.fields) {
				if (selectField.isMultiValued) {
					// A multi-valued field with no sub-fields is read as a plain field value on
					// the parent record.
					if (selectField.selectFields.fields.size() != 0) {
						// Multi valued
						SiebelBusComp mvBusComp = getMVGBusComp(busComp,
								selectField);
						
						siebelField = new SiebelField(selectField.name,null);
						siebelField.isMultiValued = true;
						siebelField.mValue = new ArrayList<SiebelRecord>();
						// The requested value, used as the Id filter in getMVGBusComp, is copied
						// onto the result field.
						siebelField.value = selectField.value;
						siebelRecord.fields.add(siebelField);
						setMultiValuedFieldValue(mvBusComp,
								selectField.selectFields, siebelField.mValue);
					} else {
						// Multi valued without sub-fields - read as a plain field
						siebelRecord.fields.add(new SiebelField(selectField.name,
								busComp.getFieldValue(selectField.name)));
					}
				} else {
					siebelRecord.fields.add(new SiebelField(selectField.name,
							busComp.getFieldValue(selectField.name)));
				}
			}
			System.out.print(siebelRecord+" | ");
			resultRecords.add(siebelRecord);
			isRecord = busComp.nextRecord();
		}
		System.out.println();
		// Unlike getBusinessComponentsByBusinessObject, records are not passed to newRecord here;
		// only complete() is called.
		callBack.complete();
		busComp.release();
		busObj.release();
		return resultRecords;
	}
	
	/**
	 * Multi Valued Group field, with sub-records or sub-fields
	 * @param busComp
	 * @param selectMVGRecord
	 * @param mvgRecord
	 * @throws SiebelException
	 * @throws ConnectorException
	 */
	private void setMultiValuedFieldValue(SiebelBusComp busComp,
			SiebelRecord selectMVGRecord,List<SiebelRecord> mvgRecord) throws SiebelException, ConnectorException{
		SiebelRecord siebelRecord = null;
		SiebelField siebelField = null;
		boolean isRecord = busComp.firstRecord();
		while(isRecord){
			siebelRecord = new SiebelRecord();
			for(SiebelField mvgField:selectMVGRecord.fields){
				if(mvgField.isMultiValued){
					//Deep level of MVg field
					if(mvgField.selectFields==null){
						throw new ConnectorException(SIEBEL_CONNECTOR,"8806","Field is multi valued, but mValue is null");
					}
					SiebelBusComp mvBusComp = getMVGBusComp(busComp,mvgField);
					siebelField = new SiebelField(mvgField.name,null);
					siebelField.isMultiValued = true;
					siebelField.value = mvgField.value;
					siebelField.mValue = new ArrayList<SiebelRecord>();
					siebelRecord.fields.add(siebelField);
					setMultiValuedFieldValue(mvBusComp, mvgField.selectFields,siebelField.mValue);
				}
				else{
					siebelRecord.fields.add(new SiebelField(mvgField.name,
							busComp.getFieldValue(mvgField.name)));
				}
			}
			mvgRecord.add(siebelRecord);
			isRecord = busComp.nextRecord();
		}
	}
	
	/**
	 * 
	 * @param busComp - The parent BC
	 * @param selectField - The current MVG field
	 * @return - The appropriate MVG BC for the field
	 * @throws SiebelException 
	 */
	private SiebelBusComp getMVGBusComp(SiebelBusComp busComp,
			SiebelField selectField) throws SiebelException {
		SiebelBusComp mvgBusComp = busComp.getMVGBusComp(selectField.name);
		mvgBusComp.activateMultipleFields(convertFieldNamesToPropertySet(selectField.selectFields.getAllFieldNames()));
		
		if(selectField.value!=null){
			//If value specified, match against Id field value
			mvgBusComp.setSearchSpec("Id", selectField.value);
		}
		mvgBusComp.executeQuery(true);
		return mvgBusComp;
	}
	
	/**
	 * Values are empty because activateMultipleFields only needs the property names.
	 */
	private SiebelPropertySet convertFieldNamesToPropertySet(String ... fieldNames){
		SiebelPropertySet set = new SiebelPropertySet();
		for(String fieldName:fieldNames){
			set.setProperty(fieldName, "");
		}
		return set;
	}
	
	/**
	 * Retrieve business object components
	 * Should be used for retrieving metadata of the system
	 * @param dataBean
	 * @param busObject
	 * @param busComponent
	 * @return
	 * @throws SiebelException 
	 */
	private List<String[]> getBusinessComponentsMetaByBusinessObject(SiebelDataBean dataBean,
			String busObject,String busComponent) throws SiebelException{
		// Passing (String[]) null, rather than nothing, keeps fields null, so the "Name"-only
		// default applies.
		return getBusinessComponentsByBusinessObject(dataBean, busObject, busComponent, null,null, null, null, (String[])null);
	}
	
	/**
	 * Retrieve Business objects and respective components, given the business object
	 * @param dataBean
	 * @return
	 * @throws SiebelException
	 */
	public List<String[]> getBusinessObjectComponentsByParent(SiebelDataBean dataBean,String parentBusObj) throws SiebelException{
		// parentBusObj filters on "Parent Name"; null lists the relationships for every business
		// object.
		return getBusinessComponentsByBusinessObject(dataBean,
				REPOSITORY_DETAILS, REPOSITORY_BUSINESS_OBJECT_COMPONENT, parentBusObj, null, null,
				null, (String[]) null);
	}
	
	/**
	 * Retrieve all business objects (in meta form) i.e list of objects
	 * @param dataBean
	 * @return
	 * @throws SiebelException
	 */
	public List<String[]> getAllBusinessObjectsMeta(SiebelDataBean dataBean) throws SiebelException{
		return getBusinessComponentsMetaByBusinessObject(dataBean, REPOSITORY_BUSINESS_OBJECT, REPOSITORY_BUSINESS_OBJECT);
	}
	
	/**
	 * Retrieve all business components (in meta form) i.e list of components
	 * @param dataBean
	 * @return
	 * @throws SiebelException
	 */
	public List<String[]> getAllBusinessComponentsMeta(SiebelDataBean dataBean) throws SiebelException{
		return getBusinessComponentsMetaByBusinessObject(dataBean, REPOSITORY_BUSINESS_COMPONENT, REPOSITORY_BUSINESS_COMPONENT);
	}
	
	/**
	 * Retrieve business object - business component relationships (in meta form)
	 * @param dataBean
	 * @return
	 * @throws SiebelException
	 */
	public List<String[]> getAllBusinessObjectComponentsMeta(SiebelDataBean dataBean) throws SiebelException{
		return getBusinessObjectComponentsByParent(dataBean, null);
	}
	
	/**
	 * Get the fields of the given business component
	 * @param busObj
	 * @param busComp
	 * @return
	 * @throws SiebelException 
	 */
	public List<SiebelField> getBusinessComponentFieldsMeta(SiebelDataBean dataBean,String busObj,String busComp) throws SiebelException{
		// The callback is swapped for a wrapper that turns each repository row into a SiebelField;
		// the caller's callback is put back once the query ends.
		final List<SiebelField> list = new ArrayList<SiebelField>();
		final SiebelConnectorUtilsCallback topCallBack = callBack;
		callBack = new SiebelConnectorUtilsCallback() {
			
			@Override
			public void newRecord(Object node) {
				//Expected String type
				String meta[] = (String[])node;
				// Indexes follow REPOSITORY_FIELD_ATTRIB: 0 Name, 1 Type, 2 Text Length, 3 Multi
				// Valued, 4 Multi Value Link, 5 to 9 the boolean flags.
				SiebelField siebelField = new SiebelField(meta[0], null,null,parseSiebelBoolean(meta[3]),
						meta[4],meta[1],meta[2],
						parseSiebelBoolean(meta[5]),parseSiebelBoolean(meta[6]),
						parseSiebelBoolean(meta[7]),parseSiebelBoolean(meta[8]),
						parseSiebelBoolean(meta[9]));
				topCallBack.newRecord(siebelField);
				list.add(siebelField);
			}
			
			@Override
			public void complete() {
				topCallBack.complete();
			}
		};
		// busComp is used as the Parent Name filter on Repository Field; busObj is not used.
		try {
			getBusinessComponentsByBusinessObject(dataBean, REPOSITORY_BUSINESS_COMPONENT, REPOSITORY_FIELD, busComp, null, null, null, REPOSITORY_FIELD_ATTRIB);
		} finally {
			callBack = topCallBack;
		}
		return list;
	}
	
	private boolean parseSiebelBoolean(String bool){
		// Only "Y", in either case, counts as true; null, "N" or anything else gives false.
		return "Y".equalsIgnoreCase(bool)?true:false;
	}
	
	/**
	 * Get all the available business services
	 * @param dataBean
	 * @return
	 * @throws SiebelException
	 */
	public List<String[]> getBusinessServicesMeta(SiebelDataBean dataBean) throws SiebelException{
		return getBusinessComponentsMetaByBusinessObject(dataBean, REPOSITORY_BUSINESS_SERVICE, REPOSITORY_BUSINESS_SERVICE);
	}
	
	/**
	 * Get methods of the given business Service
	 * @param dataBean
	 * @param serviceName
	 * @return
	 * @throws SiebelException
	 */
	public List<String[]> getBusinessServiceMethodsMeta(SiebelDataBean dataBean,String serviceName) throws SiebelException{
		return getBusinessComponentsByBusinessObject(dataBean, REPOSITORY_BUSINESS_SERVICE, REPOSITORY_BUSINESS_SERVICE_METHOD, serviceName,null, null, null, (String[])null);
	}
	
	/**
	 * Get Arguments of the specified service method
	 * @param dataBean
	 * @param serviceName
	 * @param methodName
	 * @return
	 * @throws SiebelException
	 * @throws ConnectorException
	 */
	public List<String[]> getBusinessServiceMethodArgsMeta(SiebelDataBean dataBean,String serviceName,String methodName) throws SiebelException, ConnectorException{
		//Hack - provide a dummy callback method. The method id lookup
		//must not be relayed to the caller's callback.
		SiebelConnectorUtilsCallback backup = callBack;
		// The callback is put back only if the lookup returns normally; if it throws, the Stub
		// stays in place.
		callBack = SiebelConnectorUtilsCallback.Stub;
		
		List<String[]> methods =  getBusinessComponentsByBusinessObject(dataBean, REPOSITORY_BUSINESS_SERVICE, 
				REPOSITORY_BUSINESS_SERVICE_METHOD, serviceName,methodName, null, null, "Id");
		
		//Reset the callback
		callBack = backup;
		
		String methodId = null;
		// Exactly one match is needed, since Name and Parent Name together could match several
		// methods; zero or many matches fail with code 8807.
		if(methods!=null && methods.size()==1){
			methodId = methods.get(0)[0];
		}
		else{
			throw new ConnectorException(SIEBEL_CONNECTOR,"8807","Service method not found or more than one found, " +
					"in specified service: "+methodName+" in "+serviceName);
		}
		
		//Now retrieve all method args with the specified method as parent
		return getBusinessComponentsByBusinessObject(dataBean, REPOSITORY_BUSINESS_SERVICE, REPOSITORY_BUSINESS_SERVICE_METHOD_ARG,
				methodName, null, "[Parent Id]='"+methodId+"'",
		null, FIELD_NAME,"Parent Id",FIELD_PARENT_NAME,"Data Type","Storage Type","Type","Optional","Inactive","Hidden");
	}
	
	/**
	 * Retrieve the records of the given business component and bo.
	 * @param dataBean - The Siebel data bean
	 * @param busObj - business Object english name
	 * @param busComp - business component english name
	 * @param recordNameFilter - Name of the record
	 * @param searchSpec - Search expression such as [Name] like '*2013*' AND [Age]>=15
	 * @param viewMode
	 * @param fields
	 * @return
	 * @throws SiebelException
	 */
	@Deprecated
	public List<String[]> getBusinessComponentRecords(SiebelDataBean dataBean,String busObj,
			String busComp,String recordNameFilter,String searchSpec,
			String viewMode,String... fields) throws SiebelException{
		
		return getBusinessComponentsByBusinessObject(dataBean, busObj, busComp, null, recordNameFilter,
				searchSpec, viewMode, fields);
	}
	
	/**
	 * Retrieve all the records in the given business component
	 * @param dataBean - The Siebel data bean
	 * @param busObj - The english name of the business object
	 * @param busComp - The english name of the business component
	 * @param nameFilter - Similar fashion as accepted by Siebel
	 * @param searchSpec - Similar fashion as accepted by Siebel
	 * @param sortSpec - Similar fashion as accepted by Siebel
	 * @param viewMode - The english name of the view mode
	 * @param selectFields - The fields which have to be retrieved (can be deep hierarchy)
	 * @return - SiebelRecord containing the records
	 * @throws SiebelException
	 * @throws ConnectorException 
	 */
	public List<SiebelRecord> queryBusinessComponentRecords(SiebelDataBean dataBean,String busObj,
			String busComp,String nameFilter,String searchSpec,String sortSpec,
			String viewMode,SiebelRecord selectFields) throws SiebelException, ConnectorException{
		//Just invoking another method with null parent name filter
		return queryBusinessRecords(dataBean, busObj, busComp, null, nameFilter, searchSpec, sortSpec, viewMode, selectFields);
	}
	
	/**
	 * Execute the specified Siebel service 
	 * 
	 * @param serviceName - Name of the Siebel service
	 * @param inParams - input params
	 * @param outParams - not used
	 * @return
	 * @throws SiebelException 
	 */
	public SiebelPropertySet executeService(SiebelDataBean dataBean,String serviceName,String serviceMethod,Map<String, String> inParams,
			Map<String, String> outParams) throws SiebelException{
        // inParams must not be null; outParams is ignored, and every output comes back in the
        // returned property set.
        SiebelService service = dataBean.getService(serviceName);
        Iterator<Map.Entry<String, String>> paramIterator = null;
        Map.Entry<String, String> param = null;
        SiebelPropertySet input = new SiebelPropertySet();
        paramIterator = inParams.entrySet().iterator();
        while(paramIterator.hasNext()){
        	param = paramIterator.next();
        	input.setProperty(param.getKey(), param.getValue());
        }
        SiebelPropertySet output = new SiebelPropertySet();
        service.invokeMethod(serviceMethod, input, output);
        service.release();
        
		return output;
	}

}
