/*
 * Declares the shared string keys, header names, property names, default values and small lookup
 * enums that the rest of the program refers to by name instead of repeating literals. Almost every
 * field is a static final String set from a literal. Such fields are compile-time constants, so
 * their values are copied into the callers' class files, and a changed value reaches a caller only
 * after that caller is recompiled. A few fields are computed once, when the class is first
 * initialized: the two separator values read from system properties, the two lowercased header
 * lists and the package-name set. The enums HTTP_METHODS and ACTIONTYPE add case-insensitive
 * lookups that return null instead of throwing.
 */
package com.solvavo.middleware.common;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A final class with a private constructor cannot be subclassed or instantiated, so members are
 * only ever reached statically, for example MWConstants.RESULTS.
 */
public final class MWConstants
{

    /**
     * Read from the JVM's "file.separator" property when the class initializes, so the value
     * depends on the running platform: "/" on Unix-like systems and "\" on Windows. PATH_SEP
     * further down is always "/".
     */
    public static final String FILE_SEPARATOR                    = System.getProperty("file.separator");
    /**
     * Also read at class initialization from the JVM, so it is "\n" on Unix-like systems and
     * "\r\n" on Windows, unlike the fixed "\n" in DEFAULT_NDC_DELIMITER.
     */
    public static final String LINE_SEPARATOR                    = System.getProperty("line.separator");
    /**
     * Holds the property name, not a directory. System.getProperty(JAVA_IO_TMP) is needed to
     * obtain the actual temporary path.
     */
    public static final String JAVA_IO_TMP                       = "java.io.tmpdir";

    /**
     * The value "useragent" has no hyphen, so it cannot be used in place of the header name on the
     * next line.
     */
    public static final String USER_AGENT                        = "useragent";
    /**
     * HTTP header names are case-insensitive, but this lowercase value matches a header sent as
     * "User-Agent" only if the lookup ignores case.
     */
    public static final String USER_AGENT_HEADER                 = "user-agent";
    /**
     * Holds the same "referer" string as REFERER below, so either constant names the same map
     * entry or header.
     */
    public static final String REFERER_HEADER                    = "referer";
    public static final String PREV_INDICATOR                    = "prev";

    /**
     * RESULTS, PROCESSED_RESULTS and CHUNKED_RESULTS_IN_JSON are three distinct keys. Data stored
     * under one key is not visible under the others.
     */
    public static final String RESULTS                           = "results";
    public static final String PROCESSED_RESULTS                 = "processedresults";
    public static final String CHUNKED_RESULTS_IN_JSON           = "chunkedresults_json";

    /**
     * Map keys are compared with String.equals, so "appID" here and "aid" in C_APP_ID address
     * different entries even though both relate to an application id.
     */
    public static final String APP_ID                            = "appID";
    public static final String DATASET_ID                        = "datasetID";
    public static final String CHANNEL                           = "channel";
    public static final String DATASET_CONTEXTS                  = "datasetcontexts";
    public static final String INDICATOR                         = "indicator";
    public static final String CACHE_CONFIG                      = "cache.config";
    public static final String OBJECT_ID                         = "objectID";
    /**
     * Its value "serviceID" differs from C_SERVICE_ID ("svcid") and CURRENT_SERVICE_ID
     * ("current_serviceID"), so the three never collide as keys.
     */
    public static final String SERVICE_ID                        = "serviceID";//internal static variable, services XMLs should contain "serviceName" attribute
    public static final String DEVICE_ID                         = "deviceID";
    public static final String DEVICE_WIDTH                      = "deviceWidth";
    public static final String DEVICE_HEIGHT                     = "deviceHeight";

    /**
     * The channel values are lowercase. An equals test against a caller-supplied channel therefore
     * fails for "SMS" unless the caller ignores case.
     */
    public static final String SMS_CHANNEL                       = "sms";
    public static final String WAP_CHANNEL                       = "wap";
    public static final String RC_CHANNEL                        = "rc";
    /**
     * The ad channel values are the plain channel values with "-ad" appended: "wap" + "-ad" gives
     * "wap-ad". A startsWith(WAP_CHANNEL) test therefore accepts both the plain and the ad
     * channel, while equals tells them apart.
     */
    public static final String WAP_AD_CHANNEL                    = "wap-ad";
    public static final String RC_AD_CHANNEL                     = "rc-ad";

    public static final String PREFERRED_ML = "preferredml";

    public static final String SMS_MESSAGE_REQUEST               = "smsinput";
    public static final String SMS_MESSAGE_RESPONSE              = "smsoutput";
    public static final String SMS_MESSAGE_ERROR                 = "smserror";
    public static final String PROCESSED_SMS_MESSAGE             = "processedsms";
    public static final String APP_SMS_HEADER_CONFIG             = "APP_SMS_HEADER";
    public static final String SMS_MSG_HEADER                    = "smsmessageheader";
    public static final String KONY_STANDARD_DEVICE_ID           = "konydeviceid";
    public static final String REQUEST_SOURCE                    = "request";
    public static final String WEBSERVICE_CONNECTOR_TYPE         = "soapserviceConnector";

    public static final String RICH_CLIENT_IDENTIFIER            = "rcid";
    public static final String PLATFORM                          = "platform";
    public static final String RC_FALLBACK_IDENTIFIER            = "konyrc";
    public static final String TC_FALLBACK_IDENTIFIER            = "konyua";

    public static final String AD_PUBLISHER_SRC                  = "pubsrc";
    public static final String AD_PUBLISHER_ID                   = "pubid";

    /**
     * X-Forwarded-For is the standard proxy header. It can carry several comma-separated
     * addresses, with the originating client listed first.
     */
    public static final String CARRIER_IP                        = "X-Forwarded-For";

    public static final String NODE_NUMBER                       = "node.no";

    public static final String HTTPS_PORT_NUM                    = "sechtno";

    /**
     * "SESSIONID" here and "sessionid" in SESSIONID below differ only in case, so they are
     * separate keys under String.equals.
     */
    public static final String SESSION_ID                        = "SESSIONID";

    public static final String EXPIRE_SESSION                    = "expire.session";

    /**
     * The same value as JSON_HEADER_ACCEPT_VALUE, so a request that sends JSON and asks for JSON
     * carries the identical string in both headers.
     */
    public static final String JSON_CONTENT_TYPE                 = "application/json";
    public static final String FORM_URL_ENCODED_CONTENT_TYPE     = "application/x-www-form-urlencoded";

    public static final String REQUEST_ID                        = "requestID";

    public static final String TIME_TAKEN_IN_MILLIS              = "timeTakenInMillis";
    public static final String MIDDLEWARE_TIME_IN_MILLIS         = "middlewareTimeInMillis";
    public static final String METHOD_NAME                       = "methodName";

    /**
     * TIMESTAMP_NDC_CODE and USER_AGENT_NDC_CODE are two-letter codes that differ from each other,
     * so they can label separate entries within one diagnostic context string.
     */
    public static final String TIMESTAMP_NDC_CODE                = "TS";
    public static final String USER_AGENT_NDC_CODE               = "UA";
    /**
     * This is a property key, not a delimiter. The literal newline default sits in
     * DEFAULT_NDC_DELIMITER on the next line.
     */
    public static final String NDC_DELIMITER                     = "ndc.delimiter";
    public static final String DEFAULT_NDC_DELIMITER                     = "\n";

    /**
     * Both values are configuration entry names. The class names themselves are stored under these
     * names, not in these constants.
     */
    public static final String LOGGING_INIT_HANDLER_CLASS_NAME   = "LoggingInitHandlerClassName";
    public static final String NDCBUILDER_CLASS_NAME   = "NDCBuilderClassName";

