/*
 * Collects shared constants: HTTP header and content-type names, request, session and context
 * attribute keys, configuration property names, storage and adapter setting names, plus a few
 * numbers. Almost every member is a literal or a concatenation of literals. The exceptions are
 * FILE_SEPARATOR and LINE_SEPARATOR, which are read from system properties, and the two header
 * sets, which the private asSet helper builds as case-insensitive sets during class
 * initialisation. Several names share one value, such as REFERER_HEADER and REFERER, yet they stay
 * independent constants, so editing one leaves the other unchanged.
 */
package com.solvavo.middleware.common;

import java.util.Set;
import java.util.TreeSet;

/**
 * Nearly every field is a compile-time constant, which javac copies into each class that reads it;
 * after changing such a value, recompile those classes or they keep the old one. FILE_SEPARATOR,
 * LINE_SEPARATOR and the two sets are not constant expressions and are read from this class at run
 * time.
 */
public final class MWConstants {

    /**
     * Fixed when the class initialises, for example "/" on Unix-like systems and "\" on Windows; a
     * later System.setProperty call does not change it. Unlike this, PATH_SEP is always "/".
     */
    public static final String FILE_SEPARATOR = System.getProperty("file.separator");
    
    /**
     * Also fixed at class load, usually "\n" or "\r\n", so text joined with it differs between
     * platforms.
     */
    public static final String LINE_SEPARATOR = System.getProperty("line.separator");

    /**
     * A system property name, not a path: System.getProperty(JAVA_IO_TMP) returns the JVM's
     * temporary directory.
     */
    public static final String JAVA_IO_TMP = "java.io.tmpdir";

    public static final String USER_AGENT = "useragent";

    /**
     * Lower-case, like REFERER_HEADER and CONTENT_TYPE. HTTP header names are case-insensitive but
     * String.equals is not, so matching these against raw header names needs equalsIgnoreCase or a
     * case-insensitive collection such as the two sets built below.
     */
    public static final String USER_AGENT_HEADER = "user-agent";

    public static final String REFERER_HEADER = "referer";

    public static final String RESULTS = "results";

    public static final String CHUNKED_RESULTS_IN_JSON = "chunkedresults_json";

    public static final String APP_ID = "appID";

    public static final String CHANNEL = "channel";
    
    public static final String OBJECT_ID = "objectID";
    

    public static final String SERVICE_ID = "serviceID";

    public static final String DEVICE_ID = "deviceID";
    
    public static final String DEVICE_WIDTH = "deviceWidth";
    
    public static final String DEVICE_HEIGHT = "deviceHeight";

    public static final String SMS_CHANNEL = "sms";

    public static final String RC_CHANNEL = "rc";

    public static final String WAP_AD_CHANNEL = "wap-ad";

    public static final String RC_AD_CHANNEL = "rc-ad";

    /**
     * X-Forwarded-For is the conventional proxy header whose value is a comma-separated address
     * list with the originating client first, so it may hold more than one address.
     */
    public static final String CARRIER_IP = "X-Forwarded-For";

    public static final String NODE_NUMBER = "node.no";

    public static final String HTTPS_PORT_NUM = "sechtno";

    public static final String SESSION_ID = "SESSIONID";

    public static final String EXPIRE_SESSION = "expire.session";

    public static final String REQUEST_ID = "requestID";

    public static final String TIMESTAMP_NDC_CODE = "TS";

    public static final String USER_AGENT_NDC_CODE = "UA";
    
    public static final String NDCBUILDER_CLASS_NAME = "NDCBuilderClassName";
    
    public static final String REFERER = "referer";
    
    public static final String REMOTE_ADDRESS = "REMOTEADDRESS";
    

    public static final String ERROR_CODE = "ecode";

    public static final String CACHE_ID = "cacheid";

    /**
     * Differs from SESSION_ID only in letter case, so a case-sensitive map or an equals call
     * treats the two as different keys.
     */
    public static final String SESSIONID = "sessionid";

    public static final String RESPONSE_ENCODING = "responseEncoding";

    public static final String TRANSFER_ENCODING = "Transfer-Encoding";
    
    public static final String CONTENT_TYPE = "content-type";
    
    /**
     * Same header as CONTENT_TYPE in its usual capitalisation; the two strings are not equal under
     * String.equals.
     */
    public static final String CONTENT_TYPE_1 = "Content-Type";
    
