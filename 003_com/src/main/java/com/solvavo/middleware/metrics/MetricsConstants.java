package com.solvavo.middleware.metrics;

/**
 * The string values are the field names of metrics JSON messages. Changing a value changes the
 * message format that consumers read.
 */
public final class MetricsConstants {

	/*
	 * JSON keys
	 */

    public static final String C_CUSTOM_METRICS = "customMetrics"; //$NON-NLS-1$
    
    /*
     * Generated Browser Fingerprint with MD5 from browser name and version to generate K Agent ID which will be used as Kaid
     */
    public static final String C_KAID = "kaid"; //$NON-NLS-1$
    /*
     * A unique identifier of the device is based on the combination of a browser GUID & a cookie GUID from browser which will be used as Kaguid
     */
    public static final String C_KAGUID = "kaguid"; //$NON-NLS-1$
    /*
     * A unique identifier of the  Visitor based on the cookie GUID. A new Visitor is defined to have arrived at the site on the first occurrence of the Visitor ID. This getting sent as eid(Apps).
     */
    public static final String C_EID = "eid"; //$NON-NLS-1$
    /*
     * A unique identifier for any current user logged in, from the konyUser id. This should get sent as user id.
     */
    public static final String C_KUID = "kuid"; //$NON-NLS-1$
    public static final String C_AWSID = "awsid"; //$NON-NLS-1$
    public static final String C_EBID = "ebid"; //$NON-NLS-1$
    /*
     * User defined Application ID
     */
    public static final String C_APP_ID = "aid"; //$NON-NLS-1$
    /*
     * User defined Application Name
     */
    public static final String C_APP_NAME = "aname"; //$NON-NLS-1$
    /*
     * Unique Identifier for a service request/Page call.
     */
    public static final String C_REQUEST_ID = "rid"; //$NON-NLS-1$
    /*
     * Unique identifier for each Session
     */
    public static final String C_SESSION_ID = "sid"; //$NON-NLS-1$
    /*
     * Channel on which apps run (mobileapp or webapp)
     */
    public static final String C_CHANNEL = "chnl"; //$NON-NLS-1$
    /*
     * Vertical of the application - can take values like retail, finance etc.
     */
    public static final String C_APP_TYPE = "atype"; //$NON-NLS-1$
    /**
     * The AbstractQueueService report params copy plat, dm, os and ua from the client. Each is set
     * to an empty string when the client did not send it.
     */
    public static final String C_PLATFORM = "plat"; //$NON-NLS-1$
    /**
     * In AbstractQueueService, tdur and idur both get the elapsed milliseconds since the request
     * started. exdur, predur, postdur and prsdur are fixed at 0 there.
     */
    public final static String C_TOT_DURATION = "tdur"; //$NON-NLS-1$
    public final static String C_INT_DURATION = "idur"; //$NON-NLS-1$
    public final static String C_EXT_DURATION = "exdur"; //$NON-NLS-1$
    public final static String C_PRE_PROCESSOR_DURATION = "predur"; //$NON-NLS-1$
    public final static String C_POST_PROCESSOR_DURATION = "postdur"; //$NON-NLS-1$
    public final static String C_PARSE_DURATION = "prsdur"; //$NON-NLS-1$

    /**
     * These three names are camelCase while the neighbouring keys are short lowercase names. Keep
     * each spelling exactly as it is matched.
     */
    public final static String PRE_PROCESSOR_PROCESS_TIME = "preProcessorDur"; //$NON-NLS-1$

    public final static String POST_PROCESSOR_PROCESS_TIME = "postProcessorDur"; //$NON-NLS-1$

    public final static String URL_PROVIDER_PROCESS_TIME = "urlProviderDur"; //$NON-NLS-1$

    /**
     * Mapper durations use short lowercase names, unlike the camelCase processor keys above.
     */
    public final static String MAPPER_REQUEST_PROCESS_TIME = "reqmapdur"; //$NON-NLS-1$
    
    public final static String MAPPER_RESPONSE_PROCESS_TIME = "respmapdur"; //$NON-NLS-1$
    