    /**
     * The metric type values SERVLET, PROCESSOR and CONNECTOR are uppercase, and UNKNOWN uses the
     * same case, so equals comparisons among them stay consistent.
     */
    public static final String METRICS_TYPE_DEF                  = "typeDef";
    public static final String METRICS_TYPE_SERVLET              = "SERVLET";
    public static final String METRICS_CLASS_NAME                = "className";
    public static final String METRICS_REQUEST_ORDINAL           = "requestOrdinal";
    public static final String UNKNOWN                           = "UNKNOWN";
    public static final String METRICS_TYPE_PROCESSOR            = "PROCESSOR";
    public static final String METRICS_TYPE_CONNECTOR            = "CONNECTOR";

    public static final String REFERER                           = "referer";

    /**
     * This is an int, while DEVICE_ID is the String key "deviceID". Storing the default under that
     * key puts an Integer into the map, not the String "1".
     */
    public static final int    DEFAULT_DEVICE_ID                 = 1;
    public static final String PAGE_ID                           = "pageID";
    public static final String REMOTE_ADDRESS                    = "REMOTEADDRESS";
    /**
     * "did" is also the value of C_DEVICE_ID, so a docket id and a device id written to the same
     * map would overwrite each other.
     */
    public static final String DOCKET_ID                         = "did";
    public static final String ERROR_CODE                        = "ecode";
    public static final String FORM_ID                           = "form_id";
    public static final String DATE_TIME                         = "date_time";
    public static final String COUNTRY                           = "mwcn";
    public static final String LOCALE                            = "locale";
    public static final String CACHE_ID                          = "cacheid";
    public static final String SESSIONID                         = "sessionid";

    public static final String KONY_SERVICE_EXEC_TIME            = "serviceExecTime";
    public static final String RESPONSE_ENCODING                 = "responseEncoding";

    /**
     * CONTENT_TYPE and CONTENT_TYPE_1 differ only in case. Code that looks headers up with an
     * exact-match map needs to try both, while an HTTP-level lookup treats them as one name.
     */
    public static final String CONTENT_TYPE                      = "content-type";
    public static final String CONTENT_TYPE_1                    = "Content-Type";
    /**
     * Serves as a plain media type with no charset parameter appended.
     */
    public static final String DEFAULT_XML_CONTENT_TYPE          = "text/xml";

    /**
     * Names a flag-style configuration entry, not an encoding.
     */
    public static final String IS_DATA_ENCODE_IN_URLENCODED      = "data.in.urlencoded";

    public static final String SERVICE_TIME_IN_MILLIS            = "serviceTimeInMillis";
    public static final String SERVICE_TIMES_TABLE               = "serviceTimesTable";

    /**
     * REQUEST_PAYLOAD and REQUEST_PAYLOAD_UPLOAD_FILES are separate keys, so uploaded files stored
     * under the second are not part of the payload read through the first.
     */
    public static final String REQUEST_PAYLOAD                   = "REQUEST_PAYLOAD";
    public static final String REQUEST_PAYLOAD_UPLOAD_FILES                   = "REQUEST_PAYLOAD_UPLOAD_FILES";
    /**
     * "SOAPAction" is the header name, while SA_SVC holds "soapAction" in different casing. The
     * two are separate keys under String.equals.
     */
    public static final String SOAPACTION                        = "SOAPAction";
    public static final String SA_SVC 				     = "soapAction";

    public static final String SESSION_COUNT_FLAG                = "sessionCountFlag";

    public static final String IS_COOKIE_SUPPORTED               = "isCookieSupported";

    /**
     * Both are configuration keys whose values are read elsewhere. VALID_HTTP_CODE_PATTERN holds
     * only the key, not a pattern.
     */
    public static final String HTTP_METHOD                       = "http.method";
    public static final String VALID_HTTP_CODE_PATTERN           = "valid.httpcode.pattern";

    /**
     * The value is a single backtick. Because a backtick has no special meaning in regular
     * expressions, "a`b".split(JSON_PATH_TEMP_DELIMITER) yields ["a", "b"] without escaping.
     */
    public static final String JSON_PATH_TEMP_DELIMITER          = "`";

    /**
     * This is a regular expression that escapes the dot for String.split.
     * "a.b".split(DOT_DELIMITER) gives ["a", "b"], whereas an unescaped "." matches every
     * character and returns an empty array.
     */
    public static final String DOT_DELIMITER                     = "\\.";

    public static final String IGNORE_HTTP_PROXY                 = "ignorehttpproxy";

    /**
     * Holds a configuration key. The list of methods is read from configuration, not stored here.
     */
    public static final String SUPPORTED_METHODS                 = "kony_http_supported_methods";

    /**
     * TO, CC and BCC use separate keys, so a value placed under one is not included in the others.
     */
    public static final String TO_MAIL_IDS                       = "toMailIds";
    public static final String CC_MAIL_IDS                       = "ccMailIds";
    public static final String BCC_MAIL_IDS                      = "bccMailIds";
    public static final String SUBJECT_TO_MAIL                   = "subjectToMail";
    public static final String MAIL_CONTENT                      = "mailContent";
    public static final String REPLY_TO                      = "replyToMail";

    /**
     * A regular expression for numeric character references. It matches, for example, "&#xA;",
     * "&#XD;", "&#x9;" and "&#xA0;", where the final 0 is optional. It does not match decimal
     * forms such as "&#10;".
     */
    public static final String SPEC_CHAR_HTML                    = "&#[X|x][A|a|D|d|9](0)?;";

    // variables related to navtive_connector service cookies
    public static final String SET_RESPONSE_COOKIES_LIST         = "set_response_cookies_list";
    /**
     * SET_RESPONSE_COOKIES_LIST above and this key keep cookies and other headers apart, so each
     * is read from its own entry.
     */
    public static final String SET_RESPONSE_HEADER_MAP           = "set_response_header_map";

    public static final String SERVER_MODE                       = "server.mode";

    public static final String HEADER_ACCEPT                     = "Accept";
    public static final String HEADER_ACCEPT_VALUE               = "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8";
    public static final String JSON_HEADER_ACCEPT_VALUE          = "application/json";

    /**
     * These are HTML entity forms. When escaping, "&" must be replaced before the other
     * characters; otherwise "<" first becomes "&lt;" and then "&amp;lt;".
     */
    public static final String ESC_LESS_THAN                     ="&lt;";
    public static final String ESC_GREATER_THAN                  ="&gt;";
    public static final String ESC_DOUBLE_QUOT                   = "&quot;";
    /**
     * Uses the numeric reference "&#039;" instead of the named "&apos;", which HTML 4 does not
     * define.
     */
    public static final String ESC_SINGLE_QUOT                   ="&#039;";
    public static final String ESC_AMP_THAN                      ="&amp;";

    /**
     * The request and response message keys are uppercase, so they do not collide with the
     * lowercase "logRequest"/"logResponse" flags below.
     */
    public static final String REQUEST_MSG                      ="REQUEST_MSG";
    public static final String RESPONSE_MSG                     ="RESPONSE_MSG";
    public static final String REQUEST_HEADERS                  ="REQUEST_HEADERS";
    public static final String IDENTITY_HEADERS                 ="IDENTITY_HEADERS";

    public static final String LOG_REQUEST                      = "logRequest";
    public static final String LOG_RESPONSE                     = "logResponse";
    /**
     * These are lowercase string forms. Boolean.parseBoolean accepts "true" in any case, but it
     * returns false for YES ("yes").
     */
    public static final String TRUE                     = "true";
    public static final String FALSE                     = "false";
    public static final String YES                     = "yes";