    public static final String HEADER_ACCEPT = "Accept";
    
    public static final String CONTENT_LENGTH = "Content-Length";
    
    public static final String DEFAULT_XML_CONTENT_TYPE = "text/xml";
    
    public static final String PLAIN_TEXT_CONTENT_TYPE = "text/plain";
    
    public static final String JSON_CONTENT_TYPE = "application/json";
    
    public static final String FORM_URL_ENCODED_CONTENT_TYPE = "application/x-www-form-urlencoded";
    
    public static final String OCTET_STREAM = "application/octet-stream";
    
    /**
     * Lists HTML and XHTML at the default quality of 1, then XML at q=0.9 and any type at q=0.8,
     * so a server honouring it prefers them in that order.
     */
    public static final String HEADER_ACCEPT_VALUE="text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8";
    
    public static final String SERVICE_TIME_IN_MILLIS = "serviceTimeInMillis"; 
    
    public static final String REQUEST_PAYLOAD = "REQUEST_PAYLOAD";
    
    /**
     * A concatenation of constants and therefore itself a compile-time constant, evaluating to
     * "REQUEST_PAYLOAD_UPLOAD_FILES".
     */
    public static final String REQUEST_PAYLOAD_UPLOAD_FILES = REQUEST_PAYLOAD + "_UPLOAD_FILES";
    
    public static final String SOAPACTION = "SOAPAction";
    
    public static final String SA_SVC = "soapAction";
    
    public static final String IS_COOKIE_SUPPORTED = "isCookieSupported";

    public static final String HTTP_METHOD = "http.method";

    public static final String VALID_HTTP_CODE_PATTERN = "valid.httpcode.pattern";

    /**
     * A regular expression, not a bare dot: the literal holds backslash-dot, so
     * "a.b.c".split(DOT_DELIMITER) gives [a, b, c], whereas splitting on DOT would treat every
     * character as a separator and give an empty array.
     */
    public static final String DOT_DELIMITER = "\\.";

    public static final String IGNORE_HTTP_PROXY = "ignorehttpproxy";
    
    public static final String SUPPORTED_METHODS = "kony_http_supported_methods";
    
    /**
     * Regular expression for short numeric character references; it matches "&#xA;", "&#XD;",
     * "&#x9;" and, through the optional group, "&#xA0;", but not "&#x0A;" or "&#10;".
     */
    public static final String SPEC_CHAR_HTML = "&#[X|x][A|a|D|d|9](0)?;";
    
    public static final String SET_RESPONSE_COOKIES_LIST = "set_response_cookies_list";

    public static final String SET_RESPONSE_HEADER_MAP = "set_response_header_map";
    
    public static final String REQUEST_MSG = "REQUEST_MSG";
    
    public static final String RESPONSE_MSG = "RESPONSE_MSG";
    
    public static final String REQUEST_HEADERS = "REQUEST_HEADERS";
    
    public static final String IDENTITY_HEADERS = "IDENTITY_HEADERS";
    
    public static final String TRUE = "true";

    public static final String FALSE = "false";

    public static final String YES = "yes";
    
    public static final String SAP_SSOTOKEN = "SAP_SSOTOKEN";
    
    public static final String EMPTY_STRING = "";

    public static final String COOKIE = "Cookie";

    public static final String COOKIE_DOMAIN = "domain";

    public static final String COOKIE_PATH = "path";

    public static final String COOKIE_SECURE = "secure";
    
    public static final String COMMA = ",";
    
    public static final String SINGLE_QUOTE = "'";

    public static final String X_KONY_REQUESTID="X-Kony-RequestId";

    public static final String X_KONY_OAUTH2_ACCESS_TOKEN = "x-kony-oauth2-access-token";

    public static final String X_KONY_SFDC_ACCESS_TOKEN = "x-kony-sfdc-access-token";

    public static final String X_KONY_SFDC_INSTANCE_URL = "x-kony-sfdc-instance-url";

    public static final String KONY_SAP_SESSION_KEY = "konysap-session-key";

    public static final String X_KONY_SERVER_CONSOLE="x-kony-server-console";

    public static final String X_KONY_COOKIE_TRANSPORT_MODE = "x-kony-cookie-transport-mode";