    public final static String CUSTOM_FILTER_PROCESS_TIME = "customFilterDur"; //$NON-NLS-1$

	/**
	 * This and the next constant are keys for the object name and verb. They are separate from
	 * svcid and svcgroup.
	 */
	public final static String OBJECT_NAME = "oname"; //$NON-NLS-1$

	public final static String OBJECT_SERVICE_VERB = "omethod"; //$NON-NLS-1$

    /**
     * svcver and rver are separate keys: the version served and the version requested.
     */
    public final static String SERVED_VERSION = "svcver"; //$NON-NLS-1$

    public final static String REQUESTED_VERSION = "rver"; //$NON-NLS-1$

    /*
     * Remote IP of the device
     */
    public static final String C_REMOTE_IP = "rip"; //$NON-NLS-1$
    /*
     * A unique Timestamp identifier for the current metricsreport/request -- format is : YYYY-MM-DDTHH:MM:SSZ
     * '-' and ':' need to be deleted while storing. Z should be replaced with ".000" to base64 the value
     */
    public static final String C_TIME_STAMP = "ts"; //$NON-NLS-1$
    public static final String C_DEVICE_MODEL = "dm"; //$NON-NLS-1$
    public static final String C_OS_VERSION = "os"; //$NON-NLS-1$
    public static final String C_USER_AGENT = "ua"; //$NON-NLS-1$
    /*
     * Name of the Middleware service
     */
    public static final String C_SERVICE_ID = "svcid"; //$NON-NLS-1$
    /*
     * Name of the Parent Middleware service
     * Populated in case of any nested Services, like from inside a SDI Service/Orch service
     */
    public static final String C_PARENT_SERVICE_ID = "psvcid"; //$NON-NLS-1$
    /*
     * Name of the Form, which is part of the metrics report
     */
    public static final String C_FORM_ID = "fid"; //$NON-NLS-1$
    /*
     * In case of an Browser based session, session can be of 2 type.
     * New session for every page load (left menu) and Session will be terminated when browser closed
     * If session type is §left menu§ then type will be b2c, if type is §TBC§ then type will be b2b or §§ for native
     * (on load)
     */
    public static final String C_SESSION_TYPE = "stype"; //$NON-NLS-1$
    /*
     * Array of different start dates and times of an application
     */
    public static final String C_LAUNCH_DATES = "launchDates"; //$NON-NLS-1$
    /*
     * App version in case of an App, MFApp's BE Version.
     * Will be blank in case of a web based session
     */
    public static final String C_APP_VERSION = "aver"; //$NON-NLS-1$
    /*
     * Unique session id identifier between metrics client and BE server
     */
    public static final String C_R_SID = "rsid"; //$NON-NLS-1$
    /*
     * Array of metrics entries
     */
    public static final String C_METRICS = "metrics"; //$NON-NLS-1$
    /*
     * Array of metrics entries
     */
    public static final String C_REPORT_DATA = "reportData"; //$NON-NLS-1$

    /*
     * Events object
     */
    public static final String C_EVENTS = "events"; //$NON-NLS-1$

    /*
    * Events objects size limit in batch (bytes)
    */
    public static final long C_EVENTS_BATCHSIZE_BYTES = 200 * 1024L;

    /*
     * service for send events request
     */
    public static final String C_SVCID_SENDEVENTS = "sendEvents"; //$NON-NLS-1$

    /*
     * service for registered users and their metrics data
     */
    public static final String C_SVCID_CAPTUREKONYCUSTOMMETRICS = "capturekonycustommetrics"; //$NON-NLS-1$

    /*
     * service for registered anonymous session and their metrics data
     */
    public static final String C_SVCID_REGISTERKONYSESSION = "RegisterKonySession"; //$NON-NLS-1$
    /*
     * Name of the Middleware service Category
     */
    public static final String C_SVCGROUP = "svcgroup"; //$NON-NLS-1$
    /*
     * Name of the Parent Middleware service Category
     * Populated in case of any nested Services, like from inside a SDI Service/Orch service
     */
    public static final String C_PARENT_SVCGROUP = "psvcgroup"; //$NON-NLS-1$
    /*
     * xmode used for service, like cim, mw, offline-js, online-js etc
     */
    public static final String C_XMODE = "xmode"; //$NON-NLS-1$
    