    //#################### To Populate Processor execution duration #################
    public static final String PRE_PROCESSOR_PROCESS_TIME       = "preProcessorDur";
    /**
     * Each processor phase has its own duration key, so timings for the pre-processor,
     * post-processor, URL provider and both mapping directions are kept separately.
     */
    public static final String POST_PROCESSOR_PROCESS_TIME      = "postProcessorDur";
    public static final String URL_PROVIDER_PROCESS_TIME        = "urlProviderDur";
    /**
     * The mapper keys use the short lowercase forms "reqmapdur" and "respmapdur", unlike the
     * camel-case keys above them.
     */
    public static final String MAPPER_REQUEST_PROCESS_TIME        = "reqmapdur";
    public static final String MAPPER_RESPONSE_PROCESS_TIME        = "respmapdur";


    /**
     * SAP_SSOTOKEN ("SAP_SSOTOKEN") and REQ_SAP_SSOTOKEN ("ssotoken") are different strings, so
     * they name separate entries.
     */
    public static final String SAP_SSOTOKEN                     = "SAP_SSOTOKEN";
    public static final String REQ_SAP_SSOTOKEN                 = "ssotoken";


    /************** OBJECT SPEC NAMES *****************/

    public static final String OBJECT_NAME                      = "oname";
    /**
     * OBJECT_SERVICE_VERB, SERVED_VERSION and REQUESTED_VERSION are short keys, so a served
     * version and a requested version can be recorded side by side.
     */
    public static final String OBJECT_SERVICE_VERB				= "omethod";
    public static final String SERVED_VERSION                   = "svcver";
    public static final String REQUESTED_VERSION                   = "rver";


    public static final String EMPTY_STRING          = "";
    /**
     * "Cookie" is the request header name. The lowercase attribute names that follow are cookie
     * attribute names, which the cookie standard compares without regard to case.
     */
    public static final String COOKIE = "Cookie";
    public static final String COOKIE_DOMAIN = "domain";
    public static final String COOKIE_PATH = "path";
    public static final String COOKIE_SECURE = "secure";
    /**
     * Serves as a plain literal comma. Because a comma is not a regex metacharacter, it can also
     * be passed to String.split unchanged.
     */
    public static final String COMMA = ",";

    //#################### Constants used in Custom Metrics Event Collection ################

    // ##################### Constants used at Meta data level  #######################
    public static final String C_CUSTOM_METRICS    = "customMetrics";    // Meta data in custom metrics
    public static final String C_KAID              = "kaid";             // Consumers KAID in cloud
    public static final String C_KAGUID            = "kaguid";           // Consumers KAGUID in cloud
    public static final String C_EID               = "eid";              // EID of a docket in cloud
    public static final String C_KUID              = "kuid";             // KUID of a docket in cloud
    public static final String C_AWSID             = "awsid";            // The AWS Account ID of the customer
    public static final String C_EBID              = "ebid";             // The Elastic Beanstalk Application ID
    public static final String C_APP_ID            = "aid";              // Application id
    public static final String C_APP_NAME          = "aname";            // name of application
    public static final String C_REQUEST_ID        = "rid";              // Request id of the operation
    public static final String C_SESSION_ID        = "sid";              // Session Id of an operation
    public static final String C_CHANNEL           = "chnl";             // Channel
    public static final String C_APP_TYPE          = "atype";            // Application Type
    public static final String C_PLATFORM          = "plat";             // Platform
    /**
     * The total, internal and external duration keys are separate, so each figure is stored and
     * read independently.
     */
    public static final String C_TOT_DURATION      = "tdur";             // Total duration
    public static final String C_INT_DURATION      = "idur";             // Internal duration
    public static final String C_EXT_DURATION      = "exdur";            // External duration
    public static final String C_PRE_PROCESSOR_DURATION = "predur";      // Pre processor Duration
    public static final String C_POST_PROCESSOR_DURATION = "postdur";    // Post processor Duration
    public static final String C_PARSE_DURATION    = "prsdur";           // Parse Duration
    public static final String C_URL_PROVIDER_DURATION    = "urldur";    // Url Provider Duration

    public static final int C_METRICS_BATCH_ID_LENGTH = 25;              // Metrics BatchId length
    public static final String C_REMOTE_IP         = "rip";              // Remote Ip Address
    public static final String C_TIME_STAMP        = "ts";               // Time stamp when the request is initiated.

    public static final String C_DEVICE_MODEL      = "dm";               // Device Model
    public static final String C_OS_VERSION        = "os";               // OS Verison
    public static final String C_USER_AGENT        = "ua";               // User Agent Information

    // ***************** Constants related to Activities *******************/
    public static final String C_SERVICE_ID        = "svcid";            // Service Id
    public static final String C_SERVICE_NAME      = "sname";            // Service name
    public static final String C_FORM_ID           = "fid";              // Form name / page name
    public static final String C_SESSION_TYPE      = "stype";            // values can be 1.New Session ,2.Recovery Session, 3. In Progress Session

    // ********************************* Consstants related to Launches Activity *************/
    public static final String C_LAUNCH_DATES      = "launchDates";      // LaunchDates Data
    public static final String C_NEWS              = "news";             // LaunchDates News element if any
    public static final String C_APP_VERSION       = "aver";             // App version

    // ************************************* Constants related to AuthToken **********************/
    public static final String C_R_SID             = "rsid";            // Response session id.

    //batching
    public static final String C_METRICS           = "metrics";          // Metric values
    // events
    public static final String C_REPORT_DATA       = "reportData";       // Report data
    public static final String C_EVENTS            = "events";
    /**
     * Computed in long arithmetic because of the L suffix: 200 * 1024 = 204800 bytes.
     */
    public static final long C_EVENTS_BATCHSIZE_BYTES = 200 * 1024L;

    /**
     * These are service id values, not map keys, so they are compared against an incoming service
     * id.
     */
    public static final String C_SVCID_SENDEVENTS = "sendEvents";
    public static final String C_SVCID_CAPTUREKONYCUSTOMMETRICS = "capturekonycustommetrics";
    public static final String C_SVCID_REGISTERKONYSESSION = "RegisterKonySession";

    /**
     * The service group key "svcgroup" is lowercase, unlike the uppercase caller-supplied meta
     * keys below.
     */
    public static final String C_SVCGROUP          = "svcgroup";        // Service Group.
    public static final String C_XMODE             = "xmode";


    // Meta data received from caller. These meta data properties are analogus to svcid and svcgroup

    public static final String C_CLIENT_ID         = "KONY_ACCOUNT_ID";          // Client Account Id in cloud.
    public static final String C_ENVIRONMENT_ID    = "ENVIRONMENT_ID";           // Environment Id in cloud.
    public static final String C_AMAZON_ACCOUNT_ID = "AMAZON_ACCOUNT_ID";        // Amazon Account Id
    public static final String C_ELASTIC_BEANSTALK_ID = "AMAZON_EBS_ID";          // Elastic beanstalk account id
    /**
     * "did" is also the value of DOCKET_ID, so the two share one key.
     */
    public static final String C_DEVICE_ID         = "did";               // Device Id

    // ########################## Constants for Unification of Request Headers ###########
    public static final String X_KONY_REQUESTID                 = "X-Kony-RequestId";
    /**
     * Written in lowercase, while the request-id header above is mixed case. HTTP treats the two
     * casings alike, but String.equals does not.
     */
    public static final String X_KONY_OAUTH2_ACCESS_TOKEN   = "x-kony-oauth2-access-token";

    // ########################## Constants for Salesforce Connector Service ###########
    public static final String X_KONY_SFDC_ACCESS_TOKEN     = "x-kony-sfdc-access-token";
    public static final String X_KONY_SFDC_INSTANCE_URL     = "x-kony-sfdc-instance-url";