    /**
     * The value is the widely used X-HTTP-Method-Override header, by which a client names the
     * method it intends while sending another, such as PUT sent as POST.
     */
    public static final String X_KONY_HTTP_METHOD_OVERRIDE = "X-HTTP-Method-Override";

    public static final String X_KONY_SERVICE_VERSION = "X-Kony-Service-Version";
    
    public static final String X_KONY_REQUESTCACHEID = "X-Kony-RequestCacheId";

    public static final String X_KONY_INTEGRITY_SALT = "X-Kony-Integrity-Salt";
    
    public static final String SUCCESS = "Success";
    
    public static final String FAILURE = "Failure";

    public static final String CLOUD_SUPPORT = "CLOUD_MODE";

    public static final String STORAGE_TYPE = "STORAGE_TYPE";
    
    public static final String S3_STORAGE_TYPE = "S3";
    
    public static final String MIDDLEWARE_HOME = "middleware.home";

    public static final String XML_EXT = ".xml";
    
    public static final String PATH_SEP = "/";

    public static final String APP_SERVICES_FOLDER = "services";

    public static final String BACK_UP = "backup";

    public static final String UNDERSCORE = "_";
    
    public static final String HTTP_REQUEST = "http://";

    public static final String HTTPS_REQUEST = "https://";

    public static final String MW_SERVLET = "MWServlet";
    
    public static final String GATE_WAY_AUTH_HEADER = "Authorization";

    public static final String JCO_CLIENT_PASSWD = "jco.client.passwd";

    public static final String JCO_CLIENT_USER = "jco.client.user";

    public static final String JCO_CLIENT_ASHOST = "jco.client.ashost";

    public static final String JCO_CLIENT_SYSNR = "jco.client.sysnr";

    public static final String JCO_CLIENT_CLIENT = "jco.client.client";

    public static final String JCO_CLIENT_LANG = "jco.client.lang";

    public static final String SAPSERVERFILE = "sapserverfile";
    
    
    public static final String AUTO_COMMIT_ENABLED = "isAutoCommitEnabled";
    
    /**
     * LOGIN has the same value, and OPCODE_LOGOUT matches LOG_OUT_SUFFIX.
     */
    public static final String OPCODE_LOGIN = "login";
    
    public static final String OPCODE_LOGOUT = "logout";
    
    public static final String OPCODE = "opcode";
    
    public static final String OPCODE_QUERY = "query";
    
    public static final String OPSTATUS = "opstatus";
    
    public static final String HTTP_STATUS_CODE = "httpStatusCode";
    
    public static final String ERR_MSG = "errmsg";
    
    public static final String SSO_TOKEN_HOST = "ssotoken_portalHost";
    
    public static final String SSO_TOKEN_PORT = "ssotoken_portalPort";
    
    public static final String SAP_SSO_TOKEN_KEY = "MYSAPSSO2";

    public static final String IGNORE_QUEUE = "ignorequeue";

    // healthcheck
	public static final String APP_HEALTHCHECK_CACHE = "healthcheck_app_cache";

	public static final String HEALTHCHECK_LASTUPDATE_TIME = "healthcheck_lastupdate_time";

	/**
	 * A literal dot for joining; for String.split use DOT_DELIMITER, since split reads its
	 * argument as a regular expression.
	 */
	public static final String DOT = ".";
    
    public static final String END_POINT_URL = "endpointUrl";
  
    public static final String LOGIN = "login";

    public static final String SERVER_CONSOLE_DATASOURCE = "admindb.jndi.name";

    public static final String SERVER_ADMIN_JNDI_NAME = "SERVER_ADMIN_JNDI_NAME";

    public static final String REPORTS_CONSOLE_DATASOURCE = "reportsdb.jndi.name";

    public static final String SERVER_REPORTS_JNDI_NAME = "SERVER_REPORTS_JNDI_NAME";

    /**
     * Standard JNDI prefix of a component's environment naming context; a name looked up under it,
     * such as "java:comp/env/" + "jdbc/db", resolves a resource reference declared for that
     * component.
     */
    public static final String DATASOURCE_JNDIPREFIX = "java:comp/env/";

    public static final String SERVER_ADMIN_DB_TYPE = "admindb.dbtype";

    public static final String SERVERCONSOLE_UI_PATH = "/ui/";

    public static final String OAUTH = "/oauth/";

    public static final String ACCOUNTS_VERSION = "/api/v1_0/";
    
