/*
 * Central holder of fixed strings, numbers and small enums shared across the middleware servlet
 * code: request and response parameter names, HTTP header names, configuration and system property
 * keys, file and folder paths, upload size limits, metrics keys and status codes. Almost every
 * field is a compile-time constant, so other classes copy its value when they are compiled, and a
 * changed value only reaches a caller once that caller is recompiled. The separators and header
 * lists are the exception: they are computed when the class is initialized and read at run time.
 * Two enums map text to a constant without regard to case and return null when nothing matches,
 * and the private constructor means the class is never instantiated.
 */
package com.solvavo.middleware.common;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Generic utility constants for middleware servlet
 */
public final class MWConstants {

	/**
	 * Read once from the JVM system property when the class is initialized, so it is not a
	 * compile-time constant: callers read it at run time and get the host's separator, for example
	 * "/" on Unix-like systems or "\" on Windows.
	 */
	public static final String FILE_SEPARATOR = System
			.getProperty("file.separator");

	/**
	 * The same one-time lookup as FILE_SEPARATOR, giving the platform line ending, for example
	 * "\n" or "\r\n". Text built with it therefore differs between hosts, unlike
	 * DEFAULT_NDC_DELIMITER, which is always a single newline.
	 */
	public static final String LINE_SEPARATOR = System
			.getProperty("line.separator");

	/**
	 * Holds a system property key, not a directory. The temporary directory path comes from
	 * System.getProperty(JAVA_IO_TMP), while this field only names the property to ask for.
	 */
	public static final String JAVA_IO_TMP = "java.io.tmpdir";

	public static final String USER_AGENT = "useragent";
	/**
	 * Differs in spelling from USER_AGENT ("useragent" has no hyphen), so a case-sensitive lookup
	 * made under one name never finds a value stored under the other.
	 */
	public static final String USER_AGENT_HEADER = "user-agent";
	/**
	 * Holds the same text as REFERER further down. The two are separate fields, so editing only
	 * one makes code that uses different fields for the same value disagree.
	 */
	public static final String REFERER_HEADER = "referer";

	public static final String PREV_INDICATOR = "prev";

	public static final String RESULTS = "results";
	public static final String PROCESSED_RESULTS ="processedresults";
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
	public static final String DEVICE_WIDTH ="deviceWidth";
	public static final String DEVICE_HEIGHT ="deviceHeight";

	public static final String SMS_CHANNEL = "sms";
	public static final String WAP_CHANNEL = "wap";
	public final static String RC_CHANNEL = "rc";

	public static final String WAP_AD_CHANNEL = "wap-ad";
	public final static String RC_AD_CHANNEL = "rc-ad";

	public static final String PREFERRED_ML = "preferredml";

	public static final String SMS_MESSAGE_REQUEST = "smsinput";

	public static final String SMS_MESSAGE_RESPONSE = "smsoutput";
	
	public static final String SMS_MESSAGE_ERROR = "smserror";
	
	public static final String PROCESSED_SMS_MESSAGE = "processedsms";

	public static final String APP_SMS_HEADER_CONFIG = "APP_SMS_HEADER";
	public final static String SMS_MSG_HEADER = "smsmessageheader";

	public static final String KONY_STANDARD_DEVICE_ID = "konydeviceid";

	public static final String REQUEST_SOURCE = "request";

	public static final String WEBSERVICE_CONNECTOR_TYPE = "soapserviceConnector";

	public static final String RICH_CLIENT_IDENTIFIER = "rcid";

	public static final String PLATFORM = "platform";

	public static final String RC_FALLBACK_IDENTIFIER = "konyrc";

	public static final String TC_FALLBACK_IDENTIFIER = "konyua";

	public static final String AD_PUBLISHER_SRC = "pubsrc";
	public static final String AD_PUBLISHER_ID = "pubid";

	/**
	 * The standard X-Forwarded-For header can carry a comma-separated chain of addresses when
	 * several proxies forward a request, so its value is not always a single IP address.
	 */
	public static final String CARRIER_IP = "X-Forwarded-For";

	//param ,header and attribute for node number
	public static final String NODE_NUMBER = "node.no";
	public static final String HTTPS_PORT_NUM = "sechtno";
	
	/**
	 * Differs from SESSIONID ("sessionid") only in letter case. Case-sensitive keys, such as map
	 * keys or String.equals comparisons, treat the two as different names.
	 */
	public final static String SESSION_ID = "SESSIONID";
	public final static String EXPIRE_SESSION = "expire.session";
	public final static String JSON_CONTENT_TYPE = "application/json";
	public final static String FORM_URL_ENCODED_CONTENT_TYPE = "application/x-www-form-urlencoded";
	public final static String REQUEST_ID = "requestID";
	public final static String TIME_TAKEN_IN_MILLIS = "timeTakenInMillis";
	public final static String MIDDLEWARE_TIME_IN_MILLIS = "middlewareTimeInMillis";
	public final static String METHOD_NAME = "methodName";
	
	public final static String TIMESTAMP_NDC_CODE = "TS";
	public final static String USER_AGENT_NDC_CODE = "UA";
	public final static String NDC_DELIMITER = "ndc.delimiter";
	/**
	 * A literal delimiter value, while NDC_DELIMITER just above is a configuration key name.
	 * Passing the key where a delimiter is expected would split on the text "ndc.delimiter" rather
	 * than on a newline.
	 */
	public final static String DEFAULT_NDC_DELIMITER = "\n";
	public final static String LOGGING_INIT_HANDLER_CLASS_NAME = "LoggingInitHandlerClassName";
	public final static String NDCBUILDER_CLASS_NAME = "NDCBuilderClassName";
	public final static String METRICS_TYPE_DEF = "typeDef";
	public final static String METRICS_TYPE_SERVLET = "SERVLET";
	public final static String METRICS_CLASS_NAME = "className";
	public final static String METRICS_REQUEST_ORDINAL = "requestOrdinal";
	public final static String UNKNOWN = "UNKNOWN";
	
	public final static int DEFAULT_DEVICE_ID = 1;
	
	public final static String METRICS_TYPE_PROCESSOR = "PROCESSOR";
	public final static String METRICS_TYPE_CONNECTOR = "CONNECTOR";
	public final static String REFERER = "referer";
	public final static String PAGE_ID = "pageID";
	
	public static final String REMOTE_ADDRESS = "REMOTEADDRESS";

	
	/**
	 * Has the same value, "did", as C_DEVICE_ID in the metrics key group, so both names resolve to
	 * the same key wherever they are used in one map.
	 */
	public static final String DOCKET_ID = "did";