    public static final String KONY_SAP_SESSION_KEY             = "konysap-session-key";
    public static final String X_KONY_SERVER_CONSOLE            = "x-kony-server-console";
    public static final String X_KONY_COOKIE_TRANSPORT_MODE     = "x-kony-cookie-transport-mode";
    /**
     * X-HTTP-Method-Override is the conventional header for carrying a method such as PUT or
     * DELETE inside a POST. HTTP_METHODS.getHttpMethod can map its value to an enum constant
     * regardless of case.
     */
    public static final String X_KONY_HTTP_METHOD_OVERRIDE      = "X-HTTP-Method-Override";
    public static final String X_KONY_SERVICE_VERSION           = "X-Kony-Service-Version";

    /**
     * SPA_TYPE and MOBILE_WEB_TYPE are the possible values stored under the APP_TYPE key.
     */
    public static final String APP_TYPE                             = "AppType";
    public static final String SPA_TYPE                             = "SPA";
    public static final String MOBILE_WEB_TYPE                      = "MW";

    public static final String CLOUD_MEMCACHE_CLUSTER = "MEMCACHE_CLUSTER"; //Mobile Fabric
    public static final String SUCCESS = "Success";          //Mobile Fabric
    public static final String FAILURE = "Failure";          //Mobile Fabric
    /**
     * The memcache.* values are property names. Each must match its configuration entry exactly,
     * because lookups on these keys are case-sensitive.
     */
    public static final String MEMCACHE_CLUSTER     = "memcache.cluster";
    public static final String MEMCACHE_EXPIRY     = "memcache.expiry";
    public static final String MEMCACHE_RETRIEVE_ATTEMPTS     = "memcache.retriveattempts";
    public static final String MEMCACHE_STORE_ATTEMPTS     = "memcache.storeattempts";
    public static final String MEMCACHE_NO_OF_CLIENTS = "memcache.no.of.clients";
    public static final String MEMCACHE_STORE_TIMEOUT = "memcache.store.time";

    public static final String CLOUD_SUPPORT = "CLOUD_MODE";                     //Mobile Fabric
    public static final String STORAGE_TYPE = "STORAGE_TYPE"; //Mobile Fabric
    public static final String S3_STORAGE_TYPE = "S3"; //Mobile Fabric

    /**
     * Holds the same "middleware.home" string as MIDDLEWARE_HOME_PROPERTY further down.
     */
    public static final String MIDDLEWARE_HOME = "middleware.home";              //Mobile Fabric
    /**
     * Starts and ends with "/", so a home path without a trailing slash can be joined directly:
     * "/opt/x" + this value gives "/opt/x/middleware/middleware-bootconfig/". RESOURCES_DIR,
     * MIDDLEWARE_CERTS_PATH and CUSTOM_LIB extend the same prefix.
     */
    public static final String MIDDLEWARE_HOME_CONFIG = "/middleware/middleware-bootconfig/"; //Mobile Fabric
    public static final String MIDDLEWARE_HOME_RESOURCES_DIR = "/middleware/middleware-bootconfig/resources/";//Mobile fabric
    public static final String APP_REGISTRY_DIR = "appregistry.dir";                     //Mobile Fabric

    public static final String XML_EXT = ".xml";

    /**
     * A fixed forward slash, unlike FILE_SEPARATOR, so paths built with it are the same on every
     * platform.
     */
    public static final String PATH_SEP="/";
    public static final String APP_SERVICES_FOLDER="services";

    public static final String BACK_UP="backup";
    public static final String UNDERSCORE="_";

    /**
     * Equal to DEFAULT_RESULT_PARAMS.httpStatusCode.name(), so the constant and the enum name the
     * same result key.
     */
    public static final String HTTP_STATUS_CODE="httpStatusCode";

    public static final String HTTP_REQUEST = "http://";
    public static final String HTTPS_REQUEST = "https://";

    public static final String MW_SERVLET = "MWServlet";
    /**
     * "Authorization" is the standard HTTP header for credentials.
     */
    public static final String GATE_WAY_AUTH_HEADER = "Authorization";

    public static final String JCO_CLIENT_PASSWD                = "jco.client.passwd";//SAP Connector
    public static final String JCO_CLIENT_USER                  = "jco.client.user";//SAP Connector
    /**
     * SAP_HOST below holds the same "jco.client.ashost" string, so both constants name one
     * property.
     */
    public static final String JCO_CLIENT_ASHOST                = "jco.client.ashost";//SAP Connector
    public static final String JCO_CLIENT_SYSNR                 = "jco.client.sysnr";//SAP Connector
    public static final String JCO_CLIENT_CLIENT                = "jco.client.client";//SAP Connector
    public static final String JCO_CLIENT_LANG                  = "jco.client.lang";//SAP Connector
    public static final String SAPSERVERFILE                    = "sapserverfile";

    public static final String AUTO_COMMIT_ENABLED = "isAutoCommitEnabled";//JDBC Connector

    /**
     * OPCODE names the key, while OPCODE_LOGIN, OPCODE_LOGOUT and OPCODE_QUERY are values that can
     * appear under it.
     */
    public static final String OPCODE_LOGIN                     = "login";//SAP Connector
    public static final String OPCODE_LOGOUT                    = "logout";//SAP Connector
    public static final String OPCODE                           = "opcode";//SAP Connector
    public static final String OPCODE_QUERY                     = "query";//SAP Connector
    /**
     * Equal to DEFAULT_RESULT_PARAMS.opstatus.name().
     */
    public static final String OPSTATUS                         = "opstatus";//SAP Connector
    /**
     * Holds the same "int" string as INT further down.
     */
    public static final String INT_CONST                        = "int";//SAP Connector
    public static final String SSO_TOKEN_HOST                   = "ssotoken_portalHost";//SAP Connector
    public static final String SSO_TOKEN_PORT                   = "ssotoken_portalPort";//SAP Connector
    public static final String SAP_HOST                         = "jco.client.ashost";//SAP Connector
    public static final String SAP_SSO_TOKEN_KEY                = "MYSAPSSO2";//SAP Connector
    public static final String IGNORE_QUEUE = "ignorequeue";

    /**
     * The cache key and the last-update-time key are separate, so the timestamp is stored apart
     * from the cached data.
     */
    public static final String APP_HEALTHCHECK_CACHE       = "healthcheck_app_cache";
    public static final String HEALTHCHECK_LASTUPDATE_TIME     = "healthcheck_lastupdate_time";


    /**
     * A literal dot, not a regex. Passing it to String.split makes every character a delimiter, so
     * "a.b".split(DOT) returns an empty array. DOT_DELIMITER is the escaped form for splitting.
     */
    public static final String DOT = ".";//MBaas
    /**
     * Holds the same "services" string as APP_SERVICES_FOLDER. SERVICE below is the singular
     * "service" and does not match it.
     */
    public static final String MBAAS_SERVICE = "services";//MBaas
    public static final String END_POINT_URL = "endpointUrl";//MBaas
    public static final String ACCOUNTS = "accounts";//MBaas

