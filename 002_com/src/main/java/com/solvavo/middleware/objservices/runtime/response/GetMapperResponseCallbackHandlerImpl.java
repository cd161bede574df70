package com.solvavo.middleware.objservices.runtime.response;

import com.solvavo.middleware.common.MWConstants;
import com.solvavo.middleware.dataobject.Dataset;
import com.solvavo.middleware.dataobject.Param;
import com.solvavo.middleware.dataobject.Record;
import com.solvavo.middleware.dataobject.Result;
import com.solvavo.middleware.objservices.runtime.metadata.DeltaContextFieldObject;
import com.solvavo.middleware.objservices.runtime.metadata.ObjectMetadata;
import com.solvavo.middleware.request.parser.RequestData;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

import javax.xml.bind.DatatypeConverter;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * This class adds action parameter and checksum to each record.<br>
 * Only delete action is determined by soft delete setting, and all other
 * records are returned with update as action.<br>
 * It also counts the records and determines the maximum delta context value of the response.
 * 
 *
 */
public class GetMapperResponseCallbackHandlerImpl extends MapperResponseCallbackHandlerImpl {

    /**
     * for logging 
     */
    private static final Logger logger = Logger.getLogger(GetMapperResponseCallbackHandlerImpl.class);

    /**
     * Incremented for each record not marked as soft-deleted and reported as updatedRecords.
     */
    protected long putCount = 0;

    protected long deleteCount = 0;

    public GetMapperResponseCallbackHandlerImpl(RequestData requestData) {
          super(requestData);
    }
    
    
    /**
     * determines the maximum value of delta/last updated field
     * 
     * @param objectName
     * @param record
     * @param metaMap
     */
    @Override
    protected void determineMaxDeltaContextValue(String objectName, Record record,
    		Map<String, String> metaMap) {
    	// comparing the delta/last updated field value across all records 
         if (metaMap.containsKey(DELTA_CONTEXT_FIELD_NAME)) {                	 
              Param deltaContextParam = record.getParam(metaMap
                          .get(DELTA_CONTEXT_FIELD_NAME));
              if (deltaContextParam != null) {
            	  // consider maximum value of last updated field as delta context value
                  if (objectMaxDeltaValueMap.containsKey(objectName)) {
                      // A record whose delta field has no value counts as 0, so it can only raise
                      // the stored maximum if that maximum is negative.
                      Long currentRecordDeltaContextValue = 0L;
                      // current max value of last updated field
                      Long storedDeltaContextVal = objectMaxDeltaValueMap.get(objectName);
                      // last updated field value from current record
                      currentRecordDeltaContextValue = getDeltaContextValueAsLong(metaMap, deltaContextParam);
                      // if current value from the record is greater than previous max value , update max value
                      if (currentRecordDeltaContextValue > storedDeltaContextVal) {
                          objectMaxDeltaValueMap.put(objectName, currentRecordDeltaContextValue);
                      }
                  } else {
                      // store the value of last updated field of first record as max delta context value
                       objectMaxDeltaValueMap.put(objectName, getDeltaContextValueAsLong(metaMap, deltaContextParam));
                  }
              }
          }
    }
    
    /**
     * Rows that are not soft-deleted are sent as update instead of the base class's partialupdate.
     */
    @Override
    protected String getRowAction() {
    	return MWConstants.ACTIONTYPE.update.name();
    }
    
	/**
	 * With a timestamp format the value is parsed as a date, giving 0 on failure; without one, a
	 * non-numeric value is read as a date or ISO 8601 date-time, giving 0 on failure.
	 */
	private Long getDeltaContextValueAsLong(Map<String, String> metaMap, Param deltaContextParam) {
		Long deltactxtInLong = 0L;

		if(deltaContextParam.getObjectValue() != null)
		{
			if(metaMap.containsKey(DELTA_CONTEXT_TIMESTAMPFORMAT))
			{
				deltactxtInLong = getTimeInMilliseconds(deltaContextParam.getObjectValue(),metaMap.get(DELTA_CONTEXT_TIMESTAMPFORMAT));
			}
			else
			{
				try
				{
					deltactxtInLong = Long.parseLong(deltaContextParam.getValue());
				}
				catch (NumberFormatException e)
				{
					deltactxtInLong = getTimeInMilliseconds(deltaContextParam.getObjectValue(), null);
				}
			}
		}
	    return deltactxtInLong;
	}



