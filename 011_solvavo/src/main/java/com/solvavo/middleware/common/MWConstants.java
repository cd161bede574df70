/*
 * Holds the shared literal values the middleware uses as request-attribute and session keys,
 * configuration property names, HTTP header names, path fragments, file suffixes and a few default
 * values, so every caller compares against one spelling. Nearly all members are static final
 * String or int fields initialised with literals, which the compiler copies into each class that
 * reads them. The only code that runs is class initialisation: two system properties are read
 * once, and the private asSet helper builds two case-insensitive header-name sets. A third,
 * case-sensitive set of package names is built from a fixed array.
 */
package com.solvavo.middleware.common;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;

/**
 * Declared final with only static members, so there is nothing to subclass or instantiate. A
 * String or int field set from a literal is a compile-time constant that is inlined into callers,
 * so changing such a value takes effect only in classes recompiled against it.
 */
public final class MWConstants {

    /**
     * The private constructor keeps the class from being instantiated; every member is reached
     * statically.
     */
    private MWConstants() {
    }

    /**
     * Unlike the literal fields, this value is read from the JVM's system properties when the
     * class is first initialised and is not inlined. A later System.setProperty call does not
     * change it.
     */
    public static final String FILE_SEPARATOR = System.getProperty("file.separator");
    /**
     * Also read once at class initialisation; it is "\n" on Unix-like systems and "\r\n" on
     * Windows, so text built with it differs by host.
     */
    public static final String LINE_SEPARATOR = System.getProperty("line.separator");

    // Java system temp directory parameter holder
    public static final String JAVA_IO_TMP = "java.io.tmpdir";

    // Client Info Constants
    public static final String USER_AGENT = "useragent";
    /**
     * This lower-case, hyphenated spelling is the HTTP header name, while USER_AGENT above has no
     * hyphen. String.equals treats them as different keys.
     */
    public static final String USER_AGENT_HEADER = "user-agent";
    /**
     * REFERER further down holds the same text, so either constant reads or writes the same map
     * entry.
     */
    public static final String REFERER_HEADER = "referer";


    public static final String PREV_INDICATOR = "prev";
    public static final String RESULTS = "results";
    public static final String PROCESSED_RESULTS = "processedresults";
    public static final String CHUNKED_RESULTS_IN_JSON = "chunkedresults_json";
    public static final String APP_ID = "appID";
    public static final String DATASET_ID = "datasetID";
    public static final String CHANNEL = "channel";
    public static final String DATASET_CONTEXTS = "datasetcontexts";
    public static final String INDICATOR = "indicator";
    public static final String CACHE_CONFIG = "cache.config";
    public static final String OBJECT_ID = "objectID";
    public static final String SERVICE_ID = "serviceID";
    public static final String DEVICE_ID = "deviceID";
    public static final String DEVICE_WIDTH = "deviceWidth";
    public static final String DEVICE_HEIGHT = "deviceHeight";
    public static final String SMS_CHANNEL = "sms";
    public static final String WAP_CHANNEL ="wap";
    public static final String RC_CHANNEL ="rc";
    public static final String WAP_AD_CHANNEL = "wap-ad";
    public static final String RC_AD_CHANNEL = "rc-ad";
    public static final String PREFERRED_ML ="preferredml";
    public static final String SMS_MESSAGE_REQUEST="smsinput";
    public static final String SMS_MESSAGE_RESPONSE="smsoutput";
    public static final String SMS_MESSAGE_ERROR="smserror";
    public static final String PROCESSED_SMS_MESSAGE="processedsms";
    public static final String APP_SMS_HEADER_CONFIG="APP_SMS_HEADER";
    public static final String SMS_MSG_HEADER="smsmessageheader";
    public static final String KONY_STANDARD_DEVICE_ID="konydeviceid";
    public static final String REQUEST_SOURCE = "request";
    public static final String WEBSERVICE_CONNECTOR_TYPE = "soapserviceConnector";
    public static final String RICH_CLIENT_IDENTIFIER = "rcid";
    public static final String PLATFORM = "platform";
    public static final String RC_FALLBACK_IDENTIFIER = "konyrc";
    public static final String TC_FALLBACK_IDENTIFIER = "konyua";
    public static final String AD_PUBLISHER_SRC = "pubsrc";
    public static final String AD_PUBLISHER_ID = "pubid";
    /**
     * This is the standard proxy header, whose value can be a comma-separated chain of addresses
     * rather than a single IP.
     */
    public static final String CARRIER_IP = "X-Forwarded-For";
    public static final String NODE_NUMBER = "node.no";
    public static final String HTTPS_PORT_NUM = "sechtno";
    /**
     * SESSIONID further down is the lower-case form of this value. Case-sensitive lookups keep the
     * two apart, but a case-insensitive map would merge them.
     */
    public static final String SESSION_ID = "SESSIONID";
    public static final String EXPIRE_SESSION = "expire.session";
    /**
     * This and the form type below are bare media types with no charset parameter, so a full
     * header such as "application/json; charset=utf-8" is not equal to them.
     */
    public static final String JSON_CONTENT_TYPE = "application/json";
    public static final String FORM_URL_ENCODED_CONTENT_TYPE = "application/x-www-form-urlencoded";

