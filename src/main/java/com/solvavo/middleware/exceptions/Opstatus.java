/*
 * Each constant pairs the numeric opstatus reported to clients with an English message template;
 * callers report getCode or getCodeAsString and build the text with getMessage. getMessage fills
 * {n} placeholders only when parameters are passed and then strips any placeholder still left, so
 * a constant can be used with fewer parameters than its template names, or with none. The area
 * comments only group entries: codes within an area are not contiguous, and object services
 * entries also use 20022 and 50020 to 50024. No two constants share a code, so a new entry needs a
 * number not listed here.
 */
package com.solvavo.middleware.exceptions;

import java.text.MessageFormat;
import java.util.regex.Pattern;

/**
 * The middleware's error catalogue: each entry carries the opstatus code reported to clients and
 * a message template whose {0}, {1}... placeholders are filled with the parameters given to
 * {@link #getMessage(Object...)}. Codes that the older string constants already use (for example
 * AppRegistryException, ObjectServicesException, MBaaSException, TenantExceptionErrorCode and
 * DataAdapterConnectorException) keep the same numbers here.
 */
public enum Opstatus {

    // controller
    CONTROLLER_NOT_INITIALIZED(5000, "Controller not initialized. Please call init method on Controller"),
    /**
     * A template without placeholders comes back unchanged whatever is passed:
     * CONTROLLER_CHANNEL_MISSING.getMessage("web") returns exactly this text, since MessageFormat
     * ignores unused arguments.
     */
    CONTROLLER_CHANNEL_MISSING(5001, "Mandatory request params channel is missing or null"),
    CONTROLLER_MANDATORY_PARAMS_MISSING(5002, "Mandatory request params such as appid, serviceid may be missing or null"),
    /**
     * With getMessage("MyProc") this reads "Processor definition does not exist: MyProc"; with no
     * parameters the " {0}" is stripped and the text ends at the colon.
     */
    CONTROLLER_PROCESSOR_NOT_EXIST(5004, "Processor definition does not exist: {0}"),
    CONTROLLER_LOADING_PROCESSOR_FAILED(5005, "Problem in loading/creating the Processor class {0}"),
    CONTROLLER_SEQUENCE_NOT_EXIST(5101, "Sequence definition does not exist: {0}"),
    CONTROLLER_LOADING_SEQUENCE_FAILED(5102, "Problem in loading/creating the Sequence class {0}"),
    CONTROLLER_SEQUENCE_MISMATCH(5103, "Processor {0} does not match the configured sequence"),