        public static final String ERROR_CODE = "ecode";
        
	public static final String FORM_ID = "form_id";
		
	public static final String DATE_TIME = "date_time";	
		
	public static final String COUNTRY = "mwcn";
        
        public static final String LOCALE = "locale";
        
        public static final String CACHE_ID = "cacheid";

	public static final String SESSIONID = "sessionid";

	public static final String KONY_SERVICE_EXEC_TIME = "serviceExecTime";

	public static final String RESPONSE_ENCODING = "responseEncoding";
	
	/**
	 * Together with CONTENT_TYPE_1 this spells one header name in two cases. HTTP header names are
	 * case-insensitive, but case-sensitive map lookups and String.equals only match the exact
	 * spelling.
	 */
	public final static String CONTENT_TYPE = "content-type";
	public final static String CONTENT_TYPE_1 = "Content-Type";
	public final static String DEFAULT_XML_CONTENT_TYPE = "text/xml";
	public final static String IS_DATA_ENCODE_IN_URLENCODED = "data.in.urlencoded";
	
	public static final String SERVICE_TIME_IN_MILLIS = "serviceTimeInMillis";
	public static final String SERVICE_TIMES_TABLE = "serviceTimesTable";

	public static final String REQUEST_PAYLOAD = "REQUEST_PAYLOAD";
	public static final String REQUEST_PAYLOAD_UPLOAD_FILES = "REQUEST_PAYLOAD_UPLOAD_FILES";
	
	public static final String SOAPACTION = "SOAPAction";
	/**
	 * Differs from SOAPACTION only in the case of its first letter ("soapAction" against
	 * "SOAPAction"), so case-sensitive lookups keep them apart.
	 */
	public static final String SA_SVC = "soapAction";

        public static final String SESSION_COUNT_FLAG = "sessionCountFlag";
	public static final String IS_COOKIE_SUPPORTED = "isCookieSupported";

	public static final String HTTP_METHOD = "http.method";
	
	public final static String VALID_HTTP_CODE_PATTERN = "valid.httpcode.pattern";
	public final static String JSON_PATH_TEMP_DELIMITER = "`";
	/**
	 * An escaped regular expression for String.split and similar regex methods. For example,
	 * "a.b".split(DOT_DELIMITER) gives ["a", "b"], while an unescaped "." would match every
	 * character and split would return an empty array. Use DOT for plain concatenation.
	 */
	public final static String DOT_DELIMITER = "\\.";
	public final static String IGNORE_HTTP_PROXY = "ignorehttpproxy";

	public final static String TO_MAIL_IDS = "toMailIds";
	public final static String CC_MAIL_IDS = "ccMailIds";
	public final static String BCC_MAIL_IDS = "bccMailIds";
	public final static String SUBJECT_TO_MAIL = "subjectToMail";
	public final static String MAIL_CONTENT = "mailContent";
	public final static String REPLY_TO = "replyToMail";
	
	/**
	 * A regular expression, not a literal. It matches a numeric character reference that starts
	 * with "&#", then one character from the first class, one from the second, an optional "0" and
	 * ";", for example "&#xA;" or "&#x90;".
	 */
	public final static String SPEC_CHAR_HTML = "&#[X|x][A|a|D|d|9](0)?;";
	
	public final static String SET_RESPONSE_COOKIES_LIST = "set_response_cookies_list";
	public final static String SET_RESPONSE_HEADER_MAP = "set_response_header_map";
	
	public final static String SERVER_MODE = "server.mode";
	public final static String HEADER_ACCEPT = "Accept" ;
	/**
	 * Accept header value with quality weights. HTML and XHTML carry the default weight of 1, XML
	 * is weighted 0.9, and any other type 0.8, so a server able to send several of these is asked
	 * to prefer HTML.
	 */
	public final static String HEADER_ACCEPT_VALUE = "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8";
	public final static String JSON_HEADER_ACCEPT_VALUE = "application/json";
	/**
	 * When the ESC_ entities are applied one after another, ampersands must be replaced with
	 * ESC_AMP_THAN first. Otherwise the "&" inside an entity written earlier, such as "&lt;", is
	 * escaped again to "&amp;lt;".
	 */
	public static final String ESC_LESS_THAN = "&lt;";
	public static final String ESC_GREATER_THAN = "&gt;";
	public static final String ESC_DOUBLE_QUOT = "&quot;";
	public static final String ESC_SINGLE_QUOT = "&#039;";
	public static final String ESC_AMP_THAN = "&amp;";
	
	public static final String REQUEST_MSG = "REQUEST_MSG";
	public static final String RESPONSE_MSG  = "RESPONSE_MSG";
	public static final String REQUEST_HEADERS = "REQUEST_HEADERS";
	public static final String IDENTITY_HEADERS = "IDENTITY_HEADERS";

	public static final String LOG_REQUEST = "logRequest";
	public static final String LOG_RESPONSE = "logResponse";

	/**
	 * Plain strings, not booleans. String.equals against them is case-sensitive, so "TRUE" does
	 * not equal TRUE, while Boolean.parseBoolean("TRUE") still yields true.
	 */
	public static final String TRUE = "true";
	public static final String FALSE = "false";
 
	public static final String YES = "yes";
	
	public static final String SAP_SSOTOKEN = "SAP_SSOTOKEN";
	public static final String REQ_SAP_SSOTOKEN = "ssotoken";
	
	public static final String PRE_PROCESSOR_PROCESS_TIME = "preProcessorDur";
	public static final String POST_PROCESSOR_PROCESS_TIME = "postProcessorDur";
	public static final String URL_PROVIDER_PROCESS_TIME = "urlProviderDur";
	public static final String MAPPER_REQUEST_PROCESS_TIME = "reqmapdur";
	public static final String MAPPER_RESPONSE_PROCESS_TIME = "respmapdur";
	
	public static final String OBJECT_NAME="oname";  
	public static final String OBJECT_SERVICE_VERB="omethod"; 
	public static final String SERVED_VERSION="svcver"; 
	public static final String REQUESTED_VERSION="rver";
	
	public static final String EMPTY_STRING = "";
	
	public static final String COOKIE = "Cookie";
	public static final String COOKIE_DOMAIN = "domain";
	public static final String COOKIE_PATH = "path";
	public static final String COOKIE_SECURE = "secure";
	
	public static final String COMMA = ",";

