/*
 * Defines the middleware error codes as lowercase, underscore-separated string constants in a
 * class that cannot be instantiated. The codes are grouped loosely by area: tenants, apps and
 * service definitions, file and folder handling, metrics, auth tokens, data adapters and object
 * services, bulk records, the upload cache, and request and response processors. When a code is
 * passed to MWProperties.getErrorMessage, it is used as a key into the error message properties,
 * so the value must match there, not the constant name.
 */
package com.solvavo.middleware.common;

/**
 * Middleware Error Constants
 */
public final class MWErrorConstants {

	/**
	 * The constructor is private, so the class serves only as a holder of constants.
	 */
	private MWErrorConstants() {
	}

	/**
	 * Values are compared as exact strings when used as property keys. If a value changes, it no
	 * longer finds its message, even though the constant name stays the same.
	 */
	public final static String TENANT_ALREADY_EXIST_ERROR = "tenant_already_exist";

	public final static String SQL_ERROR = "sql_error";

	public final static String REQUIRED_PARAMS_NOT_FOUND_ERROR = "required_params_not_found";

	public final static String PAYLOAD_NOT_FOUND_ERROR = "payload_not_found_error";

	public final static String BAD_TENANT_REGISTER_URL_FORMAT_ERROR = "bad_tenant_register_url_format_error";

	public final static String TENANT_FOLDER_DELETE_ERROR = "tenant_folder_delete_error";

	public final static String TENANT_FOLDER_CREATE_ERROR = "tenant_folder_create_error";

	public final static String TENANT_CACHE_REFRESH_ERROR = "tenant_cache_refresh_error";

	public final static String TENANT_DB_CONNECTION_ERROR = "tenant_db_connection_error";

	public final static String BAD_SERVICE_URL_FORMAT = "bad_service_url_format";

	public final static String TENANT_INACTIVE = "tenant_inactive";

	public final static String TENANT_NOT_EXIST = "tenant_not_exist";

	public final static String TENANT_EXPIRED = "tenant_expired";

	public final static String TENANT_LOAD_FAILED_ERROR = "tenant_load_failed";

	public final static String INVALID_TENANT_ACTION_URI_ERROR = "invalid_tenant_action_uri_error";
	
	public final static String APP_ID_SERVICE_ID_NOT_FOUND = "app_id_service_id_not_found";

	public final static String APP_XML_NOT_FOUND_ERROR = "app_xml_not_found";

	/**
	 * Searches in logs or message files must use the value exactly as written, app_loadig_error,
	 * and not a form derived from the constant name.
	 */
	public final static String APP_LOADING_ERROR = "app_loadig_error";

	public final static String CREATE_APP_NOT_ALLOWED_FILE_FOUND_ERROR = "create_app_not_allowed_file_found_error";

	public final static String UPDATE_APP_NOT_ALLOWED_FILE_EXT_ERROR = "update_app_not_allowed_file_ext_error";

	public final static String UPDATE_APP_NOT_ALLOWED_FILE_FOUND_ERROR = "update_app_not_allowed_file_found_error";

	public final static String DELETE_APP_FAILED_ERROR = "delete_app_failed_error";

	/**
	 * The tenant, app and file codes in this block map one-to-one to their names in lowercase.
	 * Later constants do not all follow that pattern.
	 */
	public final static String CACHE_INIT_FAILED_ERROR = "cache_init_failed_error";

	public final static String NOT_MULTI_PART_REQUEST_ERROR = "not_multipart_request_error";

	public final static String MULTIPLE_FILES_FOUND_ERROR = "multiple_files_found_error";

	public final static String MULTI_FILE_EXT_DOTS_FOUND_ERROR = "multi_file_ext_dots_found_error";

	public final static String EMPTY_FILE_ERROR = "empty_file_error";

	public final static String FILE_NOT_FOUND_ERROR = "file_not_found_error";

	public final static String FILE_UPLOAD_ERROR = "file_upload_error";

	public final static String IO_ERROR = "io_error";

	public final static String ERROR_ADDING_SERVICE_DEF = "error_adding_service_def";

	public final static String ERROR_UPDATING_SERVICE_DEF = "error_updating_service_def";

	public final static String ERROR_LOADING_SERVICE_DEF = "error_loading_service_def";

	public final static String ERROR_DELETING_SERVICE_DEF = "error_deleting_service_def";

	public final static String ERROR_FETCHING_ALL_SERVICE_DEF = "error_fetching_all_service_def";

	public final static String NO_APP_EXISTS_WITHID = "no_app_exists_withid";

	public final static String NO_SERVICE_EXISTS_WITHID = "no_service_exists_withid";

	public final static String NO_APP_EXISTS_WITHID_VERSION = "no_app_exists_withid_version";

	public final static String SERVICEID_IS_NULL = "serviceid_is_null";

	public final static String APPID_IS_NULL = "appid_is_null";