    // connectors
    CONNECTOR_SESSION_NOT_EXIST(6000, "Session does not exist whereas source is mentioned as session for service {0}"),
    /**
     * Parameters go by position: {0} is the session value name and {1} the service.
     */
    CONNECTOR_VALUE_IN_SESSION_NOT_EXIST(6001, "Value of {0} in session does not exist whereas source is mentioned as session for service {1}"),
    CONNECTOR_CHILD_SERVICE_ERROR(6005, "Unable to execute the child services of service {0}"),
    CONNECTOR_LOOPING_COUNT_GT_MAX(6006, "Loop count in request is greater than the maximum allowed loop count"),
    CONNECTOR_LOOPING_PARAMS_MISSING(6007, "Looping params are missing in the request"),
    CONNECTOR_LOOPING_INVALID_COUNT(6008, "Loop count in request is not a valid number"),
    CONNECTOR_SERVICE_NOT_EXIST(6009, "Not able to look up service {0}"),
    CONNECTOR_INVALID_SOURCE_PARAM(7001, "Invalid source to the param {0}"),
    /**
     * Three positional parameters; passing only two, e.g. ("body", "id"), gives "Invalid source
     * body to the param id for service", since the leftover " {2}" is removed.
     */
    CONNECTOR_INVALID_SOURCE(7002, "Invalid source {0} to the param {1} for service {2}"),
    CONNECTOR_INVALID_SOURCE_RECORD(7003, "Invalid source to the record param {0}"),
    CONNECTOR_INVALID_SOURCE_DATASET(7004, "Invalid source to the dataset param {0}"),
    CONNECTOR_INVALID_SOURCE_JSON(7005, "Invalid JSON for the param {0}: {1}"),
    CONNECTOR_UNKNOWN_ERROR(8000, "Unknown error while invoking service {0}: {1}"),
    CONNECTOR_MAPPER_ERROR(8001, "Error while mapping the response of service {0}: {1}"),
    CONNECTOR_INITIALIZATION_ENDPOINT_URL_NULL(8002, "Endpoint URL is not configured for service {0}"),
    /**
     * The status code may be passed as an int: getMessage turns each parameter into text with
     * String.valueOf, so MessageFormat applies no number formatting.
     */
    CONNECTOR_BACKEND_HTTP_CODE_MISMATCH(8003, "Backend of service {0} responded with HTTP status code {1}"),
    /**
     * Called without parameters this yields "Error occurred while invoking", with both
     * placeholders and their spaces removed.
     */
    CONNECTOR_CUSTOM_CODE_ERROR(8004, "Error occurred while invoking {0} {1}"),
    CONNECTOR_DATA_PROVIDER_ERROR(8005, "Error while fetching data from the backend: {0}"),
    CONNECTOR_MALFORMED_XML(8006, "Invalid XML Response"),
    CONNECTOR_TEMPLATE_ERROR(8007, "Error while processing the request template"),
    CONNECTOR_CUSTOM_CODE_INVALID_RESULT(8008, "Invalid Result object returned on invoking {0} {1}"),
    CONNECTOR_TEMPLATE_IO_ERROR(8009, "Error while reading the request template"),
    CONNECTOR_SCRAPER_ERROR(8010, "Error occurred while invoking Scraper Service: {0}"),
    /**
     * The placeholders are out of order: the first parameter is the app and the second the
     * workflow, so getMessage("app1", "wf") gives "Error occurred while executing workflow wf of
     * app app1", and with only "app1" it gives "Error occurred while executing workflow of app
     * app1".
     */
    CONNECTOR_WORKFLOW_ERROR(8011, "Error occurred while executing workflow {1} of app {0}"),
    /**
     * Without parameters this becomes "No value for expression." with the trailing placeholders
     * and their spaces removed.
     */
    CONNECTOR_XML_NO_VALUE(8013, "No value for expression. {0} {1}"),
    CONNECTOR_STUB_TEMPLATE_NULL(8014, "Stub template is empty"),
    CONNECTOR_STUB_TEMPLATE_INVALID(8015, "Invalid stub template: {0}"),
    CONNECTOR_MALFORMED_JSON(8016, "Malformed JSON: {0}"),
    CONNECTOR_UNIMPLEMENTED_MESSAGE(8017, "Operation is not implemented by this connector"),
    CONNECTOR_LOADING_CLASS_FAILED(8018, "Unable to instantiate Object for {0} {1}"),
    CONNECTOR_ENHANCED_IDENTITY_ERROR(8019, "Error while reading the identity value of param {0}"),
    CONNECTOR_JAVASCRIPT_NULL(8058, "javascript config param is required"),
    CONNECTOR_JAVASCRIPT_ERROR(8059, "Error while executing the JavaScript service: {0}"),
    CONNECTOR_SAP_CONNECTION_ERROR(8712, "Unable to connect to the SAP portal {0}"),
    CONNECTOR_SAP_CONNECTION_NETWORK_ERROR(8713, "Network error while connecting to the SAP portal {0}"),
    CONNECTOR_JMS_PROPERTIES_NOT_LOADED(8903, "JMS properties file {0} could not be loaded"),
    CONNECTOR_JMS_INVALID_MQ_CONFIG(8904, "Invalid JMS mqconfig {0}"),
    CONNECTOR_JMS_CONNECTION_ERROR(8905, "JMS connection error: {0}"),

    // processors
    PROCESSOR_RESULT_NOT_EXIST(10002, "Result not available in the request context."),
    PROCESSOR_APPID_MISSING(10101, "Please provide the appID"),
    PROCESSOR_SERVICEID_MISSING(10102, "Please provide the serviceID"),
    PROCESSOR_SERVICE_TYPE_INVALID(10103, "Error: serviceType configuration is missing or wrong. Please look at possible serviceTypes"),
    PROCESSOR_LOADING_CONNECTOR_FAILED(10104, "Error in loading the connector class {0}"),
    PROCESSOR_RESULT_IS_NULL(10106, "Results fetched by connector is null for service {0}"),
    PROCESSOR_JSON_SYNTAX_ERROR(10302, "JSON String syntax error. {0}"),

