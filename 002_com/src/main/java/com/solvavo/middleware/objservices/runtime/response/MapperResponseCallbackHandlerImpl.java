/*
 * Tags each record of a response with a child record that holds a checksum and an action, using
 * per-dataset settings built when the dataset is created. processDataSetCreateEvent reads
 * soft-delete settings from the app metadata and lets subclasses add more through
 * addRequiredFieldsToMetadata. It stores the settings map only if the map is not empty.
 * processAddRecordToDataSetEvent acts only on datasets with a stored map: it counts the record,
 * picks delete or the row action, attaches the metadata record and calls the delta hook. The
 * counter and delta hooks do nothing here; GetMapperResponseCallbackHandlerImpl overrides them to
 * fill putCount, deleteCount and the maximum delta value.
 */
package com.solvavo.middleware.objservices.runtime.response;

import com.solvavo.middleware.common.MWConstants;
import com.solvavo.middleware.dataobject.Dataset;
import com.solvavo.middleware.dataobject.Param;
import com.solvavo.middleware.dataobject.Record;
import com.solvavo.middleware.dataobject.Result;
import com.solvavo.middleware.objservices.runtime.metadata.ObjectMetadata;
import com.solvavo.middleware.objservices.runtime.metadata.SoftDeleteFieldObject;
import com.solvavo.middleware.request.parser.RequestData;
import com.solvavo.middleware.utilities.DigestUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.lang.StringUtils;

/**
 * This class adds action parameter and checksum to each record.<br>
 * This is simple implementation where only delete action is determined by soft delete setting, and all other
 * records are returned with partialupdate as action. Subclasses override getRowAction to change the action type<br>
 * checksum is added by default to every record.
 * 
 *
 */
public class MapperResponseCallbackHandlerImpl implements ResponseCallBackHandler 
{

    /**
     * These are keys of the per-dataset settings map; IS_TIMESTAMP_VALUE_LONG holds "true" or
     * "false", which the subclass writes after inspecting record values.
     */
    protected final static String DELTA_CONTEXT_FIELD_NAME = "deltaContextFieldName";

    protected final static String DELTA_CONTEXT_TIMESTAMPFORMAT = "deltaContextTimestampFormat";

    protected final static String SOFT_DELETE_INACTIVE_VALUE = "softDeleteInactiveValue";

    protected final static String SOFT_DELETE_FIELD_NAME = "softDeleteFieldName";
    
    protected final static String IS_TIMESTAMP_VALUE_LONG = "isLongType";

    protected RequestData requestData = null;

    /**
     * Counts records of configured datasets only, summed across all of them; the subclass reports
     * it as the record total and uses it to find the last record index.
     */
    protected long recordCount = 0;

    /**
     * Maps each dataset name to the largest delta value seen so far, in milliseconds; only
     * subclass overrides of determineMaxDeltaContextValue fill it.
     */
    protected Map<String, Long> objectMaxDeltaValueMap = new HashMap<String, Long>();

    /**
     * A dataset missing from this map gets no action, no checksum and no count.
     */
    protected Map<String, Map<String, String>> objResultMetaMap = new HashMap<String, Map<String, String>>();
    
    List<String> dataSetList  = new ArrayList<String>();
    Map<String,String> relatedEntitiesList  = new HashMap<String,String>();

    public MapperResponseCallbackHandlerImpl(RequestData requestData) {
        this.requestData = requestData;
    }

    protected void incrementDeleteCount() {

    }

    protected void incrementPutCount() {

    }

    public List<String> getDataSetList() {
		return dataSetList;
	}

	public void setDataSetList(List<String> dataSetList) {
		this.dataSetList = dataSetList;
	}

    /**
     * Returns delete and calls incrementDeleteCount when the soft-delete field's value equals the
     * configured deleted value by exact string comparison, so "Y" and "y" differ; every other
     * record calls incrementPutCount and gets getRowAction.
     */
    protected Param determineAndGetActionParam(Record record, Map<String, String> metaMap) {
        if (metaMap.containsKey(SOFT_DELETE_FIELD_NAME)) {
            Param softDeleteParam = record.getParam(metaMap.get(SOFT_DELETE_FIELD_NAME).toString());
            if (softDeleteParam != null && softDeleteParam.getValue() != null) {
                // A field with a null value is not a delete; if no deleted value is configured,
                // nothing matches and no record is a delete.
                boolean isDeleted = softDeleteParam.getValue().equals(metaMap.get(SOFT_DELETE_INACTIVE_VALUE));
                if (isDeleted) {
                    incrementDeleteCount();
                    return new Param("action", MWConstants.ACTIONTYPE.delete.name(), "String");
                }
            }
        }
        incrementPutCount();
        return new Param("action", getRowAction(), "String");
    }