    public static final String KONY_SERVER_TEMP_ASSETS = "konyserverassets";
       
    public static final String PUBLISHED_APPS = "publishedapps";   
    
    public static final String LOG_OUT_SUFFIX = "logout";

    public static final String META_INF = "META-INF";

    /**
     * Evaluates to "/MANIFEST.MF"; appended to META_INF it gives "META-INF/MANIFEST.MF", the
     * standard location of a JAR manifest.
     */
    public static final String MANIFEST_FILE = PATH_SEP + "MANIFEST.MF";
    
    public static final String X_KONY_MFCODE="X-Kony-MFCode";
    
    public static final String GATEWAY_MFCODE = "mfcode";
    
    public static final String GATEWAY_MF_ERRMSG = "mferrmsg";
    
    public static final String GATEWAY_REQUEST_ID = "requestid";
   
    public static final String RESULT_ON_EXCEPTION = "ResultOnException";
    
    public static final String SERVICE ="service";
    
    public static final String ENTITYMETADATA="entitymetadata";
    
    public static final String PARAM_DATE_TYPE = "date";
    
    public static final String STRING_NULL = "NULL";
    
    /**
     * Evaluates to the six characters "NULL" including the double quotes, so it never equals
     * STRING_NULL, which has none.
     */
    public static final String RDBMS_STRING_NULL = "\"" + STRING_NULL + "\"";
    
    public static final String INCLUDE_COOKIES = "includecookies";
    
    public static final String PRE_PROCESSOR_NAME = "preprocessorname";
    
    public static final String POST_PROCESSOR_NAME = "postprocessorname";
    
    public static final String JAVASCRIPT_PRE_PROCESSOR_TEXT_KEY = "preprocessorJS";
    
    public static final String JAVASCRIPT_POST_PROCESSOR_TEXT_KEY = "postprocessorJS";    
    
    public static final String JAVASCRIPT_CONFIG_PARAM = "javascript";
    
    public static final int DEFAULT_TIMEOUT_VALUE = 60000;

    public static final String MIDDLEWARE_CERTS_PATH = "/middleware/middleware-bootconfig/certs/";
    
    public static final String IS_REQUEST_PASSTHRU = "isReqPassThru";

    public static final String IS_RESPONSE_PASSTHRU = "isResPassThru";

    public static final String RESPONSE_ENTITY = "passThruResults";
    
    public static final String REQUEST_ENTITY = "passThruHttpEntity";
    
    public static final String JAR_EXT = ".jar";
    
    public static final String HOST = "Host";

    public static final String API_VERSION = "APIVersion";

    public static final String X_KONY_API_VERSION = "X-Kony-API-Version";

    public static final String X_KONY_DEVICEID = "X-Kony-DeviceId";

    /**
     * Same value as STUDIO_SERVICEDEF_VERSION, and METADATA_SERVICE_V2 matches
     * MBAAS_SERVICEDEF_VERSION; each pair stays independent.
     */
    public static final String DEFAULT_SERVICE_VERSION = "1.0";

    public static final String METADATA_SERVICE_V2 = "2.0";

    public static final String X_KONY_REPORTINGPARAMS = "X-Kony-ReportingParams";
    
    /**
     * Built by asSet, so lookups ignore case: contains("host") and contains("CONTENT-LENGTH") both
     * return true. HOST, CONTENT_LENGTH and the other constants used here are inlined compile-time
     * values, so their position in the class does not affect this initializer.
     */
    public static final Set<String> REQUEST_HEADERS_EXCLUDE_LIST = asSet("Content-Encoding", HOST, CONTENT_LENGTH, "X-Kony-Authorization", X_KONY_API_VERSION, X_KONY_REPORTINGPARAMS, "x-kony-server-console", "x-kony-sfdc-access-token","x-kony-sfdc-instance-url", "x-kony-oauth2-access-token");
    
    /**
     * Same case-insensitive lookup. Under HTTP, Content-Length and Transfer-Encoding describe how
     * one particular message body is framed, and Content-Encoding how it is encoded.
     */
    public static final Set<String> RESPONSE_HEADERS_EXCLUDE_LIST = asSet("Content-Encoding", TRANSFER_ENCODING, CONTENT_LENGTH);
    
    public static final String API_PROXY_CONNECTOR = "APIProxyConnector";
    
