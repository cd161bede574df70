/*
 * Holds string keys for the error conditions the middleware reports, grouped by area: tenants,
 * apps and uploads, service definitions, files and folders, metrics and authorization, identity
 * and connectors, adapters and operators, mapping and objects, URLs and properties. Only the
 * string values exist at runtime, so anything that compares or looks them up depends on the exact
 * text, not on the constant names. The private constructor leaves the class as a holder of
 * constants with no behaviour.
 */
package com.solvavo.middleware.common;

public final class MWErrorConstants {
	
	private MWErrorConstants() {}
	
	/**
	 * Tenant keys. A value does not always mirror its name: TENANT_ALREADY_EXIST_ERROR is
	 * tenant_already_exist and TENANT_LOAD_FAILED_ERROR is tenant_load_failed, so match on the
	 * value.
	 */
	public static final String TENANT_ALREADY_EXIST_ERROR = "tenant_already_exist";
	public static final String SQL_ERROR = "sql_error";
	public static final String REQUIRED_PARAMS_NOT_FOUND_ERROR = "required_params_not_found";
	public static final String PAYLOAD_NOT_FOUND_ERROR = "payload_not_found_error";
	public static final String BAD_TENANT_REGISTER_URL_FORMAT_ERROR = "bad_tenant_register_url_format_error";
	public static final String TENANT_FOLDER_DELETE_ERROR = "tenant_folder_delete_error";
	public static final String TENANT_FOLDER_CREATE_ERROR = "tenant_folder_create_error";
	public static final String TENANT_CACHE_REFRESH_ERROR = "tenant_cache_refresh_error";
	public static final String TENANT_DB_CONNECTION_ERROR = "tenant_db_connection_error";
	public static final String BAD_SERVICE_URL_FORMAT = "bad_service_url_format";
	public static final String TENANT_INACTIVE = "tenant_inactive";
	public static final String TENANT_NOT_EXIST = "tenant_not_exist";
	public static final String TENANT_EXPIRED = "tenant_expired";
	public static final String TENANT_LOAD_FAILED_ERROR = "tenant_load_failed";
	public static final String INVALID_TENANT_ACTION_URI_ERROR = "invalid_tenant_action_uri_error";
	/**
	 * App and upload keys. The _error suffix appears in values independently of the names:
	 * APP_XML_NOT_FOUND_ERROR is app_xml_not_found, while EMPTY_FILE_ERROR is empty_file_error.
	 */
	public static final String APP_ID_SERVICE_ID_NOT_FOUND = "app_id_service_id_not_found";
	public static final String APP_XML_NOT_FOUND_ERROR = "app_xml_not_found";
	public static final String APP_LOADING_ERROR = "app_loadig_error";
	public static final String CREATE_APP_NOT_ALLOWED_FILE_FOUND_ERROR = "create_app_not_allowed_file_found_error";
	public static final String UPDATE_APP_NOT_ALLOWED_FILE_EXT_ERROR = "update_app_not_allowed_file_ext_error";
	public static final String UPDATE_APP_NOT_ALLOWED_FILE_FOUND_ERROR = "update_app_not_allowed_file_found_error";
	public static final String DELETE_APP_FAILED_ERROR = "delete_app_failed_error";
	public static final String CACHE_INIT_FAILED_ERROR = "cache_init_failed_error";
	public static final String NOT_MULTI_PART_REQUEST_ERROR = "not_multipart_request_error";
	public static final String MULTIPLE_FILES_FOUND_ERROR = "multiple_files_found_error";
	public static final String MULTI_FILE_EXT_DOTS_FOUND_ERROR = "multi_file_ext_dots_found_error";
	public static final String EMPTY_FILE_ERROR ="empty_file_error";
	public static final String FILE_NOT_FOUND_ERROR ="file_not_found_error";
	public static final String FILE_UPLOAD_ERROR = "file_upload_error";
	public static final String IO_ERROR = "io_error";
	
	/**
	 * Service definition keys, covering add, update, load, delete and fetch-all failures, null app
	 * or service ids, and lookups by id or by id plus version.
	 */
	public static final String ERROR_ADDING_SERVICE_DEF = "error_adding_service_def";
	public static final String ERROR_UPDATING_SERVICE_DEF = "error_updating_service_def";
	public static final String ERROR_LOADING_SERVICE_DEF = "error_loading_service_def";
	public static final String ERROR_DELETING_SERVICE_DEF = "error_deleting_service_def";
	public static final String ERROR_FETCHING_ALL_SERVICE_DEF = "error_fetching_all_service_def";
	public static final String NO_APP_EXISTS_WITHID = "no_app_exists_withid";
	public static final String NO_SERVICE_EXISTS_WITHID = "no_service_exists_withid";
	public static final String NO_APP_EXISTS_WITHID_VERSION = "no_app_exists_withid_version";
	public static final String SERVICEID_IS_NULL = "serviceid_is_null";
	public static final String APPID_IS_NULL = "appid_is_null";
	public static final String ERROR_IN_SERVICE_DEF = "error_in_service_def";
	public static final String SERVICE_DEF_NOT_FOUND = "service_def_not_found";
	