	//custom metrics keys
	public static final String C_CUSTOM_METRICS = "customMetrics";
	public static final String C_KAID = "kaid";
	public static final String C_EID = "eid";
	public static final String C_KUID = "kuid";
	public static final String C_AWSID = "awsid";
	public static final String C_EBID = "ebid";
	public static final String C_APP_ID = "aid";
	public static final String C_APP_NAME = "aname";
	public static final String C_REQUEST_ID = "rid";
	public static final String C_SESSION_ID = "sid";
	public static final String C_CHANNEL = "chnl";
	public static final String C_APP_TYPE = "atype";
	public static final String C_PLATFORM = "plat";
	public static final String C_TOT_DURATION = "tdur";
	public static final String C_INT_DURATION = "idur";
	public static final String C_EXT_DURATION = "exdur";
	public static final String C_PRE_PROCESSOR_DURATION = "predur";
	public static final String C_POST_PROCESSOR_DURATION = "postdur";
	public static final String C_PARSE_DURATION = "prsdur";
	public static final String C_URL_PROVIDER_DURATION = "urldur";
	public static final String C_REMOTE_IP = "rip";
	public static final String C_TIME_STAMP = "ts";
	public static final String C_DEVICE_MODEL = "dm";
	public static final String C_OS_VERSION = "os";
	public static final String C_USER_AGENT = "ua";
	public static final String C_SERVICE_ID = "svcid";
	public static final String C_SERVICE_NAME = "sname";
	public static final String C_FORM_ID = "fid";
	public static final String C_SESSION_TYPE = "stype";
	public static final String C_LAUNCH_DATES = "launchDates";
	public static final String C_NEWS = "news";
	public static final String C_APP_VERSION = "aver";
	public static final String C_R_SID = "rsid";
	public static final String C_METRICS = "metrics";
	public static final String C_REPORT_DATA = "reportData";
	public static final String C_EVENTS = "events";
	/**
	 * 204800 bytes is 200 × 1024, that is 200 KiB. It is a long, so a byte total compared against
	 * it is widened to long rather than risking int arithmetic.
	 */
	public static final long C_EVENTS_BATCHSIZE_BYTES = 204800L;
	public static final String C_SVCID_SENDEVENTS = "sendEvents";
	public static final String C_SVCID_CAPTUREKONYCUSTOMMETRICS = "capturekonycustommetrics";
	public static final String C_SVCID_REGISTERKONYSESSION = "RegisterKonySession";
	public static final String C_SVCGROUP = "svcgroup";
	/**
	 * Same value as KONY_ACCOUNT_ID below, and C_ENVIRONMENT_ID on the next line equals
	 * ENVIRONMENT_ID. Each pair reads the same key through two names, and a change to only one
	 * member would split them.
	 */
	public static final String C_CLIENT_ID = "KONY_ACCOUNT_ID";
	public static final String C_ENVIRONMENT_ID = "ENVIRONMENT_ID";
	public static final String C_AMAZON_ACCOUNT_ID = "AMAZON_ACCOUNT_ID";
	public static final String C_ELASTIC_BEANSTALK_ID = "AMAZON_EBS_ID";
	/**
	 * Equals DOCKET_ID ("did"). If both are written into one map, the later value replaces the
	 * earlier one.
	 */
	public static final String C_DEVICE_ID = "did";

	public static final String X_KONY_REQUESTID = "X-Kony-RequestId";
	/**
	 * These header names are all lower case while X_KONY_REQUESTID is mixed case. A case-sensitive
	 * comparison against a received header therefore depends on which spelling the received name
	 * uses.
	 */
	public static final String X_KONY_OAUTH2_ACCESS_TOKEN = "x-kony-oauth2-access-token";
	public static final String X_KONY_SFDC_ACCESS_TOKEN = "x-kony-sfdc-access-token";
	public static final String X_KONY_SFDC_INSTANCE_URL = "x-kony-sfdc-instance-url";
	public static final String KONY_SAP_SESSION_KEY = "konysap-session-key";

	public static final String APP_TYPE = "AppType";
	public static final String SPA_TYPE = "SPA";
	public static final String MOBILE_WEB_TYPE = "MW";
	
	/**
	 * The nine request methods defined for HTTP. Because it is nested in a class, the enum is
	 * implicitly static and is used as MWConstants.HTTP_METHODS.
	 */
	public enum HTTP_METHODS{
		GET,POST,PUT,DELETE,PATCH,OPTIONS,TRACE,CONNECT,HEAD;
		
		/**
		 * Scans all nine constants in declaration order and returns the first whose name equals
		 * the argument without regard to case, so "post" gives POST. Null or unknown text, such as
		 * "FOO" or " GET" with a leading space, matches nothing and yields null instead of the
		 * IllegalArgumentException that valueOf would throw, so callers must check the result for
		 * null.
		 */
		public static HTTP_METHODS getHttpMethod(String httpmethod){
			HTTP_METHODS[] httpMethods = HTTP_METHODS.values();
			for(HTTP_METHODS method : httpMethods){
				if(method.name().equalsIgnoreCase(httpmethod)){
					return method;
				}
			}
			return null;
		}
	}
	
	/**
	 * The constants are lower case, so name() gives "create", "update", "delete" or
	 * "partialupdate". Code comparing against those strings depends on this spelling.
	 */
	public enum ACTIONTYPE{
		create,update,delete,partialupdate;
		
		/**
		 * Works the same way as HTTP_METHODS.getHttpMethod: "Create" or "PARTIALUPDATE" resolve to
		 * create and partialupdate, while null, an empty string or a spelling such as
		 * "partial-update" return null.
		 */
		public static ACTIONTYPE getActionType(String action){
			ACTIONTYPE[] actions = ACTIONTYPE.values();
			for(ACTIONTYPE actionType : actions){
				if(actionType.name().equalsIgnoreCase(action)){
					return actionType;
				}
			}
			return null;
		}
	}
	