    public static final String KONY_SERVER_STORAGE_DATA_SEPERATOR = "KONY_SERVER_STORAGE_DATA_SEPERATOR";
    
    public static final String KONY_SERVER_APPS_CONTEXT_PATH = "KONY_SERVER_APPS_CONTEXT_PATH";

    public static final String GZIPPED_DATA = "gzipdata";

    public static final String BINARY_DATA_KEY = "data";

    /**
     * A concatenation evaluating to "/V", a compile-time constant like MANIFEST_FILE.
     */
    public static final String API_VERSION_FOLDERS_PREFIX_S3 = PATH_SEP + "V";
    
    public static final String OPERATION_ID = "operationId";
    
    public static final String MEATADATA_SECURITY = "metadataSecurity";
    
    public static final String ENABLE_UPLOAD_CACHE = "uploadCache";
    
    public static final String GATEWAY_WRAPPER_OBJECT = "gatewaywrapperobject";
    
    public static final String SESSION_CONST = "session";

    public static final String DEVICE_DB_DATASOURCE = "konycentral.datasource";

    public static final String DEVICE_CAPABILITY_LIST_PROPERTY = "konycentral.capabilitylist";
    
    public static final String MIGRATION_FOLDER = "migration";

    public static final String JAVASCRIPT_FOLDER_S3_NAME = "JAVASCRIPT_FOLDER";

    public static final String FLYWAY_SCRIPT_LOCATION_PREFIX = "filesystem:";

    public static final String SERVICE_FAILED_IN_LOOPING = "One or more of the services failed in loopingconnector service.";

    public static final String SERVICE_FAILED_IN_COMPOSITE = "One or more of the services failed in composite service.";

    public static final String STORAGE_OBJECT_NAME = "objectname";
 
    public static final String SERVICE_NAME = "service_name";

    public static final String STORAGE_SCHEMA_NAME = "schema_name";
    
    public static final String MBAAS_SERVICEDEF_VERSION = "2.0";

    public static final String STUDIO_SERVICEDEF_VERSION = "1.0";
    
    public static final String METADATA_V1 = "/services/metadata/v1";
    
    public static final String SERVICE_METADATA_KEY = "serviceMetadataKey";

    public static final String ADAPTER_TYPE = "adaptertype";   

    public static final String ADAPTER_CLASS = "adapterclass"; 

    public static final String ADAPTER_BASE_PACKAGE = "basepackage"; 

    public static final String ADAPTER_JDBC_URL = "jdbcUrl";

    public static final String ADAPTER_JDBC_CLASS = "jdbcClass";

    public static final String ADAPTER_USER = "userId";

    public static final String ADAPTER_PASSWORD = "password";

    public static final String ADAPTER_MAX_CONNECTIONS = "maxPoolSize";

    public static final String ADAPTER_CONNECTION_TIMEOUT = "connectionTimeout";

    public static final String ADAPTER_ADVANCED_CONNECTION_SETTINGS = "advancedSettings";

    public static final String ADAPTER_LASTUPDATETIME_COLUMN_SETTING = "lastupdatetimestamp";

    public static final String ADAPTER_AUTOGENERATED_FIELDS_SETTING = "AutogeneratedFields";

    public static final String STORAGE_LASTUPDATETIME_COLUMN_NAME = "LastUpdatedDateTime";

    public static final String STORAGE_SOFTDELETE_COLUMN_NAME = "SoftDeleteFlag";

    public static final String ADAPTER_INSTANCE = "AdapterKey";

    public static final String DATAADAPTER = "DATAADAPTER";

    public static final String KONY_SERVER_NUMBER_OF_NODES = "KONY_SERVER_NUMBER_OF_NODES";

    public static final int DEFAULT_NUMBEROF_NODES = 1;

    public static final String CONNECTION_HASH = "connectionHash";

    public static final String ANY = "/*";
    
    public static final String ROWNODE_CREATOR = "RowNodeCreator";

    public static final String APP_CACHE_KEY = "appregistry_Cache";

    public static final String BINARY_KEY ="binaryKey";

    public static final String IS_SERVICES_CONTEXT_PARAM ="isServices";

    public static final String FIELD_META_PRECISION ="precision";

    public static final String FIELD_META_FIELD_LENGTH ="fieldlength";

    public static final String FIELD_META_AUTO_GENERATED ="autoGenerated";