	/**
	 * File and folder keys all follow one pattern: error_, then an action (adding, deleting,
	 * updating, moving, renaming, listing, loading), then file, folder or files_folders.
	 */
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
	
	/**
	 * Metrics keys cover date and timestamp parsing and null checks. The two mbaas_ keys in this
	 * group carry values about authorization and a null tenant rather than metrics.
	 */
	public static final String METRICS_DATEPARSE_ERROR = "metrics_dateparse_error";
	public static final String METRICS_TS_ERROR = "metrics_ts_error";
	public static final String METRICS_TSPARSE_ERROR = "metrics_tsparse_error";
	public static final String METRICS_DATE_NULL_ERROR = "metrics_date_null_error";
	public static final String METRICS_NOTNULL_ERROR = "metrics_notnull_error";
	public static final String MBAAS_AUTHORIZATION_ERROR = "mbaas_authorization_error";
	public static final String MBAAS_TENANT_NULL_ERROR = "mbaas_tenant_null_error";
	public static final String METRICS_ERROR = "metrics_error";
	
	/**
	 * Keys for an unrecognized identity provider type and for a failure while validating an auth
	 * token.
	 */
	public static final String INVALID_IDENTITY_PROVIDER_TYPE = "invalid_identity_provider_type";
	public static final String ERROR_VALIDATING_AUTH_TOKEN = "error_validating_auth_token";
	
	/**
	 * Connector keys. MISSING_INSTANCE_URL_AND_ACCESS_TOKEN is a separate value from the two
	 * single-field keys, so a caller can report both missing at once.
	 */
	public static final String MISSING_INSTANCE_URL = "missing_instance_url";
	public static final String MISSING_ACCESS_TOKEN = "missing_access_token";
	public static final String ERROR_ACCESSING_AUTH_TOKEN = "error_accessing_auth_token";
	public static final String INVALID_CONNECTOR_TYPE = "invalid_connector_type";
	public static final String MBAAS_GATEWAY_EXCEPTION = "mbaas_gateway_exception";
	public static final String  MISSING_INSTANCE_URL_AND_ACCESS_TOKEN = "missing_instance_url_and_access_token";
	
	/**
	 * Single key for a failed health check.
	 */
	public static final String HEALTH_CHECK_FAILURE = "health_check_failure";
	
	/**
	 * Adapter and operator keys. INITIALIZE_OPERATOR_ERROR has the value
	 * initialization_operator_error, not initialize_operator_error.
	 */
	public static final String ADAPTER_TYPE_ERROR = "adapter_type_error";
	public static final String EMPTY_ADAPTER_TYPE = "empty_adapter_type";
	public static final String ASYNC_WAIT_ERROR = "async_wait_error";
	
	
	public static final String INITIALIZE_OPERATOR_ERROR = "initialization_operator_error";
	public static final String CREATE_OPERATOR_ERROR = "create_operator_error";
	public static final String READ_OPERATOR_ERROR = "read_operator_error";
	public static final String UPDATE_OPERATOR_ERROR = "update_operator_error";
	public static final String DELETE_OPERATOR_ERROR = "delete_operator_error";
	public static final String EMPTY_OPERAND	= "empty_operand";
	

	/**
	 * Mapping keys. METADATA_NOT_FOUND's value ends in _exception, and
	 * OBJECT_SOURCE_MAPPING_ERROR's value is shortened to object_source_map_error.
	 */
	public static final String MAPPING_EXCEPTION = "mapping_exception";
	public static final String METADATA_NOT_FOUND = "metadata_not_found_exception";
	public static final String OBJECT_SOURCE_MAPPING_ERROR = "object_source_map_error";
	public static final String MAPPER_UTILITY_ERROR = "mapper_utility_error";
	
	public static final String DATAADAPTER_EXCEPTION = "dataadapter_excpetion";
	
	/**
	 * Object and object-service keys, whose values are often shorter than their names. For
	 * example, NO_OBJECT_SERVICE_EXISTS_WITHID_VERSION maps to object_service_not_exists_given_id.
	 */
	public static final String OBJECT_ID_NOT_FOUND = "object_id_not_found";
	public static final String NO_OBJECT_EXIST_WITH_ID = "no_object_exists_with_id";
	public static final String OPERATION_NOT_FOUND = "operation_not_found";
	public static final String SERVICE_NOT_CONFIGURED_FOR_OPERATION = "service_not_configured_operation";
	public static final String OBJECT_SERVICE_ID_NOT_FOUND = "object_service_not_found";
	public static final String NO_OBJECT_SERVICE_EXISTS_WITHID = "object_service_not_exists";
	public static final String NO_OBJECT_SERVICE_EXISTS_WITHID_VERSION = "object_service_not_exists_given_id";
	
	/**
	 * IN_VALID_URL carries the value invalid_url, and UNSUPPORTED_IMPLEMENTATION carries
	 * not_implemented.
	 */
	public static final String IN_VALID_URL = "invalid_url";
	public static final String UNSUPPORTED_IMPLEMENTATION = "not_implemented";
	
	/**
	 * Keys for a failed property addition and a missing app registry.
	 */
	public static final String ADD_PROPS_FAILED = "adding_props_failed";
	public static final String APP_REGISTRY_DOESNT_EXIST = "app_registry_doesnt_exist";
}