	//AWS Elastic Beanstalk constants
	public static String CLOUD_MEMCACHE_CLUSTER = "MEMCACHE_CLUSTER";
	public static final String EB_IS_COMMAND_LEADER = "EB_IS_COMMAND_LEADER";
	public final static String ENVIRONMENT_ID = "ENVIRONMENT_ID";
	public final static String AWS_SNS_TOPIC_NAME = "SNS_TOPIC_ARN";
	public final static String AWS_SQS_QUEUE_NAME = "SQS_QUEUE_URL";
	public static final String COMPANY_NAME = "COMPANYNAME";
	public static final String S3CONFIGURL = "SERVERAPPS_AMAZON_S3_CONFIG";
	public static final String AMAZON_S3_HOME_FOR_STATIC_RESOURCE = "S3_STATIC_RESOURCES_URL";
	//Amazon RDS Credentials
	public final static String AMAZON_DEVICE_DB_CONN_STR     = "JDBC_DEVICEDB_CONNECTION_STR";	
	public final static String AMAZON_RDS_USERNAME	 		 = "JDBC_DEVICEDB_USER";	
	public final static String AMAZON_RDS_PASSWORD	 		 = "JDBC_DEVICEDB_PASSWORD";	
	/**
	 * Same value as AMAZON_DEVICE_DB_CONN_STR above. Both fields name one environment key, so
	 * renaming that key means editing both.
	 */
	public final static String JDBC_DEVICEDB_CONNECTION_STRING    = "JDBC_DEVICEDB_CONNECTION_STR";
	public final static String SERVICE_NOTIFICATION_UPDATE  = "configUpdate.services";
	public final static String APP_DELETE_NOTIFICATION_UPDATE = "configUpdate.app.delete";
	public final static String LOG_NOTIFICATION_UPDATE = "configUpdate.loglevel";
	public final static String SNS_NOTIFICATION_MESSAGE     = "Message";
	public final static String SNS_NOTIFICATION_SUBJECT     = "Subject";
	public final static String SNS_NOTIFICATION_ACTION = "action";
	public final static String KONY_ACCOUNT_BASE_URL = "KONY_ACCOUNT_API_BASE_URL";
	public final static String SNS_SUBSCRIPTION_CONTEXT_PATH = "/SNSSubscription";
	public final static String SUCCESS = "Success";
	public final static String FAILURE = "Failure";
	
	//S3 constants
	public static final String S3_TIMEOUT_IPA = "S3_TIMEOUT_IPA";
	public static final String S3_TIMEOUT_PLIST = "S3_TIMEOUT_PLIST";
	public static final String S3_TIMEOUT_APK = "S3_TIMEOUT_APK";
	public static final String S3_TIMEOUT_IMG = "S3_TIMEOUT_IMG";
	public static final String S3_SQS_QUEUE_URL = "S3_SQS_QUEUE_URL";
	public static final String S3_MAX_RETRIES = "S3_MAX_RETRIES";
	public static final String S3_READ_TIMEOUT = "S3_READ_TIMEOUT";
	public static final String S3_CONN_TIMEOUT = "S3_CONN_TIMEOUT";
	
	//Multitenancy related constants
	public final static String TENANT_ID = "tenantId";
	public final static String MULTI_TENANT_SWITCH = "MULTITENANT_SWITCH";
	public final static String CUSTOMECODE_ENABLED = "CUSTOMECODE_ENABLED";
	
	public static final String MEMCACHE_CLUSTER = "memcache.cluster";
	public static final String MEMCACHE_EXPIRY = "memcache.expiry";
	public static final String MEMCACHE_RETRIEVE_ATTEMPTS = "memcache.retriveattempts";
	public static final String MEMCACHE_STORE_ATTEMPTS = "memcache.storeattempts";
	public static final String MEMCACHE_NO_OF_CLIENTS = "memcache.no.of.clients";
	public static final String MEMCACHE_STORE_TIMEOUT = "memcache.store.time";
	
	public static final String TENANT_PROVISION_PORT = "PROVISION_PORT";
	 
	public static final String CLOUD_SUPPORT = "CLOUD_MODE";
	public static final String STORAGE_TYPE = "STORAGE_TYPE";
	public static final String S3_STORAGE_TYPE = "S3";
	
	//Local property File path prefix
	public static final String LOCAL_PROPERTY_CONFIG = "localpropertyconfig";
	
	/**
	 * Same value as MIDDLEWARE_HOME_PROPERTY in the proxy header section. Both name the system
	 * property that holds the middleware home.
	 */
	public static final String MIDDLEWARE_HOME = "middleware.home";
	
	/**
	 * Starts and ends with "/", so a file name can follow it directly.
	 * MIDDLEWARE_HOME_RESOURCES_DIR, MIDDLEWARE_CERTS_PATH and CUSTOM_LIB each extend this same
	 * prefix by one more folder, so a change here must be repeated in all three.
	 */
	public static final String MIDDLEWARE_HOME_CONFIG = "/middleware/middleware-bootconfig/"; 
	
	public static final String MIDDLEWARE_HOME_RESOURCES_DIR = "/middleware/middleware-bootconfig/resources/"; 
	
	public static final String APP_REGISTRY_DIR = "appregistry.dir"; 
	
	public static final String SES_SAP_DESTINATION = "SES_SAP_DESTINATION";
	
	public static final String REQ_SAP_DESTINATION = "REQ_SAP_DESTINATION";
	
	public static final String FOLDER_SUFFIX = "/";
	
	/**
	 * The same escaped-dot regular expression as DOT_DELIMITER. For example,
	 * "a.tar.gz".split(FILE_EXT) gives three parts, "a", "tar" and "gz", so the last element is
	 * the final extension.
	 */
	public static final String FILE_EXT = "\\.";
	
	public static final String XML_EXT = ".xml";
	
	public static final String PATH_SEP = "/" ;
        
	public static final String APP_SERVICES_FOLDER = "services";
	
	public static final String BACK_UP = "backup";
	
	public static final  String UNDERSCORE = "_";

	public static final  String CONFIG_FILE_UPLOAD_FORMAT = "zip";

	/**
	 * 1024 × 1024 × 10 = 10,485,760 bytes (10 MiB). All three size limits are int arithmetic, and
	 * the largest, 157,286,400, stays well below Integer.MAX_VALUE, so none of them overflows.
	 */
	public static final int FILE_THRESHOLD_SIZE = 1024 * 1024 * 10;
	
	/**
	 * 140 MiB = 146,800,640 bytes for a single file, 10 MiB less than MAX_REQUEST_SIZE, which
	 * leaves room for the rest of the request around the largest allowed file.
	 */
	public static final int MAX_FILE_SIZE = 1024 * 1024 * 140;
	
	public static final int MAX_REQUEST_SIZE = 1024 * 1024 * 150;
        
    public static final String HTTP_STATUS_CODE = "httpStatusCode";
    
    public static final String RELAY_ACTION_PARAM = "message";

    public static final  String HTTP_REQUEST = "http://";
    
    public static final  String HTTPS_REQUEST = "https://";

	public static final String CREATE_APP_URL = "createApp";

