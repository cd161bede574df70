/*
 * Defines the string error codes shared across the middleware, grouped by area: tenant setup and
 * lookup, app upload and loading, service definitions with their files and folders, metrics,
 * authorization and identity, connectors, health checks, and adapter operators. Interface fields
 * are implicitly public, static and final, so each code is a compile-time constant that any class
 * can read or get by implementing the interface. Every value is a lowercase, underscore-separated
 * string, and that string is what callers compare or report, not the constant name.
 */
package com.solvavo.middleware.common;

public interface MWErrorConstants {
	// Tenant specific error constants
	String TENANT_ALREADY_EXIST_ERROR = "tenant_already_exist";
	String SQL_ERROR = "sql_error";
	String REQUIRED_PARAMS_NOT_FOUND_ERROR = "required_params_not_found";
	/**
	 * Values do not always mirror their constant names: the payload and register-URL codes carry
	 * an extra error suffix, so match on the value, not on the name.
	 */
	String PAYLOAD_NOT_FOUND_ERROR = "payload_not_found_error";
	String BAD_TENANT_REGISTER_URL_FORMAT_ERROR = "bad_tenant_register_url_format_error";
	String TENANT_FOLDER_DELETE_ERROR = "tenant_folder_delete_error";
	String TENANT_FOLDER_CREATE_ERROR = "tenant_folder_create_error";
	String TENANT_CACHE_REFRESH_ERROR = "tenant_cache_refresh_error";
	String TENANT_DB_CONNECTION_ERROR = "tenant_db_connection_error";
	String BAD_SERVICE_URL_FORMAT = "bad_service_url_format";
	String TENANT_INACTIVE = "tenant_inactive";
	String TENANT_NOT_EXIST = "tenant_not_exist";
	String TENANT_EXPIRED = "tenant_expired";
	String TENANT_LOAD_FAILED_ERROR = "tenant_load_failed";
	String INVALID_TENANT_ACTION_URI_ERROR = "invalid_tenant_action_uri_error";

	/**
	 * App lifecycle and upload codes. The upload rejections cover non-multipart requests, more
	 * than one file, names with several dots, empty files, and disallowed extensions or contents.
	 */
	String APP_ID_NOT_FOUND = "app_id_not_found";
	String APP_XML_NOT_FOUND_ERROR = "app_xml_not_found";
	String APP_LOADING_ERROR = "app_loadig_error";
	String CREATE_APP_NOT_ALLOWED_FILE_FOUND_ERROR = "create_app_not_allowed_file_found_error";
	String UPDATE_APP_NOT_ALLOWED_FILE_EXT_ERROR = "update_app_not_allowed_file_ext_error";
	String UPDATE_APP_NOT_ALLOWED_FILE_FOUND_ERROR = "update_app_not_allowed_file_found_error";
	String DELETE_APP_FAILED_ERROR = "delete_app_failed_error";
	String CACHE_INIT_FAILED_ERROR = "cache_init_failed_error";
	String NOT_MULTI_PART_REQUEST_ERROR = "not_multipart_request_error";
	String MULTIPLE_FILES_FOUND_ERROR = "multiple_files_found_error";
	String MULTI_FILE_EXT_DOTS_FOUND_ERROR = "multi_file_ext_dots_found_error";
	String EMPTY_FILE_ERROR = "empty_file_error";
	String FILE_NOT_FOUND_ERROR = "file_not_found_error";
	String FILE_UPLOAD_ERROR = "file_upload_error";
	String IO_ERROR = "io_error";