	public final static String ERROR_IN_SERVICE_DEF = "error_in_service_def";

	public final static String SERVICE_DEF_NOT_FOUND = "service_def_not_found";

	public final static String ERROR_ADDING_FILE = "error_adding_file";

	public final static String ERROR_DELETING_FILE = "error_deleting_file";

	public final static String ERROR_UPDATING_FILE = "error_updating_file";

	public final static String ERROR_MOVING_FILE = "error_moving_file";

	public final static String ERROR_RENAMING_FILE = "error_renaming_file";

	public final static String ERROR_ADDING_FOLDER = "error_adding_folder";

	public final static String ERROR_DELETING_FOLDER = "error_deleting_folder";

	public final static String ERROR_UPDATING_FOLDER = "error_updating_folder";

	public final static String ERROR_MOVING_FOLDER = "error_moving_folder";

	public final static String ERROR_RENAMING_FOLDER = "error_renaming_folder";

	public final static String ERROR_LISTING_FILES = "error_listing_files";

	public final static String ERROR_LISTING_FOLDERS = "error_listing_folders";

	public final static String ERROR_LISTING_FILES_FOLDERS = "error_listing_files_folders";

	public final static String ERROR_LOADING_FILE = "error_loading_file";

	public final static String METRICS_DATEPARSE_ERROR = "metrics_dateparse_error";

	public final static String METRICS_TS_ERROR = "metrics_ts_error";

	public final static String METRICS_TSPARSE_ERROR = "metrics_tsparse_error";

	public final static String METRICS_DATE_NULL_ERROR = "metrics_date_null_error";

	public final static String METRICS_NOTNULL_ERROR = "metrics_notnull_error";

	public final static String MBAAS_AUTHORIZATION_ERROR = "mbaas_authorization_error";

	public final static String MBAAS_TENANT_NULL_ERROR = "mbaas_tenant_null_error";

	public final static String METRICS_ERROR = "metrics_error";

	/**
	 * The value is longer than the constant name and is spelled differently from it. A lookup must
	 * use missing_x_kony_auth_token_for_idenity_params exactly as written.
	 */
	public final static String MISSING_AUTH_TOKEN_FOR_IDENTITY = "missing_x_kony_auth_token_for_idenity_params";

	public final static String INVALID_IDENTITY_PROVIDER_TYPE = "invalid_identity_provider_type";

	public final static String ERROR_VALIDATING_AUTH_TOKEN = "error_validating_auth_token";

	public final static String MISSING_INSTANCE_URL = "missing_instance_url";

	public final static String MISSING_ACCESS_TOKEN = "missing_access_token";

	public final static String ERROR_ACCESSING_AUTH_TOKEN = "error_accessing_auth_token";

	public final static String INVALID_CONNECTOR_TYPE = "invalid_connector_type";

	public final static String MBAAS_GATEWAY_EXCEPTION = "mbaas_gateway_exception";

	public final static String MISSING_INSTANCE_URL_AND_ACCESS_TOKEN = "missing_instance_url_and_access_token";

	public final static String HEALTH_CHECK_FAILURE = "health_check_failure";
	
	public final static String ADAPTER_TYPE_ERROR = "adapter_type_error";
	
	public final static String EMPTY_ADAPTER_TYPE = "empty_adapter_type";
	
	public final static String ASYNC_WAIT_ERROR = "async_wait_error";
	
	/**
	 * The value begins with initialization, not initialize. The other operator codes below keep
	 * the create, read, update and delete verbs of their names.
	 */
	public final static String INITIALIZE_OPERATOR_ERROR="initialization_operator_error";

	public final static String CREATE_OPERATOR_ERROR="create_operator_error";
	
	public final static String READ_OPERATOR_ERROR="read_operator_error";
	
	public final static String UPDATE_OPERATOR_ERROR="update_operator_error";
	
	public final static String DELETE_OPERATOR_ERROR="delete_operator_error";
	
	public final static String EMPTY_OPERAND="empty_operand";
	
	public final static String MAPPING_EXCEPTION = "mapping_exception";
	
	/**
	 * The value ends in _exception, which the constant name does not show. Search for
	 * metadata_not_found_exception.
	 */
	public final static String METADATA_NOT_FOUND = "metadata_not_found_exception";
	
	public final static String OBJECT_SOURCE_MAPPING_ERROR="object_source_map_error";
	
	public final static String MAPPER_UTILITY_ERROR = "mapper_utility_error";
	
	/**
	 * The value is dataadapter_excpetion exactly as written. Any message key matching it must use
	 * the same spelling.
	 */
	public final static String DATAADAPTER_EXCEPTION = "dataadapter_excpetion";
		
	public final static String OBJECT_ID_NOT_FOUND = "object_id_not_found";

	public final static String NO_OBJECT_EXIST_WITH_ID = "no_object_exists_with_id";
	
	public final static String OPERATION_NOT_FOUND = "operation_not_found";
		