    protected String getRowAction() {
    	return MWConstants.ACTIONTYPE.partialupdate.name();
    }
    
    @Override
    public void processAddDataSetToResultEvent(Result result, Dataset dataset) {
         
    }

    @Override
    public void processAddRecordToDataSetEvent(String objectName, Record record) {
        if (objResultMetaMap.containsKey(objectName)) {
            Map<String, String> metaMap = objResultMetaMap.get(objectName);
            recordCount++;
            Param actionParam = determineAndGetActionParam(record, metaMap);
            // The checksum is computed from the record's params before the _metadata child is
            // attached, so it covers only the original fields.
            addActionAndCheckSumToRecord(record, actionParam, "checksum", getRecordChecksum(record.getParams()),
                    "string");
            determineMaxDeltaContextValue(objectName, record, metaMap);
        }
    }

    /**
     * determines the maximum value of delta/last updated field
     * 
     * @param objectName
     * @param record
     * @param metaMap
     */
    protected void determineMaxDeltaContextValue(String objectName, Record record,
            Map<String, String> metaMap) {

    }

    @Override
    public void processDataSetCreateEvent(String datasetName) {
    	if(!StringUtils.isEmpty(datasetName))
        {
    		dataSetList.add(datasetName);
    		ObjectMetadata requestedObject = requestData.getAppMetadata().getObjectMetadata(datasetName);
    		if(requestedObject != null)
    		{
    			Map<String, String> metaMap = new HashMap<String, String>();
                if (requestedObject.getSoftDeleteFieldObj() != null) {
                    SoftDeleteFieldObject softDeletObj = requestedObject.getSoftDeleteFieldObj();
                    metaMap.put(SOFT_DELETE_FIELD_NAME, softDeletObj.getSoftDeleteFieldName());
                    if (softDeletObj.getDeletedValue() != null) {
                        metaMap.put(SOFT_DELETE_INACTIVE_VALUE, softDeletObj.getDeletedValue());
                    }
                }
                addRequiredFieldsToMetadata(datasetName, metaMap, requestedObject);
                // An object with neither soft-delete nor subclass settings is not registered, so
                // its records pass through unchanged.
                if(metaMap.size() > 0)
                {
                	objResultMetaMap.put(datasetName, metaMap);
                }
    		}
        }
    }

    /**
     * stores required information for each dataset inside the map metaMap
     * @param datasetName
     * @param metaMap
     * @param requestedObject
     */
    protected void addRequiredFieldsToMetadata(String datasetName, Map<String, String> metaMap,
                ObjectMetadata requestedObject) {

    }

    /**
     * Sorting params by name in a TreeMap means field order does not change the digest: with a=1
     * and b=2 in either order, the digested text is {a=1, b=2}. A repeated name keeps its last
     * value, and a null list gives an empty checksum.
     */
    private static String getRecordChecksum(ArrayList<Param> paramList) {
        if (paramList == null)
            return "";

        Map<String, String> treeMap = new TreeMap<String, String>();

        for (Param param : paramList) {
            treeMap.put(param.getName(), param.getValue());
        }

        return DigestUtil.digest(treeMap.toString());
    }

    /**
     * Puts the checksum and, when present, the action into a child record with ID _metadata and
     * attaches that child to the record.
     */
    protected void addActionAndCheckSumToRecord(Record record, Param actionParam, String paramName, String paramValue, String paramType) {
        Param checkSumParam = new Param(paramName, paramValue, paramType);
        Record metaDataAtRecordLevel = new Record();
        metaDataAtRecordLevel.setID("_metadata");
        metaDataAtRecordLevel.setParam(checkSumParam);
        if (actionParam != null) {
            metaDataAtRecordLevel.setParam(actionParam);
        }
        record.setRecord(metaDataAtRecordLevel);
    }

}