    /*
     * max length of Metrics Batch Id
     */
    public static final int C_METRICS_BATCH_ID_LENGTH = 25;

    /*
     * Device ID received in Request header
     */
    public static final String C_DEVICE_ID = "did";

    /**
     * SDK type is set from the reporting parameters (ie from header).
     */
    public final static String MBAAS_SDK_TYPE = "sdktype";

    /**
     * SDK verion is set from the reporting parameters (ie from header).
     */
    public final static String MBAAS_SDK_VERSION = "sdkversion";

    /**
     * MF app ID is set from the fyle
     */
    public final static String MF_AID = "mfaid";

    /**
     * MF Base app ID is set from the file
     */
    public final static String MF_BASE_ID = "mfbaseid";

    /**
     * MF Base App name is set from the file
     */
    public final static String MF_APP_NAME = "mfaname";

    /**
     * Service Call level info on client side.
     */
    public final static String KONY_REPORTING_PARAMS = "konyreportingparams";

    /**
     * Service Call level info which is sent in response object.
     */
    public final static String MW_RESPONSE_CONTEXT_DATA = "mw_response_context_data";
    
    /**
     * Error Stack received from request
     */
    public static final String ERR_STACK = "errstack";

    /**
     * The key under which a service type is recorded. The service name constants below are
     * candidate values.
     */
    public static final String SERVICE_TYPE = "svctype";

    public static final String CONNECTOR_TYPE = "contype";

    /** JSON service name */
    public final static String INTEGRATION_SERVICE = "integration";

    /** Orchestration service name */
    public final static String ORCHESTRATION_SERVICE = "orchestration";

    /** Object Service service name */
    public final static String OBJECT_SERVICE = "object";

    public final static String SDO = "SDO";

    /**
     * Key whose values are REQUEST_TYPE_DOWNLOAD or REQUEST_TYPE_UPLOAD.
     */
    public final static String REQUEST_TYPE = "reqtype";

    public final static String REQUEST_TYPE_DOWNLOAD = "download";

    public final static String REQUEST_TYPE_UPLOAD = "upload";

    /**
     * Request and response processing durations and byte sizes are each recorded under their own
     * key.
     */
    public static final String REQUEST_DATA_PROCESSING_DURATION = "reqprsdur";

    public static final String RESPONSE_DATA_PROCESSING_DURATION = "respprsdur";

    public static final String REQUEST_BYTES = "reqbytes";

    public static final String RESPONSE_BYTES = "respbytes";

    /**
     * Key for the total number of successful records, paired with the conflict count below.
     */
    public static final String TOTAL_SUCCESS_RECORDS = "trecords";

    public static final String CONFLICT_COUNT = "cnfcnt";

    public static final String IS_ERROR = "iserror";

    public static final String ERROR_CODE = "errcode";

    /**
     * This is a value, not a key. It is written where a metric has no meaningful number.
     */
    public static final String NOT_APPLICABLE_METRICS_VALUE = "not applicable";

    /** METADATA SERVICE ID name. */
    public final static String METADATA_SERVICE_ID = "meta";

    /** EVENTTYPE Key */
    public static final String EVENTTYPE = "evttype";

    /** Defining events of type crash */
    public static final String CRASHEVENTS = "crash";

    /**
     * This and the next constant are values, not keys: b2c for stype and API for sdktype.
     */
    public static final String API_C_SESSION_TYPE_VALUE = "b2c";

    public static final String API_MBAAS_SDK_TYPE_VALUE = "API";

    /**
     * Session type
     */
    public static final String SESSION_TYPE = "sessiontype";

    /**
     * The class only holds constants, so it cannot be instantiated.
     */
    private MetricsConstants() {

    }

}