    // Logging Constants
    public static final String REQUEST_ID = "requestID";
    public static final String TIME_TAKEN_IN_MILLIS = "timeTakenInMillis";
    public static final String MIDDLEWARE_TIME_IN_MILLIS = "middlewareTimeInMillis";
    public static final String METHOD_NAME = "methodName";
    public static final String TIMESTAMP_NDC_CODE = "TS";
    public static final String USER_AGENT_NDC_CODE = "UA";
    public static final String NDC_DELIMITER = "ndc.delimiter";
    /**
     * Unlike NDC_DELIMITER above, which is a property name, this is the separator text itself: a
     * single newline character.
     */
    public static final String DEFAULT_NDC_DELIMITER = "\n";
    public static final String LOGGING_INIT_HANDLER_CLASS_NAME = "LoggingInitHandlerClassName";
    public static final String NDCBUILDER_CLASS_NAME = "NDCBuilderClassName";

    //MetricsFilters Constants
    public static final String METRICS_TYPE_DEF = "typeDef";
    public static final String METRICS_TYPE_SERVLET = "SERVLET";
    public static final String METRICS_CLASS_NAME = "className";
    public static final String METRICS_REQUEST_ORDINAL = "requestOrdinal";
    public static final String UNKNOWN = "UNKNOWN";
    public static final String METRICS_TYPE_PROCESSOR = "PROCESSOR";
    public static final String METRICS_TYPE_CONNECTOR = "CONNECTOR";

    //Gateway
    public static final String REFERER = "referer";
    /**
     * A primitive int constant, so it is inlined into readers like the string literals are.
     */
    public static final int DEFAULT_DEVICE_ID = 1;
    public static final String PAGE_ID = "pageID";
    public static final String REMOTE_ADDRESS = "REMOTEADDRESS";
    public static final String DOCKET_ID = "did";
    public static final String ERROR_CODE = "ecode";
    public static final String FORM_ID = "form_id";
    public static final String DATE_TIME = "date_time";
    public static final String COUNTRY = "mwcn";
    public static final String LOCALE = "locale";
    public static final String CACHE_ID = "cacheid";
    public static final String SESSIONID = "sessionid";
    public static final String RESPONSE_ENCODING = "responseEncoding";
    /**
     * CONTENT_TYPE_1 below is the same header name with different capitalisation. HTTP treats
     * header names case-insensitively, but Java string comparison does not, so code may need to
     * check both.
     */
    public static final String CONTENT_TYPE = "content-type";
    public static final String CONTENT_TYPE_1 = "Content-Type";
    public static final String DEFAULT_XML_CONTENT_TYPE = "text/xml";
    public static final String PLAIN_TEXT_CONTENT_TYPE = "text/plain";
    public static final String IS_DATA_ENCODE_IN_URLENCODED = "data.in.urlencoded";
    public static final String SERVICE_TIME_IN_MILLIS = "serviceTimeInMillis";
    public static final String SERVICE_TIMES_TABLE = "serviceTimesTable";
    public static final String REQUEST_PAYLOAD = "REQUEST_PAYLOAD";
    public static final String REQUEST_PAYLOAD_UPLOAD_FILES = "REQUEST_PAYLOAD_UPLOAD_FILES";
    /**
     * SA_SVC below differs from this value only in letter case, so the two act as distinct keys.
     */
    public static final String SOAPACTION = "SOAPAction";
    public static final String SA_SVC = "soapAction";
    public static final String SESSION_COUNT_FLAG = "sessionCountFlag";
    public static final String IS_COOKIE_SUPPORTED = "isCookieSupported";
    public static final String HTTP_METHOD = "http.method";
    public static final String VALID_HTTP_CODE_PATTERN = "valid.httpcode.pattern";
    /**
     * The backslash escapes the dot for regular-expression use, as with String.split. For example,
     * "2.0".split(DOT_DELIMITER) gives ["2", "0"], whereas the unescaped DOT constant would match
     * every character.
     */
    public static final String DOT_DELIMITER = "\\.";
    public static final String IGNORE_HTTP_PROXY = "ignorehttpproxy";
    public static final String SUPPORTED_METHODS = "kony_http_supported_methods";
    /**
     * A regular expression, not literal text. It matches "&#", an x of either case, one of A, a,
     * D, d or 9, an optional 0 and a closing semicolon, so both "&#xA;" and "&#XD0;" match.
     */
    public static final String SPEC_CHAR_HTML = "&#[X|x][A|a|D|d|9](0)?;";
    public static final String SET_RESPONSE_COOKIES_LIST = "set_response_cookies_list";
    public static final String SET_RESPONSE_HEADER_MAP = "set_response_header_map";
    public static final String SERVER_MODE = "server.mode";