    /**
     * Holds the same "login" string as OPCODE_LOGIN, and LOG_OUT_SUFFIX further down equals
     * OPCODE_LOGOUT.
     */
    public static final String LOGIN = "login";//MBaas
    public static final String SERVER_CONSOLE_PROPERTIES             = "serverconsole.properties";//Server Console Connector
    /**
     * These hold property names and environment names for JNDI data source names, not the names
     * themselves. SERVER_DEFAULT_ADMIN_JNDI_NAME further down supplies a literal name.
     */
    public static final String SERVER_CONSOLE_DATASOURCE              = "admindb.jndi.name";//Server Console Connector
    public static final String SERVER_ADMIN_JNDI_NAME                    = "SERVER_ADMIN_JNDI_NAME";
    public static final String REPORTS_CONSOLE_DATASOURCE        = "reportsdb.jndi.name";//Server Console Connector
    public static final String SERVER_REPORTS_JNDI_NAME = "SERVER_REPORTS_JNDI_NAME";
    /**
     * "java:comp/env/" is the standard JNDI environment context of a Java EE component. Prepending
     * it to a name such as "jdbc/x" gives the full lookup name "java:comp/env/jdbc/x".
     */
    public static final String DATASOURCE_JNDIPREFIX = "java:comp/env/";
    public static final String ADMIN = "admin";//Server Console Connector
    /**
     * The path fragments carry both a leading and a trailing slash, so each fits between a base
     * with no trailing slash and a segment with no leading slash.
     */
    public static final String SERVERCONSOLE_UI_PATH = "/ui/";
    public static final String OAUTH = "/oauth/";//Server Console Connector
    public static final String ACCOUNTS_VERSION = "/api/v1_0/";//Server Console Connector
    public static final String DEPLOY_CONFIG_PROPERTIES = "deployment-config.properties";//Server Console Connector
    public static final String KONY_SERVER_TEMP_ASSETS = "konyserverassets";//Server Console Connector
    public static final String PUBLISHED_APPS = "publishedapps";
    public static final String LOG_OUT_SUFFIX = "logout";

    /**
     * META_INF + MANIFEST_FILE gives "META-INF/MANIFEST.MF", the standard location of a JAR
     * manifest.
     */
    public static final String META_INF = "META-INF";

    public static final String MANIFEST_FILE = "/MANIFEST.MF";

    /*--------------------------- Timer Task CONS -------------------------------*/
    public static final String TIMER_DELAY  = "timer.delay";
    /**
     * TIMER_DELAY and TIMER_PERIOD are configuration keys. Their values are read and interpreted
     * elsewhere.
     */
    public static final String TIMER_PERIOD = "timer.period";

    /**** Constants related to errrors ******/

    public static final String X_KONY_SERVICE_OPSTATUS = "X-Kony-Service-Opstatus";
    /**
     * These hold response header names, while ERR_MSG, GATEWAY_MFCODE and GATEWAY_MF_ERRMSG are
     * body keys.
     */
    public static final String X_KONY_SERVICE_MESSAGE = "X-Kony-Service-Message";
    public static final String ERR_MSG = "errmsg";
    public static final String STRING = "string";
    public static final String INT = "int";
    public static final String X_KONY_MFCODE = "X-Kony-MFCode";
    public static final String GATEWAY_MFCODE = "mfcode";
    public static final String GATEWAY_MF_ERRMSG = "mferrmsg";
    /**
     * The lowercase "requestid" differs from REQUEST_ID ("requestID"), so the gateway key and the
     * internal key are separate map entries.
     */
    public static final String GATEWAY_REQUEST_ID  = "requestid";
    public static final String RESULT_ON_EXCEPTION = "ResultOnException";

    /**
     * Holds the property name, spelled exactly as here. Its default list is on the next line.
     */
    public static final String EXCLUDED_FILE_EXT = "excluded.file.extenesions";
    /**
     * Holds seven extensions separated by commas, without dots: bat, sh, ini, jar, dll, exe, msi.
     * A comparison against a name's extension must therefore drop the dot first.
     */
    public static final String DEFAULT_EXCLUDED_FILE_EXT = "bat,sh,ini,jar,dll,exe,msi";

    /**
     * Names a property for the separator. The default list above uses commas.
     */
    public static final String EXCLUDED_FILE_EXT_SEPARATOR = "excluded.file.extenesion.separator";

    /**
     * The sdk and mf keys are all lowercase, so callers must send exactly these spellings.
     */
    public static final String MBAAS_SDK_TYPE = "sdktype";
    public static final String MBAAS_SDK_VERSION = "sdkversion";
    public static final String MF_AID = "mfaid";
    public static final String MF_BASE_ID = "mfbaseid";
    public static final String MF_APP_NAME = "mfaname";

    public static final String KONY_REPORTING_PARAMS = "konyreportingparams";
    public static final String MW_RESPONSE_CONTEXT_DATA = "mw_response_context_data";
    /**
     * ERR_STACK ("errstack") and ERR_MSG ("errmsg") are distinct keys, so stack text and message
     * text are kept in separate entries.
     */
    public static final String ERR_STACK = "errstack";

    /**
     * The entity and adapter keys are lowercase plain words, so "fields" and "criteria" address
     * separate parts of an entity definition.
     */
    public static final String SERVICE = "service";
    public static final String ENTITYMETADATA = "entitymetadata";
    public static final String ADAPTER_TYPE = "adaptertype";
    public static final String ADAPTER_CLASS = "adapterclass";
    public static final String ADAPTER_BASE_PACKAGE = "basepackage";
    public static final String ENTITY_FIELDS = "fields";
    public static final String ENTITY_CRITERIA = "criteria";
    public static final String PARAM_DATE_TYPE = "date";
    /**
     * STRING_NULL is the four-character word NULL. RDBMS_STRING_NULL is six characters because it
     * includes the surrounding double quotes, so the two never compare equal.
     */
    public static final String STRING_NULL = "NULL";
    public static final String RDBMS_STRING_NULL = "\"NULL\"";
    public static final String INCLUDE_COOKIES = "includecookies";
    public static final String PRE_PROCESSOR_NAME = "preprocessorname";
    public static final String POST_PROCESSOR_NAME = "postprocessorname";
    /**
     * Script text is kept under its own keys, apart from the processor class names stored under
     * PRE_PROCESSOR_NAME and POST_PROCESSOR_NAME.
     */
    public static final String JAVASCRIPT_PRE_PROCESSOR_TEXT_KEY = "preprocessorJS";
    public static final String JAVASCRIPT_POST_PROCESSOR_TEXT_KEY = "postprocessorJS";
    public static final String JAVASCRIPT_CONFIG_PARAM = "javascript";

    /**
     * Holds nine standard HTTP methods as uppercase constants. name() returns exactly "GET",
     * "POST" and so on.
     */
    public static enum HTTP_METHODS {
        GET,
        POST,
        PUT,
        DELETE,
        PATCH,
        OPTIONS,
        TRACE,
        CONNECT,
        HEAD;
    /**
     * Unlike valueOf, which is case-sensitive and throws on an unknown name, this lookup scans all
     * nine constants and ignores case. "post" returns POST, while "FETCH" or null returns null.
     */
    public static HTTP_METHODS getHttpMethod(String httpmethod)
    {
        for (HTTP_METHODS method : HTTP_METHODS.values())
        {
            // Because equalsIgnoreCase(null) is false, a null argument never matches and falls
            // through to the null return.
            if(method.name().equalsIgnoreCase(httpmethod))
            {
                return method;
            }
        }

        // A null result means "not a known method", so callers must check for null before using
        // the value.
        return null;
    }
    }

    /**
     * The constants are lowercase, so name() returns "create", "update", "delete" or
     * "partialupdate".
     */
    public static enum ACTIONTYPE {
        create,
        update,
        delete,
        partialupdate;

        /**
         * Scans all four actions and ignores case. "Create" returns create and "partialUpdate"
         * returns partialupdate, while "partial" or null returns null. ACTIONTYPE.valueOf would
         * throw instead.
         */
        public static ACTIONTYPE getActionType(
                final String action)
        {
            for (final ACTIONTYPE definedAction : ACTIONTYPE.values())
            {
                if (definedAction.name().equalsIgnoreCase(action))
                {
                    return definedAction;
                }
            }

            return null;
        }
    }

    /**
     * The constant names match the string values of HTTP_STATUS_CODE, CACHE_ID and OPSTATUS, so
     * name() yields the same keys as those constants.
     */
    public static enum DEFAULT_RESULT_PARAMS
    {
        httpStatusCode,
        cacheid,
        opstatus;
    }

