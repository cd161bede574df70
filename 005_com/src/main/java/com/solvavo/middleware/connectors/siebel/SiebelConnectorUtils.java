/*
 * Wraps the Siebel Java Data Bean API for a middleware connector. It opens, attaches to and ends
 * sessions; creates, updates, deletes and queries business component records; reads repository
 * metadata through the same query path; and invokes business services. Each instance holds one
 * callback, which both query routines notify for every fetched row and once at the end, so a
 * caller can stream rows or stop early. Results also come back as a returned list. Nested multi
 * value groups are described by SiebelRecord/SiebelField trees, which are walked recursively both
 * when reading rows and when building service input property sets.
 */
package com.solvavo.middleware.connectors.siebel;

import com.solvavo.middleware.exceptions.ConnectorException;
import com.siebel.data.SiebelBusComp;
import com.siebel.data.SiebelBusObject;
import com.siebel.data.SiebelDataBean;
import com.siebel.data.SiebelException;
import com.siebel.data.SiebelPropertySet;
import com.siebel.data.SiebelService;
import com.siebel.integration.util.SiebelHierarchy;
import com.siebel.integration.util.SiebelHierarchyImpl;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * newInstance replaces a null callback with the Stub, so query methods can call it without checks.
 * A plain constructor leaves callBack null until setCallBack is called. Each method works on the
 * data bean it is given, and no session is stored here.
 */
public class SiebelConnectorUtils {

	public static final String SIEBEL_INPUT_PARAM_TYPE = "Input";
	public static final String SIEBEL_OUTPUT_PARAM_TYPE = "Output";  
	
	public static final String ID = "Id";
	
	
	/**
	 * Names of repository business objects and components. They are queried like ordinary data to
	 * read metadata, each pair being passed straight to getBusinessComponentsByBusinessObject.
	 */
	public static final String REPOSITORY_DETAILS = "Repository Details";
	public static final String REPOSITORY_BUSINESS_OBJECT_COMPONENT = "Repository Business Object Component";
	public static final String REPOSITORY_BUSINESS_OBJECT = "Repository Business Object";
	public static final String REPOSITORY_BUSINESS_COMPONENT = "Repository Business Component";
	public static final String REPOSITORY_FIELD = "Repository Field"; 
	public static final String REPOSITORY_BUSINESS_SERVICE = "Repository Business Service";
	public static final String REPOSITORY_BUSINESS_SERVICE_METHOD = "Repository Business Service Method";
	public static final String REPOSITORY_BUSINESS_SERVICE_METHOD_ARG = "Repository Business Service Method Arg";
	
	/**
	 * Order matters: getBusinessComponentFieldsMeta reads meta[0] to meta[9] by position. Index 1
	 * is Type, 2 Text Length, 3 Multi Valued, 4 Multi Value Link, and 5 to 9 are Y/N flags.
	 */
	public static final String[] REPOSITORY_FIELD_ATTRIB = {"Name", "Type",  "Text Length", "Multi Valued", "Multi Value Link", "Calculated", "Required", "Read Only", "Inactive", "Hidden"};
	/**
	 * The array position is the numeric view mode given to setViewMode. AllView sits at index 3,
	 * the mode the metadata query uses when none is given.
	 */
	public static final String[] BUSINESS_COMPONENT_VIEW_MODES = { "SalesRepView",  "ManagerView" , "PersonalView", "AllView", "NoneSetView", "OrganizationView", "ContactView", "GroupView", "CatalogView", "SubOrganizationView"};
	/**
	 * The same order as the fields requested by getBusinessServiceMethodArgsMeta, which the two
	 * index constants below rely on.
	 */
	public static final String[] SERVICE_METHOD_ARG_ATTRIB = { "Name","Parent Id", "Parent Name", "Data Type", "Storage Type", "Type", "Optional", "Inactive", "Hidden" };
	