    /**
     * adds the record counts and the processed delta context value to the result
     */
    @Override
    public void processAddDataSetToResultEvent(Result result, Dataset dataset) {
    	if (recordCount > 0) {
              Param recordsCountParam = new Param("recordCount",
                          String.valueOf(recordCount), "long");
              result.setParam(recordsCountParam);
          }
          if (putCount > 0) {
              Param updatedrecordsParam = new Param("updatedRecords",
                          String.valueOf(putCount), "long");
              result.setParam(updatedrecordsParam);
          }
          if (deleteCount > 0) {
              Param deletedParam = new Param("deletedRecords",
                          String.valueOf(deleteCount), "long");
              result.setParam(deletedParam);
          }
          String deltaValueDeterminer = null;
    	  String objectId = requestData.getObjectId();
          Map<String, String> metaMap =	objResultMetaMap.get(objectId);
          if (metaMap != null && metaMap.containsKey(DELTA_CONTEXT_FIELD_NAME)) {
              Object deltaValueFromRequest = requestData.getDeltaContextMap().get(objectId);
              if (objectMaxDeltaValueMap.containsKey(objectId)) {
            	  // check last record to confirm whether field with delta context field name contains long or string
            	  checkIfLastUpdatedFieldValueIsOfLongType(dataset,metaMap, (int)recordCount-1);
            	  // If the field holds neither a long nor has a format, the request value stays 0
            	  // and the records' maximum wins.
            	  long deltaValueFromRequestInLong = 0;
                  long finalDeltaValue = 0;
                  if (Boolean.valueOf(metaMap.get(IS_TIMESTAMP_VALUE_LONG))) {
                	  // getting the time in milliseconds of the delta context value from the request
                      deltaValueFromRequestInLong = (deltaValueFromRequest != null) ? getTimeInMilliseconds(Long.valueOf(Long.parseLong(deltaValueFromRequest.toString())),null) : 0;
                  } else if (metaMap.containsKey(DELTA_CONTEXT_TIMESTAMPFORMAT)) {
                	  // getting the time in milliseconds of the delta context value from the request
                      deltaValueFromRequestInLong = (deltaValueFromRequest != null) ? getTimeInMilliseconds(deltaValueFromRequest,metaMap.get(DELTA_CONTEXT_TIMESTAMPFORMAT)) : 0;
                  }
                  // compare delta context values of the request and max record and determine final delta context value
                  finalDeltaValue = objectMaxDeltaValueMap.get(objectId).longValue() > deltaValueFromRequestInLong ? objectMaxDeltaValueMap.get(objectId).longValue() : deltaValueFromRequestInLong;
                  deltaValueDeterminer = getDateFormatFromMilliseconds(finalDeltaValue,metaMap.get(DELTA_CONTEXT_TIMESTAMPFORMAT),Boolean.valueOf(metaMap.get(IS_TIMESTAMP_VALUE_LONG)));
              }
              else {
            	  // delta context value from the request
                  deltaValueDeterminer = (deltaValueFromRequest != null) ? deltaValueFromRequest.toString() : null;
              }
              Param deltaParam = new Param("processed_delta_context", deltaValueDeterminer, "string");
              result.setParam(deltaParam);
          }
    }
    