    /**
     * This is a boxed Integer. Java caches boxed values only from -128 to 127, so comparing this
     * 60000 with another boxed Integer using == can be false even when the values match; use
     * equals or unbox the value.
     */
    public static final Integer DEFAULT_TIMEOUT_VALUE = 60000;
    public static final String MIDDLEWARE_CERTS_PATH = "/middleware/middleware-bootconfig/certs/";
    public static final String MIDDLEWARE_PROPS_FILE = "middleware.properties";

    /**
     * The two flags and the two entity keys come in request/response pairs. Each direction has its
     * own flag and its own key.
     */
    public final static String IS_REQUEST_PASSTHRU  = "isReqPassThru";
    public final static String IS_RESPONSE_PASSTHRU = "isResPassThru";
    public final static String RESPONSE_ENTITY 		= "passThruResults";
    public final static String REQUEST_ENTITY 		= "passThruHttpEntity";
    /**
     * Together with JAR_EXT it describes the JAR files under the customlib folder. Appending a
     * file name gives, for example, ".../customlib/x" + ".jar".
     */
    public static final String CUSTOM_LIB           = "/middleware/middleware-bootconfig/customlib/";
    public static final String JAR_EXT              = ".jar";
    public static final String MIDDLEWARE_CLASS_LOADER = "";
    /**
     * Content-Encoding, Transfer-Encoding, Host and Content-Length describe one particular HTTP
     * message, which is why they appear in the exclusion lists below.
     */
    public static final String CONTENT_ENCODING = "Content-Encoding";
    public static final String TRANSFER_ENCODING = "Transfer-Encoding";
    public static final String HOST = "Host";
    public static final String CONTENT_LENGTH = "Content-Length";
    public static final String API_VERSION ="APIVersion";
    public static final String X_KONY_API_VERSION ="X-Kony-API-Version";
    public static final String X_KONY_REPORTINGPARAMS = "X-Kony-ReportingParams";
    public static final String X_KONY_DEVICEID = "X-Kony-DeviceId";
    /**
     * DEFAULT_SERVICE_VERSION and METADATA_SERVICE_V2 are strings, not numbers. They are compared
     * as text, so "10.0".compareTo("2.0") is negative.
     */
    public static final String DEFAULT_SERVICE_VERSION = "1.0";
    public static final String METADATA_SERVICE_V2 = "2.0";
    /**
     * The list has ten lowercased header names, so a lookup must lowercase the header first:
     * contains("Content-Length") is false, while contains("content-length") is true. Arrays.asList
     * returns a fixed-size list, so add and remove throw UnsupportedOperationException.
     */
    public static final List<String> REQUEST_HEADERS_EXCLUDE_LIST = Arrays.asList(CONTENT_ENCODING.toLowerCase(), HOST.toLowerCase(), CONTENT_LENGTH.toLowerCase(),
            "X-Kony-Authorization".toLowerCase(), X_KONY_API_VERSION.toLowerCase(), X_KONY_REPORTINGPARAMS.toLowerCase(), X_KONY_SERVER_CONSOLE.toLowerCase(),
            X_KONY_SFDC_ACCESS_TOKEN.toLowerCase(), X_KONY_SFDC_INSTANCE_URL.toLowerCase(), X_KONY_OAUTH2_ACCESS_TOKEN.toLowerCase());
    /**
     * Lists three lowercased header names under the same rules as the request list: callers
     * lowercase before checking, and the list has a fixed size.
     */
    public static final List<String> RESPONSE_HEADERS_EXCLUDE_LIST = Arrays.asList(CONTENT_ENCODING.toLowerCase(), TRANSFER_ENCODING.toLowerCase(),
            CONTENT_LENGTH.toLowerCase());


    /**
     * API Proxy Connector Name
     */
    public static final String API_PROXY_CONNECTOR = "APIProxyConnector";

    /**
     * The filename to which we will initialize our log4j2 related variables
     */
    public static final String SERVER_LOG4J_FILE = "server-log4j2.xml";

    /**
     * Prefix to identify whether logging is done to a file or to syslog -
     */
    public static final String SERVER_LOG_LOCATION = "SERVER_LOG_LOCATION";


    /**
     * File name for logging, if it is directed to a file
     */
    public static final String SERVER_LOG_FILE_NAME = "SERVER_LOG_FILE_NAME";


    /**
     * Identifies if logging is done to a file or to syslog
     */
    public static final String SERVER_LOG_OPTION = "SERVER_LOG_OPTION";

    /**
     * Identifies the logging level of the server
     */
    public static final String SERVER_LOG_LEVEL = "SERVER_LOG_LEVEL";

    /**
     * Like the SERVER_LOG_* names around it, this is an environment or property name, not a JNDI
     * name.
     */
    public static final String SERVER_LOGGER_JNDI_NAME="SERVER_LOGGER_JNDI_NAME";

    /**
     * SERVER_SERVICES_LOG_FILE_NAME
     */
    public static final String SERVER_SERVICES_LOG_FILE_NAME="SERVER_SERVICES_LOG_FILE_NAME";

    /**
     * SERVER_MIDDLEWARE_LOG_FILE_NAME
     */
    public static final String SERVER_MIDDLEWARE_LOG_FILE_NAME="SERVER_MIDDLEWARE_LOG_FILE_NAME";

    /**
     * The appender names are the option names with "appender" appended: "SYSLOG" + "appender"
     * gives "SYSLOGappender". The options are compared case-sensitively, so "syslog" does not
     * equal SYS_LOG_OPTION.
     */
    public static final String SYS_LOG_OPTION = "SYSLOG";
    public static final String FILE_LOG_OPTION = "logfile";
    public static final String DATABASE_LOG_OPTION = "database";

    public static final String FILE_LOG_APPENDER  = "logfileappender";
    public static final String SYS_LOG_APPENDER    = "SYSLOGappender";
    public static final String DATABASE_LOG_APPENDER      = "databaseappender";

    /**
     * Serves as a relative JNDI name. DATASOURCE_JNDIPREFIX can be prepended to form the full
     * environment lookup.
     */
    public static final String SERVER_DEFAULT_ADMIN_JNDI_NAME = "jdbc/konyadmindb";

    /**
     * The KONY_SERVER_* values are configuration names. Each filter name stands alone, so the
     * filters on tenant, user, client IP, device, service and app name are set independently.
     */
    public static final String KONY_SERVER_LOG_DEVICE_LOGS = "KONY_SERVER_LOG_DEVICE_LOGS";

    public static final String KONY_SERVER_DYNAMIC_LOG_LEVEL = "KONY_SERVER_DYNAMIC_LOG_LEVEL";
    public static final String X_KONY_DEVICE_LOGLEVEL_HEADER = "X-KONY-DEVICE-LOG-LEVEL";
    public static final String TENANT_ID_LOG_CRITERIA = "KONY_SERVER_LOGFILTER_TENANT_ID";
    public static final String USER_ID_LOG_CRITERIA = "KONY_SERVER_LOGFILTER_USER_ID";
    public static final String CLIENT_IP_LOG_CRITERIA = "KONY_SERVER_LOGFILTER_CLIENT_IP";
    public static final String DEVICE_ID_LOG_CRITERIA = "KONY_SERVER_LOGFILTER_DEVICE_ID";
    public static final String SERVICE_NAME_LOG_CRITERIA = "KONY_SERVER_LOGFILTER_SERVICE_NAME";
    public static final String MFAPP_NAME_LOG_CRITERIA = "KONY_SERVER_LOGFILTER_APP_NAME";
    public static final String CLIENT_LOG_LEVEL_OVERRIDE = "KONY_SERVER_CLIENT_LOG_LEVEL_OVERRIDE";
    public static final String KONY_SERVER_STORAGE_DATA_SEPERATOR = "KONY_SERVER_STORAGE_DATA_SEPERATOR";
    public static final String KONY_SERVER_TRACELOGS_LEVEL = "KONY_SERVER_TRACELOGS_LEVEL";

