/*
 * Holds shared string keys and status values for exchanging requests and responses: prefixes that
 * mark dynamic IN, NOT IN, contains and LIKE filter keys; response field names for status, error
 * details and returned records; keys for the ids and counts of created, updated and deleted
 * records; and OData-style query option names beginning with $. As interface fields, all of them
 * are implicitly public, static and final.
 */
package com.wellato.foundation.common.constants;

/**
 * Common Caller Constants for communication between Kony and Foundation adapter
 *
 */
public interface AfnConstants {

	String DYNAMIC_IN_PREPEND_KEY = "dynamicinafnkey";
	String CONTAINS_PREPEND_KEY = "containsafnkey";
	String DYNAMIC_NOTIN_PREPEND_KEY = "dynamicnotinafnkey";
	String LIKE_PREPEND_KEY = "likeafnkey";
	
	//Generic Response Constants
	String ERROR_CODE="opstatus";
	String ERROR_MESSAGE="errmsg";
	String ERROR_TIME_STAMP="timeStamp";
	String ERROR_DETAILED_MESSAGE="detailMessage";
	String ERROR_REQUEST_ID="requestToken";
	String HTTP_STATUS_CODE="httpStatusCode";
	String AFN_GET_RESULT_KEY = "records";
	
	int NO_ERROR_STATUS=0;
	int HTTP_STATUS_SUCCESS=200;
	
	//Service Specific Constants
	
	String CREATE_ID_KEY = "recordId";
	String UPDATE_ID_KEY = "updatedRecordId";
	String DELETE_ID_KEY = "deletedRecordId";
	String TOTAL_RECORDS_KEY = "totalRecords";
	String UPDATED_RECORDS_KEY = "updatedRecords";
	String DELETED_RECORDS_KEY = "deletedRecords";
	String RESULTS_KEY = "results";
	
	// OData Query Options
	String ODATA_FILTER="$filter";
	String ODATA_SELECT="$select";
	String ODATA_QUERY="$query";
	String ODATA_LIMIT="$limit";
	String ODATA_SKIP="$skip";
	String ODATA_ORDER="$orderby";
	String ODATA_OFFSET="$offset";
	String ODATA_DISTINCT="$distinct";
	String ODATA_NEXTBATCH="$nextBatch";
	
	String ODATA_GROUP="$group";
	String ODATA_FIELDNAME="$fieldname";
	String ODATA_VALUE="$value";
	String ODATA_NAME="$name";
	String ODATA_COLUMN="$column";

}
