/*
 * Holds string codes for middleware error conditions, grouped by area: tenants, apps and service
 * definitions, files and folders, metrics, authentication, availability, data adapters, object
 * services and the upload cache. The class has no behaviour and cannot be instantiated. Each value
 * is a fixed string compared as it stands, and many values are not simply the constant's name in
 * lower case, so code that needs a code should refer to the constant rather than rebuild the
 * string from the name.
 */
package com.solvavo.middleware.common;

/**
 * Constants definition
 *
 */
public final class MWErrorConstants {
	/**
	 * Tenant and request-format codes; endings vary, for example TENANT_ALREADY_EXIST_ERROR is
	 * "tenant_already_exist" with no "_error" ending while SQL_ERROR is "sql_error".
	 */
	public static final String TENANT_ALREADY_EXIST_ERROR = "tenant_already_exist";
	public static final String SQL_ERROR = "sql_error";
	public static final String REQUIRED_PARAMS_NOT_FOUND_ERROR = "required_params_not_found";
	public static final String PAYLOAD_NOT_FOUND_ERROR ="payload_not_found_error";
	public static final String BAD_TENANT_REGISTER_URL_FORMAT_ERROR = "bad_tenant_register_url_format_error";
	public static final String TENANT_FOLDER_DELETE_ERROR = "tenant_folder_delete_error";
	public static final String TENANT_FOLDER_CREATE_ERROR = "tenant_folder_create_error";
	public static final String TENANT_CACHE_REFRESH_ERROR= "tenant_cache_refresh_error";
	public static final String TENANT_DB_CONNECTION_ERROR = "tenant_db_connection_error";
	public static final String BAD_SERVICE_URL_FORMAT = "bad_service_url_format";
	public static final String TENANT_INACTIVE = "tenant_inactive";
	public static final String TENANT_NOT_EXIST = "tenant_not_exist";
	public static final String TENANT_EXPIRED = "tenant_expired";
	/**
	 * Value is "tenant_load_failed", without the "_error" that the constant's name ends in.
	 */
	public static final String TENANT_LOAD_FAILED_ERROR = "tenant_load_failed";
	public static final String INVALID_TENANT_ACTION_URI_ERROR = "invalid_tenant_action_uri_error";
	public static final String APP_ID_SERVICE_ID_NOT_FOUND ="app_id_service_id_not_found";
	public static final String APP_XML_NOT_FOUND_ERROR="app_xml_not_found";
	public static final String APP_LOADING_ERROR="app_loadig_error";
	public static final String CREATE_APP_NOT_ALLOWED_FILE_FOUND_ERROR="create_app_not_allowed_file_found_error";
	public static final String UPDATE_APP_NOT_ALLOWED_FILE_EXT_ERROR = "update_app_not_allowed_file_ext_error";
	public static final String UPDATE_APP_NOT_ALLOWED_FILE_FOUND_ERROR = "update_app_not_allowed_file_found_error";
	public static final String DELETE_APP_FAILED_ERROR = "delete_app_failed_error";
	public static final String CACHE_INIT_FAILED_ERROR = "cache_init_failed_error";
	/**
	 * The value writes "multipart" as one word although the name splits it, so
	 * "not_multi_part_request_error" would not match.
	 */
	public static final String NOT_MULTI_PART_REQUEST_ERROR = "not_multipart_request_error";
	public static final  String MULTIPLE_FILES_FOUND_ERROR = "multiple_files_found_error";
	public static final String MULTI_FILE_EXT_DOTS_FOUND_ERROR = "multi_file_ext_dots_found_error";
	public static final String EMPTY_FILE_ERROR = "empty_file_error";
	public static final String FILE_NOT_FOUND_ERROR = "file_not_found_error";	
	public static final String FILE_UPLOAD_ERROR = "file_upload_error";
	public static final String IO_ERROR="io_error";
	/**
	 * Service definition codes, one per operation: add, update, load, delete and fetch-all.
	 */
	public static final String ERROR_ADDING_SERVICE_DEF = "error_adding_service_def";
	public static final String ERROR_UPDATING_SERVICE_DEF = "error_updating_service_def";
	public static final String ERROR_LOADING_SERVICE_DEF = "error_loading_service_def";
	public static final String ERROR_DELETING_SERVICE_DEF = "error_deleting_service_def";
	public static final String ERROR_FETCHING_ALL_SERVICE_DEF = "error_fetching_all_service_def";
	/**
	 * Lookup codes for apps and services by id, and by id with version; the two null-id codes
	 * follow.
	 */
	public static final String NO_APP_EXISTS_WITHID = "no_app_exists_withid";
	public static final String NO_SERVICE_EXISTS_WITHID = "no_service_exists_withid";
	public static final String NO_APP_EXISTS_WITHID_VERSION = "no_app_exists_withid_version";
	public static final String SERVICEID_IS_NULL = "serviceid_is_null";
	public static final String APPID_IS_NULL = "appid_is_null";
	public static final String ERROR_IN_SERVICE_DEF = "error_in_service_def";
	public static final String SERVICE_DEF_NOT_FOUND = "service_def_not_found";
	/**
	 * File and folder operation codes, paired by verb: add, delete, update, move and rename exist
	 * for both files and folders, followed by listing and loading codes.
	 */
	public static final String ERROR_ADDING_FILE = "error_adding_file";
	public static final String ERROR_DELETING_FILE = "error_deleting_file";
	public static final String ERROR_UPDATING_FILE = "error_updating_file";
	public static final String ERROR_MOVING_FILE = "error_moving_file";
	public static final String ERROR_RENAMING_FILE = "error_renaming_file";
	public static final String ERROR_ADDING_FOLDER = "error_adding_folder";
	public static final String ERROR_DELETING_FOLDER = "error_deleting_folder";
	public static final String ERROR_UPDATING_FOLDER = "error_updating_folder";
	public static final String ERROR_MOVING_FOLDER = "error_moving_folder";
	public static final String ERROR_RENAMING_FOLDER = "error_renaming_folder";
	public static final String ERROR_LISTING_FILES = "error_listing_files";
	public static final String ERROR_LISTING_FOLDERS = "error_listing_folders";
	public static final String ERROR_LISTING_FILES_FOLDERS = "error_listing_files_folders";
	public static final String ERROR_LOADING_FILE = "error_loading_file";
	