    //Default Header instance
    public static final String HEADER_ACCEPT = "Accept";
    /**
     * The q weights rank XML at 0.9 and anything else at 0.8, below the HTML and XHTML types,
     * which carry the default weight of 1.
     */
    public static final String HEADER_ACCEPT_VALUE = "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8";
    public static final String JSON_HEADER_ACCEPT_VALUE = "application/json";

    // DATA LOGGING CONSTANTS
    public static final String REQUEST_MSG = "REQUEST_MSG";
    public static final String RESPONSE_MSG = "RESPONSE_MSG";
    public static final String REQUEST_HEADERS = "REQUEST_HEADERS";
    public static final String IDENTITY_HEADERS = "IDENTITY_HEADERS";
    public static final String LOG_REQUEST = "logRequest";
    public static final String LOG_RESPONSE = "logResponse";

    //Other Constants
    public static final String TRUE = "true";
    public static final String FALSE = "false";
    public static final String YES = "yes";
    public static final String SAP_SSOTOKEN = "SAP_SSOTOKEN";
    public static final String REQ_SAP_SSOTOKEN ="ssotoken";
    public static final String EMPTY_STRING = "";
    public static final String COOKIE = "Cookie";
    public static final String COOKIE_DOMAIN = "domain";
    public static final String COOKIE_PATH = "path";
    public static final String COOKIE_SECURE = "secure";
    public static final String COMMA = ",";
    public static final String SINGLE_QUOTE ="'";
    /**
     * REQUEST_ID ("requestID") and GATEWAY_REQUEST_ID ("requestid") use the same word with
     * different capitalisation. This one is header-style, and the three do not match one another
     * under equals.
     */
    public static final String X_KONY_REQUESTID="X-Kony-RequestId";
    public static final String X_KONY_OAUTH2_ACCESS_TOKEN = "x-kony-oauth2-access-token";
    public static final String X_KONY_SFDC_ACCESS_TOKEN = "x-kony-sfdc-access-token";
    public static final String X_KONY_SFDC_INSTANCE_URL = "x-kony-sfdc-instance-url";
    public static final String KONY_SAP_SESSION_KEY = "konysap-session-key";
    public static final String X_KONY_SERVER_CONSOLE = "x-kony-server-console";
    
    public static final String X_KONY_COOKIE_TRANSPORT_MODE = "x-kony-cookie-transport-mode";
    /**
     * The value is the conventional header that carries an HTTP verb to use in place of the
     * request's real method.
     */
    public static final String X_KONY_HTTP_METHOD_OVERRIDE = "X-HTTP-Method-Override";
    public static final String X_KONY_SERVICE_VERSION = "X-Kony-Service-Version";
    public static final String X_KONY_REQUESTCACHEID = "X-Kony-RequestCacheId";
	
	//Cloud-enablement
	public static final String APP_TYPE = "AppType";
	public static final String SPA_TYPE = "SPA";
	public static final String MOBILE_WEB_TYPE = "MW";
	public static final String CLOUD_MEMCACHE_CLUSTER = "MEMCACHE_CLUSTER";
	public static final String SUCCESS = "Success";
	public static final String FAILURE = "Failure";
	public static final String CLOUD_SUPPORT = "CLOUD_MODE";
	public static final String STORAGE_TYPE="STORAGE_TYPE";
	public static final String S3_STORAGE_TYPE = "S3";	
	
    //constants associated with middleware.properties and appregisrty.properties file
    public static final String MIDDLEWARE_HOME = "middleware.home";
    /**
     * The path begins and ends with "/", so a file name can be appended directly, and the whole is
     * meant to follow a base directory. The resources, certs and customlib paths below follow the
     * same pattern.
     */
    public static final String MIDDLEWARE_HOME_CONFIG = "/middleware/middleware-bootconfig/";
    public static final String MIDDLEWARE_HOME_RESOURCES_DIR = "/middleware/middleware-bootconfig/resources/";
    public static final String APP_REGISTRY_DIR = "appregistry.dir";
    public static final String XML_EXT = ".xml";
    /**
     * This is always a forward slash, whereas FILE_SEPARATOR depends on the host OS.
     */
    public static final String PATH_SEP = "/";
    public static final String APP_SERVICES_FOLDER = "services";
    public static final String BACK_UP = "backup";
    public static final String UNDERSCORE = "_";
    public static final String HTTP_STATUS_CODE = "httpStatusCode";


