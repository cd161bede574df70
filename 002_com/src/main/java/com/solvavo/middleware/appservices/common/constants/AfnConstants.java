/*
 * Shared string keys and integer codes for request and response payloads: error fields, record and
 * count keys, dollar-prefixed query options, content-type and payload names, and HTTP and status
 * codes. Callers use these constants as map keys and query parameter names, so renaming a value
 * changes the text written to and read from those payloads. String keys compare case-sensitively,
 * so the mixed casing here, such as errmsg next to timeStamp, must be matched exactly.
 */
package com.solvavo.middleware.appservices.common.constants;

/**
 * The class is final and its only constructor is private, so it is never instantiated or extended
 * and members are read through the class name.
 */
public final class AfnConstants {

	public static final String DYNAMIC_IN_PREPEND_KEY = "dynamicinafnkey";

	public static final String CONTAINS_PREPEND_KEY = "containsafnkey";

	public static final String DYNAMIC_NOTIN_PREPEND_KEY = "dynamicnotinafnkey";

	public static final String LIKE_PREPEND_KEY = "likeafnkey";

	/**
	 * The four error keys name the fields of an error payload; use these constants rather than
	 * retyped text, since each value has its own casing.
	 */
	public static final String ERROR_MESSAGE = "errmsg";

	public static final String ERROR_TIME_STAMP = "timeStamp";

	public static final String ERROR_DETAILED_MESSAGE = "detailMessage";

	public static final String ERROR_REQUEST_ID = "requestToken";

	/**
	 * Holds the same text, records, as CRUD_INPUTPAYLOAD_KEY, so editing one value leaves the
	 * other unchanged.
	 */
	public static final String AFN_GET_RESULT_KEY = "records";

	/**
	 * A zero status value, kept apart from the HTTP success code 200 below, so a check must use
	 * the constant that matches the field it reads.
	 */
	public static final int NO_ERROR_STATUS = 0;

	public static final int HTTP_STATUS_SUCCESS = 200;

	public static final String CREATE_ID_KEY = "recordId";

	public static final String UPDATE_ID_KEY = "updatedRecordId";

	public static final String DELETE_ID_KEY = "deletedRecordId";

	public static final String TOTAL_RECORDS_KEY = "totalRecords";

	public static final String UPDATED_RECORDS_KEY = "updatedRecords";;

	public static final String DELETED_RECORDS_KEY = "deletedRecords";;

	public static final String RESULTS_KEY = "results";

	// Constants added for odata.

	public static final String ODATA_METADATA = "$metadata";

	/**
	 * These keys follow the OData system query option style, for example $filter and $orderby, so
	 * they sit in the same query string as ordinary field names without clashing.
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

	public static final String DELTA_CONTEXT = "delta_context";

	public static final String PROCESSED_DELTA_CONTEXT = "processed_delta_context";

	public static final String METADATA_KEY = "metadata";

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

	// Consolidated response payload constants :

	public static final String SUCCESS_KEY = "success";

	public static final String FAILURE_KEY = "failure";

	public static final String FAILURE_COUNT_KEY = "failureCount";

	public static final String SUCCESS_COUNT_KEY = "successCount";

	public static final String PROCESS_COUNT_KEY = "processCount";

	public static final String RECORD_COUNT_KEY = "recordCount";

	public static final String TIMESTAMP_KEY = "timestamp";

	/**
	 * Same text as INTERMEDIATE_ERRORS, so both constants read and write the same
	 * intermediateErrors entry.
	 */
	public static final String INTERMEDIATEERRORS = "intermediateErrors";

	public static final String UPLOAD_REQUEST_KEY = "upload";

	public static final String BATCH_ID_KEY = "batchId";

	/**
	 * 206 is the standard HTTP Partial Content status, used here for a request where only some
	 * records succeeded.
	 */
	public static final int HTTP_STATUS_PARTIAL_SUCCESS = 206;

	public static final int OPSTATUS_PARTIAL_SUCCESS = 500013;
	
	public static final int HTTP_STATUS_BULK_RECORD_COMPLETE_FAILURE = 500014;
	
	public static final int OPSTATUS_BULK_RECORD_COMPLETE_FAILURE = 500015;

	public static final String OBJECT_SERVICE_RESPONSE_OBJECT_NAME = "name";

	public static final String OBJECT_SERVICE_RESPONSE_OBJECTS_KEY = "objects";

	public static final String CHECKSUM = "checksum";

	private AfnConstants() {}

}
