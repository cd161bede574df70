/*
 * Holds the shared constants: prefixes for dynamic in, not-in, contains and like keys; keys for
 * error payloads; response keys for record ids and counts; query parameter names; the JSON content
 * type; and request parameter names. Error keys and response keys are strings, while the status
 * values are plain integers. The class is final and has a private constructor, so it only holds
 * values and is never instantiated.
 */
package com.solvavo.middleware.appservices.common.constants;

public final class AfnConstants {

	/**
	 * The private constructor stops anyone from creating an instance of this constants holder.
	 */
	private AfnConstants() {
	}
	/**
	 * Dynamic "In" prepend key.
	 */
	public static final String DYNAMIC_IN_PREPEND_KEY = "dynamicinafnkey";
	/**
	 * Contains prepend key.
	 */
	public static final String CONTAINS_PREPEND_KEY = "containsafnkey";

	/**
	 * Dynamic Not-In prepend key.
	 */
	public static final String DYNAMIC_NOTIN_PREPEND_KEY = "dynamicnotinafnkey";

	/**
	 * Like prepend key.
	 */
	public static final String LIKE_PREPEND_KEY = "likeafnkey";

	/**
	 * Error Message Key.
	 */
	public static final String ERROR_MESSAGE = "errmsg";

	/**
	 * Error TimeStamp key.
	 */
	public static final String ERROR_TIME_STAMP = "timeStamp";

	/**
	 * Error Detailed Message key.
	 */
	public static final String ERROR_DETAILED_MESSAGE = "detailMessage";

	/**
	 * Error Request Id key.
	 */
	public static final String ERROR_REQUEST_ID = "requestToken";

	/**
	 * Response key for the records returned by a get. It is a different string from RESULTS_KEY
	 * below, so the two cannot be swapped.
	 */
	public static final String AFN_GET_RESULT_KEY = "records";


	/**
	 * No Error Status.
	 */
	public static final int NO_ERROR_STATUS = 0;

	/**
	 * HTTP Operation success.
	 */
	public static final int HTTP_STATUS_SUCCESS = 200;
	
	
	
	/**
	 * RESPONSE CONSTANTS
	 */
	public static final String CREATE_ID_KEY = "recordId";
	/**
	 * The update and delete id keys, and the record count keys, follow the camel-case style of
	 * CREATE_ID_KEY.
	 */
	public static final String UPDATE_ID_KEY = "updatedRecordId";
	public static final String DELETE_ID_KEY = "deletedRecordId";
	public static final String TOTAL_RECORDS_KEY = "totalRecords";
	public static final String UPDATED_RECORDS_KEY = "updatedRecords";
	public static final String DELETED_RECORDS_KEY = "deletedRecords" ;
	public static final String RESULTS_KEY = "results";
	
	
	
	/**
	 * OData constants
	 */
	public static final String ODATA_FILTER = "$filter";
	/**
	 * Each query parameter name includes its leading dollar sign, so a lookup by any of these keys
	 * must include that sign too.
	 */
	public static final String ODATA_SELECT = "$select";
	public static final String ODATA_QUERY = "$query";
	public static final String ODATA_LIMIT = "$limit";
	public static final String ODATA_SKIP = "$skip";
	public static final String ODATA_ORDER = "$orderby";
	public static final String ODATA_OFFSET = "$offset";
	public static final String ODATA_DISTINCT = "$distinct";
	public static final String ODATA_NEXTBATCH = "$nextBatch";
	public static final String ODATA_GROUP = "$group";
	public static final String ODATA_FIELDNAME = "$fieldname";
	public static final String ODATA_VALUE = "$value";
	public static final String ODATA_NAME = "$name";
	public static final String ODATA_COLUMN = "$column";
	
	/**
	 * Application json
	 */
	public static final String APPLICATION_JSON = "application/json";
	
	/**
	 * Parameter names
	 */
	public static final String JSON_DATA = "jsondata";
	/**
	 * Request parameter names are all lowercase, unlike the camel-case response keys above.
	 */
	public static final String REQUEST_DATA = "requestdata";
	public static final String QUERY_PARAMS = "queryparams";
}
