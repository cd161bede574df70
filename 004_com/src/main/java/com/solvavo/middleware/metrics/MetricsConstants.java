/*
 * Shared string keys, key values and size limits for metrics and event reporting. Code on both
 * sides refers to these names instead of repeating the literals. The class holds only constants
 * and cannot be instantiated.
 */
package com.solvavo.middleware.metrics;

public final class MetricsConstants  {

	/**
	 * The constant C_CUSTOM_METRICS.
	 */
	public static final String C_CUSTOM_METRICS = "customMetrics";

	/**
	 * The constant C_KAID.
	 */
	public static final String C_KAID = "kaid";

	/**
	 * The constant C_KAGUID.
	 */
	public static final String C_KAGUID = "kaguid";

	/**
	 * The constant C_EID.
	 */
	public static final String C_EID = "eid";

	/**
	 * The constant C_KUID.
	 */
	public static final String C_KUID = "kuid";

	/**
	 * The constant C_AWSID.
	 */
	public static final String C_AWSID = "awsid";

	/**
	 * The constant C_EBID.
	 */
	public static final String C_EBID = "ebid";

	/**
	 * The constant C_APP_ID.
	 */
	public static final String C_APP_ID = "aid";

	/**
	 * The constant C_APP_NAME.
	 */
	public static final String C_APP_NAME = "aname";

	/**
	 * The constant C_REQUEST_ID.
	 */
	public static final String C_REQUEST_ID = "rid";

	/**
	 * The constant C_SESSION_ID.
	 */
	public static final String C_SESSION_ID = "sid";

	/**
	 * The constant C_CHANNEL.
	 */
	public static final String C_CHANNEL = "chnl";

	/**
	 * The constant C_APP_TYPE.
	 */
	public static final String C_APP_TYPE = "atype";

	/**
	 * The constant C_PLATFORM.
	 */
	public static final String C_PLATFORM = "plat";

	/**
	 * The constant C_TOT_DURATION.
	 */
	public static final String C_TOT_DURATION = "tdur";

	/**
	 * Duration key used together with C_TOT_DURATION and C_EXT_DURATION; each of the three has its
	 * own short string.
	 */
	public static final String C_INT_DURATION = "idur";

	public static final String C_EXT_DURATION = "exdur";
	
	/**
	 * The constant C_PRE_PROCESSOR_DURATION.
	 */
	public static final String C_PRE_PROCESSOR_DURATION = "predur";
	/**
	 * The constant C_POST_PROCESSOR_DURATION.
	 */
	public static final String C_POST_PROCESSOR_DURATION = "postdur";
	/**
	 * The constant C_PARSE_DURATION.
	 */
	public static final String C_PARSE_DURATION = "prsdur";

	/**
	 * These keys are separate from C_PRE_PROCESSOR_DURATION and C_POST_PROCESSOR_DURATION, and
	 * their string values differ, so readers must use the same constant as writers.
	 */
	public static final String PRE_PROCESSOR_PROCESS_TIME = "preProcessorDur";
	public static final String POST_PROCESSOR_PROCESS_TIME = "postProcessorDur";
	public static final String URL_PROVIDER_PROCESS_TIME = "urlProviderDur";
	public static final String MAPPER_REQUEST_PROCESS_TIME = "reqmapdur";
	public static final String MAPPER_RESPONSE_PROCESS_TIME = "respmapdur";
	public static final String CUSTOM_FILTER_PROCESS_TIME = "customFilterDur";
	public static final String OBJECT_NAME = "oname";
	public static final String OBJECT_SERVICE_VERB = "omethod";

	/**
	 * Served and requested versions use two separate keys, so both values can be reported for one
	 * request.
	 */
	public static final String SERVED_VERSION = "svcver";

	public static final String REQUESTED_VERSION = "rver";

	public static final String C_REMOTE_IP = "rip";

	public static final String C_TIME_STAMP = "ts";

	public static final String C_DEVICE_MODEL = "dm";

	public static final String C_OS_VERSION = "os";

	public static final String C_USER_AGENT = "ua";

	public static final String C_SERVICE_ID = "svcid";

	public static final String C_PARENT_SERVICE_ID = "psvcid";

	public static final String C_FORM_ID = "fid";