    /**
     * Both prefixes include the "//", so a host name can follow with no extra separator.
     */
    public static final String HTTP_REQUEST = "http://";
    public static final String HTTPS_REQUEST = "https://";

    public static final String MW_SERVLET = "MWServlet";
    /**
     * This is the standard HTTP credentials header name.
     */
    public static final String GATE_WAY_AUTH_HEADER = "Authorization";

    // SAP JCO CONNECTION PARAMS
    public static final String JCO_CLIENT_PASSWD = "jco.client.passwd";
    public static final String JCO_CLIENT_USER = "jco.client.user";
    public static final String JCO_CLIENT_ASHOST = "jco.client.ashost";
    public static final String JCO_CLIENT_SYSNR = "jco.client.sysnr";
    public static final String JCO_CLIENT_CLIENT = "jco.client.client";
    public static final String JCO_CLIENT_LANG = "jco.client.lang";
    public static final String SAPSERVERFILE = "sapserverfile";

    //SAP RFC Adapter constants
    static public final String AUTO_COMMIT_ENABLED = "isAutoCommitEnabled";

    //Service Adapter
    static public final String OPCODE_LOGIN = "login";
    static public final String OPCODE_LOGOUT = "logout";
    static public final String OPCODE = "opcode";
    static public final String OPCODE_QUERY = "query";
    static public final String OPSTATUS = "opstatus";
    /**
     * INT further down holds the same "int" text, so the two are interchangeable.
     */
    static public final String INT_CONST = "int";
    static public final String SSO_TOKEN_HOST = "ssotoken_portalHost";
    static public final String SSO_TOKEN_PORT = "ssotoken_portalPort";
    /**
     * This holds the same property name as JCO_CLIENT_ASHOST above, so both name one configuration
     * entry.
     */
    static public final String SAP_HOST = "jco.client.ashost";
    static public final String SAP_SSO_TOKEN_KEY = "MYSAPSSO2";
    static public final String IGNORE_QUEUE = "ignorequeue";

    //Constants for Health-Check
    static public final String APP_HEALTHCHECK_CACHE = "healthcheck_app_cache";
    static public final String HEALTHCHECK_LASTUPDATE_TIME = "healthcheck_lastupdate_time";
    
     // MBAAS SERVICE CONSTANTS
    static public final String DOT = ".";
    /**
     * APP_SERVICES_FOLDER above has the same "services" text.
     */
    static public final String MBAAS_SERVICE = "services";
    static public final String END_POINT_URL = "endpointUrl";
    static public final String ACCOUNTS = "accounts";
    /**
     * This matches OPCODE_LOGIN's text, so either can be used in comparisons.
     */
    static public final String LOGIN = "login";

    // Server Console constants
    static public final String SERVER_CONSOLE_PROPERTIES = "serverconsole.properties";
    static public final String SERVER_CONSOLE_DATASOURCE = "admindb.jndi.name";
    static public final String SERVER_ADMIN_JNDI_NAME = "SERVER_ADMIN_JNDI_NAME";
    
    static public final String REPORTS_CONSOLE_DATASOURCE = "reportsdb.jndi.name";
    static public final String SERVER_REPORTS_JNDI_NAME = "SERVER_REPORTS_JNDI_NAME";

    /**
     * This is the standard JNDI environment-context prefix. A bare data-source name read through
     * SERVER_CONSOLE_DATASOURCE or REPORTS_CONSOLE_DATASOURCE gains a full lookup name when
     * appended to it.
     */
    static public final String DATASOURCE_JNDIPREFIX = "java:comp/env/";
    static public final String ADMIN = "admin";
    static public final String SERVER_ADMIN_DB_TYPE = "admindb.dbtype";
    static public final String SERVERCONSOLE_UI_PATH = "/ui/";
    static public final String OAUTH = "/oauth/";
    /**
     * It has a slash at both ends, like SERVERCONSOLE_UI_PATH and OAUTH, so it can sit between two
     * path segments without extra separators.
     */
    static public final String ACCOUNTS_VERSION = "/api/v1_0/";
    static public final String DEPLOY_CONFIG_PROPERTIES = "deployment-config.properties";
    static public final String KONY_SERVER_TEMP_ASSETS = "konyserverassets";
    static public final String PUBLISHED_APPS = "publishedapps";
    static public final String LOG_OUT_SUFFIX = "logout";
    static public final String META_INF = "META-INF";
    /**
     * Its leading slash means META_INF + MANIFEST_FILE gives "META-INF/MANIFEST.MF".
     */
    static public final String MANIFEST_FILE = "/MANIFEST.MF";
    
    
    //Gateway error and codes
    public static final String X_KONY_SERVICE_OPSTATUS = "X-Kony-Service-Opstatus";
    public static final String X_KONY_SERVICE_MESSAGE = "X-Kony-Service-Message";
    public static final String ERR_MSG = "errmsg";
    public static final String STRING = "string";
    public static final String INT = "int";
    public static final String X_KONY_MFCODE = "X-Kony-MFCode";
    public static final String GATEWAY_MFCODE = "mfcode";
    public static final String GATEWAY_MF_ERRMSG = "mferrmsg";
    public static final String GATEWAY_REQUEST_ID = "requestid";
    public static final String RESULT_ON_EXCEPTION = "ResultOnException";