        /**
         * ON, MEDIUM and OFF are the uppercase values that can appear under the trace-log level
         * name above. They are compared exactly unless the caller ignores case.
         */
        public static final String KONY_SERVER_TRACELOGS_LEVEL_ON = "ON";
        public static final String KONY_SERVER_TRACELOGS_LEVEL_MEDIUM = "MEDIUM";
        public static final String KONY_SERVER_TRACELOGS_LEVEL_OFF = "OFF";


    public static final String GZIPPED_DATA = "gzipdata";
    /**
     * "/V" is a path prefix, so a version string is appended to it, for example "/V" + "1.0" gives
     * "/V1.0".
     */
    public static final String API_VERSION_FOLDERS_PREFIX_S3 = "/V";
    public static final String OPERATION_ID = "operationId";

    public static final String MEATADATA_SECURITY = "metadataSecurity";
    public static final String GATEWAY_WRAPPER_OBJECT = "gatewaywrapperobject";
    public static final String SESSION_CONST = "session";
    /**
     * Holds configuration keys, not values: the secure flag and the transport for the cache id
     * cookie are read under these names.
     */
    public static final String IS_CACHEID_COOKIE_SECURE = "is.cacheid.cookie.secure";
    public static final String CACHEID_TRANSPORT = "cacheid.transport";
    public static final String IS_JSON_ARRAY_SUPPORT = "jsonArraySupport";
    /**
     * Holds the same string as MIDDLEWARE_HOME above.
     */
    public static final String MIDDLEWARE_HOME_PROPERTY = "middleware.home";
    public static final String DEVICE_DB_DATASOURCE = "konycentral.datasource";
    public static final String MIDDLEWARE_LOG4J_DIR_PROPERTY = "middleware.log4j.dir";
    public static final String FILE_UPLOAD_DIR = "fileupload.dir";
    public static final String DEVICE_CAPABILITY_LIST_PROPERTY = "konycentral.capabilitylist";
    /**
     * DO_NOT_LOG and the three log.specific.* keys name separate configuration entries.
     */
    public static final String DO_NOT_LOG = "do.not.log";

    public static final String LOG_SPECIFIC_PARAMETER_REQUEST = "log.specific.request.header.parameter";

    public static final String LOG_SPECIFIC_PARAMETER_RESPONSE = "log.specific.response.header";
    public static final String LOG_SPECIFIC_PARAMETER_SESSION = "log.specific.session.attribute";



    /**
     * Names the property for an XSS rules file. DEFAULT_XSS_FILE_NAME supplies a default file
     * name.
     */
    public static final String XSS_RULES_CONFIG_FILE = "middleware.xssconfigfile";
    public static final String DEFAULT_XSS_FILE_NAME = "antisamy-1.3.xml";
    public static final String EXCLUDE_KEYS_LOGGING = "p.exclude";
    /**
     * Holds six lowercase names separated by commas. The word "password" here is also the value of
     * ADAPTER_PASSWORD.
     */
    public static final String PEXCLUDE_DEFAULT_VALUE = "pwd,password,jsessionid,cookie,passwrd,pword";
    /**
     * The path is relative to the JVM home: System.getProperty(JAVA_HOME) + "/" + CACERTS_PATH
     * points to the JDK's default trust store file.
     */
    public static final String CACERTS_PATH = "lib/security/cacerts";
    public static final String JAVA_HOME = "java.home";

    /**
     * The trust store and key store keys are separate, so the two stores are configured
     * independently.
     */
    public static final String SSL_TRUST_STORE = "ssl.trustStore";
    public static final String SSL_KEY_STORE   = "ssl.keyStore";

    public static final String KONY_SERVER_TWO_WAY_SSL_CONFIGURATION = "KONY_SERVER_TWO_WAY_SSL_CONFIGURATION";

    public static final String MIGRATION_FOLDER = "migration";
    public static final String JAVASCRIPT_FOLDER_S3_NAME = "JAVASCRIPT_FOLDER";
    /**
     * Prepended to a directory path, for example "filesystem:" + "/x/migration".
     */
    public static final String FLYWAY_SCRIPT_LOCATION_PREFIX = "filesystem:";

    // In Web Based multiple service composition responses
    public static final String SERVICE_FAILED_IN_LOOPING =
            "One or more of the services failed in loopingconnector service.";
    /**
     * The looping and composite messages differ only in the service type named, so callers tell
     * them apart by exact text.
     */
    public static final String SERVICE_FAILED_IN_COMPOSITE =
            "One or more of the services failed in composite service.";

    // MBAAS STORAGE SIMPLE PARAMTER DEFINITION
    public static final String STORAGE_OBJECT_NAME = "objectname";
    /**
     * "service_name" uses an underscore, unlike SERVICE ("service"), so the two are distinct keys.
     */
    public static final String SERVICE_NAME = "service_name";
    public static final String STORAGE_SCHEMA_NAME = "schema_name";

    // These are response headers
    public static final String KONY_SERVER_ACCESS_CONTROL_ALLOW_ORIGIN = "KONY_SERVER_ACCESS_CONTROL_ALLOW_ORIGIN";
    /**
     * These hold configuration names for cross-origin response settings, not header names or
     * header values.
     */
    public static final String KONY_SERVER_ALLOW_ORIGIN_ECHO_WHITELIST = "KONY_SERVER_ALLOW_ORIGIN_ECHO_WHITELIST";
    public static final String KONY_SERVER_ACCESS_CONTROL_ALLOW_CREDENTIALS = "KONY_SERVER_ACCESS_CONTROL_ALLOW_CREDENTIALS";
    public static final String KONY_SERVER_ACCESS_CONTROL_VARY_HEADER = "KONY_SERVER_ACCESS_CONTROL_VARY_HEADER";
    /**
     * MBAAS_SERVICEDEF_VERSION equals METADATA_SERVICE_V2 ("2.0"), and STUDIO_SERVICEDEF_VERSION
     * equals DEFAULT_SERVICE_VERSION ("1.0").
     */
    public static final String MBAAS_SERVICEDEF_VERSION="2.0";
    public static final String STUDIO_SERVICEDEF_VERSION="1.0";
    public static final String METADATA_V1="/services/metadata/v1";

    public static final String SERVICE_METADATA_KEY="serviceMetadataKey";
    /**
     * The adapter keys are case-sensitive property names such as "jdbcUrl" and "maxPoolSize", and
     * each must be spelled exactly.
     */
    public static final String ADAPTER_JDBC_URL = "jdbcUrl";
    public static final String ADAPTER_JDBC_CLASS = "jdbcClass";
    public static final String ADAPTER_USER = "userId";
    public static final String ADAPTER_PASSWORD = "password";
    public static final String ADAPTER_MAX_CONNECTIONS = "maxPoolSize" ;
    public static final String ADAPTER_CONNECTION_TIMEOUT = "connectionTimeout" ;
    public static final String ADAPTER_INSTANCE = "AdapterKey";
    public static final String DATAADAPTER = "DATAADAPTER";

    public static final String KONY_SERVER_NUMBER_OF_NODES = "KONY_SERVER_NUMBER_OF_NODES";
    /**
     * This is an int default of 1, while the key above is the configuration name whose value is
     * read elsewhere.
     */
    public static final int DEFAULT_NUMBEROF_NODES = 1;
    public static final String CONNECTION_HASH = "connectionHash";

