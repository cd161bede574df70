/*
 * Wraps the Siebel Java Data Bean for a middleware connector: it logs in to or attaches to
 * sessions, creates, updates and deletes business component records, queries records as String
 * arrays or as SiebelRecord trees, reads repository metadata, and invokes business services. Both
 * query loops report each row to the instance's callBack field through newRecord and then call
 * complete, and they also collect the rows into the list they return. Some metadata methods swap
 * callBack for the length of one query and then put it back. A session id from getSessionId can
 * later be passed to login(String) or logoff.
 */
package com.solvavo.middleware.connectors.siebel;

import com.solvavo.middleware.exceptions.ConnectorException;
import com.solvavo.middleware.exceptions.Opstatus;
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
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SiebelConnectorUtils {

    public static final String SIEBEL_INPUT_PARAM_TYPE = "Input";
    public static final String SIEBEL_OUTPUT_PARAM_TYPE = "Output";
    public static final String ID = "Id";

    public static final String REPOSITORY_DETAILS = "Repository Details";
    public static final String REPOSITORY_BUSINESS_OBJECT_COMPONENT = "Repository Business Object Component";
    public static final String REPOSITORY_BUSINESS_OBJECT = "Repository Business Object";
    public static final String REPOSITORY_BUSINESS_COMPONENT = "Repository Business Component";
    public static final String REPOSITORY_FIELD = "Repository Field";
    public static final String REPOSITORY_BUSINESS_SERVICE = "Repository Business Service";
    public static final String REPOSITORY_BUSINESS_SERVICE_METHOD = "Repository Business Service Method";
    public static final String REPOSITORY_BUSINESS_SERVICE_METHOD_ARG = "Repository Business Service Method Arg";

    /**
     * The order matters: getBusinessComponentFieldsMeta reads each result row by position, so
     * index 3 must stay "Multi Valued", index 4 "Multi Value Link" and indexes 5 to 9 the boolean
     * flags.
     */
    public static final String[] REPOSITORY_FIELD_ATTRIB = new String[] {
        "Name",
        "Type",
        "Text Length",
        "Multi Valued",
        "Multi Value Link",
        "Calculated",
        "Required",
        "Read Only",
        "Inactive",
        "Hidden",
    };

    /**
     * A mode's position in this array is the integer that getViewMode hands to setViewMode, so
     * reordering changes the modes sent. Index 3, "AllView", is the default when no mode is given.
     */
    public static final String[] BUSINESS_COMPONENT_VIEW_MODES = new String[] {
        "SalesRepView" ,
        "ManagerView" ,
        "PersonalView" ,
        "AllView" ,
        "NoneSetView" ,
        "OrganizationView" ,
        "ContactView" ,
        "GroupView" ,
        "CatalogView" ,
        "SubOrganizationView" ,
    };

    public static final String FIELD_PARENT_NAME ="Parent Name";
    public static final String FIELD_NAME = "Name";

    private static final Logger LOGGER = LogManager.getLogger(SiebelConnectorUtils.class);

    /**
     * Puts the Stub callback in place of null so the query loops can call callBack.newRecord and
     * complete without null checks.
     */
    public static SiebelConnectorUtils newInstance(SiebelConnectorUtilsCallback callBack) {
        SiebelConnectorUtils connectorUtils = new SiebelConnectorUtils();

        if (callBack == null) {
            callBack = SiebelConnectorUtilsCallback.Stub;
        }
        connectorUtils.setCallBack(callBack);
        return connectorUtils;
    }

    /**
     * Read by both query loops on every row. getBusinessComponentFieldsMeta and
     * getBusinessServiceMethodArgsMeta replace it for the length of one query.
     */
    private SiebelConnectorUtilsCallback callBack;

    public SiebelConnectorUtilsCallback getCallBack() {
        return callBack;
    }

    /**
     * Unlike newInstance, this stores null as given, and a later query would then fail at its
     * first callBack call.
     */
    public void setCallBack(SiebelConnectorUtilsCallback callBack) {
        this.callBack = callBack;
    }

    /**
     * Opens a new session. A blank URL, user name or password is rejected with a
     * ConnectorException before any data bean is created.
     */
    public SiebelDataBean login(String connUrl, String username, String password, String lang) throws SiebelException, ConnectorException {
        if (StringUtils.isBlank(connUrl) ||
            StringUtils.isBlank(username) ||
            StringUtils.isBlank(password)) {
            throw new ConnectorException("siebelConnector", Opstatus.CONNECTOR_SIEBEL_INVALID_CONNECTION_PARAMS, new Object[0]);
        }

        // Only null or zero length falls back to "enu"; a language made of spaces is passed on
        // unchanged.
        if (lang == null || lang.length() == 0) {
            lang = "enu";
        }

        LOGGER.debug("Connecting to {}, username: {}", connUrl, username);
        SiebelDataBean dataBean = new SiebelDataBean();
        dataBean.login(connUrl, username, password, lang);
        return dataBean;
    }

    /**
     * Rejoins a session whose id came from getSessionId instead of logging in again.
     */
    public SiebelDataBean login(String sessionId) throws ConnectorException, SiebelException {
        if (StringUtils.isBlank(sessionId)) {
            throw new ConnectorException("siebelConnector", Opstatus.CONNECTOR_SIEBEL_INVALID_SESSION_ID, new Object[0]);
        }

        LOGGER.debug("Attaching to existing Siebel sesion, with session id {}", sessionId);
        SiebelDataBean dataBean = new SiebelDataBean();
        dataBean.attach(sessionId);
        return dataBean;
    }

    /**
     * The string returned by detach is the id that login(String) and logoff accept.
     */
    public String getSessionId(SiebelDataBean dataBean) throws SiebelException {
        return dataBean.detach();
    }

    /**
     * A fresh bean has to be attached to the session id first, because logoff acts on the session
     * the bean is bound to.
     */
    public void logoff(String sessionId) throws SiebelException, ConnectorException {
        if (StringUtils.isBlank(sessionId)) {
            throw new ConnectorException("siebelConnector", Opstatus.CONNECTOR_SIEBEL_INVALID_SESSION_ID, new Object[0]);
        }

        LOGGER.debug("Disconneting from Siebel sesion, with session id {}", sessionId);
        SiebelDataBean dataBean = new SiebelDataBean();
        dataBean.attach(sessionId);
        dataBean.logoff();
    }

    /**
     * Inserts one record from filteredPropertySet and then reads it back through a second query.
     * That read returns every field named in propertySet, including values the server filled in.
     * It returns null when writeRecord fails, and a record with no fields when the Id query finds
     * no row.
     */
    public SiebelRecord createRecord(SiebelDataBean dataBean, String bo, String bc,
            SiebelPropertySet filteredPropertySet, SiebelPropertySet propertySet)
            throws SiebelException, ConnectorException {

        SiebelBusObject busObject = dataBean.getBusObject(bo);
        SiebelBusComp busComp = busObject.getBusComp(bc);
        busComp.newRecord(false);
        busComp.setMultipleFieldValues(filteredPropertySet);
        boolean isWrite = busComp.writeRecord();
        if (!isWrite) {
            return null;
        }

        SiebelRecord siebelRecord = new SiebelRecord();
        // The new Id is read before clearToQuery resets the component, and it is then the only
        // search spec for the read-back query.
        String newRecordId = busComp.getFieldValue(ID);
        busComp.clearToQuery();
        // Only the activated fields are loaded by the query, so each name that the loop below
        // reads from propertySet has to be activated here.
        busComp.activateMultipleFields(propertySet);
        Enumeration<String> propertyNames = null;
        busComp.setSearchSpec(ID, newRecordId);
        // The true argument asks for a forward-only cursor, which is enough because the single row
        // is read once.
        busComp.executeQuery(true);
        boolean isRecord = busComp.firstRecord();
        if (isRecord) {
            String propertyName = null;
            propertyNames = propertySet.getPropertyNames();
            while (propertyNames.hasMoreElements()) {
                propertyName = propertyNames.nextElement();
                siebelRecord.fields.add(new SiebelField(propertyName, busComp.getFieldValue(propertyName)));
            }
        }

        busComp.release();
        busObject.release();
        return siebelRecord;
    }

    /**
     * Changes only the first record that matches searchExpr. It returns false when nothing matches
     * or when any setFieldValue throws, and in both cases nothing is written. Otherwise it returns
     * the result of writeRecord.
     */
    public boolean updateRecord(SiebelDataBean dataBean, String bo, String bc, String searchExpr,
            SiebelPropertySet propertySet) throws SiebelException {

        SiebelBusObject busObject = dataBean.getBusObject(bo);
        SiebelBusComp busComp = busObject.getBusComp(bc);
        busComp.activateMultipleFields(propertySet);
        busComp.setSearchExpr(searchExpr);
        busComp.executeQuery(false);
        boolean isRecord = busComp.firstRecord();
        List<String> fieldNames = new ArrayList<String>();
        List<String> fieldValues = new ArrayList<String>();
        // Names and values are copied into two parallel lists so that index i in one pairs with
        // index i in the other. For example, {Status=Active, Type=Customer} becomes names [Status,
        // Type] and values [Active, Customer].
        Enumeration<String> propertyNames = propertySet.getPropertyNames();
        String propertyName = null;
        while (propertyNames.hasMoreElements()) {
            propertyName = propertyNames.nextElement();
            fieldNames.add(propertyName);
            fieldValues.add(propertySet.getProperty(propertyName));
        }

        String fieldName = null;
        String fieldValue = null;

        if (isRecord) {
            for (int i = 0; i < fieldNames.size(); i++) {
                fieldName = fieldNames.get(i);
                fieldValue = fieldValues.get(i);
                try {
                    // The first field that fails ends the method, so the fields set before it are
                    // left unsaved on the component.
                    busComp.setFieldValue(fieldName, fieldValue);
                } catch (SiebelException e) {
                    // may be a multi-value field
                    LOGGER.debug("This might be a multi valued field - not handled yet");
                    return false;
                } catch (Exception e) {
                    // Unknown exception
                    LOGGER.debug("Exception when updating: ", e);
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
     * Deletes every record that matches searchExpr. It returns false without deleting when nothing
     * matches, and otherwise returns the result of the final writeRecord.
     */
    public boolean deleteRecord(SiebelDataBean dataBean, String bo, String bc, String searchExpr)
            throws SiebelException {
        SiebelBusObject busObject = dataBean.getBusObject(bo);
        SiebelBusComp busComp = busObject.getBusComp(bc);
        busComp.setSearchExpr(searchExpr);
        busComp.executeQuery(false);
        boolean isRecord = busComp.firstRecord();
        // No records to delete
        if (!isRecord) {
            return false;
        }
        // Each pass deletes the current record and moves to the next one, until nextRecord reports
        // no more rows.
        while (isRecord) {
            busComp.deleteRecord();
            isRecord = busComp.nextRecord();
        }
        // delete records once done
        boolean isWrite = busComp.writeRecord();

        busComp.release();
        busObject.release();
        return isWrite;
    }

    /**
     * Matches names case-insensitively, so "managerview" gives 1. A name that matches nothing
     * gives -1, and callers pass that to setViewMode unchanged.
     */
    private int getViewMode(String viewMode){
        for (int i=0; i<BUSINESS_COMPONENT_VIEW_MODES.length; i++) {
            if (BUSINESS_COMPONENT_VIEW_MODES[i].equalsIgnoreCase(viewMode)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Generic query used by most metadata methods. It activates the requested fields, adds the
     * optional Name, Parent Name and expression filters, and returns one String array per row,
     * with values in the same order as fields. A vararg passed as (String[]) null selects only
     * Name. Calling with no varargs gives an empty array, so nothing is activated and each row has
     * length zero.
     */
    public List<String[]> getBusinessComponentsByBusinessObject(SiebelDataBean dataBean,
                                                             String busObject,
                                                             String busComponent,
                                                             String parentNameFilter,
                                                             String recordNameFilter,
                                                             String searchExpr,
                                                             String viewMode,
                                                             String... fields) throws SiebelException{

        SiebelBusObject busObj = dataBean.getBusObject(busObject);
        SiebelBusComp busComp = busObj.getBusComp(busComponent);

        busComp.clearToQuery();

        if (viewMode != null) {
            busComp.setViewMode(getViewMode(viewMode));
        } else {
            busComp.setViewMode(3); // AllView
        }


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
            // Parent Name is activated before its search spec is set, since the filter is applied
            // to that field.
            busComp.activateField(FIELD_PARENT_NAME);
            busComp.setSearchSpec(FIELD_PARENT_NAME, parentNameFilter);
        }

        if(searchExpr != null) {
            busComp.setSearchExpr(searchExpr);
        }

        busComp.executeQuery(true);

        List<String[]> list = new ArrayList<String[]>();
        String[] fieldVals = null;
        boolean isRecord = busComp.firstRecord();
        boolean isContinue = true;
        // Each row is added to the list even when the callback returns false, so the row that
        // stopped the loop is in the result.
        while(isRecord) {
            fieldVals = new String[fieldsFinal.length];
            for (int i=0;i<fieldsFinal.length;i++) {
                fieldVals[i] = busComp.getFieldValue(fieldsFinal[i]);
            }
            isContinue = callBack.newRecord(fieldVals);
            list.add(fieldVals);
            if (isContinue == false) {
                break;
            }
            isRecord = busComp.nextRecord();
        }
        // Runs once whether the loop ended naturally, stopped early or saw no rows. It is skipped
        // only if a Siebel call throws first.
        callBack.complete();
        busObj.release();
        busComp.release();
        return list;
    }

    /**
     * Like the String[] query, but the columns come from argRecord's fields, and a result is a
     * SiebelRecord tree. A multi-valued select field with a non-empty sub-record is filled from
     * its MVG component instead of from getFieldValue, so the result mirrors the shape of
     * argRecord.
     */
    private List<SiebelRecord> queryBusinessRecords(SiebelDataBean dataBean,
            String busObject,
            String busComponent,
            String parentNameFilter,
            String recordNameFilter,
            String searchExpr,
            String sortExpr,
            String viewMode,
            SiebelRecord argRecord
            ) throws SiebelException, ConnectorException {

        SiebelBusObject busObj = dataBean.getBusObject(busObject);
        SiebelBusComp busComp = busObj.getBusComp(busComponent);

        busComp.clearToQuery();

        // As in the String[] query, a null viewMode is replaced with AllView (index 3).
        busComp.setViewMode(viewMode != null ? getViewMode(viewMode) : 3);

        if (argRecord == null) {
            argRecord = SiebelRecord.stub();
        }

        // Only top-level names are activated here; the fields of multi-valued sub-records are
        // activated on their own MVG components in getMVGBusComp.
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

        if(searchExpr != null) {
            busComp.setSearchExpr(searchExpr);
        }

        if (sortExpr != null) {
            busComp.setSortSpec(sortExpr);
        }

        busComp.executeQuery(true);

        List<SiebelRecord> resultRecords = new ArrayList<SiebelRecord>();
        SiebelRecord siebelRecord = null;
        SiebelField siebelField = null;
        boolean isRecord = busComp.firstRecord();
        boolean isContinue = true;
        while(isRecord) {
            siebelRecord = new SiebelRecord();
            for (SiebelField selectField:argRecord.fields) {
                // A multi-valued field whose sub-record has no fields is read as a plain value in
                // the else branch.
                if (selectField.isMultiValued && !(selectField.record.fields.size() == 0)) {
                    SiebelBusComp mvBusComp = getMVGBusComp(busComp, selectField);
                    siebelField = new SiebelField(selectField.name, null);
                    // Carry over the selection information of the multi-valued field
                    siebelField.isMultiValued = true;
                    siebelField.mValue = new ArrayList<SiebelRecord>();
                    // The select field's value is copied because getMVGBusComp uses it as an Id
                    // filter, so the caller can see which MVG row was asked for.
                    siebelField.value = selectField.value;
                    siebelRecord.fields.add(siebelField);
                    setMultiValuedFieldValue(mvBusComp, selectField.record, siebelField.mValue);
                } else {
                    siebelRecord.fields.add(new SiebelField(selectField.name, busComp.getFieldValue(selectField.name)));
                }
            }
            resultRecords.add(siebelRecord);
            // Unlike the String[] query, the record is added before the callback runs. Either way,
            // the record that stops the loop stays in the result.
            isContinue = callBack.newRecord(siebelRecord);
            if (isContinue == false) {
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
     * Walks every row already selected on an MVG component and appends one SiebelRecord per row to
     * mvgRecord. Fields follow selectMVGRecord, and nested multi-valued fields recurse into their
     * own MVG components. For example, a select record of Street and City over two address rows
     * appends two records, each holding Street and City.
     */
    private void setMultiValuedFieldValue(SiebelBusComp busComp, SiebelRecord selectMVGRecord,
            List<SiebelRecord> mvgRecord) throws SiebelException, ConnectorException{
        SiebelRecord siebelRecord = null;
        SiebelField siebelField = null;
        boolean isRecord = busComp.firstRecord();
        while(isRecord) {
            siebelRecord  = new SiebelRecord();
            for (SiebelField mvgField: selectMVGRecord.fields) {
                if (mvgField.isMultiValued) {
                    // Here, unlike in queryBusinessRecords, a multi-valued field without a
                    // sub-record is an error and is not read as a plain value.
                    if (mvgField.record == null) {
                        throw new ConnectorException("siebelConnector", Opstatus.CONNECTOR_SIEBEL_MVALUE_NULL, new Object[0]);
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
     * Opens the MVG component for the field, activates the sub-record's field names, narrows it to
     * one Id when the field carries a value, and executes the query. Callers then start reading at
     * firstRecord.
     */
    private SiebelBusComp getMVGBusComp(SiebelBusComp busComp, SiebelField selectField)
            throws SiebelException {
        SiebelBusComp mvgBusComp = busComp.getMVGBusComp(selectField.name);
        mvgBusComp.activateMultipleFields(convertFieldNamesToPropertySet(selectField.record.getAllFieldNames()));
        if (selectField.value != null) {
            mvgBusComp.setSearchSpec(ID, selectField.value);
        }
        mvgBusComp.executeQuery(true);
        return mvgBusComp;
    }

    /**
     * Builds a property set whose names are the field names, in the form activateMultipleFields
     * expects.
     */
    private SiebelPropertySet convertFieldNamesToPropertySet(String... fieldNames) {
        SiebelPropertySet  set = new SiebelPropertySet();
        for (String fieldName : fieldNames) {
            // Only the field names matter, so the values are left empty
            set.setProperty(fieldName, "");
        }
        return set;
    }

    /**
     * Unfiltered query that returns only the Name column, one array per row. It serves repository
     * entries where the object and component share a name.
     */
    private List<String[]> getBusinessComponentsMetaByBusinessObject(SiebelDataBean dataBean,
            String busObject,
            String busComponent) throws SiebelException {

        return getBusinessComponentsByBusinessObject(dataBean,
                busObject,
                busComponent,
                null,
                null,
                null,
                null,
                (String[])null);
    }

    /**
     * Lists business object components whose Parent Name equals parentBusObj. A null parent
     * applies no parent filter.
     */
    public List<String[]> getBusinessObjectComponentsByParent(SiebelDataBean dataBean,
            String parentBusObj) throws SiebelException {
        return getBusinessComponentsByBusinessObject(dataBean,
                REPOSITORY_DETAILS,
                REPOSITORY_BUSINESS_OBJECT_COMPONENT,
                parentBusObj,
                null,
                null,
                null,
                (String[])null);
    }

    public List<String[]> getAllBusinessObjectsMeta(SiebelDataBean dataBean) throws SiebelException {
        return getBusinessComponentsMetaByBusinessObject(dataBean,
                REPOSITORY_BUSINESS_OBJECT,
                REPOSITORY_BUSINESS_OBJECT);
    }

    public List<String[]> getAllBusinessComponentsMeta(SiebelDataBean dataBean) throws SiebelException {
        return getBusinessComponentsMetaByBusinessObject(dataBean,
                REPOSITORY_BUSINESS_COMPONENT,
                REPOSITORY_BUSINESS_COMPONENT);
    }

    /**
     * The null parent removes the Parent Name filter, so components of every business object are
     * returned.
     */
    public List<String[]> getAllBusinessObjectComponentsMeta(SiebelDataBean dataBean) throws SiebelException {
        return getBusinessObjectComponentsByParent(dataBean, null);
    }

    /**
     * Reads Repository Field rows whose Parent Name is busComp and turns each one into a
     * SiebelField. The fields are passed to the caller's callback one at a time and collected into
     * the returned list.
     */
    public List<SiebelField> getBusinessComponentFieldsMeta(SiebelDataBean dataBean, String busObj, String busComp)
            throws SiebelException {
        final List<SiebelField> list = new ArrayList<SiebelField>();
        final SiebelConnectorUtilsCallback topCallBack = callBack;
        // This swaps the shared callBack field for the length of the query so that each row is
        // turned into a SiebelField before the caller's callback sees it. The field is restored
        // once the query ends.
        callBack = new SiebelConnectorUtilsCallback() {
            @Override
            public boolean newRecord(Object node) {
                // Indexes follow REPOSITORY_FIELD_ATTRIB but are passed in a different order.
                // Multi Valued (3) and Multi Value Link (4) come before Type (1) and Text Length
                // (2), and Calculated through Hidden (5 to 9) follow. A row with "Y" at index 3
                // becomes a multi-valued field.
                String[] meta = (String[])(String[])node;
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
                // The outer callback's return value is ignored and true is always returned, so
                // this query always reads every field row.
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
            getBusinessComponentsByBusinessObject(dataBean,
                    REPOSITORY_BUSINESS_COMPONENT,
                    REPOSITORY_FIELD,
                    busComp,
                    null,
                    null,
                    null,
                    REPOSITORY_FIELD_ATTRIB);
        } finally {
            // Restoring in finally brings back the caller's callback even when the query throws.
            callBack = topCallBack;
        }
        return list;
    }

    /**
     * Only "Y", in either case, is true; "N", null and any other value are false.
     */
    private boolean parseSiebelBoolean(String bool) {
        return "Y".equalsIgnoreCase(bool);
    }

    public List<String[]> getBusinessServicesMeta(SiebelDataBean dataBean) throws SiebelException {
        return getBusinessComponentsMetaByBusinessObject(dataBean,
                REPOSITORY_BUSINESS_SERVICE,
                REPOSITORY_BUSINESS_SERVICE);
    }

    /**
     * Lists the methods whose Parent Name equals serviceName.
     */
    public List<String[]> getBusinessServiceMethodsMeta(SiebelDataBean dataBean,
            String serviceName)
            throws SiebelException {
        return getBusinessComponentsByBusinessObject(dataBean,
                REPOSITORY_BUSINESS_SERVICE,
                REPOSITORY_BUSINESS_SERVICE_METHOD,
                serviceName,
                null,
                null,
                null,
                (String[])null);
    }

    /**
     * Works in two steps. First it finds the method's Id among the service's methods; then it
     * lists the argument rows whose parent is that Id. It throws METHOD_NOT_FOUND, with the method
     * and service names, when the first step finds no row.
     */
    public List<String[]> getBusinessServiceMethodArgsMeta(SiebelDataBean dataBean,
            String serviceName,
            String methodName)
            throws SiebelException,
            ConnectorException {
        // Getting method id
        SiebelConnectorUtilsCallback backup = callBack;
        // The Stub stops the caller's callback from seeing the one-column Id lookup row and
        // receiving a complete call for it. The caller's callback sees only the argument rows.
        callBack = SiebelConnectorUtilsCallback.Stub;

        List<String[]> methods = getBusinessComponentsByBusinessObject(dataBean,
                REPOSITORY_BUSINESS_SERVICE,
                REPOSITORY_BUSINESS_SERVICE_METHOD,
                serviceName,
                methodName,
                null,
                null,
                ID);

        callBack = backup;
        String methodId = null;
        if (methods != null && methods.size() != 0) {
            // Only the first matching method's Id is used, even if several rows share the method
            // name.
            methodId = methods.get(0)[0];
        } else {
            throw new ConnectorException("siebelConnector", Opstatus.CONNECTOR_SIEBEL_METHOD_NOT_FOUND, new Object[] {methodName, serviceName});
        }

        // Both Parent Name and Parent Id restrict the rows. An Id of 1-ABC gives the expression
        // [Parent Id]='1-ABC', and each returned row holds the nine listed columns in the order
        // they are listed.
        return getBusinessComponentsByBusinessObject(dataBean,
                REPOSITORY_BUSINESS_SERVICE, // BO
                REPOSITORY_BUSINESS_SERVICE_METHOD_ARG, // BC
                methodName, // parentFilter
                null, // recordNameFilter
                "[Parent Id]='" + methodId + "'",
                null,
                "Name",
                "Parent Id",
                "Parent Name",
                "Data Type",
                "Storage Type",
                "Type",
                "Optional",
                "Inactive",
                "Hidden");
    }

    /**
     * Same as the generic query, with nameFilter used as the Name filter and no parent filter.
     */
    @Deprecated
    public List<String[]> getBusinessComponentRecords(SiebelDataBean dataBean,
            String busObj,
            String busComp,
            String nameFilter,
            String searchSpec,
            String viewMode,
            String... fields) throws SiebelException {
        return getBusinessComponentsByBusinessObject(dataBean,
                busObj,
                busComp,
                null,
                nameFilter,
                searchSpec,
                viewMode,
                fields);
    }

    /**
     * Public entry to the SiebelRecord query, run without a parent filter. A null selectFields
     * falls back to SiebelRecord.stub().
     */
    public List<SiebelRecord> queryBusinessComponentRecords(SiebelDataBean dataBean,
            String busObj,
            String busComp,
            String nameFilter,
            String searchSpec,
            String sortSpec,
            String viewMode,
            SiebelRecord selectFields
            ) throws SiebelException, ConnectorException{
        return queryBusinessRecords(dataBean,
                busObj, busComp, null, nameFilter, searchSpec, sortSpec, viewMode, selectFields);
    }

    /**
     * Converts the record into an input property set, runs the named service method, releases the
     * service and returns the output set that invokeMethod filled.
     */
    public SiebelPropertySet executeService(SiebelDataBean dataBean,
                                      String serviceName,
                                      String serviceMethod,
                                      SiebelRecord siebelRecord) throws SiebelException {
        SiebelService service = dataBean.getService(serviceName);
        SiebelPropertySet input = new SiebelPropertySet();
        createSiebelPropertySetFromSiebelRecord(siebelRecord, input);
        SiebelPropertySet output = new SiebelPropertySet();

        service.invokeMethod(serviceMethod, input, output);
        service.release();

        return output;
    }

    /**
     * Plain fields become properties of propertySet. A multi-valued field with a sub-record
     * instead becomes a child set, typed from field.type when that is present and built by
     * recursion. For example, a record with Name and a multi-valued Lines field gives one Name
     * property plus one child set holding the line properties.
     */
    public static void createSiebelPropertySetFromSiebelRecord(SiebelRecord siebelRecord, SiebelPropertySet propertySet) {
        SiebelHierarchy siebelHierarchy = null;
        SiebelPropertySet childPropertySet = null;
        for (SiebelField field : siebelRecord.fields) {
            // A multi-valued field without a sub-record falls through to the else branch and is
            // stored as a plain property with its value.
            if (field.isMultiValued && field.record != null) {
                childPropertySet = new SiebelPropertySet();
                if (field.type != null) {
                    childPropertySet.setType(field.type);
                }
                createSiebelPropertySetFromSiebelRecord(field.record, childPropertySet);
                // The child set goes through SiebelHierarchyImpl and back to a property set before
                // it is added, so the parent receives the set that toPropertySet produces.
                siebelHierarchy = new SiebelHierarchyImpl(childPropertySet);
                propertySet.addChild(siebelHierarchy.toPropertySet());
            } else {
                propertySet.setProperty(field.name, field.value);
            }
        }
    }

    /**
     * Logs each property at debug level with the set's type, then logs the children recursively.
     * Each level is indented by four more spaces than its parent, so children of a set printed
     * with no padding get four spaces.
     */
    public static void printSiebelPropertySet(SiebelPropertySet ps, String padding) {
    // Print the attributes
    Enumeration<?> propertyNames = ps.getPropertyNames();
    String propName = null;
    while (propertyNames.hasMoreElements()) {
        propName = (String) propertyNames.nextElement();
        LOGGER.debug(padding + propName + " = " + ps.getProperty(propName) + " : " + ps.getType());
    }
    int childCount = ps.getChildCount();
    if (childCount > 0) {
        LOGGER.debug(padding + "+ CHILDREN (" + ps.getChildCount() + ") : " + ps.getType());
        SiebelPropertySet child = null;
        String childPadding = padding + "    ";
        for (int i = 0; i < childCount; i++) {
            child = ps.getChild(i);
            printSiebelPropertySet(child, childPadding);
        }
    }
}
}