	/**
	 * With SERVICE_METHOD_ARG_ATTRIB, index 3 is Data Type and index 5 is Type.
	 */
	public static final int      ATTRIB_DATATYPE_INDEX   = 3;
	public static final int      ATTRIB_PARAM_TYPE_INDEX 	 = 5;  
	
	public static final String FIELD_PARENT_NAME = "Parent Name";
	public static final String FIELD_BUSCOMP = "BusComp";
	public static final String FIELD_NAME     = "Name";
	
	
	/**
	 * Passed as the first argument of every ConnectorException raised in this class.
	 */
	public static final String SIEBEL_CONNECTOR = "siebelConnector";

	private static Logger   logger  = Logger.getLogger(SiebelConnectorUtils.class.getName());
	/**
	 * Read once when the class loads, so later changes to the logger level do not switch the debug
	 * messages here on or off.
	 */
	private static boolean  isDebug = logger.isDebugEnabled();

	/**
	 * Gets each row from the query methods, then a completion signal; the boolean returned by
	 * newRecord decides whether fetching continues.
	 */
	private SiebelConnectorUtilsCallback callBack;
	
	public static SiebelConnectorUtils newInstance(SiebelConnectorUtilsCallback callBack){
		SiebelConnectorUtils connectorUtils = new SiebelConnectorUtils();
		if(callBack == null){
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
	 * Connects to siebel server
	 * 
	 * @param connUrl
	 * @param username
	 * @param password
	 * @param lang
	 *            - language for login
	 * @throws SiebelException
	 * @throws ConnectorException 
	 */
	public SiebelDataBean login(String connUrl, String username,
			String password, String lang) throws SiebelException, ConnectorException {
		// Blank means null, empty or only whitespace. The language is exempt from this check and
		// gets a default below.
		if(StringUtils.isBlank(connUrl) || StringUtils.isBlank(username) || StringUtils.isBlank(password)){
			throw new ConnectorException(SIEBEL_CONNECTOR, "8804", "Invalid connection URL or username or password");
		}
		// A null or empty language falls back to enu; a whitespace-only value is passed on
		// unchanged.
		if (lang == null || lang.length() == 0) {
			lang = "enu";
		}
		if (isDebug) {
			logger.debug("Connecting to " + connUrl + ", username: " + username);
		}
		// A new data bean on each call; the caller ends it with logoff or detaches it through
		// getSessionId.
		SiebelDataBean dataBean = new SiebelDataBean();
		dataBean.login(connUrl, username, password, lang);
		return dataBean;
	}

	/**
	 * Reattaches to a session that getSessionId detached earlier, without logging in again.
	 */
	public SiebelDataBean login(String sessionId) throws ConnectorException, SiebelException {
		if(StringUtils.isBlank(sessionId)){
			throw new ConnectorException(SIEBEL_CONNECTOR, "8805", "Invalid session id");
		}
		if (isDebug) {
			logger.debug("Attaching to existing Siebel sesion");
		}
		SiebelDataBean dataBean = new SiebelDataBean();
		dataBean.attach(sessionId);
		return dataBean;
	}

	/**
	 * The returned id is what login(String) and logoff attach to later.
	 */
	public String getSessionId(SiebelDataBean dataBean) throws SiebelException{
		return dataBean.detach();
	}
	
	/**
	 * Destroy a Siebel session.
	 * 
	 * @param sessionId
	 * @throws SiebelException
	 * @throws ConnectorException 
	 */
	public void logoff(String sessionId) throws SiebelException, ConnectorException {
		if(StringUtils.isBlank(sessionId)){
			throw new ConnectorException(SIEBEL_CONNECTOR, "8805", "Invalid session id");
		}
		if (isDebug) {
			logger.debug("Disconneting from Siebel sesion");
		}
		// Logoff needs a bean bound to the session, so a fresh bean is attached first and then
		// used to end it.
		SiebelDataBean dataBean = new SiebelDataBean();
		dataBean.attach(sessionId);
		dataBean.logoff();
	}

	// create record in siebel
	public SiebelRecord createRecord(SiebelDataBean dataBean, String bo, String bc,
			SiebelPropertySet filteredPropertySet, SiebelPropertySet propertySet) throws SiebelException, ConnectorException {
		SiebelBusObject busObject = dataBean.getBusObject(bo);
		SiebelBusComp busComp = busObject.getBusComp(bc);
		// filteredPropertySet carries only the values to write; propertySet names the fields read
		// back after the write.
		busComp.newRecord(false);
		busComp.setMultipleFieldValues(filteredPropertySet);
		// A failed write returns null instead of throwing, so callers must treat null as "not
		// created".
		boolean isWrite = busComp.writeRecord();
		if(!isWrite){
			return null;
		}
		SiebelRecord siebelRecord = new SiebelRecord();
		// The Id is read while the new row is still current, before clearToQuery resets the
		// component for the read-back query.
		String newRecordId = busComp.getFieldValue("Id");
		busComp.clearToQuery();
		busComp.activateMultipleFields(propertySet);
		Enumeration propertyNames = null;
		// The read-back query is restricted to the new Id, so firstRecord lands on the created row
		// with every field from propertySet active.
		busComp.setSearchSpec("Id", newRecordId);
		busComp.executeQuery(true);
		boolean isRecord = busComp.firstRecord();
		if(isRecord){
			SiebelRecord record = new SiebelRecord();
			String propertyName = null;
			Enumeration<String> props = propertySet.getPropertyNames();
			// Values go into siebelRecord, the object that is returned. If the re-query finds
			// nothing, the record is returned with no fields.
			while (props.hasMoreElements()) {
					propertyName = props.nextElement();
					siebelRecord.fields.add(new SiebelField(propertyName, busComp.getFieldValue(propertyName)));
			}
		}
		busComp.release();
		busObject.release();
		return siebelRecord;
	}

	public boolean updateRecord(SiebelDataBean dataBean, String bo, String bc, String searchExpr,
			SiebelPropertySet propertySet) throws SiebelException {
		SiebelBusObject busObject = dataBean.getBusObject(bo);
		SiebelBusComp busComp = busObject.getBusComp(bc);
		busComp.activateMultipleFields(propertySet);
		// Only the first record matching searchExpr is changed.
		busComp.setSearchExpr(searchExpr);
		busComp.executeQuery(false);
		boolean isRecord = busComp.firstRecord();
		List<String> fieldNames = new ArrayList<String>();
		List<String>  fieldValues = new ArrayList<String>();
		// Names and values are copied into parallel lists in enumeration order, so
		// fieldValues.get(i) always belongs to fieldNames.get(i).
		Enumeration<String> props = propertySet.getPropertyNames();
		String propertyName = null;
		while (props.hasMoreElements()) {
			propertyName = props.nextElement();
			fieldNames.add(propertyName);
			fieldValues.add(propertySet.getProperty(propertyName));
		}
		String fieldName = null;
		String fieldValue = null;
		if (isRecord) {
			for(int i=0; i< fieldNames.size(); i++){
				fieldName = fieldNames.get(i);
				fieldValue = fieldValues.get(i);
				// The first field that cannot be set ends the method with false, and writeRecord
				// is never reached.
				try{
					busComp.setFieldValue(fieldName, fieldValue);
				} catch (SiebelException e) {
					logger.debug("This might be a multi valued field - not handled yet");
					return false;
				} catch(Exception e) {
					logger.debug("Exception when updating: ", e );
					return false;
				} 
			}
			boolean isWrite = busComp.writeRecord();
			busComp.release();
			busObject.release();
			return isWrite;
		}
		// A search with no match also gives false, the same result as a failed write.
		return false;
	}

	/**
	 * Static overload: sets one field in the multi value group component behind fieldName, writes
	 * it, then releases that component and ignores any error from the release.
	 */
	private static void setMultiValuedFieldValue(SiebelBusComp busComp, String fieldName, String value) throws SiebelException {
		SiebelBusComp mvgBusComp = busComp.getMVGBusComp(fieldName);
		mvgBusComp.setFieldValue(fieldName, value);
		mvgBusComp.writeRecord();
		try {mvgBusComp.release();} catch (Throwable t) {}
	}

	public boolean deleteRecord(SiebelDataBean dataBean, String bo, String bc, String searchExpr) throws SiebelException {
		SiebelBusObject busObject = dataBean.getBusObject(bo);
		SiebelBusComp busComp = busObject.getBusComp(bc);
		busComp.setSearchExpr(searchExpr);
		busComp.executeQuery(false);
		boolean isRecord = busComp.firstRecord();
		if (!isRecord) {
			return false;
		}
		// After each delete, the loop returns to firstRecord rather than nextRecord and stops once
		// the result set is empty.
		while (isRecord) {
			busComp.deleteRecord();
			isRecord = busComp.firstRecord();
		}
		// The result comes from this final write; a search matching nothing has already returned
		// false above.
		boolean isWrite = busComp.writeRecord();
		busComp.release();
		busObject.release();
		return isWrite;
	}

	/**
	 * Case-insensitive position lookup in BUSINESS_COMPONENT_VIEW_MODES. For example, "allview"
	 * gives 3, while null or a name not in the list gives -1.
	 */
	private int getViewMode(String viewMode) {
		for (int i = 0; i < BUSINESS_COMPONENT_VIEW_MODES.length; i++) {
			if (BUSINESS_COMPONENT_VIEW_MODES[i].equalsIgnoreCase(viewMode)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * The shared query for data and repository metadata. It activates the requested fields,
	 * applies the optional Name, Parent Name and search expression filters, and returns each row
	 * as a String array in the order of fields.
	 */
	public List<String[]> getBusinessComponentsByBusinessObject(SiebelDataBean dataBean, String busObject,
			String busComponent, String parentNameFilter, String recordNameFilter, String searchExpr, String viewMode,
			String... fields) throws SiebelException {
		SiebelBusObject busObj  = dataBean.getBusObject(busObject);
		SiebelBusComp   busComp = busObj.getBusComp(busComponent);
		busComp.clearToQuery();

		// A non-null viewMode goes through getViewMode as it is; only null selects 3, AllView.
		if (viewMode != null) {
			busComp.setViewMode(getViewMode(viewMode));
		} else {
			// AllView
			busComp.setViewMode(3);
		}

		// Callers pass (String[]) null to get the single Name column. For example,
		// getAllBusinessObjectsMeta receives one-element arrays holding each object's name.
		if (fields == null) {
			fields = new String[1];
			fields[0] = FIELD_NAME;
		}

		String[] fieldsFinal = fields;

		for (String field : fields) {
			busComp.activateField(field);
		}
		
		if (recordNameFilter != null) {
			busComp.setSearchSpec(FIELD_NAME, recordNameFilter);
		}

		if (parentNameFilter != null) {
			// Parent Name is activated before a search spec is placed on it. Repository callers
			// use this to narrow components to one parent object or service.
			busComp.activateField(FIELD_PARENT_NAME);
			busComp.setSearchSpec(FIELD_PARENT_NAME, parentNameFilter);
		}

		if (searchExpr != null) {
			busComp.setSearchExpr(searchExpr);
		}

		busComp.executeQuery(true);

		List<String[]> list = new ArrayList<String[]>();
		
		String[] fieldVals = null;

		boolean isRecord = busComp.firstRecord();
		boolean isContinue = true;
		while (isRecord) {
			fieldVals = new String[fieldsFinal.length];
			for (int i = 0; i < fieldsFinal.length; i++) {
				fieldVals[i] = busComp.getFieldValue(fieldsFinal[i]);
			}
			isContinue = callBack.newRecord(fieldVals);
			// The row is added even when the callback asks to stop, so the list ends with the row
			// that stopped it.
			list.add(fieldVals);
			if(!isContinue){
				break;
			}
			isRecord = busComp.nextRecord();
		}
		
		// Called after a normal end and after an early stop alike, but not when a SiebelException
		// leaves the loop.
		callBack.complete();
		
		busObj.release();
		busComp.release();

		return list;
	}
	
	/**
	 * Like the String[] query, but the select list is a SiebelRecord whose fields may be
	 * multi-valued with their own nested select records. The result holds one SiebelRecord per
	 * row.
	 */
	private List<SiebelRecord> queryBusinessRecords(SiebelDataBean dataBean, String busObject,
			String busComponent, String parentNameFilter, String recordNameFilter, String searchExpr, String sortExpr, String viewMode, SiebelRecord argRecord) throws SiebelException, ConnectorException {
		SiebelBusObject busObj  = dataBean.getBusObject(busObject);
		SiebelBusComp   busComp = busObj.getBusComp(busComponent);
		busComp.clearToQuery();
		// Unlike the metadata query, a null or unknown viewMode here keeps the bus comp's own view
		// mode instead of AllView.
		int mode = getViewMode(viewMode);
		if (mode >= 0) {
			busComp.setViewMode(mode);
		}
		
		if (argRecord == null) {
			// With no select record, SiebelRecord.stub() supplies the field list that is activated
			// and read.
			argRecord = SiebelRecord.stub();
		}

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
		
		if(sortExpr != null){
			busComp.setSortSpec(sortExpr);
		}

		busComp.executeQuery(true);

		argRecord.getAllFieldNames();

		List<SiebelRecord> resultRecords = new ArrayList<SiebelRecord>();

		SiebelRecord siebelRecord = null;
		SiebelField siebelField = null;
		
		boolean isRecord = busComp.firstRecord();
		boolean isContinue = true;

		while (isRecord) {
			siebelRecord = new SiebelRecord();
			for(SiebelField selectField : argRecord.fields){
				// A multi-valued field whose nested record is empty is read as a plain value of
				// the parent component.
				if (selectField.isMultiValued && selectField.record.fields.size() != 0) {
					SiebelBusComp mvBusComp = getMVGBusComp(busComp, selectField);
					siebelField = new SiebelField(selectField.name, null);
					siebelField.isMultiValued = true;
					siebelField.mValue = new ArrayList<SiebelRecord>();
					// The select field's value is copied into the result. getMVGBusComp also uses
					// it as an Id filter on the group rows.
					siebelField.value = selectField.value;
					siebelRecord.fields.add(siebelField);
					setMultiValuedFieldValue(mvBusComp, selectField.record, siebelField.mValue);
				} else {
					siebelRecord.fields.add(new SiebelField(selectField.name, busComp.getFieldValue(selectField.name)));
				}
			}
			resultRecords.add(siebelRecord);
			isContinue = callBack.newRecord(siebelRecord);
			if(!isContinue){
				break;
			}
			isRecord = busComp.nextRecord();
		}
		
		callBack.complete();

		busObj.release();
		busComp.release();

		return resultRecords;
	}

	/**
	 * Recursive read of a multi value group component that has already been queried. Each row
	 * becomes a SiebelRecord appended to mvgRecord. A nested multi-valued field opens its own
	 * group component and recurses one level deeper.
	 */
	private void setMultiValuedFieldValue(SiebelBusComp busComp, SiebelRecord selectMVGRecord, List<SiebelRecord> mvgRecord) throws SiebelException, ConnectorException {
		boolean isRecord = busComp.firstRecord();
		SiebelRecord siebelRecord = null;
		SiebelField siebelField = null;
		while (isRecord) {
			siebelRecord = new SiebelRecord();
			for (SiebelField mvgField : selectMVGRecord.fields){
				if(mvgField.isMultiValued){
					// At this depth a multi-valued field must carry a select record; otherwise
					// error 8806 is raised.
					if(mvgField.record == null){
						throw new ConnectorException(SiebelConnectorUtils.SIEBEL_CONNECTOR, "8806", "Field is multi valued, but mValue is null");
					}
					SiebelBusComp mvBusComp = getMVGBusComp(busComp, mvgField);
					siebelField = new SiebelField(mvgField.name, null);
					siebelField.isMultiValued = true;
					siebelField.value = mvgField.value;
					siebelField.mValue = new ArrayList<SiebelRecord>();
					siebelRecord.fields.add(siebelField);
					setMultiValuedFieldValue(mvBusComp, mvgField.record, siebelField.mValue);
				} else {
					siebelRecord.fields.add(new SiebelField(mvgField.name, busComp.getFieldValue(mvgField.name)));
				}
			}
			mvgRecord.add(siebelRecord);
			isRecord = busComp.nextRecord();
		}
	}

	/**
	 * Opens the group component for the named field and activates the nested record's fields. It
	 * filters on Id when the field has a value, then runs the query, so callers begin with
	 * firstRecord.
	 */
	private SiebelBusComp getMVGBusComp(SiebelBusComp busComp, SiebelField selectField) throws SiebelException {
		SiebelBusComp mvgBusComp = busComp.getMVGBusComp(selectField.name);
		mvgBusComp.activateMultipleFields(convertFieldNamesToPropertySet(selectField.record.getAllFieldNames()));
		if(selectField.value != null){
			mvgBusComp.setSearchSpec(ID, selectField.value);
		}
		mvgBusComp.executeQuery(true);
		return mvgBusComp;
	}
	
	private SiebelPropertySet convertFieldNamesToPropertySet(String... fieldNames) {
		SiebelPropertySet set = new SiebelPropertySet();
		for(String fieldName: fieldNames){
			// The values are empty strings because only the names matter to
			// activateMultipleFields.
			set.setProperty(fieldName, "");
		}
		return set;
	}

	/**
	 * For repository entries whose object and component share a name; the result holds one Name
	 * per row.
	 */
	private List<String[]> getBusinessComponentsMetaByBusinessObject(SiebelDataBean dataBean, String busObject,
			String busComponent) throws SiebelException {
		return getBusinessComponentsByBusinessObject(dataBean, busObject, busComponent, null, null, null,null,(String[]) null);
	}

	/**
	 * Lists business object components whose Parent Name equals parentBusObj. Passing null drops
	 * that filter, which getAllBusinessObjectComponentsMeta relies on.
	 */
	public List<String[]> getBusinessObjectComponentsByParent(SiebelDataBean dataBean, String parentBusObj) throws SiebelException {
		return getBusinessComponentsByBusinessObject(dataBean, REPOSITORY_DETAILS, REPOSITORY_BUSINESS_OBJECT_COMPONENT, parentBusObj, null, null, null,(String[]) null);
	}

	public List<String[]> getAllBusinessObjectsMeta(SiebelDataBean dataBean) throws SiebelException {
		return getBusinessComponentsMetaByBusinessObject(dataBean, REPOSITORY_BUSINESS_OBJECT, REPOSITORY_BUSINESS_OBJECT);
	}

	public List<String[]> getAllBusinessComponentsMeta(SiebelDataBean dataBean) throws SiebelException {
		return getBusinessComponentsMetaByBusinessObject(dataBean, REPOSITORY_BUSINESS_COMPONENT, REPOSITORY_BUSINESS_COMPONENT);
	}

	public List<String[]> getAllBusinessObjectComponentsMeta(SiebelDataBean dataBean) throws SiebelException {
		return getBusinessObjectComponentsByParent(dataBean, null);
	}

	public List<SiebelField> getBusinessComponentFieldsMeta(SiebelDataBean dataBean, String busObj, String busComp)
			throws SiebelException {
		final List<SiebelField> list = new ArrayList<SiebelField>();
		// The caller's callback is kept so each parsed field is still forwarded to it while the
		// wrapper below collects the list.
		final SiebelConnectorUtilsCallback topCallBack = callBack;
		// Replaces the instance callback for this call and restores it afterwards.
		callBack = new SiebelConnectorUtilsCallback() {
			
			@Override
			public boolean newRecord(Object node) {
				String[] meta = (String[])node;
				// Positional mapping from REPOSITORY_FIELD_ATTRIB. The constructor order differs
				// from the array order; for example, Type (meta[1]) is the sixth argument and Text
				// Length (meta[2]) the seventh.
				SiebelField siebelField = new SiebelField(
						meta[0], 
						null, 
						null,
						parseSiebelBoolean(meta[3]),
						meta[4],
						meta[1],
						meta[2],
						parseSiebelBoolean(meta[5]),
						parseSiebelBoolean(meta[6]),
						parseSiebelBoolean(meta[7]),
						parseSiebelBoolean(meta[8]),
						parseSiebelBoolean(meta[9]));
				// The outer callback's result is not consulted and true is returned, so every
				// field row is read.
				topCallBack.newRecord(siebelField);
				list.add(siebelField);
				return true;
			}
			
			@Override
			public void complete() {
				topCallBack.complete();
			}
		};
		try {
			// Reads Repository Field rows whose Parent Name is busComp, under Repository Business
			// Component.
			getBusinessComponentsByBusinessObject(dataBean, REPOSITORY_BUSINESS_COMPONENT, REPOSITORY_FIELD, busComp, null,null,null,REPOSITORY_FIELD_ATTRIB);
		} finally {
			// Restores the caller's callback even if the query throws.
			callBack = topCallBack;
		}
		return list;
	}

	private boolean parseSiebelBoolean(String bool) {
		// Only "Y", in either case, gives true; null, "N" or any other text gives false.
		return "Y".equalsIgnoreCase(bool);
	}

	public List<String[]> getBusinessServicesMeta(SiebelDataBean dataBean) throws SiebelException {
		return getBusinessComponentsMetaByBusinessObject(dataBean, REPOSITORY_BUSINESS_SERVICE, REPOSITORY_BUSINESS_SERVICE);
	}

	public List<String[]> getBusinessServiceMethodsMeta(SiebelDataBean dataBean, String serviceName) throws SiebelException {
		return getBusinessComponentsByBusinessObject(dataBean, REPOSITORY_BUSINESS_SERVICE, REPOSITORY_BUSINESS_SERVICE_METHOD,
				serviceName,null, null, null,(String[]) null);
	}

	/**
	 * Two-step lookup: the method's Id is found by service and method name, then argument rows
	 * whose Parent Id equals that Id are listed.
	 */
	public List<String[]> getBusinessServiceMethodArgsMeta(SiebelDataBean dataBean, String serviceName,
			String methodName) throws SiebelException, ConnectorException {
		
		SiebelConnectorUtilsCallback backup = callBack;
		{
			// The Stub keeps the Id lookup away from the caller's callback, which sees only the
			// argument rows.
			callBack = SiebelConnectorUtilsCallback.Stub;
			
			List<String[]> methods = getBusinessComponentsByBusinessObject(dataBean, REPOSITORY_BUSINESS_SERVICE, REPOSITORY_BUSINESS_SERVICE_METHOD,
					serviceName,methodName,null,null, ID);
			callBack = backup;
	
			// if id does not exist for service
			String methodId = null;
	
			if (methods == null || methods.size() == 0) {
				throw new ConnectorException(SIEBEL_CONNECTOR, "8807", "Service method not found in specified service: " + methodName + " in "
						+ serviceName+ " (found:" + methods.size() + ")");
			} else {
				// When several methods match, only the Id of the first row is used.
				methodId = methods.get(0)[0];
			}
	
			/* find all fields with the given sub field matching to id */
			return getBusinessComponentsByBusinessObject(dataBean, REPOSITORY_BUSINESS_SERVICE, REPOSITORY_BUSINESS_SERVICE_METHOD_ARG,
					methodName,null, "[Parent Id]='" + methodId + "'",null,
					FIELD_NAME,
					"Parent Id",
					FIELD_PARENT_NAME,
					"Data Type",
					"Storage Type",
					"Type",
					"Optional",
					"Inactive",
					"Hidden");
		}
	}

	/** DEPRECATED **/
	@Deprecated
	public List<String[]> getBusinessComponentRecords(SiebelDataBean dataBean, String busObj, String busComp, String nameFilter, String searchSpec, String viewMode, String ... fields) throws SiebelException {
		// Delegates with no parent filter: nameFilter matches Name and searchSpec becomes the
		// search expression.
		return getBusinessComponentsByBusinessObject(dataBean, busObj, busComp, null, nameFilter, searchSpec, viewMode, fields);
	}

	public List<SiebelRecord> queryBusinessComponentRecords(SiebelDataBean dataBean, String busObj, String busComp, String nameFilter, String searchSpec, String sortSpec, String viewMode, SiebelRecord selectFields) throws SiebelException, ConnectorException{
		// Public entry for record queries, always without a parent name filter.
		return queryBusinessRecords(dataBean, busObj, busComp, null, nameFilter, searchSpec, sortSpec, viewMode, selectFields);
	}
	
	@SuppressWarnings("unchecked")
	public SiebelPropertySet executeService(SiebelDataBean dataBean,
			String serviceName, String serviceMethod, SiebelRecord siebelRecord) throws SiebelException {

		// Get the business service object.
		SiebelService service = dataBean.getService(serviceName);

		Iterator<Map.Entry<String, String>> paramIterator = null;
		Map.Entry<String, String> param = null;
		SiebelPropertySet input  = new SiebelPropertySet();
		// Multi-valued fields become child property sets in the input; the output set is filled by
		// invokeMethod and returned.
		createSiebelPropertySetFromSiebelRecord(siebelRecord, input);

		SiebelPropertySet output = new SiebelPropertySet();
		service.invokeMethod(serviceMethod, input, output);
		service.release();
		return output;
	}
	

	/**
	 * Plain fields become properties of propertySet. A multi-valued field with a nested record
	 * becomes a child set, typed by field.type when set, built recursively and passed through
	 * SiebelHierarchyImpl before addChild. A multi-valued field without a record is stored as a
	 * plain property.
	 */
	public static void createSiebelPropertySetFromSiebelRecord(SiebelRecord siebelRecord, SiebelPropertySet propertySet) { 
		SiebelHierarchy siebelHierarchy = null;
		SiebelPropertySet childPropertySet = null;
		for(SiebelField field:siebelRecord.fields){
			if (field.isMultiValued && field.record != null) {
				childPropertySet = new SiebelPropertySet();
				if(field.type != null){
					childPropertySet.setType(field.type);
				}
				createSiebelPropertySetFromSiebelRecord(field.record, childPropertySet);
				siebelHierarchy = new SiebelHierarchyImpl(childPropertySet);
				propertySet.addChild(siebelHierarchy.toPropertySet());
			} else {
				propertySet.setProperty(field.name, field.value);
			}
		}
	}
	
	
	/**
	 * Writes the set to standard output: each property with the set's type, then its children
	 * indented four more spaces per level.
	 */
	public static void printSiebelPropertySet(SiebelPropertySet ps, String padding){
		Enumeration propertyNames = ps.getPropertyNames();
		String propName = null;
		while (propertyNames.hasMoreElements()) {
			propName = (String) propertyNames.nextElement();
			System.out.println(padding + propName + " = " + ps.getProperty(propName)+ " : " + ps.getType());
		}
		int childCount = ps.getChildCount();
		if(childCount > 0){
			System.out.println(padding + "+ CHILDREN ("+ ps.getChildCount() +") : " +ps.getType());
			
			SiebelPropertySet child = null;
			for(int i = 0; i < childCount; i++){
				child = ps.getChild(i);
				printSiebelPropertySet(child, padding + "    ");
			}
		}
		
	}
}