	//Metrics PROPERTIES
	public static final String METRICS_DATEPARSE_ERROR = "metrics_dateparse_error";
	/**
	 * Metrics codes; the two MBAAS codes after them sit in this group but carry no metrics prefix.
	 */
	public static final String METRICS_TS_ERROR = "metrics_ts_error";
	public static final String METRICS_TSPARSE_ERROR = "metrics_tsparse_error";
	public static final String METRICS_DATE_NULL_ERROR = "metrics_date_null_error";
	public static final String METRICS_NOTNULL_ERROR = "metrics_notnull_error";
	public static final String MBAAS_AUTHORIZATION_ERROR = "mbaas_authorization_error";
	public static final String MBAAS_TENANT_NULL_ERROR = "mbaas_tenant_null_error";
	public static final String METRICS_ERROR = "metrics_error";
	
	//OAuth PROPERTIES
	public static final String MISSING_AUTH_TOKEN_FOR_IDENTITY = "missing_x_kony_auth_token_for_idenity_params";
	/**
	 * Authentication and connector codes; MISSING_INSTANCE_URL, MISSING_ACCESS_TOKEN and
	 * MISSING_INSTANCE_URL_AND_ACCESS_TOKEN are separate codes, so the case where both values are
	 * missing has its own code rather than either of the first two.
	 */
	public static final String INVALID_IDENTITY_PROVIDER_TYPE = "invalid_identity_provider_type";
	public static final String ERROR_VALIDATING_AUTH_TOKEN = "error_validating_auth_token";
	public static final String MISSING_INSTANCE_URL = "missing_instance_url";
	public static final String MISSING_ACCESS_TOKEN = "missing_access_token";
	public static final String ERROR_ACCESSING_AUTH_TOKEN = "error_accessing_auth_token";
	public static final String INVALID_CONNECTOR_TYPE = "invalid_connector_type";
	public static final String MBAAS_GATEWAY_EXCEPTION = "mbaas_gateway_exception";
	public static final String MISSING_INSTANCE_URL_AND_ACCESS_TOKEN = "missing_instance_url_and_access_token";
	
	//AVAILABILITY PROPERTIES
	public static final String HEALTH_CHECK_FAILURE = "health_check_failure";
	/**
	 * Adapter type codes tell a wrong type apart from an empty one.
	 */
	public static final String ADAPTER_TYPE_ERROR = "adapter_type_error";
	public static final String EMPTY_ADAPTER_TYPE = "empty_adapter_type";
	public static final String ASYNC_WAIT_ERROR = "async_wait_error";
	
	
	//DataAdapter Properties
	public static final String INITIALIZE_OPERATOR_ERROR = "initialization_operator_error";
	/**
	 * Together with INITIALIZE_OPERATOR_ERROR above, whose value reads
	 * "initialization_operator_error", these give one operator code per create, read, update and
	 * delete.
	 */
	public static final String CREATE_OPERATOR_ERROR = "create_operator_error";
	public static final String READ_OPERATOR_ERROR = "read_operator_error";
	public static final String UPDATE_OPERATOR_ERROR = "update_operator_error";
	public static final String DELETE_OPERATOR_ERROR = "delete_operator_error";

	public static final String EMPTY_OPERAND = "empty_operand";
	public static final String MAPPING_EXCEPTION = "mapping_exception";
	/**
	 * Value adds an "_exception" ending that the name lacks.
	 */
	public static final String METADATA_NOT_FOUND = "metadata_not_found_exception";
	/**
	 * Value shortens "mapping" to "map".
	 */
	public static final String OBJECT_SOURCE_MAPPING_ERROR = "object_source_map_error";
	public static final String MAPPER_UTILITY_ERROR = "mapper_utility_error";
	