	public static final String DOMAIN_NAME = "domainName";

	public static final String MW_SERVLET = "MWServlet";

	public static final String DELETE_APP_URL = "deleteApp";

	public static final String UPDATE_APP_URL = "updateApp";

	public static final String GATE_WAY_AUTH_HEADER = "Authorization";
	public static final String CORS_ENABLED = "CORS_ENABLED";

	public static final String AUTH_URL = "AUTH_URL";
	
	public static final String JCO_CLIENT_PASSWD = "jco.client.passwd";
	
	public static final String JCO_CLIENT_USER = "jco.client.user";
	
	public static final String JCO_CLIENT_ASHOST = "jco.client.ashost";
	
	public static final String JCO_CLIENT_SYSNR = "jco.client.sysnr";
	
	public static final String JCO_CLIENT_CLIENT = "jco.client.client";
	
	public static final String JCO_CLIENT_LANG = "jco.client.lang";
	
	public static final String SAPSERVERFILE = "sapserverfile";
    
    public static final String AUTO_COMMIT_ENABLED = "isAutoCommitEnabled";
    
    public static final String OPCODE_LOGIN = "login";
    
    public static final String OPCODE_LOGOUT = "logout";
    
    public static final String OPCODE = "opcode";
    
    public static final String OPCODE_QUERY = "query";
    
    public static final String OPSTATUS = "opstatus";
    
    /**
     * Same value as INT further down. Both spell the type name "int", so either field can be
     * compared against it.
     */
    public static final String INT_CONST = "int";
    
    public static final String SSO_TOKEN_HOST = "ssotoken_portalHost";
    
    public static final String SSO_TOKEN_PORT = "ssotoken_portalPort";
    
    /**
     * Same key as JCO_CLIENT_ASHOST. Both name the SAP application-server host property.
     */
    public static final String SAP_HOST = "jco.client.ashost";
    
    public static final String SAP_SSO_TOKEN_KEY = "MYSAPSSO2";

    public static final String IGNORE_QUEUE = "ignorequeue";
	
	public static final String APP_HEALTHCHECK_CACHE = "healthcheck_app_cache";
	
	public static final String HEALTHCHECK_LASTUPDATE_TIME = "healthcheck_lastupdate_time";
	
	public static final String DOT = ".";
        
/**
 * The constant names are exactly the strings in HTTP_STATUS_CODE, CACHE_ID and OPSTATUS, so name()
 * can be compared with those keys. Renaming either side breaks that match.
 */
public enum DEFAULT_RESULT_PARAMS{
        httpStatusCode,cacheid,opstatus
    }

    /**
     * This parameter will hold the default socket timeout value in milliseconds which is 60000 ms.
     */
    public static final Integer DEFAULT_TIMEOUT_VALUE   = 60000;
	
	public static final String MIDDLEWARE_CERTS_PATH = "/middleware/middleware-bootconfig/certs/"; 	

	public static final String IS_REQUEST_PASSTHRU = "isReqPassThru";
	public static final String IS_RESPONSE_PASSTHRU = "isResPassThru";
	public static final String RESPONSE_ENTITY = "passThruResults";
	public static final String REQUEST_ENTITY = "passThruHttpEntity";
	public static final String CUSTOM_LIB = "/middleware/middleware-bootconfig/customlib/";
	public static final String JAR_EXT = ".jar";

	/**
	 * Same value as APP_SERVICES_FOLDER ("services"). LOGIN below likewise equals OPCODE_LOGIN,
	 * and LOG_OUT_SUFFIX equals OPCODE_LOGOUT.
	 */
	public final static String MBAAS_SERVICE = "services";
	
	public final static String END_POINT_URL = "endpointUrl";
	
	public final static String ACCOUNTS = "accounts";
	
	public final static String LOGIN = "login";
	
	public final static String KONY_ACCOUNT_GUID = "KONY_ACCOUNT_GUID";
	public final static String KONY_ACCOUNT_ID = "KONY_ACCOUNT_ID";
    public final static String GATEWAY_CACHE_CAPACITY = "GATEWAY_CACHE_CAPACITY";
	
	public static final String SERVER_CONSOLE_PROPERTIES = "serverconsole.properties";
	
	public static final String SERVER_CONSOLE_DATASOURCE = "admindb.jndi.name";
	
	public static final String SERVER_ADMIN_JNDI_NAME = "SERVER_ADMIN_JNDI_NAME";
	
	public static final String REPORTS_CONSOLE_DATASOURCE = "reportsdb.jndi.name";
	
	public static final String SERVER_REPORTS_JNDI_NAME = "SERVER_REPORTS_JNDI_NAME";
	
	/**
	 * The standard JNDI prefix for a component's environment naming context. Joined with
	 * SERVER_DEFAULT_ADMIN_JNDI_NAME it forms "java:comp/env/jdbc/konyadmindb".
	 */
	public static final String DATASOURCE_JNDIPREFIX = "java:comp/env/";
	
	public static final String ADMIN = "admin";

	public static final String SERVERCONSOLE_UI_PATH = "/ui/";
	
	public static final String OAUTH = "/oauth/";
	
	public static final String ACCOUNTS_VERSION = "/api/v1_0/";
	
	public static final String DEPLOY_CONFIG_PROPERTIES = "deployment-config.properties";
	
	public static final String PUBLISHED_APPS = "publishedapps";
	
	public static final String LOG_OUT_SUFFIX = "logout";
	
	public static final String WEB_DIR = "WEB-INF";
	
	public static final String META_INF = "META-INF";
	
	public static final String META_DIR = "/META-INF";
	
	/**
	 * Appended to META_DIR it gives "/META-INF/MANIFEST.MF", the standard location of a JAR or WAR
	 * manifest.
	 */
	public static final String MANIFEST_FILE = "/MANIFEST.MF";
	
	public static final String BREAK_LINE = "<br />";
	
	public static final String VERSION_HTML = "version.html";

	public static final String TIMER_DELAY = "timer.delay";

	public static final String TIMER_PERIOD = "timer.period";
	
	public static final String CACHE_MEMORY_TYPE = "timer.memory.type";
	
	public static final String CACHE_TIMESTAMP_FILE_PATH = "timer.last.reloaded.file.path";
	
	public static final String CACHE_SERVICES_RELOAD_FILE_PATH = "timer.last.loaded.services.file.path";
	
	public static final String SERVICES_TIMER_NAME = "services.timer";
	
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
	
	public static final String EXCLUDED_FILE_EXT = "excluded.file.extenesions";
		