    //Upload/download excluded file extensions. Not localizable messages
    public static final String EXCLUDED_FILE_EXT = "excluded.file.extenesions";
    /**
     * The entries are comma-separated with no leading dots and no spaces, so splitting on ","
     * yields bare extensions such as "exe".
     */
    public static final String DEFAULT_EXCLUDED_FILE_EXT = "bat,sh,ini,jar,dll,exe,msi";
    public static final String EXCLUDED_FILE_EXT_SEPARATOR = "excluded.file.extenesion.separator";
    
    //constants used for MBAAS-CONSOLE
    public static final String SERVICE = "service";
    public static final String ENTITYMETADATA = "entitymetadata";
    public static final String ADAPTER_TYPE = "adaptertype";
    public static final String ADAPTER_CLASS = "adapterclass";
    public static final String ADAPTER_BASE_PACKAGE = "basepackage";
    public static final String ENTITY_FIELDS = "fields";
    public static final String ENTITY_CRITERIA = "criteria";
    public static final String PARAM_DATE_TYPE = "date";
    
    
    
    //null string identifier
    public static final String STRING_NULL = "NULL";
    /**
     * This value contains the double-quote characters themselves, making it six characters long,
     * whereas STRING_NULL is four. The two never compare equal.
     */
    public static final String RDBMS_STRING_NULL = "\"NULL\"";
    
    //Service related constants
    public static final String INCLUDE_COOKIES = "includecookies";
    public static final String PRE_PROCESSOR_NAME = "preprocessorname";
    public static final String POST_PROCESSOR_NAME = "postprocessorname";
    public static final String JAVASCRIPT_PRE_PROCESSOR_TEXT_KEY = "preprocessorJS";
    public static final String JAVASCRIPT_POST_PROCESSOR_TEXT_KEY = "postprocessorJS";
    public static final String JAVASCRIPT_CONFIG_PARAM = "javascript";
    /**
     * This is a boxed Integer, not an int, so it is not a compile-time constant. Compare it with
     * equals or unbox it first, because == on two Integer objects holding 60000 is not guaranteed
     * to be true outside the small cached range.
     */
    public static final Integer DEFAULT_TIMEOUT_VALUE = 60000;
    
    //MF-current related constants.
	public static final String MIDDLEWARE_CERTS_PATH = "/middleware/middleware-bootconfig/certs/";
	public static final String MIDDLEWARE_PROPS_FILE = "middleware.properties";
	public static final String IS_REQUEST_PASSTHRU = "isReqPassThru";
	public static final String IS_RESPONSE_PASSTHRU = "isResPassThru";
	public static final String RESPONSE_ENTITY = "passThruResults";
	public static final String REQUEST_ENTITY = "passThruHttpEntity";
	public static final String CUSTOM_LIB = "/middleware/middleware-bootconfig/customlib/";
	/**
	 * Like XML_EXT, it includes the leading dot, so it can be appended to or matched against a
	 * full file name.
	 */
	public static final String JAR_EXT = ".jar";
	public static final String MIDDLEWARE_CLASS_LOADER = "";
	public static final String CONTENT_ENCODING = "Content-Encoding";
	public static final String TRANSFER_ENCODING = "Transfer-Encoding";
	public static final String HOST = "Host";
	public static final String CONTENT_LENGTH = "Content-Length";
	public static final String API_VERSION = "APIVersion";
	public static final String X_KONY_API_VERSION = "X-Kony-API-Version";
	public static final String X_KONY_DEVICEID = "X-Kony-DeviceId";
	
	//defining service version and meta data service version
	public static final String DEFAULT_SERVICE_VERSION="1.0"; 
	/**
	 * Versions are kept as strings, so compareTo orders them by text rather than by number; for
	 * example, "10.0" sorts before "2.0".
	 */
	public static final String METADATA_SERVICE_V2="2.0";
	/**
	 * This header name is one of the ten entries in the case-insensitive request-header set built
	 * just below. One entry in that set is a literal string rather than a constant.
	 */
	public static final String X_KONY_REPORTINGPARAMS = "X-Kony-ReportingParams";
	