    // application registry
    APP_REG_APP_VERSION_NOT_FOUND(10107, "No app exists with the given app id and version"),
    APP_REG_OBJECT_SERVICE_VERSION_NOT_FOUND(10108, "Object service does not exist with the given id in the specified app version"),
    APP_REG_ADD_PROPS_FAILED(14003, "Properties are not valid for the object"),
    APP_REG_DOES_NOT_EXIST(14004, "App registry does not exist"),
    APP_REG_ERROR_LOADING_SERVICE_DEF(14023, "Error while loading the service definition"),
    APP_REG_OBJECT_ID_MISSING_IN_REQUEST(14039, "Object id is not specified in the request"),
    APP_REG_OBJECT_ID_NOT_FOUND(14040, "No object exists with the given id"),
    APP_REG_OPERATION_NOT_FOUND(14041, "Object operation not found for the specified object service"),
    APP_REG_SERVICE_NOT_CONFIGURED_FOR_OPERATION(14042, "No service is configured for the operation {0}"),
    APP_REG_OBJECT_SERVICE_ID_MISSING_IN_REQUEST(14043, "Object service id is not specified in the request"),
    APP_REG_OBJECT_SERVICE_NOT_FOUND(14044, "Object service id is not found in the registry"),
    APP_REG_INVALID_URL(14045, "Invalid URL"),
    APP_REG_NO_IMPLEMENTATION(14046, "Not implemented by this app registry"),
    APP_REG_HTTP_METHOD_NOT_SUPPORTED(14047, "HTTP method is not supported"),

    // middleware server
    MW_DB_SERVER_BUSY(14048, "Server is busy, please try again later: {0}"),
    /**
     * With a numeric parameter such as 12000 the text is "Request throttled: 12000", not "12,000",
     * because values are formatted as plain strings.
     */
    MW_THROTTLED(14049, "Request throttled: {0}"),

    // object services
    OBJECT_SERVICES_NO_DOWNLOD_MODE_FOUND(14050, "No download mode satisfying the object was found"),
    /**
     * Three positional parameters: operation, object, then row.
     */
    OBJECT_SERVICES_NOT_CONFIGURED(14051, "Operation {0} of object {1} is not configured (row {2})"),
    OBJECT_SERVICES_GET_RETURN_EMPTY_AFTER_SUCCESSFUL_CREATE_OR_UPDATE(14055, "Get returned an empty result after a successful create or update"),
    OBJECT_SERVICES_UNEXPECTED_EXCEPTION(14057, "Unexpected error while processing the object service request"),
    OBJECT_SERVICES_INVALID_TIMESTAMP_FILTER(14058, "Invalid timestamp filter {0}"),
    DATA_ACCESS_OBJECT_SERVICE_NOT_FOUND(14059, "Object service metadata not found"),
    DATA_ACCESS_OBJECT_NOT_FOUND(14060, "Object metadata not found"),
    DATA_ACCESS_OBJECT_DEF_READ_ERROR(14061, "Error while reading the object definition: {0}"),
    OBJECT_SERVICES_CLIENT_ROW_ENTITY_ABORT(14062, "Processing aborted because the row {0} failed"),
    OBJECT_SERVICES_CLIENT_ROW_ENTITY_CONTINUE_ON_ERROR_CREATE_FAILED(14063, "Create failed for the row {0}"),
    OBJECT_SERVICES_RELATED_ENTITY_CONTINUE_ON_ERROR_FAILED(14064, "Related entity rows failed: {0}"),
    SERVICES_MANAGER_OBJECT_SERVICE_PROCESSING_FAILED(14065, "Object service processing failed for app {0}"),
    /**
     * Listed with the object services entries although its code lies in the 20000 range used by
     * the data adapter entries.
     */
    OBJECT_SERVICES_INVALID_BATCHSIZE_IN_URL(20022, "Invalid batch size {0} in URL"),
    OBJECT_SERVICES_UPLOAD_CACHE_REQUEST_REMOVED(50020, "Upload cache request {0} was removed"),
    OBJECT_SERVICES_UPLOAD_CACHE_REQUEST_IN_PROGRESS(50021, "Upload cache request is still in progress"),
    OBJECT_SERVICES_UPLOAD_CACHE_REQUEST_HASH_NOT_FOUND(50022, "Upload cache request hash not found"),
    OBJECT_SERVICES_UPLOAD_CACHE_BACKEND_EXCEPTION(50023, "Backend error for the cached upload request: {0}"),
    OBJECT_SERVICES_UPLOAD_CACHE_EXCEPTION_WHILE_OPERATING(50024, "Error while operating on the upload cache: {0}"),

    // tenants
    TENANT_SQL_ERROR(13001, "SQL error: {0}"),
    /**
     * Two parameters, the tenant and then the cause; getMessage("t1") gives "Unable to connect to
     * the database of tenant t1:" once " {1}" is stripped.
     */
    TENANT_DB_CONNECTION_ERROR(13008, "Unable to connect to the database of tenant {0}: {1}"),
    TENANT_NOT_EXIST(13011, "Tenant {0} not found"),
    TENANT_LOAD_FAILED(13013, "Loading tenant {0} failed: {1}"),

