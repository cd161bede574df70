package com.solvavo.middleware.objservices.runtime.response;

import com.solvavo.middleware.dataobject.Dataset;
import com.solvavo.middleware.dataobject.Record;
import com.solvavo.middleware.dataobject.Result;

/**
 * implement this interface to process each parsed record inside response of service. say in case of get,to process null rows or update each row with
 * additional information
 *
 */
public interface ResponseCallBackHandler {
	/**
	 * this method is called at the time of creating each 
	 * dataset to be added to result  
	 * @param datasetName
	 */
	void processDataSetCreateEvent(String datasetName);
	/**
	 * this method is called while adding each record to dataset
	 * @param objectName
	 * @param record
	 */
	void processAddRecordToDataSetEvent(String objectName, Record record);
	/**
	 * this method is called while adding dataset to result. implement this method to process result to add additional information
	 * @param result
	 * @param dataset
	 */
	void processAddDataSetToResultEvent(Result result, Dataset dataset);
}