	// HTTP Gateway
	public static final Set<String> REQUEST_HEADERS_EXCLUDE_LIST = asSet(
		CONTENT_ENCODING,
		HOST,
		CONTENT_LENGTH,
		"X-Kony-Authorization",
		X_KONY_API_VERSION,
		X_KONY_REPORTINGPARAMS,
		X_KONY_SERVER_CONSOLE,
		X_KONY_SFDC_ACCESS_TOKEN,
		X_KONY_SFDC_INSTANCE_URL,
		X_KONY_OAUTH2_ACCESS_TOKEN);
	
	/**
	 * Like the request-header set above, this three-name set is built by asSet, so membership
	 * ignores case: contains("content-length") is true. Because final fixes only the reference,
	 * the TreeSet itself can still be modified, and any change is seen by every user of the
	 * constant.
	 */
	public static final Set<String> RESPONSE_HEADERS_EXCLUDE_LIST = asSet(
		CONTENT_ENCODING,
		TRANSFER_ENCODING,
		CONTENT_LENGTH);
		
	/**
	 * The method builds the two header sets during static initialisation. It is private, takes
	 * varargs and keeps no state, so calling it from field initialisers placed above it in the
	 * file is valid.
	 */
	private static Set<String> asSet(String... values){
		// The case-insensitive comparator makes TreeSet judge duplicates and lookups ignoring
		// case. For example, "Host" and "HOST" count as one element, and iteration follows
		// case-insensitive alphabetical order. A null value would make the comparator throw
		// NullPointerException.
		Set<String> set = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
		for(String value : values){
			// When two values differ only in case, add returns false for the later one, so the
			// first spelling is kept.
			set.add(value);
		}
		return set;
	}
	
	// KONY Server parameters
	public static final String API_PROXY_CONNECTOR = "APIProxyConnector";
	
	public static final String SERVER_LOG4J_FILE = "server-log4j2.xml";
	public static final String SERVER_LOG_LOCATION = "SERVER_LOG_LOCATION";

	public static final String KONY_SERVER_STORAGE_DATA_SEPERATOR = "KONY_SERVER_STORAGE_DATA_SEPERATOR";
	public static final String KONY_SERVER_APPS_CONTEXT_PATH = "KONY_SERVER_APPS_CONTEXT_PATH";
	
	public static final String GZIPPED_DATA = "gzipdata";
	public static final String BINARY_DATA_KEY = "data";
    public static final String API_VERSION_FOLDERS_PREFIX_S3 = "/V";
    
    public static final String OPERATION_ID = "operationId";
    //TO Enable metadata security for cloud enabled apps.
    public static final String MEATADATA_SECURITY = "metadataSecurity";
    public static final String ENABLE_UPLOAD_CACHE = "uploadCache";
    public static final String GATEWAY_WRAPPER_OBJECT = "gatewaywrapperobject";
    public static final String SESSION_CONST = "session";
    public static final String IS_CACHEID_COOKIE_SECURE = "is.cacheid.cookie.secure";
    public static final String CACHEID_TRANSPORT = "cacheid.transport";
    public static final String IS_JSON_ARRAY_SUPPORT = "jsonArraySupport";
    public static final String MIDDLEWARE_HOME_PROPERTY = "middleware.home";
    public static final String DEVICE_DB_DATASOURCE = "konycentral.datasource";
    public static final String MIDDLEWARE_LOG4J_DIR_PROPERTY = "middleware.log4j.dir";
    public static final String FILE_UPLOAD_DIR = "fileupload.dir";

    public static final String DEVICE_CAPABILITY_LIST_PROPERTY = "konycentral.capabilitylist";
    
    // Server start-up debug parameters
    public static final String DO_NOT_LOG = "do.not.log";
    public static final String LOG_SPECIFIC_PARAMETER_REQUEST = "log.specific.request.header.parameter";
    public static final String LOG_SPECIFIC_PARAMETER_RESPONSE = "log.specific.response.header";
    public static final String LOG_SPECIFIC_PARAMETER_SESSION = "log.specific.session.attribute";
    public static final String EXCLUDE_KEYS_LOGGING = "p.exclude";
    /**
     * Like the file-extension default above, this is a plain comma-separated list with no spaces,
     * given as lower-case words.
     */
    public static final String PEXCLUDE_DEFAULT_VALUE = "pwd,password,jsessionid,cookie,passwrd,pword";

    //Booster
	public static final String MIGRATION_FOLDER = "migration";
	public static final String JAVASCRIPT_FOLDER_S3_NAME = "JAVASCRIPT_FOLDER";
	public static final String FLYWAY_SCRIPT_LOCATION_PREFIX = "filesystem:";

	// Error Codes 
	public static final String SERVICE_FAILED_IN_LOOPING = "One or more of the services failed in loopingconnector service.";
	public static final String SERVICE_FAILED_IN_COMPOSITE = "One or more of the services failed in composite service.";
	
	// Storage objects values
    public static final String STORAGE_OBJECT_NAME = "objectname";
    public static final String SERVICE_NAME = "service_name";
    