    /**
     * The constant names are lowercase or camel case, so name() returns "fieldName", "data" and
     * "fileName" exactly.
     */
    public enum BINARY_OPERAND_ATTRIBUTES
    {
        fieldName,
        data,
        fileName;
    };

    /**
     * A mutable HashSet built once at class initialization from eight package names. contains runs
     * in constant time, iteration order is unspecified, and any change made through this public
     * field is seen by every user.
     */
    public static final Set<String>  CODEBASED_ADAPTERS_BASEPACKAGE=new HashSet<String>(
            Arrays.asList(
                    "com.wellato.adapter.mongodb",
                    "com.wellato.rdbms",
                    "com.wellato.adapter.raml",
                    "com.wellato.adapter.swagger",
                    "com.wellato.integration",
                    "com.wellato.adapter.salesforce",
                    "com.wellato.adapter.jms.wmq",
                    "com.wellato.adapter.jms.activemq"
                    ));

    /**
     * name() returns "OneToMany" or "ManyToOne", with capitals preserved.
     */
    public static enum RELATIONSHIPTYPE_ENUM
    {
        OneToMany,
        ManyToOne;
    };
    public static final String ANY = "/*";
    public static final String KONY_SERVER_HTTP_GET_SUPPORT = "KONY_SERVER_HTTP_GET_SUPPORT";
    public static final String KONY_SERVER_DYNAMIC_WEB_CONFIGURATION = "KONY_SERVER_DYNAMIC_WEB_CONFIGURATION";

    /**
     * CHECKSUM and ROWNODE_CREATOR are unrelated keys that happen to be declared side by side.
     */
    public static final String CHECKSUM = "checksum";
    public static final String ROWNODE_CREATOR = "RowNodeCreator";

    // Recorded file types
    public static final String RECORD_REQUEST_DATA_FILE_EXTENSION = "_inputs.json";
    /**
     * Both recorded-file names are suffixes. Appending one to a base name, such as "x" +
     * "_expected_output.json", gives the file name. The input and output files share the base and
     * differ only in suffix.
     */
    public static final String RECORD_RESPONSE_DATA_FILE_EXTENSION ="_expected_output.json";
    public static final String RECORD_FOLDER_NAME ="RecordedFiles";

    // recorded flag
    public static final String SERVICES_RECORD_FLAG = "KONY_SERVER_RECORD_SERVICE_REQUEST_RESPONSE";

    // record data
    public static final String RECORD_REQUEST_METHOD = "httpMethod";
    /**
     * RECORD_REQUEST_METHOD ("httpMethod") and RECORD_PAYLOAD ("payload") hold the same strings as
     * REQUEST_HTTP_METHOD and PAYLOAD_NAME further down.
     */
    public static final String RECORD_REQUEST_URL = "requestURL";
    public static final String RECORD_QUERY_STRING = "queryString";
    public static final String RECORD_METADATA_STRING = "testMetadata";
    public static final String RECORD_PAYLOAD = "payload";

    /**
     * Holds a configuration name. The folder name itself is RECORD_FOLDER_NAME above.
     */
    public static final String RECORD_FILE_LOCATION = "RECORD_FILE_LOCATION";

    public static final String KONY_SERVER_SERVICES_CONTEXT_PATH = "KONY_SERVER_SERVICES_CONTEXT_PATH";
    /**
     * APP_CACHE_KEY and BINARY_KEY are plain keys, and IS_SERVICES_CONTEXT_PARAM names a context
     * parameter.
     */
    public static final String APP_CACHE_KEY = "appregistry_Cache";
    public static final String BINARY_KEY = "binaryKey";
    public static final String IS_SERVICES_CONTEXT_PARAM = "isServices";

    /**
     * The four values are dotted configuration keys read elsewhere.
     */
    public static final String CONFIG_MBEANS_INST = "mbeans.instantiation";
    public static final String LOG_DESCRIPTOR_ERROR = "log.description.error";
    public static final String MASK_TRACE = "mask.trace";
    public static final String SEND_DEFAULT_USER_AGENT = "send.default.user.agent";

    //METADATA for Dataservices
    public static final String FIELD_META_PRECISION = "precision";
    /**
     * The field metadata keys are camel or lower case and are compared exactly, so "fieldlength"
     * does not match "fieldLength".
     */
    public static final String FIELD_META_FIELD_LENGTH = "fieldlength";
    public static final String FIELD_META_AUTO_GENERATED = "autoGenerated";
    public static final String FIELD_META_CREATABLE = "creatable";
    public static final String FIELD_META_NULLABLE = "nullable";
    public static final String FIELD_META_UPDATEABLE = "updateable";
    public static final String FIELD_META_CUSTOMIZABLE = "customizable";

    /**
     * BINARY_RESPONSE_TYPE is the key and BINARY_RESPONSE_TYPE_BYTES is one value for it.
     */
    public static final String BINARY_RESPONSE_TYPE = "type";
    public static final String BINARY_RESPONSE_TYPE_BYTES = "bytes";
    public static final String CONTENT_RANGE = "Content-Range";
    /**
     * Lowercase "utf-8" is still accepted by Charset.forName, which matches charset names without
     * regard to case.
     */
    public static final String DEFAULT_CHARACTER_ENCODING = "utf-8";
    public static final String SERVICE_DELEGATE = "ServiceDelegator";
    public static final String CONTEXT_PATH = "context-path";

    // device request event log
    public static final String EVENT_DEVICE_REQ = "DeviceRequest";
    /**
     * The request and response log beans have separate keys, so both can be present at the same
     * time.
     */
    public static final String DEVICE_REQ_LOG_BEAN = "DeviceReqLogBean";
    public static final String DEVICE_RES_LOG_BEAN = "DeviceResLogBean";
    public static final String PAYLOAD_NAME = "payload";
    public static final String REQUEST_SIZE = "requestSize";
    public static final String RESPONSE_SIZE = "responseSize";
    public static final String REQUEST_HTTP_METHOD = "httpMethod";
    /**
     * Holds the same "userId" string as ADAPTER_USER.
     */
    public static final String REQUEST_USER_ID = "userId";
    /**
     * The leading underscore keeps "_action" apart from any plain "action" key.
     */
    public static final String METADATA_ACTION = "_action";
    public static final String EVENT_TYPE = "event_type";
    public static final String ONLINE_METADATA_KEY = "Metadata";

    // SPA Logging.
    public static final String IS_WEB_APP = "IS_WEB_APP";
    /**
     * IS_WEB_APP and SPA_LOG_LOCATION are uppercase configuration names.
     */
    public static final String SPA_LOG_LOCATION = "SPA_LOG_LOCATION";

    //Metrics logging
    public static final String METRICS_LOGGING = "metrics.logging";

    //metrics params
    public static final String SERVICE_TYPE = "svctype";
    /**
     * SERVICE_TYPE and CONNECTOR_TYPE are keys, and the values that follow are candidates for the
     * service type.
     */
    public static final String CONNECTOR_TYPE = "contype";
    public static final String INTEGRATION_SERVICE = "integration";  // for integration services
    public static final String ORCHESTRATION_SERVICE = "orchestration";  // for mashup
    public static final String OBJECT_SERVICE = "object";
    public static final String SDO = "SDO";
    public static final String METRICS_BEAN = "metricsBean";

	/**
	 * The current_* keys carry their own prefix, so they do not collide with APP_ID, SERVICE_ID or
	 * API_VERSION.
	 */
	public static final String CURRENT_APP_ID = "current_appID";
    public static final String CURRENT_SERVICE_ID = "current_serviceID";
    public static final String CURRENT_API_VERSION = "curent_apiVersion";

    /**
     * The empty private constructor is the only constructor, so no instance can be created from
     * outside this class.
     */
    private MWConstants() {}
}
