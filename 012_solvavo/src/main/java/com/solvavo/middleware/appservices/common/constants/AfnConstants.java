/*
 * Holds shared string and integer constants: request key prefixes, error field names, query option
 * names that start with a dollar sign, result and count names, and paired HTTP and operation
 * status codes. The class only declares values, which other classes read statically;
 * AppServicesFilter, for instance, reads HTTP_STATUS_SUCCESS for its error responses.
 */
package com.solvavo.middleware.appservices.common.constants;

/**
 * Final with a private constructor, so it can be neither subclassed nor instantiated, and members
 * are reached only through the class name.
 */
public final class AfnConstants
{
	private AfnConstants()
	{
	}
	
	/**
	 * Each of the four prefix values ends in afnkey, so they share one suffix and differ only in
	 * their leading word.
	 */
	public static final String DYNAMIC_IN_PREPEND_KEY = "dynamicinafnkey";
	public static final String CONTAINS_PREPEND_KEY = "containsafnkey";
	public static final String DYNAMIC_NOTIN_PREPEND_KEY = "dynamicnotinafnkey";
	public static final String LIKE_PREPEND_KEY = "likeafnkey";

	/**
	 * ERROR_REQUEST_ID holds requestToken, so its value differs from what its constant name
	 * suggests; go by the string, not the name.
	 */
	public static final String ERROR_MESSAGE = "errmsg";
	public static final String ERROR_TIME_STAMP = "timeStamp";
	public static final String ERROR_DETAILED_MESSAGE = "detailMessage";
	public static final String ERROR_REQUEST_ID = "requestToken";
	
	//Get Constants
	public static final String AFN_GET_RESULT_KEY = "records";

	/**
	 * HTTP_STATUS_SUCCESS is the status AppServicesFilter sets even when it writes an error body,
	 * so errors there are told apart by the JSON content, not by this status.
	 */
	public static final int NO_ERROR_STATUS = 0;
	public static final int HTTP_STATUS_SUCCESS = 200;

	/**
	 * Create, update and delete each get a separate ID name here and a separate count name below,
	 * so the three outcomes are reported under distinct keys.
	 */
	public static final String CREATE_ID_KEY = "recordId";
	public static final String UPDATE_ID_KEY = "updatedRecordId";
	public static final String DELETE_ID_KEY = "deletedRecordId";
	public static final String TOTAL_RECORDS_KEY = "totalRecords";
	public static final String UPDATED_RECORDS_KEY = "updatedRecords";
	public static final String DELETED_RECORDS_KEY = "deletedRecords";
	public static final String RESULTS_KEY = "results";
	
	/**
	 * ODATA_SKIP and ODATA_OFFSET hold different strings, skip and offset, so a caller must pick
	 * the one the receiving side reads.
	 */
	public static final String ODATA_FILTER = "$filter";
	public static final String ODATA_SELECT = "$select";
	public static final String ODATA_QUERY = "$query";
	public static final String ODATA_LIMIT = "$limit";
	public static final String ODATA_SKIP = "$skip";
	public static final String ODATA_ORDER = "$orderby";
	public static final String ODATA_OFFSET = "$offset";
	public static final String ODATA_DISTINCT = "$distinct";
	public static final String ODATA_NEXTBATCH = "$nextBatch";
	public static final String ODATA_BATCHID = "$batchid";
	public static final String ODATA_BATCHSIZE = "$batchsize";
	public static final String ODATA_GROUP = "$group";
	public static final String ODATA_FIELDNAME = "$fieldname";
	public static final String ODATA_VALUE = "$value";
    public static final String ODATA_NAME = "$name";
    public static final String ODATA_COLUMN = "$column";


	public static final String APPLICATION_JSON = "application/json";
	public static final String JSON_DATA = "jsondata";
	public static final String BASE64_DATA = "data";
	public static final String REQUEST_DATA = "requestdata";
	public static final String QUERY_PARAMS = "queryparams";
	
	//Sync Constants
	public static final String DELTA_CONTEXT = "delta_context";
	public static final String PROCESSED_DELTA_CONTEXT = "processed_delta_context";
    public static final String METADATA_KEY = "metadata";
	/**
	 * Holds records, the same value as AFN_GET_RESULT_KEY, so both constants resolve to one key.
	 */
	public static final String CRUD_INPUTPAYLOAD_KEY = "records";
	public static final String OBJECT_INPUT_PAYLOAD_ATTRIBUTE = "object";
	public static final String FIELD_INPUT_PAYLOAD_ATTRIBUTE = "fields";
	public static final String ABORTONERROR_UPLOADPOLICY = "abortonError";

    public static final String ECHO = "echo";
    public static final String ECHO_POST = "echo_post";
    public static final String ECHO_PUT = "echo_put";
    public static final String ECHO_PATCH = "echo_patch";
    public static final String RECORD_METADATA_KEY = "_metadata";
    public static final String ACTION_KEY = "action";
    public static final String ROWID = "rowId";
    public static final String INTERMEDIATE_ERRORS = "intermediateErrors";

    public static final String SUCCESS_KEY = "success";
    public static final String FAILURE_KEY = "failure";
    public static final String FAILURE_COUNT_KEY = "failureCount";
    public static final String SUCCESS_COUNT_KEY = "successCount";
    public static final String PROCESS_COUNT_KEY = "processCount";
    public static final String RECORD_COUNT_KEY = "recordCount";
    public static final String TIMESTAMP_KEY = "timestamp";
    /**
     * Holds intermediateErrors, the same string as INTERMEDIATE_ERRORS above; either constant
     * yields the same value.
     */
    public static final String INTERMEDIATEERRORS ="intermediateErrors";
    public static final String UPLOAD_REQUEST_KEY ="upload";
    
    public static final String BATCH_ID_KEY ="batchId";
    

    /**
     * Partial success and complete bulk failure each pair an HTTP status with a six-digit
     * operation status, 206 with 500200 and 500 with 500201, so the last digit of the operation
     * status tells the two outcomes apart.
     */
    public static final int HTTP_STATUS_PARTIAL_SUCCESS = 206;
    public static final int OPSTATUS_PARTIAL_SUCCESS = 500200;
    public static final int HTTP_STATUS_BULK_RECORD_COMPLETE_FAILURE = 500;
    public static final int OPSTATUS_BULK_RECORD_COMPLETE_FAILURE = 500201;

    public static final String OBJECT_SERVICE_RESPONSE_OBJECT_NAME = "name";
    public static final String OBJECT_SERVICE_RESPONSE_OBJECTS_KEY = "objects";
    
    public static final String CHECKSUM = "checksum";
    
    public static final String DOWNLOADMODE_OFFLINE="offline";

}