	/**
	 * Service definition add, update, load, delete and fetch-all codes, followed by null-id and
	 * not-found codes and per-operation codes for files and folders.
	 */
	String ERROR_ADDING_SERVICE_DEF = "error_adding_service_def";
	String ERROR_UPDATING_SERVICE_DEF = "error_updating_service_def";
	String ERROR_LOADING_SERVICE_DEF = "error_loading_service_def";
	String ERROR_DELETING_SERVICE_DEF = "error_deleting_service_def";
	String ERROR_FETCHING_ALL_SERVICE_DEF = "error_fetching_all_service_def";
	String NO_SERVICE_EXISTS_WITHID = "no_service_exists_withid";
	String NO_APP_EXISTS_WITHID = "no_app_exists_withid";
	String SERVICEID_IS_NULL = "serviceid_is_null";
	String APPID_IS_NULL = "appid_is_null";
	String ERROR_IN_SERVICE_DEF = "error_in_service_def";
	String SERVICE_DEF_NOT_FOUND = "service_def_not_found";
	String ERROR_ADDING_FILE = "error_adding_file";
	String ERROR_DELETING_FILE = "error_deleting_file";
	String ERROR_UPDATING_FILE = "error_updating_file";
	String ERROR_MOVING_FILE = "error_moving_file";
	String ERROR_RENAMING_FILE = "error_renaming_file";
	String ERROR_ADDING_FOLDER = "error_adding_folder";
	String ERROR_DELETING_FOLDER = "error_deleting_folder";
	String ERROR_UPDATING_FOLDER = "error_updating_folder";
	String ERROR_MOVING_FOLDER = "error_moving_folder";
	String ERROR_RENAMING_FOLDER = "error_renaming_folder";
	String ERROR_LISTING_FILES = "error_listing_files";
	String ERROR_LISTING_FOLDERS = "error_listing_folders";
	String ERROR_LISTING_FILES_FOLDERS = "error_listing_files_folders";
	String ERROR_LOADING_FILE = "error_loading_file";
	/**
	 * The metrics codes keep date parsing, timestamp handling, timestamp parsing and null checks
	 * apart, so a caller can tell which input step failed.
	 */
	String METRICS_DATEPARSE_ERROR = "metrics_dateparse_error";
	String METRICS_TS_ERROR = "metrics_ts_error";
	String METRICS_TSPARSE_ERROR = "metrics_tsparse_error";
	String METRICS_DATE_NULL_ERROR = "metrics_date_null_error";
	String METRICS_NOTNULL_ERROR = "metrics_notnull_error";
	/**
	 * Codes for MBaaS authorization and for a missing tenant when running under MBaaS.
	 */
	String MBAAS_AUTHORIZATION_ERROR = "mbaas_authorization_error";
	String MBAAS_TENANT_NULL_ERROR = "mbaas_tenant_null_error";
	String METRICS_ERROR = "metrics_error";

	/**
	 * Identity and token codes; the separate instance-URL and access-token codes have a combined
	 * variant further down for when both are absent.
	 */
	String INVALID_IDENTITY_PROVIDER_TYPE = "invalid_identity_provider_type";
	String ERROR_VALIDATING_AUTH_TOKEN = "error_validating_auth_token";
	String MISSING_INSTANCE_URL = "missing_instance_url";
	String MISSING_ACCESS_TOKEN = "missing_access_token";

	String ERROR_ACCESSING_AUTH_TOKEN = "error_accessing_auth_token";

	String INVALID_CONNECTOR_TYPE = "invalid_connector_type";
	
	String MBAAS_GATEWAY_EXCEPTION = "mbaas_gateway_exception";
	String MISSING_INSTANCE_URL_AND_ACCESS_TOKEN = "missing_instance_url_and_access_token";
	
	String HEALTH_CHECK_FAILURE = "health_check_failure";

	/**
	 * Adapter and operator codes: one per create, read, update and delete phase plus
	 * initialization, with separate codes for a wrong adapter type and an empty one.
	 */
	String ADAPTER_TYPE_ERROR = "adapter_type_error";
	String EMPTY_ADAPTER_TYPE = "empty_adapter_type";
	String ASYNC_WAIT_ERROR = "async_wait_error";
	/**
	 * The value reads initialization rather than initialize, so it does not follow the constant
	 * name.
	 */
	String INITIALIZE_OPERATOR_ERROR = "initialization_operator_error";
	String CREATE_OPERATOR_ERROR = "create_operator_error";
	String READ_OPERATOR_ERROR = "read_operator_error";
	String UPDATE_OPERATOR_ERROR = "update_operator_error";
	String DELETE_OPERATOR_ERROR = "delete_operator_error";
	String EMPTY_OPERAND = "empty_operand";
}