	public static final String STORAGE_SCHEMA_NAME = "schema_name";

    
    //ServiceDefinition specific
    public static final String MBAAS_SERVICEDEF_VERSION = "2.0";
    public static final String STUDIO_SERVICEDEF_VERSION = "1.0";
    public static final String METADATA_V1 = "/services/metadata/v1";
    public static final String SERVICE_METADATA_KEY="serviceMetadataKey";
        
    //Online data adapter specific constants
    public static final String ADAPTER_JDBC_URL="jdbcUrl";
    public static final String ADAPTER_JDBC_CLASS="jdbcClass";
    public static final String ADAPTER_USER="userId";
    public static final String ADAPTER_PASSWORD="password";
    public static final String ADAPTER_MAX_CONNECTIONS="maxPoolSize";
    
    //optional
    public static final String ADAPTER_CONNECTION_TIMEOUT="connectionTimeout";
    public static final String ADAPTER_ADVANCED_CONNECTION_SETTINGS="advancedSettings";

  //online data adapter last update time/soft delete column details
    public static final String ADAPTER_LASTUPDATETIME_COLUMN_SETTING="lastupdatetimestamp";
    public static final String STORAGE_LASTUPDATETIME_COLUMN_NAME="LastUpdatedDateTime";
    public static final String STORAGE_SOFTDELETE_COLUMN_NAME="SoftDeleteFlag";

   //Service result caching info
    public static final String ADAPTER_INSTANCE="AdapterKey";
    public static final String DATAADAPTER="DATAADAPTER";
    public static final String KONY_SERVER_NUMBER_OF_NODES = "KONY_SERVER_NUMBER_OF_NODES";
	/**
	 * This primitive int is inlined into readers, like DEFAULT_DEVICE_ID.
	 */
	public static final int DEFAULT_NUMBEROF_NODES = 1;
	public static final String CONNECTION_HASH = "connectionHash";
	public static final String ANY = "/*";
	public static final String KONY_SERVER_HTTP_GET_SUPPORT = "KONY_SERVER_HTTP_GET_SUPPORT";
    public static final String KONY_SERVER_DYNAMIC_WEB_CONFIGURATION = "KONY_SERVER_DYNAMIC_WEB_CONFIGURATION";
	public static final String CHECKSUM = "checksum";
	public static final String ROWNODE_CREATOR= "RowNodeCreator";
	
	
	

//	 SERVICE RECORDING CONTANTS
	public static final String RECORD_REQUEST_DATA_FILE_EXTENSION = "_inputs.json";
	public static final String RECORD_RESPONSE_DATA_FILE_EXTENSION = "_expected_output.json";
	public static final String RECORD_FOLDER_NAME = "RecordedFiles";
	
	public static final String SERVICES_RECORD_FLAG = "KONY_SERVER_RECORD_SERVICE_REQUEST_RESPONSE";
	/**
	 * REQUEST_HTTP_METHOD in the metering block holds the same "httpMethod" text, just as
	 * RECORD_PAYLOAD and PAYLOAD_NAME share "payload".
	 */
	public static final String RECORD_REQUEST_METHOD = "httpMethod";
	public static final String RECORD_REQUEST_URL = "requestURL";
	public static final String RECORD_QUERY_STRING = "queryString";
	public static final String RECORD_METADATA_STRING = "testMetadata";
	public static final String RECORD_PAYLOAD = "payload";
	
	public static final String RECORD_FILE_LOCATION = "RECORD_FILE_LOCATION";
    public static final String KONY_SERVER_SERVICES_CONTEXT_PATH = "KONY_SERVER_SERVICES_CONTEXT_PATH";
    public static final String APP_CACHE_KEY = "appregistry_Cache";
    public static final String BINARY_KEY = "binaryKey";
    public static final String IS_SERVICES_CONTEXT_PARAM = "isServices";
 // EAS JMX MBeans log
    public static final String CONFIG_MBEANS_INST = "mbeans.instantiation"; 
    
    //EAS Log Description 
    public static final String LOG_DESCRIPTOR_ERROR = "log.description.error"; 
    public static final String MASK_TRACE = "mask.trace";  //MASK TRACE IF LOG DESCRIPTION ERROR i.e. SET TRUE--> TRACE MASK ELSE NOT MASK
    
    public static final String SEND_DEFAULT_USER_AGENT = "send.default.user.agent";
    
	//addded for metadata info
	public static final String FIELD_META_PRECISION = "precision";
	public static final String FIELD_META_FIELD_LENGTH = "fieldlength";
	public static final String FIELD_META_AUTO_GENERATED = "autoGenerated";
	public static final String FIELD_META_CREATABLE = "creatable";
	public static final String FIELD_META_NULLABLE = "nullable";
	public static final String FIELD_META_UPDATEABLE = "updateable";
	public static final String FIELD_META_CUSTOMIZABLE = "customizable";
	