    public static final String FIELD_META_CREATABLE ="creatable";

    public static final String FIELD_META_NULLABLE ="nullable";

    public static final String FIELD_META_UPDATEABLE ="updateable";

    public static final String FIELD_META_CUSTOMIZABLE ="customizable";

    public static final String BINARY_RESPONSE_TYPE = "type";

    public static final String BINARY_RESPONSE_TYPE_BYTES = "bytes";

    public static final String CONTENT_RANGE = "Content-Range";

    public static final String DEFAULT_CHARACTER_ENCODING = "utf-8";

    public static final String DEVICE_REQ_LOG_BEAN = "DeviceReqLogBean";

    public static final String DEVICE_RES_LOG_BEAN = "DeviceResLogBean";

    public static final String PAYLOAD_NAME = "payload";

    public static final String REQUEST_SIZE = "requestSize";

    public static final String RESPONSE_SIZE = "responseSize";

    public static final String REQUEST_HTTP_METHOD = "httpMethod";

    /**
     * Same value as ADAPTER_USER.
     */
    public static final String REQUEST_USER_ID = "userId";
    
    public static final String METADATA_ACTION="_action";
    
    public static final String ONLINE_METADATA_KEY = "Metadata";

    public static final String SERVER_PARAM_PREFIX = "SERVER_";

    public static final String SERVICE_DELEGATE = "ServiceDelegator";

    public static final String CURRENT_APP_ID = "current_appID";

    public static final String CURRENT_SERVICE_ID = "current_serviceID";

    public static final String CURRENT_API_VERSION = "curent_apiVersion";

    /**
     * Uses the pattern letters of SimpleDateFormat and DateTimeFormatter: MM is month, mm is
     * minute, HH is hour of day from 0 to 23 and ss is second. The pattern has no zone or offset,
     * so the output carries none.
     */
    public static final String DATE_PATTERN_NO_TIMEZONE = "yyyy-MM-dd HH:mm:ss";
    
    public static final String REQUEST_CONTEXT = "requestcontext";
    
    public static final String URI_CONTEXT = "uricontext";
    
    public static final String FRONTEND_URL_CONFIG_PARAM="frontend_url";
    
    public static final String FRONTEND_URL_SUPPORTED_METHOD="frontend_supported_method";
    
    public static final String FRONTEND_URI_CONTEXT = "frontend_uri_context";
    
    public static final String FRONTEND_PATH_PARAMS = "frontend_path_params";

    public static final String REQUEST_ATTRIBUTES_HOLDER = "requestAttributesHolder";
    
    public static final String TENANT_CACHE_ID = "tenant_cacheid";

    public static final String CACHE_DIRECTOR = "cacheDirector";

    public static final String EAS_SCHEMA = "EAS_SCHEMA";

    public static final String FLYWAY = "FLYWAY";
    
    /**
     * 2 * 1024 is folded by the compiler to the int 2048.
     */
    public static final int DEFAULT_HEADER_SIZE_LIMIT_IN_KB = 2* 1024; // 2MB
    
    public static final String HEADER_SIZE_LIMIT = "KONY_SERVER_HEADER_SIZE_LIMIT";

    /**
     * HTTP 429 is the standard Too Many Requests status.
     */
    public static final int THROTTLE_HTTP_STATUS = 429;
    
    public static final String BINARY_RESPONSE_TYPE_FILE = "file";

    public static final String REMOVE_GET_CONTENT_HEADER = "KONY_SERVER_REMOVE_CONTENT_HEADER_IN_GET";
    
    public static final String POLL_API = "poll_api";

    /**
     * The class is final and every member is static, so this private constructor leaves no way to
     * create or extend an instance in ordinary code.
     */
    private MWConstants()
    {
        // To avoid instantiation
    }
    
    /**
     * Builds a TreeSet ordered by String.CASE_INSENSITIVE_ORDER, so membership and duplicates are
     * decided ignoring case: adding "Host" then "HOST" keeps only the first spelling, and
     * iteration runs in case-insensitive alphabetical order. No arguments give an empty set. A
     * null element makes the comparator throw NullPointerException, which during static
     * initialisation would fail class loading with ExceptionInInitializerError.
     */
    private static Set<String> asSet(String... values) {
        Set<String> set = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
        for (String string : values) {
            set.add(string);
        }
        return set;
    }

}