    // metrics
    METRICS_TMSC_PUSH_ERROR(13507, "Unable to push metric {0}"),

    // custom code
    CUSTOM_CODE_REQUEST_PROCESSOR_EXECUTION_FAILED(16002, "Execution of the request processor {0} failed"),
    CUSTOM_CODE_PARSER_EXCEPTION(16003, "Error while parsing the request: {0}"),
    CUSTOM_CODE_CONFLICT_NOT_VALID(16004, "Conflict {0} is not valid for object {1}"),

    // identity / MBaaS
    MBAAS_ERROR_VALIDATING_AUTH_TOKEN(17002, "Error validating the auth token with {0}"),
    MBAAS_MISSING_INSTANCE_URL(17003, "Instance URL is missing"),
    MBAAS_MISSING_ACCESS_TOKEN(17004, "Access token is missing"),
    MBAAS_AUTHORIZATION_ERROR(17005, "Authorization failed"),
    MBAAS_MISSING_INSTANCE_URL_AND_ACCESS_TOKEN(17008, "Instance URL and access token are missing"),
    MBAAS_GATEWAY_EXCEPTION(17009, "Identity gateway error {0}"),
    MBAAS_MISSING_AUTH_TOKEN_FOR_IDENTITY(17010, "Auth token for identity is missing"),

    // client events
    CLIENT_EVENTS_PUBLISH_SUCCESS(18000, "Published to all topics"),
    /**
     * Codes in this area are not all failures: 18000, 18003 and 18006 report full success, and
     * 18001, 18004 and 18007 partial success.
     */
    CLIENT_EVENTS_PUBLISH_PARTIAL_SUCCESS(18001, "Published to some of the topics"),
    CLIENT_EVENTS_PUBLISH_ERROR(18002, "Publishing failed"),
    CLIENT_EVENTS_SUBSCRIBE_SUCCESS(18003, "Subscribed to all topics"),
    CLIENT_EVENTS_SUBSCRIBE_PARTIAL_SUCCESS(18004, "Subscribed to some of the topics"),
    CLIENT_EVENTS_SUBSCRIBE_ERROR(18005, "Subscribing failed"),
    CLIENT_EVENTS_UNSUBSCRIBE_SUCCESS(18006, "Unsubscribed from all topics"),
    CLIENT_EVENTS_UNSUBSCRIBE_PARTIAL_SUCCESS(18007, "Unsubscribed from some of the topics"),
    CLIENT_EVENTS_UNSUBSCRIBE_ERROR(18008, "Unsubscribing failed"),
    CLIENT_EVENTS_SUBSCRIBER_ERROR(18009, "Error while notifying the subscriber"),
    CLIENT_EVENTS_WEBSOCKET_ERROR_ON_OPEN_MISSING_PARAMETER(18010, "Missing parameter {0} while opening the websocket"),
    CLIENT_EVENTS_WEBSOCKET_INCORRECT_REQUEST_PAYLOAD(18011, "Incorrect websocket request payload"),
    CLIENT_EVENTS_WEBSOCKET_SESSION_UPDATE_ERROR(18012, "Error while updating the websocket session"),
    CLIENT_EVENTS_WEBSOCKET_ON_MESSAGE_EXCEPTION(18013, "Error while processing the websocket message"),
    CLIENT_EVENTS_WEBSOCKET_ERROR_VALIDATING_AUTH_TOKEN(18014, "Error validating the auth token of the websocket session"),