	public static final String DATAADAPTER_EXCEPTION = "dataadapter_excpetion";
	public static final String OBJECT_ID_NOT_FOUND = "object_id_not_found";
	public static final String NO_OBJECT_EXIST_WITH_ID = "no_object_exists_with_id";
	
	public static final String OPERATION_NOT_FOUND = "operation_not_found";
	public static final String OBJECTSERVICES_OPERATION_NOT_FOUND = "objectservices_operation_not_found";
	/**
	 * Its value "service_not_configured_operation" is a prefix of the value of
	 * SERVICE_NOT_CONFIGURED_FOR_OPERATION_WITH_ROWID, so a startsWith test on codes would match
	 * both.
	 */
	public static final String SERVICE_NOT_CONFIGURED_FOR_OPERATION= "service_not_configured_operation";
	
	
	/**
	 * Object service codes; none of the three values repeats its constant name, for example
	 * OBJECT_SERVICE_ID_NOT_FOUND is "object_service_not_found".
	 */
	public static final String OBJECT_SERVICE_ID_NOT_FOUND = "object_service_not_found";
	public static final String NO_OBJECT_SERVICE_EXISTS_WITHID = "object_service_not_exists";
	public static final String NO_OBJECT_SERVICE_EXISTS_WITHID_VERSION = "object_service_not_exists_given_id";
	/**
	 * Value is "invalid_url", without the split that the name has.
	 */
	public static final String IN_VALID_URL = "invalid_url";

	/**
	 * Value "not_implemented" shares no word with the constant name.
	 */
	public static final String UNSUPPORTED_IMPLEMENTATION = "not_implemented";
	public static final String ADD_PROPS_FAILED = "adding_props_failed";
	public static final String APP_REGISTRY_DOESNT_EXIST = "app_registry_doesnt_exist";
	

	/**
	 * Error Code for Object Service
	 */
	public static final String CLIENT_ROW_ENTITY_ABORTON_ERROR_MSG = "client_row_entity_abortonerorr_msg";
	/**
	 * Continue-on-error codes; both values end in "continueonerror_msg" and drop the rest of the
	 * name, such as CREATEFAILEED or FAILURE.
	 */
	public static final String CLIENT_ROW_ENTITY_CONTINUE_ON_ERROR_CREATEFAILEED_MSG = "client_row_entity_continueonerror_msg";
	public static final String RELATED_ENTITY_CONTINUE_ON_ERROR_FAILURE_MSG = "related_entity_continueonerror_msg";
	public static final String GET_RETURN_EMPTY_AFTER_SUCCESSFUL_CREATE_OR_UPDATE = "get_returned_empty_after_successful_create_or_update";
	public static final String NO_DOWNLOD_MODE_SATISFYING_OBJECT_FOUND = "no_download_mode_satisfying_object_found";
	/**
	 * The only value in the class with upper-case letters, "withRowId"; String.equals is
	 * case-sensitive, so a lowercased copy of this code will not equal it.
	 */
	public static final String SERVICE_NOT_CONFIGURED_FOR_OPERATION_WITH_ROWID= "service_not_configured_operation_withRowId";
	public static final String NO_OBJECT_FOUND_IN_RESPONSE = "no_object_found_in_response";
	public static final String INVALID_BATCHSIZE_IN_URL = "invalid_batchsize_in_url";
	/**
	 * Value is "method_not_supported_for_service", longer than the name.
	 */
	public static final String METHOD_NOT_SUPPORTED = "method_not_supported_for_service";
	/**
	 * Value "error_occurred_while_processing_record" shares little with the name.
	 */
	public static final String BULK_RECORD_PROCESSING_ERROR = "error_occurred_while_processing_record";
	public static final String ERROR_SCENARIO_WITHOUT_ERROR_MSG_WITH_NONZERO_OPSTATUS= "error_scenario_without_error_msg_with_nonzero_opstatus";
	/**
	 * Value is "invalid_timestamp", without "filter".
	 */
	public static final String INVALID_TIMESTAMP_FILTER = "invalid_timestamp";
	
	// Upload cache
	public static final String UPLOAD_CACHE_REQUEST_REMOVED_AFTER_CACHE = "upload_cache_request_removed_after_cache";
	/**
	 * Upload cache codes; each value shares the "upload_cache_" prefix with its name.
	 */
	public static final String UPLOAD_CACHE_REQUEST_IN_PROGRESS = "upload_cache_request_in_progress";
	public static final String UPLOAD_CACHE_EXCEPTION_WHILE_OPERATING_ON_CACHE = "upload_cache_exception_while_operating_on_cache";
	public static final String UPLOAD_CACHE_NO_REQUEST_HASH_FOUND = "upload_cache_no_request_has_found";
	


	/**
	 * Private and empty, so the class only serves its constants.
	 */
	private MWErrorConstants() {
	}
}