	/**
	 * Not the same key as SESSION_TYPE further down, which has the value "sessiontype"; the two
	 * must not be mixed.
	 */
	public static final String C_SESSION_TYPE = "stype";
	
	public static final String C_LAUNCH_DATES = "launchDates";

	public static final String C_APP_VERSION = "aver";

	public static final String C_R_SID = "rsid";

	public static final String C_METRICS = "metrics";

	public static final String C_REPORT_DATA = "reportData";

	public static final String C_EVENTS = "events";

	/**
	 * Evaluates to 200 * 1024 = 204800 bytes; the int product is widened to long.
	 */
	public static final long C_EVENTS_BATCHSIZE_BYTES = 200 * 1024;

	/**
	 * Service ids compared as strings; these two are lowercase, while the constant below is mixed
	 * case, so exact matching must keep its capitals.
	 */
	public static final String C_SVCID_SENDEVENTS = "sendEvents";

	public static final String C_SVCID_CAPTUREKONYCUSTOMMETRICS = "capturekonycustommetrics";

	/**
	 * This constant is used for RegisterKonySession serviceId.
	 */
	public static final String C_SVCID_REGISTERKONYSESSION = "RegisterKonySession";

	/**
	 * The parent service group key mirrors the pattern of C_PARENT_SERVICE_ID beside C_SERVICE_ID.
	 */
	public static final String C_SVCGROUP = "svcgroup";

	public static final String C_PARENT_SVCGROUP = "psvcgroup";

	public static final String C_XMODE = "xmode";

	/**
	 * The maximum length of the batchId.
	 */
	public static final int C_METRICS_BATCH_ID_LENGTH = 25;
	public static final String C_DEVICE_ID = "did";

	public static final String MBAAS_SDK_TYPE = "sdktype";
	public static final String MBAAS_SDK_VERSION = "sdkversion";
	public static final String MF_AID = "mfaid";
	public static final String MF_BASE_ID = "mfbaseid";
	public static final String MF_APP_NAME = "mfaname";
	public static final String KONY_REPORTING_PARAMS = "konyreportingparams";
	public static final String MW_RESPONSE_CONTEXT_DATA = "mw_response_context_data";
	public static final String ERR_STACK = "errstack";
	public static final String SERVICE_TYPE = "svctype";
	public static final String CONNECTOR_TYPE = "contype";
	/**
	 * These are values for a service type entry rather than keys themselves.
	 */
	public static final String INTEGRATION_SERVICE = "integration";
	public static final String ORCHESTRATION_SERVICE = "orchestration";
	public static final String OBJECT_SERVICE = "object";
	public static final String SDO = "SDO";
	public static final String REQUEST_TYPE = "reqtype";
	/**
	 * Values for the REQUEST_TYPE key.
	 */
	public static final String REQUEST_TYPE_DOWNLOAD =   "download";
	public static final String REQUEST_TYPE_UPLOAD =   "upload";
	public static final String REQUEST_DATA_PROCESSING_DURATION =   "reqprsdur";
	public static final String RESPONSE_DATA_PROCESSING_DURATION =   "respprsdur";
	public static final String REQUEST_BYTES =   "reqbytes";
	public static final String RESPONSE_BYTES =   "respbytes";
	public static final String TOTAL_SUCCESS_RECORDS = "trecords";
	public static final String CONFLICT_COUNT = "cnfcnt";
	public static final String IS_ERROR = "iserror";
	public static final String ERROR_CODE = "errcode";
	/**
	 * A placeholder value rather than a key; it contains a space, unlike the other constants.
	 */
	public static final String NOT_APPLICABLE_METRICS_VALUE = "not applicable";
	public static final String METADATA_SERVICE_ID = "meta";
	public static final String EVENTTYPE = "evttype";
	public static final String CRASHEVENTS = "crash";
	/**
	 * Values paired with C_SESSION_TYPE and MBAAS_SDK_TYPE respectively, going by the names.
	 */
	public static final String API_C_SESSION_TYPE_VALUE = "b2c";
	public static final String API_MBAAS_SDK_TYPE_VALUE = "API";
	public static final String SESSION_TYPE = "sessiontype";
	public static final String PROTECT_PII = "protectpii";

	/**
	 * Private, so no instances can be created; the explicit super() call only invokes Object's
	 * constructor.
	 */
	private MetricsConstants() {
		super();
	}
}