    // data adapters
    DATA_ADAPTER_TYPE_ERROR(20001, "Invalid data adapter type"),
    DATA_ADAPTER_EMPTY_TYPE(20002, "Data adapter type is empty"),
    DATA_ADAPTER_CREATE_OPERATOR_ERROR(20004, "Error in create operation"),
    DATA_ADAPTER_READ_OPERATOR_ERROR(20005, "Error in read operation"),
    DATA_ADAPTER_UPDATE_OPERATOR_ERROR(20006, "Error in update operation"),
    DATA_ADAPTER_DELETE_OPERATOR_ERROR(20007, "Error in delete operation"),
    DATA_ADAPTER_INITIALIZE_OPERATOR_ERROR(20008, "Error in initialize operation"),
    DATA_ADAPTER_EMPTY_OPERAND(20009, "Data adapter operand is empty"),
    /**
     * A single {0} slot for the caller's details; without them the text ends at "Data adapter
     * error:".
     */
    DATA_ADAPTER_EXCEPTION(20010, "Data adapter error: {0}"),
    DATA_ADAPTER_METADATA_NOT_FOUND(20012, "Metadata not found for {0}"),
    DATA_ADAPTER_SERVICE_OPERATOR_ERROR(20013, "Error in service operation"),
    DATA_ADAPTER_OBJECT_SOURCE_MAPPING_ERROR(20014, "Error in object source mapping {0}"),
    DATA_ADAPTER_ERROR_MAPPER_UTILITY(20015, "Error in mapper utility"),
    DATA_ADAPTER_PARTIAL_UPDATE_OPERATOR_ERROR(20016, "Error in partial update operation"),
    DATA_ADAPTER_CREATE_BINARY_OPERATOR_ERROR(20017, "Error in create binary operation"),
    DATA_ADAPTER_READ_BINARY_OPERATOR_ERROR(20018, "Error in read binary operation"),
    DATA_ADAPTER_UPDATE_BINARY_OPERATOR_ERROR(20019, "Error in update binary operation"),
    DATA_ADAPTER_DELETE_BINARY_OPERATOR_ERROR(20020, "Error in delete binary operation"),
    DATA_ADAPTER_ASSET_NOT_FOUND_ERROR(20021, "Asset {0} not found"),

    // runtime
    CHAIN_PROCESSING_FAILED(21001, "Processing of the invoker chain failed: {0}"),
    OPERATION_IMPLEMENTATION_NOT_SUPPORTED(21002, "Operation is not supported by this implementation"),
    TRANSACTION_COMMIT_FAILED(21003, "Transaction commit failed"),
    TRANSACTION_ROLLBACK_FAILED(21004, "Transaction rollback failed"),
    HTTP_INTEGRITY_CHECK_FAILED(21005, "HTTP integrity check failed"),
    SSL_CERTS_INITIALIZATION_FAILED(21006, "Initialization of the SSL certificates failed"),
    /**
     * Two parameters, URL then verb: getMessage("/orders", "GET") gives "No mapping found for the
     * frontend URL /orders and verb GET".
     */
    NO_FRONTEND_URL_AND_VERB_MAPPING(21007, "No mapping found for the frontend URL {0} and verb {1}"),
    /**
     * The constant list ends here with a semicolon; a new last constant takes the semicolon and
     * this one gets a comma.
     */
    NO_FRONTEND_URL_VERB_AND_VERSION_MAPPING(21008, "No mapping found for the frontend URL {0}, verb {1} and version {2}");

    /** A placeholder that no parameter filled, e.g. "{1}" when only one parameter was given. */
    private static final Pattern UNFILLED = Pattern.compile("\\s*\\{\\d+\\}");

    /**
     * Fixed per constant; both fields are final, so the constants hold no state that changes.
     */
    private final int code;
    /**
     * Raw template kept unformatted; each getMessage call builds new text from it, so calls with
     * different parameters do not affect one another.
     */
    private final String message;

    /**
     * Enum constructors are implicitly private, so only the constants above create instances.
     */
    Opstatus(int code, String message) {
        this.code = code;
        this.message = message;
    }

    /**
     * The code as an int, e.g. 6009 for CONNECTOR_SERVICE_NOT_EXIST.
     */
    public int getCode() {
        return code;
    }

    /**
     * Plain decimal digits, e.g. "8003", with no grouping separator.
     */
    public String getCodeAsString() {
        return String.valueOf(code);
    }

    /**
     * The message template with {n} replaced by the n-th parameter (written with String.valueOf,
     * so numbers keep their plain form); placeholders that no parameter fills are dropped.
     */
    public String getMessage(Object... params) {
        String text = message;
        // A null or empty parameter array skips MessageFormat, so the raw template only goes
        // through placeholder stripping.
        if (params != null && params.length > 0) {
            Object[] values = new Object[params.length];
            for (int i = 0; i < params.length; i++) {
                // Converting first means a null parameter prints as "null", and numbers and dates
                // show their toString form instead of MessageFormat's locale formatting.
                values[i] = String.valueOf(params[i]);
            }
            // A new MessageFormat is built on each call, since one instance is not meant for
            // concurrent use and enum constants are shared. Parameters beyond the highest index
            // are ignored, and a placeholder with no matching parameter is written back as "{n}"
            // for the next step to remove. With parameters, a single quote in a template would
            // start quoted literal text and vanish; no current template contains one.
            text = new MessageFormat(message).format(values);
        }
        // The pattern removes each remaining {n} together with the whitespace before it, then trim
        // drops what is left at the ends: "Not able to look up service {0}" without parameters
        // becomes "Not able to look up service".
        return UNFILLED.matcher(text).replaceAll("").trim();
    }
}