    /**
     * recursive call  to check if last updated field value has type as long or string
     * @param dataset
     * @param metaMap
     * @param recordCount
     */
	public static void checkIfLastUpdatedFieldValueIsOfLongType(Dataset dataset, Map<String, String> metaMap, int recordCount) {
		// Walks from the given index down to 0, one level of recursion per record; a very long run
		// of blank values may overflow the stack.
		if(recordCount >= 0)
		{
			Record record = dataset.getRecord(recordCount);
			// A null record ends the search without setting the flag.
			if(record != null)
			{
				Param param = record.getParam(metaMap.get(DELTA_CONTEXT_FIELD_NAME));
				if(param != null && param.getObjectValue() != null && !StringUtils.isBlank(param.getObjectValue().toString()))	
				{
					if((param.getObjectValue() instanceof Long) || (param.getObjectValue() instanceof Integer))
					{
						metaMap.put(IS_TIMESTAMP_VALUE_LONG, "true");
					}
					else
					{
						metaMap.put(IS_TIMESTAMP_VALUE_LONG, "false");

					}
					return;
				}
				recordCount = recordCount-1;
				checkIfLastUpdatedFieldValueIsOfLongType(dataset,metaMap,recordCount);
				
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
          if (requestedObject.getDeltaContextfieldObj() != null) {
              DeltaContextFieldObject deltaCtxtObj = requestedObject
                          .getDeltaContextfieldObj();
              metaMap.put(DELTA_CONTEXT_FIELD_NAME,
                          deltaCtxtObj.getDeltaContextFieldName());
              if (deltaCtxtObj.getTimeStampFieldFormat() != null) {
                  metaMap.put(DELTA_CONTEXT_TIMESTAMPFORMAT,
                              deltaCtxtObj.getTimeStampFieldFormat());
              }
          }
    }
    
    /**
     * converts milliseconds to datetime format
     * @param dateinMilliseconds
     * @param dateformat
     * @param isLongType
     * @return the milliseconds as text if isLongType, else datetime in specified format if it exists, else in ISO 8601 format
     */
    private String getDateFormatFromMilliseconds(long dateinMilliseconds, String dateformat, boolean isLongType) {
    	if(isLongType)
    	{
    		return Long.toString(dateinMilliseconds);
    	}
		if(StringUtils.isBlank(dateformat))
		{
              Date date = new Date(dateinMilliseconds);
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(date);
			return DatatypeConverter.printDateTime(calendar);

		}
		try
		{
			Date date = new Date(dateinMilliseconds);
			SimpleDateFormat simpledateFormat = new SimpleDateFormat(dateformat);
			return simpledateFormat.format(date);
		}
		catch (Exception e) {
			logger.debug("Error with invalid date format : "+dateformat);
		}
		return "";
	}

	protected void incrementDeleteCount() {
          deleteCount++;
    }

    protected void incrementPutCount() {
          putCount++;
    }
    
    /**
     * converts the delta context value into milliseconds and returns the same
     * 
     * @param deltaObj
     * @param dateFormat
     * @return time in milliseconds, or 0 if the value cannot be parsed
     */
    public static long getTimeInMilliseconds(Object deltaObj, String dateFormat)
   	{
   		try
   		{
   			if(deltaObj instanceof Date)
   			{
       			return ((Date) deltaObj).getTime();
   			}
   			else if(deltaObj instanceof Long || deltaObj instanceof Integer)
   			{
       			return ((Number) deltaObj).longValue();
   			}
   			else
   			{
   				if(StringUtils.isBlank(dateFormat))
   				{
   					Calendar cal = DatatypeConverter.parseDateTime(deltaObj.toString());
       				return cal.getTime().getTime();

   				}
   				else
   				{
   					SimpleDateFormat simpleDateFormat = new SimpleDateFormat(dateFormat);
   					return simpleDateFormat.parse(deltaObj.toString()).getTime();
   				}
   			}
   		}
   		catch (ParseException e) {
   			logger.error("Error while getting milliseconds from deltacontextparam",e);
   		} catch (IllegalArgumentException e) {
   			logger.error("Error while getting milliseconds from deltacontextparam",e);
   		}
   		// Unparseable input gives epoch 0, so it never raises the maximum above a valid value.
   		return new Date(0).getTime();
   	}
}