	public final static String OBJECTSERVICES_OPERATION_NOT_FOUND = "objectservices_operation_not_found";
	
	/**
	 * The value drops the word "for" that the constant name contains:
	 * service_not_configured_operation.
	 */
	public final static String SERVICE_NOT_CONFIGURED_FOR_OPERATION = "service_not_configured_operation";
	
	/**
	 * This constant and the two after it share the object_service_ prefix in their values,
	 * although their names order the words differently. For example,
	 * NO_OBJECT_SERVICE_EXISTS_WITHID_VERSION maps to object_service_not_exists_given_id.
	 */
	public final static String OBJECT_SERVICE_ID_NOT_FOUND = "object_service_not_found";

	public final static String NO_OBJECT_SERVICE_EXISTS_WITHID = "object_service_not_exists";

	public final static String NO_OBJECT_SERVICE_EXISTS_WITHID_VERSION = "object_service_not_exists_given_id";

	/**
	 * The name splits "invalid" into two words, but the value is the single word invalid_url.
	 */
	public final static String IN_VALID_URL = "invalid_url";

	/**
	 * The value, not_implemented, shares no words with the constant name.
	 */
	public final static String UNSUPPORTED_IMPLEMENTATION = "not_implemented";

	public final static String ADD_PROPS_FAILED = "adding_props_failed";

	public final static String APP_REGISTRY_DOESNT_EXIST = "app_registry_doesnt_exist";
	
	public final static String CLIENT_ROW_ENTITY_ABORTON_ERROR_MSG = "client_row_entity_abortonerorr_msg";
	
	/**
	 * The value, client_row_entity_continueonerror_msg, omits the create-failed part of the
	 * constant name.
	 */
	public final static String CLIENT_ROW_ENTITY_CONTINUE_ON_ERROR_CREATEFAILEED_MSG = "client_row_entity_continueonerror_msg";
	
	public final static String RELATED_ENTITY_CONTINUE_ON_ERROR_FAILURE_MSG ="related_entity_continueonerror_msg";
	
	public final static String GET_RETURN_EMPTY_AFTER_SUCCESSFUL_CREATE_OR_UPDATE = "get_returned_empty_after_successful_create_or_update";
	
	public final static String NO_DOWNLOD_MODE_SATISFYING_OBJECT_FOUND = "no_download_mode_satisfying_object_found";
	
	/**
	 * The only value here with upper-case letters (withRowId). Property keys are case-sensitive,
	 * so the capitals must be kept.
	 */
	public final static String SERVICE_NOT_CONFIGURED_FOR_OPERATION_WITH_ROWID = "service_not_configured_operation_withRowId";
	
	public final static String NO_OBJECT_FOUND_IN_RESPONSE = "no_object_found_in_response";
	
	public final static String INVALID_BATCHSIZE_IN_URL = "invalid_batchsize_in_url";
	
	/**
	 * The value adds _for_service, which the constant name does not have.
	 */
	public final static String METHOD_NOT_SUPPORTED = "method_not_supported_for_service";	
	
	/**
	 * The value, error_occurred_while_processing_record, is worded differently from its name.
	 */
	public final static String BULK_RECORD_PROCESSING_ERROR = "error_occurred_while_processing_record";
	
	public final static String ERROR_SCENARIO_WITHOUT_ERROR_MSG_WITH_NONZERO_OPSTATUS = "error_scenario_without_error_msg_with_nonzero_opstatus";
	
	public final static String INVALID_TIMESTAMP_FILTER = "invalid_timestamp";
	
	public final static String UPLOAD_CACHE_REQUEST_REMOVED_AFTER_CACHE = "upload_cache_request_removed_after_cache";
	
	public final static String UPLOAD_CACHE_REQUEST_IN_PROGRESS = "upload_cache_request_in_progress";
	
	public final static String UPLOAD_CACHE_EXCEPTION_WHILE_OPERATING_ON_CACHE = "upload_cache_exception_while_operating_on_cache";
	
	/**
	 * The value reads request_has_found, not request_hash_found, and must be matched as written.
	 */
	public final static String UPLOAD_CACHE_NO_REQUEST_HASH_FOUND = "upload_cache_no_request_has_found";
	
	public final static String CLASS_LOADER_NOT_FOUND = "class_loader_not_found";
	
	/**
	 * The request processor code uses the word preprocessor in its value, and the response
	 * processor code on the next constant uses postprocessor.
	 */
	public final static String REQUEST_PROCESSOR_EXECUTION_FAILED = "preprocessor_execution_failed";
	
	public final static String RESPONSE_PROCESSOR_EXECUTION_FAILED = "postprocessor_execution_failed";
	
	public final static String CUSTOM_CONFLICT_NOT_VALID = "customconflict_not_valid";

	public final static String CUSTOM_CODE_NOT_SUPPORTED = "customcode_not_supported";
	
	
}