	/**
	 * A comma-separated list of seven extensions without leading dots or spaces. Splitting it on
	 * COMMA yields "bat", "sh" and so on without trimming, so any comparison must use extensions
	 * without their dot.
	 */
	public static final String DEFAULT_EXCLUDED_FILE_EXT = "bat,sh,ini,jar,dll,exe,msi" ;
		
	public static final String EXCLUDED_FILE_EXT_SEPARATOR = "excluded.file.extenesion.separator" ;
	
	public static final String MBAAS_SDK_TYPE = "sdktype";
	
	public static final String MBAAS_SDK_VERSION = "sdkversion";
	
	public static final String MF_AID = "mfaid";
	
	public static final String MF_BASE_ID = "mfbaseid";
	
	public static final String MF_APP_NAME = "mfaname";
	
	public static final String KONY_REPORTING_PARAMS = "konyreportingparams";
	
	public static final String MW_RESPONSE_CONTEXT_DATA = "mw_response_context_data";
	
	public static final String ERR_STACK = "errstack";
	
	public static final String SERVICE = "service";
	
	public static final String ENTITYMETADATA = "entitymetadata";
	
	public static final String ADAPTER_TYPE = "adaptertype";
	public static final String ADAPTER_CLASS = "adapterclass";
	public static final String ADAPTER_BASE_PACKAGE = "basepackage";
	public static final String ENTITY_FIELDS = "fields";
	public final static String ENTITY_CRITERIA = "criteria" ;
	public final static String PARAM_DATE_TYPE = "date";
	
	public static final String STRING_NULL ="NULL";
	/**
	 * STRING_NULL wrapped in double quotes, six characters in all, so it matches the quoted form
	 * of the word and not the bare NULL.
	 */
	public static final String RDBMS_STRING_NULL ="\"NULL\"";

	public enum BINARY_OPERAND_ATTRIBUTES {fieldName, data,fileName};
	
	public static final String INCLUDE_COOKIES = "includecookies";
	
	public static final String PRE_PROCESSOR_NAME = "preprocessorname";
	public static final String POST_PROCESSOR_NAME = "postprocessorname";
	public static final String JAVASCRIPT_PRE_PROCESSOR_TEXT_KEY = "preprocessorJS";
	public static final String JAVASCRIPT_POST_PROCESSOR_TEXT_KEY = "postprocessorJS";
	public static final String JAVASCRIPT_CONFIG_PARAM = "javascript";

	/**
	 * Membership is an exact, case-sensitive string match on the whole package name. A sub-package
	 * such as "com.wellato.rdbms.x" is not a member.
	 */
	public static final Set<String> CODEBASED_ADAPTERS_BASEPACKAGE = new HashSet<>(Arrays.asList(new String[] {"com.wellato.adapter.mongodb",
			"com.wellato.rdbms","com.wellato.adapter.raml","com.wellato.adapter.swagger", "com.wellato.integration", "com.wellato.adapter.salesforce"}));

	public static final String SERVER_LOG4J_FILE = "server-log4j2.xml";
	
	public static final String SERVER_LOG_LOCATION = "SERVER_LOG_LOCATION";	
	
	public static final String SERVER_LOG_OPTION = "SERVER_LOG_OPTION";	
	
	public static final String SERVER_LOG_LEVEL = "SERVER_LOG_LEVEL";	
	
	public static final String SERVER_LOGGER_JNDI_NAME = "SERVER_LOGGER_JNDI_NAME";
	
	public static final String SYS_LOG_OPTION = "SYSLOG";
	
	public static final String FILE_LOG_OPTION = "logfile";
	
	public static final String DATABASE_LOG_OPTION = "database";
	
	public static final String FILE_LOG_APPENDER = "logfileappender";
	
	public static final String SYS_LOG_APPENDER = "SYSLOGappender";
	
	public static final String DATABASE_LOG_APPENDER = "databaseappender";
	
	public static final String SERVER_DEFAULT_ADMIN_JNDI_NAME = "jdbc/konyadmindb";

	public static final String KONY_SERVER_LOG_DEVICE_LOGS = "KONY_SERVER_LOG_DEVICE_LOGS";
	
	public static final String KONY_SERVER_DYNAMIC_LOG_LEVEL = "KONY_SERVER_DYNAMIC_LOG_LEVEL";	
	
	public static final String X_KONY_DEVICE_LOGLEVEL_HEADER = "X-KONY-DEVICE-LOG-LEVEL"; 
	
	public static final String USER_ID_LOG_CRITERIA = "KONY_SERVER_LOGFILTER_USER_ID";
	
	public static final String CLIENT_IP_LOG_CRITERIA = "KONY_SERVER_LOGFILTER_CLIENT_IP";
	
	public static final String SERVICE_NAME_LOG_CRITERIA = "KONY_SERVER_LOGFILTER_SERVICE_NAME";
	
	public static final String CLIENT_LOG_LEVEL_OVERRIDE = "KONY_SERVER_CLIENT_LOG_LEVEL_OVERRIDE";
	
	public static final String KONY_SERVER_STORAGE_DATA_SEPERATOR = "KONY_SERVER_STORAGE_DATA_SEPERATOR";
	
	public final static String HOST = "Host";
    
	public final static String CONTENT_ENCODING = "Content-Encoding";
    
    public final static String CONTENT_LENGTH = "Content-Length";
    
	public final static String TRANSFER_ENCODING = "Transfer-Encoding";


	public static final String GZIPPED_DATA = "gzipdata";
	
	public final static String CACHEID_TRANSPORT = "cacheid.transport";

	public final static String IS_CACHEID_COOKIE_SECURE = "is.cacheid.cookie.secure";

	public static final String API_VERSION_FOLDERS_PREFIX_S3 = "/V";
	
	public static final String OPERATION_ID = "operationId";
	
	public static final String MEATADATA_SECURITY = "metadataSecurity";
	
	/** API Proxy Connector request and response headers (lower case) - Start */
	
	public final static String[] REQUEST_HEADERS_LIST = {
		CONTENT_ENCODING.toLowerCase(),
		HOST.toLowerCase(),
		CONTENT_LENGTH.toLowerCase(),
		"X-Kony-Authorization".toLowerCase(),
		MWConstants.X_KONY_API_VERSION.toLowerCase(),
		MWConstants.X_KONY_REPORTINGPARAMS.toLowerCase(),
		MWConstants.X_KONY_SERVER_CONSOLE.toLowerCase(),
		MWConstants.X_KONY_SFDC_ACCESS_TOKEN.toLowerCase(),
		MWConstants.X_KONY_SFDC_INSTANCE_URL.toLowerCase(),
		MWConstants.X_KONY_OAUTH2_ACCESS_TOKEN.toLowerCase()
	};
		
