/*
 * Holds the string keys, fixed string values and two numeric limits used by the log service
 * connector, all as static final constants on a class that cannot be instantiated. Other code
 * refers to them by name. Each one is a compile-time constant, so the Java compiler copies its
 * value into every class that uses it. A changed value therefore reaches those classes only after
 * they are recompiled as well.
 */
package com.solvavo.middleware.connectors.logservice;

/**
 * Declared final and given only a private constructor, so it acts purely as a namespace: it can be
 * neither subclassed nor instantiated from outside.
 */
public final class MetricsConstants {


    //Custom Metrics
    public static final String C_CUSTOM_METRICS                 = "customMetrics";
    /**
     * The values are short, case-sensitive strings. Renaming a Java constant only touches source,
     * but editing its string changes what every user of the constant receives at run time.
     */
    public static final String C_KAID                           = "kaid";
    public static final String C_KAGUID                         = "kaguid";
    public static final String C_EID                            = "eid";
    public static final String C_KUID                           = "kuid";
    public static final String C_AWSID                          = "awsid";
    public static final String C_EBID                           = "ebid";
    public static final String C_APP_ID                         = "aid";
    public static final String C_APP_NAME                       = "aname";
    public static final String C_REQUEST_ID                     = "rid";
    public static final String C_SESSION_ID                     = "sid";
    public static final String C_CHANNEL                        = "chnl";
    public static final String C_APP_TYPE                       = "atype";
    public static final String C_PLATFORM                       = "plat";
    public static final String C_TOT_DURATION                   = "tdur";
    public static final String C_INT_DURATION                   = "idur";
    public static final String C_EXT_DURATION                   = "exdur";
    public static final String C_PRE_PROCESSOR_DURATION         = "predur";
    public static final String C_POST_PROCESSOR_DURATION        = "postdur";
    public static final String C_PARSE_DURATION                 = "prsdur";
    /**
     * These names drop the C_ prefix that most neighbours carry, so the prefix is not a dependable
     * way to find every key in this class.
     */
    public static final String PRE_PROCESSOR_PROCESS_TIME       = "preProcessorDur";
    public static final String POST_PROCESSOR_PROCESS_TIME      = "postProcessorDur";
    public static final String URL_PROVIDER_PROCESS_TIME       = "urlProviderDur";
    public static final String MAPPER_REQUEST_PROCESS_TIME      = "reqmapdur";
    public static final String MAPPER_RESPONSE_PROCESS_TIME      = "respmapdur";
    public static final String OBJECT_NAME                      = "oname";
    public static final String OBJECT_SERVICE_VERB              = "omethod";
    public static final String SERVED_VERSION                   = "svcver";
    public static final String REQUESTED_VERSION                = "rver";
    public static final String C_REMOTE_IP                      = "rip";
    public static final String C_TIME_STAMP                     = "ts";
    public static final String C_DEVICE_MODEL                   = "dm";
    public static final String C_OS_VERSION                     = "os";
    public static final String C_USER_AGENT                     = "ua";
    public static final String C_SERVICE_ID                     = "svcid";
    public static final String C_PARENT_SERVICE_ID              = "psvcid";
    public static final String C_FORM_ID                        = "fid";
    public static final String C_SESSION_TYPE                   = "stype";
    public static final String C_LAUNCH_DATES                   = "launchDates";
    public static final String C_APP_VERSION                    = "aver";
    public static final String C_R_SID                          = "rsid";
    public static final String C_METRICS                        = "metrics";
    public static final String C_REPORT_DATA                    = "reportData";
    public static final String C_EVENTS                         = "events";
    /**
     * 200 * 1024L evaluates to 204800. The L suffix makes the multiplication use long arithmetic,
     * and the long type lets it be compared with long byte counts without a cast.
     */
    public static final long   C_EVENTS_BATCHSIZE_BYTES         = 200 * 1024L; //200KB
    public static final String C_SVCID_SENDEVENTS               = "sendEvents";
    public static final String C_SVCID_CAPTUREKONYCUSTOMMETRICS = "capturekonycustommetrics";
    /**
     * Unlike the lowercase values around it, this string is mixed case, and String.equals
     * comparisons against it will not match a differently cased spelling.
     */
    public static final String C_SVCID_REGISTERKONYSESSION      = "RegisterKonySession";
    public static final String C_SVCGROUP                       = "svcgroup";
    public static final String C_PARENT_SVCGROUP                = "psvcgroup";
    public static final String C_XMODE                          = "xmode";

    /**
     * An int length rather than a string key, fixed at 25.
     */
    public static final int C_METRICS_BATCH_ID_LENGTH           = 25;
    public static final String C_DEVICE_ID                      = "did";


    public static final String MBAAS_SDK_TYPE                   = "sdktype";
    public static final String MBAAS_SDK_VERSION                = "sdkversion";
    // Kony Fabric App properties
    public static final String MF_AID                           = "mfaid";
    public static final String MF_BASE_ID                       = "mfbaseid";
    public static final String MF_APP_NAME                      = "mfaname";

    public static final String KONY_REPORTING_PARAMS            = "konyreportingparams";
    /**
     * Contains underscores, unlike the other keys here, so code that builds or matches keys by
     * pattern must allow for this spelling.
     */
    public static final String MW_RESPONSE_CONTEXT_DATA         = "mw_response_context_data";

    public static final String ERR_STACK = "errstack";
    
    public static final String SERVICE_TYPE                     = "svctype";
    public static final String CONNECTOR_TYPE                   = "contype";
    public static final String INTEGRATION_SERVICE              = "integration";
    public static final String ORCHESTRATION_SERVICE            = "orchestration";
    public static final String OBJECT_SERVICE                   = "object";
    public static final String SDO                              = "SDO";
    public static final String REQUEST_TYPE                     = "reqtype";
    public static final String REQUEST_TYPE_DOWNLOAD            = "download";
    public static final String REQUEST_TYPE_UPLOAD              = "upload";
    public static final String REQUEST_DATA_PROCESSING_DURATION = "reqprsdur";
    public static final String RESPONSE_DATA_PROCESSING_DURATION= "respprsdur";
    

	// Additional metrics
	public static final String REQUEST_BYTES = "reqbytes";
	public static final String RESPONSE_BYTES = "respbytes";

    public static final String TOTAL_SUCCESS_RECORDS            = "trecords";
    public static final String CONFLICT_COUNT                   = "cnfcnt";    //conflict count for CRUD operations
    public static final String IS_ERROR                         = "iserror";
    public static final String ERROR_CODE                       = "errcode";
    /**
     * Contains a space, which marks it as a readable value to store in a field rather than a key.
     */
    public static final String NOT_APPLICABLE_METRICS_VALUE     = "not applicable";

    public static final String METADATA_SERVICE_ID              = "meta";

    public static final String EVENTTYPE                       = "evttype";
    public static final String CRASHEVENTS                       = "crash";
    
    /**
     * These two are values, not keys. The key SESSION_TYPE ("sessiontype") is a different string
     * from C_SESSION_TYPE ("stype"), so picking the wrong constant yields a different key.
     */
    public static final String API_C_SESSION_TYPE_VALUE = "b2c";
    public static final String API_MBAAS_SDK_TYPE_VALUE = "API";
    public static final String SESSION_TYPE = "sessiontype";

    /**
     * The empty private constructor replaces the default public one, which is what stops instances
     * from being created.
     */
    private MetricsConstants() {


    }

}