	/**
	 * This is a HashSet with ordinary case-sensitive lookup over the eight listed package names.
	 * contains needs an exact match, so a sub-package of a listed name is not found. Unlike the
	 * header sets, it is built directly rather than through asSet.
	 */
	public static final Set<String> CODEBASED_ADAPTERS_BASEPACKAGE = new HashSet<String>(Arrays.asList(new String[]{"com.wellato.adapter.mongodb","com.wellato.rdbms","com.wellato.adapter.raml","com.wellato.adapter.swagger","com.wellato.integration","com.wellato.adapter.salesforce","com.wellato.adapter.jms.wmq", "com.wellato.adapter.jms.activemq"}));
	public static final String KONY_SERVER_BASE_PACKAGE_LIST = "kony.server.basepackage.list";
	public static final String KONY_SERVER_BASE_PACKAGE_SCAN = "kony.server.basepackage.scan";
    public static final String BINARY_RESPONSE_TYPE = "type";
    public static final String BINARY_RESPONSE_TYPE_BYTES = "bytes";
    public static final String CONTENT_RANGE = "Content-Range";
	/**
	 * The name is lower case, but Charset.forName and the servlet encoding setters accept charset
	 * names case-insensitively.
	 */
	public static final String DEFAULT_CHARACTER_ENCODING = "utf-8";
	public static final String CONTEXT_PATH = "context-path";
	
	// Cloud Metering constants
	public static final String EVENT_DEVICE_REQ = "DeviceRequest";
	public static final String DEVICE_REQ_LOG_BEAN = "DeviceReqLogBean";
	public static final String DEVICE_RES_LOG_BEAN = "DeviceResLogBean";
	public static final String PAYLOAD_NAME = "payload";
	public static final String REQUEST_SIZE = "requestSize";
	public static final String RESPONSE_SIZE = "responseSize";
	public static final String REQUEST_HTTP_METHOD = "httpMethod";
	/**
	 * ADAPTER_USER above holds the same "userId" text.
	 */
	public static final String REQUEST_USER_ID = "userId";

    public static final String METADATA_ACTION = "_action";
    public static final String EVENT_TYPE = "event_type";
    public static final String ONLINE_METADATA_KEY = "Metadata";

    // KONY-MFT CONSTANTS
    public static final String IS_WEB_APP="IS_WEB_APP";
    public static final String SPA_LOG_LOCATION="SPA_LOG_LOCATION";
    public static final String SERVER_PARAM_PREFIX = "SERVER_";
    
    // KONY SERVICE CONSTANTS
    public static final String SERVICE_DELEGATE = "ServiceDelegator";
	public static final String CURRENT_APP_ID = "current_appID";
	public static final String CURRENT_SERVICE_ID = "current_serviceID";
	public static final String CURRENT_API_VERSION = "curent_apiVersion";
	
	public static final String OCTET_STREAM="application/octet-stream";
	
	/**
	 * This is a date-format pattern: MM means month, mm means minute and HH is the 24-hour clock.
	 * It carries no zone or offset, so parsed values depend on the formatter's time zone.
	 */
	public static final String DATE_PATTERN_NO_TIMEZONE = "yyyy-MM-dd HH:mm:ss";
	
	//Jolt specific constants
	public static final String REQUEST_CONTEXT = "requestcontext";
	public static final String URI_CONTEXT = "uricontext";
	
	//Frontend specific constants
	public static final String FRONTEND_URL_CONFIG_PARAM = "frontend_url";
	public static final String FRONTEND_URL_SUPPORTED_METHOD = "frontend_supported_method";
	public static final String FRONTEND_URI_CONTEXT = "frontend_uri_context";
	public static final String FRONTEND_PATH_PARAMS = "frontend_path_params";
	
	public static final String REQUEST_ATTRIBUTES_HOLDER = "requestAttributesHolder"; 
	public static final String TENANT_CACHE_ID="tenant_cacheid";
	public static final String CACHE_DIRECTOR="cacheDirector";
	
	//SCHEMA
	public static final String EAS_SCHEMA = "EAS_SCHEMA";
	public static final String FLYWAY = "FLYWAY";
  //Header size limit
	public static final int DEFAULT_HEADER_SIZE_LIMIT_IN_KB  = 2 * 1024;
    public static final String HEADER_SIZE_LIMIT = "KONY_SERVER_HEADER_SIZE_LIMIT";
	
    /**
     * Although filed with the cache constants, this value is an HTTP header name, spelled in
     * header style.
     */
    public static final String IS_RESULT_FROM_CACHE = "X-Kony-Result-From-Cache";
    
  //Service Cache Constants
	public static final String HEALTHCHECK_CACHE_NAME = "kony_healthcheck_cache";
}