	/**
	 * Each entry is lower-cased when the class is initialized, giving "content-encoding",
	 * "transfer-encoding" and "content-length". A header name must be lower-cased before it is
	 * checked against this list.
	 */
	public final static String[] RESPONSE_HEADERS_LIST = {
		CONTENT_ENCODING.toLowerCase(),
		TRANSFER_ENCODING.toLowerCase(),
		CONTENT_LENGTH.toLowerCase()
	};
	
	/**
	 * Arrays.asList returns a fixed-size list backed by RESPONSE_HEADERS_LIST, so add or remove
	 * throw UnsupportedOperationException, and the list shows whatever the array holds.
	 */
	public final static List<String> RESPONSE_HEADERS_EXCLUDE_LIST = Arrays
		    .asList(RESPONSE_HEADERS_LIST);
	
	/**
	 * The same fixed-size view over the ten request header names. Because every entry is lower
	 * case, contains("Host") is false and contains("host") is true.
	 */
	public final static List<String> REQUEST_HEADERS_EXCLUDE_LIST = Arrays
		    .asList(REQUEST_HEADERS_LIST);
	
	public final static String API_PROXY_CONNECTOR = "APIProxyConnector";
	
	public final static String SESSION_CONST = "session";
	
	/**
	 * These two hold property key names under which the key values are configured, not the key
	 * material itself.
	 */
	public final static String LEGACY_SECRET_KEY = "server.legacy.key";
	
	public final static String UPDATED_SECRET_KEY = "server.encryption.key";
	
	public final static String API_VERSION = "APIVersion";
	
	/**
	 * REQUEST_HEADERS_LIST above refers to this field by its qualified name. Because it is a
	 * compile-time constant its value is already in place there despite the textual order, whereas
	 * a non-constant field would still be null at that point and toLowerCase would throw.
	 */
	public final static String X_KONY_API_VERSION = "X-Kony-API-Version";
	
	public final static String X_KONY_REPORTINGPARAMS = "X-Kony-ReportingParams";
	
    public final static String DEFAULT_SERVICE_VERSION = "1.0";
    
	/**
	 * Already lower case, so lower-casing it for REQUEST_HEADERS_LIST leaves it unchanged, unlike
	 * X_KONY_API_VERSION, which becomes "x-kony-api-version".
	 */
	public static final String X_KONY_SERVER_CONSOLE = "x-kony-server-console";
	
	public static final String X_KONY_COOKIE_TRANSPORT_MODE = "x-kony-cookie-transport-mode";
	
	/**
	 * The value of this header is a method name. HTTP_METHODS.getHttpMethod can resolve it without
	 * regard to case, returning null for any name outside the nine listed.
	 */
	public static final String X_KONY_HTTP_METHOD_OVERRIDE = "X-HTTP-Method-Override";
	
	public static final String IS_JSON_ARRAY_SUPPORT = "jsonArraySupport";

	/** API Proxy Connector request and response headers - End */
	public static final String MIDDLEWARE_HOME_PROPERTY = "middleware.home";
	public static final String MIDDLEWARE_PROPS_FILE = "middleware.properties";
	public static final String DEVICE_DB_DATASOURCE = "konycentral.datasource";
	public static final String MIDDLEWARE_LOG4J_DIR_PROPERTY = "middleware.log4j.dir";
	public static final String FILE_UPLOAD_DIR = "fileupload.dir";
	public static final String MIDDLEWARE_LOG4J_JMS_TOPIC_NAME = "log4j.appender.jms.TopicBindingName";
	public static final String MIDDLEWARE_LOG4J_JMS_TOPIC_FACTORY_NAME = "log4j.appender.jms.TopicConnectionFactoryBindingName";
	public static final String MIDDLEWARE_LOG4J_JMS_TOPIC_INITFACTORY_NAME = "log4j.appender.jms.initialContextFactoryName";
	public static final String MIDDLEWARE_LOG4J_JMS_TOPIC_PROVIDER_URL = "log4j.appender.jms.providerURL";
	public static final String MIDDLEWARE_LOG4J_JMS_LOGGING = "jms.logging";
	public static final String DEVICE_CAPABILITY_LIST_PROPERTY = "konycentral.capabilitylist";
	public static final String DO_NOT_LOG = "do.not.log";
	public static final String LOG_SPECIFIC_PARAMETER_REQUEST = "log.specific.request.header.parameter";
	public static final String LOG_SPECIFIC_PARAMETER_RESPONSE = "log.specific.response.header";
	public static final String LOG_SPECIFIC_PARAMETER_SESSION = "log.specific.session.attribute";
	public static final String XSS_RULES_CONFIG_FILE = "middleware.xssconfigfile";
	public static final String DEFAULT_XSS_FILE_NAME = "antisamy-1.3.xml";
	public static final String EXCLUDE_KEYS_LOGGING = "p.exclude";
	/**
	 * Six lower-case names with no spaces after the commas. A comparison against these entries is
	 * case-sensitive unless the caller lower-cases the key first.
	 */
	public static final String PEXCLUDE_DEFAULT_VALUE  = "pwd,password,jsessionid,cookie,passwrd,pword";
	public static final String MIDDLEWARE_CLASS_LOADER = "";
	/**
	 * A relative path with no leading separator, so it must be joined to a base directory, such as
	 * the value found under the JAVA_HOME property key, with a separator in between.
	 */
	public static final String CACERTS_PATH = "lib/security/cacerts" ;
	public static final String JAVA_HOME = "java.home" ;

	public static final String SSL_TRUST_STORE = "ssl.trustStore" ;
	public static final String SSL_KEY_STORE = "ssl.keyStore" ;
	
	public static final String MIGRATION_FOLDER = "migration";
	
	public static final String SQL_EXT = ".sql";
	public static final String SHARED_ASSETS_PARAM = "sharedassets";

	public static final String JAVASCRIPT_FOLDER_S3_NAME = "JAVASCRIPT_FOLDER";

	/**
	 * The location prefix Flyway uses to load migration scripts from a file-system directory
	 * rather than from the classpath. The folder path, for example one ending in MIGRATION_FOLDER,
	 * follows it directly.
	 */
	public static final String FLYWAY_SCRIPT_LOCATION_PREFIX = "filesystem:";
	
	public final static String SERVICE_FAILED_IN_LOOPING = "One or more of the services failed in loopingconnector service.";

	public final static String SERVICE_FAILED_IN_COMPOSITE = "One or more of the services failed in composite service.";

        public final static String STORAGE_OBJECT_NAME = "objectname";
        public final static String SERVICE_NAME = "service_name";

        public final static String STORAGE_SCHEMA_NAME = "schema_name";
 	
	//kony headers added for cross orgin resource sharing(CORS) 
	public static final String KONY_SERVER_ACCESS_CONTROL_ALLOW_ORIGIN = "KONY_SERVER_ACCESS_CONTROL_ALLOW_ORIGIN";
	public static final String KONY_SERVER_ALLOW_ORIGIN_ECHO_WHITELIST = "KONY_SERVER_ALLOW_ORIGIN_ECHO_WHITELIST";
	public static final String KONY_SERVER_ACCESS_CONTROL_ALLOW_CREDENTIALS = "KONY_SERVER_ACCESS_CONTROL_ALLOW_CREDENTIALS";
	public static final String KONY_SERVER_ACCESS_CONTROL_VARY_HEADER = "KONY_SERVER_ACCESS_CONTROL_VARY_HEADER";
	
	//MBaaS ServiceDefinition JSON version
	public static final String MBAAS_SERVICEDEF_VERSION = "2.0";
	public static final String STUDIO_SERVICEDEF_VERSION = "1.0";

	public static final String METADATA_V1 = "/services/metadata/v1";
    public static final String SERVICE_METADATA_KEY = "serviceMetadataKey";
    
    public static final String ADAPTER_JDBC_URL = "jdbcUrl";
	public static final String ADAPTER_JDBC_CLASS = "jdbcClass";
	public static final String ADAPTER_USER = "userId";
	public static final String ADAPTER_PASSWORD = "password";
	public static final String ADAPTER_MAX_CONNECTIONS = "maxPoolSize";
	public static final String ADAPTER_CONNECTION_TIMEOUT = "connectionTimeout";
	
	
	public final static String KONY_SERVER_NUMBER_OF_NODES = "KONY_SERVER_NUMBER_OF_NODES";
	
	public final static int DEFAULT_NUMBEROF_NODES = 1;
	
	public final static String CONNECTION_HASH = "connectionHash";
	
	public final static String ANY = "/*";
	
	public final static String KONY_SERVER_HTTP_GET_SUPPORT = "KONY_SERVER_HTTP_GET_SUPPORT";
	
	public final static String KONY_SERVER_DYNAMIC_WEB_CONFIGURATION = "KONY_SERVER_DYNAMIC_WEB_CONFIGURATION";

	public static final String CHECKSUM = "checksum";
	
	public static final String SYNC_RESPONSE_CALLBACK_HANDLER = "SyncResponseCallBackHandler";
	
	/**
	 * Suffixes appended to a base name, for example "svc" becomes "svc_inputs.json" and
	 * "svc_expected_output.json", so the two files of one recording share that base name.
	 */
	public static final String RECORD_REQUEST_DATA_FILE_EXTENSION = "_inputs.json";
	
	public static final String RECORD_RESPONSE_DATA_FILE_EXTENSION = "_expected_output.json";
	
	public static final String RECORD_FOLDER_NAME = "RecordedFiles";
	
	public static final String SERVICES_RECORD_FLAG = "KONY_SERVER_RECORD_SERVICE_REQUEST_RESPONSE";
	
	public static final String RECORD_REQUEST_METHOD = "httpMethod";
	
	public static final String RECORD_REQUEST_URL = "requestURL";
	
	public static final String RECORD_QUERY_STRING = "queryString";
	
	public static final String RECORD_METADATA_STRING = "testMetadata";
	
	public static final String RECORD_PAYLOAD = "payload";
	
	public static final String RECORD_FILE_LOCATION = "RECORD_FILE_LOCATION";

	public static final String KONY_SERVER_SERVICES_CONTEXT_PATH = "KONY_SERVER_SERVICES_CONTEXT_PATH";

	/**
	 * The five send status codes 0 to 4: 0 means success and each non-zero code names one kind of
	 * failure, with 4 for a reason not otherwise classified.
	 */
	public final static int SENT_SUCCESSFULLY = 0;
	public final static int SENDING_FAILED_AUTHENTICATION_FAILED = 1;
	public final static int SENDING_FAILURE_SEND_FAILED_EXCEPTION = 2;
	public final static int SENDING_FAILURE_NO_SUCH_PROVIDER_EXCEPTION = 3;
	public final static int SENDING_FAILURE_UNKNOWN_REASON = 4;

	public static final String APP_CACHE_KEY = "appregistry_Cache" ;

	public static final String BINARY_KEY = "binaryKey";

	public static final String IS_SERVICES_CONTEXT_PARAM = "isServices" ;
	
	public static final String CONFIG_MBEANS_INST = "mbeans.instantiation";

	public static final String LOG_DESCRIPTOR_ERROR = "log.description.error";

	public static final String MASK_TRACE = "mask.trace";
	public static final String SEND_DEFAULT_USER_AGENT = "send.default.user.agent";


	/* fieldmetas in studio entitymetadata */
	public static final String FIELD_META_PRECISION = "precision";
	public static final String FIELD_META_FIELD_LENGTH = "fieldlength";
	public static final String FIELD_META_AUTO_GENERATED = "autoGenerated";
    public static final String FIELD_META_CREATABLE = "creatable";
	public static final String FIELD_META_NULLABLE = "nullable";
	public static final String FIELD_META_UPDATEABLE = "updateable";
	public static final String FIELD_META_CUSTOMIZABLE = "customizable";

	/**
	 * The constant names are mixed case ("OneToMany", "ManyToOne"), so valueOf needs that exact
	 * spelling and throws IllegalArgumentException for "onetomany".
	 */
	public enum RELATIONSHIPTYPE_ENUM { OneToMany, ManyToOne };

	public static final String BINARY_RESPONSE_TYPE = "type";

	public static final String BINARY_RESPONSE_TYPE_BYTES = "bytes";

	/**
	 * Private and empty, so the class cannot be instantiated, and together with final it cannot be
	 * subclassed either. All members are reached statically.
	 */
	private MWConstants() {
	}
	

    /**
     * A seven-character prefix. A startsWith(SERVER_PARAM_PREFIX) test is case-sensitive, so
     * "server_x" does not match.
     */
    public static final String SERVER_PARAM_PREFIX = "SERVER_";
}
