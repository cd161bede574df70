/*
 * Builds per-request metrics records and sends them either as text log entries or as JSON events
 * on a queue. Connector calls go through logService, which writes a Properties dump to the log.
 * Rich and thin client requests go through logRichClientDetails and logThinClientDetails. When the
 * environment offers a QueueService, these first hand the request to their queue variant, then
 * also write a Properties log entry unless MiddlewareUtils.isAmazonS3Support() is true. Timings,
 * IDs and response data come from request attributes set earlier in the pipeline. The do-not-log
 * list filters identifying fields of the text records but not of the queue events.
 */
package com.solvavo.middleware.connectors.logservice;

import com.wellato.log.adapter.LogFactory;
import com.wellato.log.adapter.Logger;
import com.solvavo.middleware.cloud.CloudUtils;
import com.solvavo.middleware.common.MiddlewareValidationListener;
import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.environment.Environment;
import com.solvavo.middleware.environment.EnvironmentFactory;
import com.solvavo.middleware.environment.impl.AmazonMobileFabricEnvironment;
import com.solvavo.middleware.metrics.KonyCustomMetrics;
import com.solvavo.middleware.session.Session;
import com.solvavo.middleware.utilities.MiddlewareUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uses getXForwardedIP from AbstractLogService in both the text and queue paths, and treats a null
 * result from it as meaning no forwarded address, falling back to or omitting the remote address.
 */
public class HttpSessionLogService extends AbstractLogService {
    private static final Logger logger = LogFactory.getLogger(HttpSessionLogService.class);

    /**
     * Logs connector execution details as properties.
     *
     * @param request
     * @param metricsClassType
     * @param timeTakenInMillis
     */
    @Override
    public void logService(DataControllerRequest request, String metricsClassType, String timeTakenInMillis) {

        // Keys named in this list are left out of the record. When the list itself is null, every
        // guarded key is skipped, so only the unguarded ones (channel and the fixed method, class,
        // type and time entries) are written.
        List<String> donotLogList = MiddlewareValidationListener.getDoNotLogList();
        Properties props = new Properties();
        // With a null request nothing is put, yet the empty Properties is still stored and logged
        // below, giving an entry that holds only the header comment and the timestamp line.
        if (request != null) {
            if (null != donotLogList && !donotLogList.contains("appID")
                    && request.getParameter("appID") != null)
                props.put("appID", request.getParameter("appID"));

            if (null != donotLogList && !donotLogList.contains("serviceID")
                    && request.getParameter("serviceID") != null)
                props.put("serviceID", request.getParameter("serviceID"));

            // Channel is not checked against the do-not-log list and is logged whenever the
            // parameter is present.
            if (request.getParameter("channel") != null)
                props.put("channel", request.getParameter("channel"));     

            // Passing false means an existing session is read but none is created just for
            // logging, so SESSIONID is absent for requests without a session.
            Session session = request.getSession(false);
            // The cast requires getOriginalRequest to return an HttpServletRequest or null; any
            // other type throws ClassCastException before the try below, so nothing is logged.
            HttpServletRequest req = (HttpServletRequest) request.getOriginalRequest();

            if (req != null) {

                if (null != donotLogList && !donotLogList.contains("requestID")
                        && req.getAttribute("requestID") != null)
                    props.put("requestID", req.getAttribute("requestID"));

                // The header is read as user-agent but stored under useragent. The do-not-log
                // entry to suppress it must still be spelled user-agent.
                if (null != donotLogList && !donotLogList.contains("user-agent")
                        && req.getHeader("user-agent") != null)
                    props.put("useragent", req.getHeader("user-agent"));

                if (null != donotLogList && !donotLogList.contains("REMOTEADDRESS")
                        && req.getRemoteAddr() != null)
                    props.put("REMOTEADDRESS", req.getRemoteAddr());

                if (null != donotLogList && !donotLogList.contains("deviceID")
                        && req.getAttribute("deviceID") != null)
                    props.put("deviceID", req.getAttribute("deviceID"));
            }
            if (null != session && null != donotLogList && !donotLogList.contains("SESSIONID"))
                props.put("SESSIONID", session.getId());

            props.put("methodName", "execute");
            // Properties extends Hashtable and rejects null values, so metricsClassType must not
            // be null. A null here throws NullPointerException outside the try block and the call
            // fails instead of logging.
            props.put("className", metricsClassType);
            props.put("typeDef", "CONNECTOR");
            // String concatenation turns a null timeTakenInMillis into the text "null" instead of
            // failing, so that value is logged literally.
            props.put("timeTakenInMillis", timeTakenInMillis + "");
        }

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            // store writes the header comment, a timestamp comment line, then one key=value line
            // per entry in hash order, escaping characters outside ISO 8859-1 as unicode escapes.
            // This keeps the default-charset decoding on the next line readable.
            props.store(out, "Interceptor generated Metrics");
            String metrics = new String(out.toByteArray());
            MiddlewareUtils.logInfo(logger, metrics);

        } catch (IOException ioe) {
            // Any failure while serialising or logging is reported through maskTrace and
            // swallowed, so logging never interrupts the connector call that invoked it.
            MiddlewareUtils.maskTrace("Error ", ioe);
        } catch (Exception e) {
            MiddlewareUtils.maskTrace("Error ", e);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ioe) {
                    MiddlewareUtils.maskTrace(ioe.getMessage(), ioe);
                }
            }
        }
    }

    /**
     * @param request
     * @param timeTakenInMillis
     */
    @Override
    public void logRichClientDetails(HttpServletRequest request, long timeTakenInMillis) {
        logger.debug("******************executing logRichClientDetails method ********************");
        // push details to the queue when a queue service is available
        QueueService queueService = null;
        // The queue service is looked up on each call, so a queue configured after startup is
        // picked up. A null environment or null queue service leads straight to the text log path.
        if (EnvironmentFactory.getEnvironment() != null) {
            queueService = EnvironmentFactory.getEnvironment().getQueueService();
        }
        // When a queue exists, the event is pushed first. Execution then falls through to the text
        // log as well unless S3 support is reported, so both outputs are produced in that case.
        if (queueService != null) {
            this.logDetailsToQueue(request, timeTakenInMillis, queueService);
            if (MiddlewareUtils.isAmazonS3Support())
                return;
        }
        // otherwise push details to logs
        List<String> donotLogList = MiddlewareValidationListener.getDoNotLogList();
        Properties props = new Properties();
        // Unlike logService, there is no null check on request here, so callers must pass a
        // non-null request or a NullPointerException escapes.
        if (null != donotLogList && !donotLogList.contains("appID")
                && request.getParameter("appID") != null) {
            props.put("appID", request.getParameter("appID"));
        }
        if (null != donotLogList && !donotLogList.contains("serviceID")
                && request.getParameter("serviceID") != null) {
            props.put("serviceID", request.getParameter("serviceID"));
        }

        // getSession(false) avoids creating a servlet session just to log its id.
        HttpSession session = request.getSession(false);
        if (null != donotLogList && !donotLogList.contains("SESSIONID") && session != null) {
            props.put("SESSIONID", session.getId());
        }
        if (null != donotLogList && !donotLogList.contains("requestID")
                && request.getAttribute("requestID") != null) {
            props.put("requestID", request.getAttribute("requestID"));
        }
        if (null != donotLogList && !donotLogList.contains("user-agent")
                && request.getHeader("user-agent") != null) {
            props.put("useragent", request.getHeader("user-agent"));
        }
        if (request.getParameter("channel") != null)
            props.put("channel", request.getParameter("channel"));
        // The forwarded address is added whenever present, without consulting the do-not-log list,
        // under the header-style key X-Forwarded-For.
        String xForwardedForIP = getXForwardedIP(request);
        if (xForwardedForIP != null)
            props.put("X-Forwarded-For", xForwardedForIP);
        if (null != donotLogList && !donotLogList.contains("REMOTEADDRESS")
                && request.getRemoteAddr() != null) {
            props.put("REMOTEADDRESS", request.getRemoteAddr());
        }
        if (null != donotLogList && !donotLogList.contains("deviceID")
                && request.getAttribute("deviceID") != null) {
            props.put("deviceID", request.getAttribute("deviceID"));
        }
        Object timeValue = request.getAttribute("serviceTimeInMillis");
        // Only a Long attribute counts; any other type silently skips the field. For example,
        // timeTakenInMillis 500 with serviceTimeInMillis 300L logs middlewareTimeInMillis=200, the
        // time spent outside the backend call.
        if (timeValue != null && timeValue instanceof Long) {
            long totalServiceTime = (long) timeValue;
            long middlewareProcessingTime = timeTakenInMillis - totalServiceTime;
            props.put("middlewareTimeInMillis", middlewareProcessingTime + "");
        }
        props.put("timeTakenInMillis", timeTakenInMillis + "");
        // The method, class and type entries are fixed, so every rich-client record is tagged as
        // coming from the doFilter of MiddlewareDCFilter with type WEBFILTER.
        props.put("methodName", "doFilter");
        props.put("className", "com.solvavo.middleware.common.MiddlewareDCFilter");
        props.put("typeDef", "WEBFILTER");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            props.store(out, "Interceptor generated Metrics");
            String metrics = new String(out.toByteArray());
            logger.info(metrics);

        } catch (IOException e) {
            MiddlewareUtils.maskTrace("Error ", e);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ioe) {
                    MiddlewareUtils.maskTrace(ioe.getMessage(), ioe);
                }
            }
        }
    }

    /**
     * This method pushed info to queue.
     * @param request
     * @param timeTakenInMillis
     * @param queueService
     */

    @Override
    public void logDetailsToQueue(HttpServletRequest request, long timeTakenInMillis, QueueService queueService) {
        // Builds one JSON event. Nothing is pushed unless the request is non-null and carries a
        // non-blank konyreportingparams parameter. Any exception in building it is logged by the
        // catches at the end and the event is dropped.
        JSONObject props = null;
        try {
            if (request != null) {
                props = new JSONObject();
                // Kony account ID
                String kaid = EnvironmentFactory.getConfigPropValue(Environment.ENV_COFIG_PROPS.KONY_ACCOUNT_ID.name());
                // The four environment identifiers are always present in the event; a missing
                // config value becomes an empty string, with a debug message, instead of omitting
                // the key.
                if (kaid != null) {
                    props.put("kaid", kaid);
                } else {
                    props.put("kaid", "");
                    if (logger.isDebugEnabled())
                        logger.debug("kaid missing in session tracking logging info");
                }
                // environment id
                String envId = EnvironmentFactory.getConfigPropValue(Environment.ENV_COFIG_PROPS.ENVIRONMENT_ID.name());
                if (envId != null) {
                    props.put("eid", envId);
                } else {
                    props.put("eid", "");
                    if (logger.isDebugEnabled())
                        logger.debug("eid missing in session tracking logging info");
                }
                // Aws account ID
                String amazonAccountId = EnvironmentFactory
                        .getConfigPropValue(AmazonMobileFabricEnvironment.S3_CONFIG_ENUM.AMAZON_ACCOUNT_ID.name());
                if (amazonAccountId != null) {
                    props.put("awsid", amazonAccountId);
                } else {
                    props.put("awsid", "");
                    if (logger.isDebugEnabled())
                        logger.debug("awsid missing in session tracking logging info");
                }
                // Environment having aws mapping
                String ebsId = EnvironmentFactory.getConfigPropValue(AmazonMobileFabricEnvironment.S3_CONFIG_ENUM.AMAZON_EBS_ID.name());
                if (ebsId != null) {
                    props.put("ebid", ebsId);
                } else {
                    props.put("ebid", "");
                    if (logger.isDebugEnabled())
                        logger.debug("ebid missing in session tracking logging info");
                }
                // Service and request ids are optional and are simply absent from the event when
                // the parameter or attribute is missing.
                if (request.getParameter("serviceID") != null)
                    props.put("svcid", request.getParameter("serviceID"));

                if (request.getAttribute("requestID") != null)
                    props.put("rid", request.getAttribute("requestID"));

                JSONArray metricsObj = null;

                // metrics is set to an empty array when the attribute is absent or its JSON is
                // blank. A non-blank string that is not a valid JSON array throws JSONException,
                // which drops the whole event.
                if (request.getAttribute("customMetrics") != null) {
                    KonyCustomMetrics customMetrics = (KonyCustomMetrics) request
                            .getAttribute("customMetrics");
                    if (customMetrics != null) {
                        String metricsStr = customMetrics.getCustomMetricsJSON();
                        if (StringUtils.isNotBlank(metricsStr)) {
                            metricsObj = new JSONArray(metricsStr);
                            props.put("metrics", metricsObj);
                        }else{
                            props.put("metrics", new JSONArray());
                        }
                    }
                } else {
                    props.put("metrics", new JSONArray());
                }

                // tdur is the total time handed in by the caller. The other durations below are
                // carved out of it to derive idur.
                props.put("tdur", timeTakenInMillis);
                
                long serviceTime = 0;
                // Timing attributes are cast directly to long, so each must be stored as a Long.
                // Another type throws ClassCastException, caught by the generic catch, and the
                // event is not pushed.
                if (null != request.getAttribute("serviceTimeInMillis"))
                    serviceTime = (long) request.getAttribute("serviceTimeInMillis");
                props.put("exdur", serviceTime);
                
                long preProcessTime = 0;
                // The pre-processor time is not stored yet because the URL provider time is added
                // to it first.
                if (null != request.getAttribute("preProcessorDur"))
                    preProcessTime = (long) request.getAttribute("preProcessorDur");
                
                
                long postprocessTime = 0;
                if (null != request.getAttribute("postProcessorDur"))
                    postprocessTime = (long) request.getAttribute("postProcessorDur");
                props.put("postdur", postprocessTime);
                
                long prsprocessTime = 0;
                if (null != request.getAttribute("prsdur"))
                    prsprocessTime = (long) request.getAttribute("prsdur");
                props.put("prsdur", prsprocessTime);
                
                // URL provider time counts as pre-processing
                long urlprocessTime = 0;
                if (null != request.getAttribute("urlProviderDur"))
                    urlprocessTime = (long) request.getAttribute("urlProviderDur");
                // For example, preProcessorDur 20 and urlProviderDur 10 give predur 30.
                preProcessTime += urlprocessTime;
                
                props.put("predur", preProcessTime);
                
                
                // idur is the time left for the middleware itself. With tdur 500, exdur 300,
                // predur 30, postdur 15 and prsdur 5, the external total is 350 and idur is 150.
                // It can go negative if the parts exceed the total.
                long totExtTime = serviceTime + preProcessTime + postprocessTime + prsprocessTime;
                long  totMwTime = timeTakenInMillis - totExtTime;
             
                props.put("idur", totMwTime );
               
                // The forwarded address takes precedence over the socket address for rip. rip is
                // omitted only when both are null.
                String xForwardedForIP = getXForwardedIP(request);
                if (xForwardedForIP != null)
                    props.put("rip", xForwardedForIP);
                else if (request != null && request.getRemoteAddr() != null)
                    props.put("rip", request.getRemoteAddr());

                // Only opstatus, httpStatusCode and errmsg are copied from the response data. A
                // blank string contributes none of them, not even a default opstatus. A non-JSON
                // string throws JSONException and drops the event.
                if (request.getAttribute("mw_response_context_data") != null) {
                    String responseString = (String) request.getAttribute("mw_response_context_data");
                    if (StringUtils.isNotBlank(responseString)) {
                        JSONObject responseJSON = new JSONObject(responseString);
                        if (responseJSON.has("opstatus")) {
                            props.put("opstatus", responseJSON.get("opstatus"));
                        }
                        if (responseJSON.has("httpStatusCode")) {
                            props.put("httpStatusCode", responseJSON.get("httpStatusCode"));
                        }
                        if (responseJSON.has("errmsg")) {
                            props.put("errmsg", responseJSON.get("errmsg"));
                        }
                    }
                    // The response data is removed after reading. A later logging call on the same
                    // request takes the else branch and reports opstatus 0.
                    request.removeAttribute("mw_response_context_data");                  
                } else {
                    props.put("opstatus", 0);
                }
                
                // The error stack is copied as is and then removed from the request, so it is
                // reported at most once per request.
                Object errStack = request.getAttribute("errstack");
                if (errStack != null) {
                    props.put("errstack", errStack);
                    request.removeAttribute("errstack");
                }
                
              //konyreportingparams object
                String jsonString = request.getParameter("konyreportingparams");
                logger.debug("JSON Request param for cloud logging report : " + jsonString);
                // Everything from here on, including the push itself, depends on the reporting
                // parameters. A blank or missing parameter leaves the event built but never sent.
                if (StringUtils.isNotBlank(jsonString)) {
                    JSONObject json = new JSONObject(jsonString);
                    if (null != json) {
                        // application id
                        if (json.has("aid")) {
                            props.put("aid", json.get("aid"));
                        } else {
                            logger.debug("aid missing in service logging ");
                        }
                        if (json.has("aname")) {
                            props.put("aname", json.get("aname"));
                        } else {
                            logger.debug("aname missing in service logging ");
                        }
                        if (json.has("chnl")) {
                            props.put("chnl", json.get("chnl"));
                        } else {
                            logger.debug("chnl missing in service logging ");
                        }
                        if (json.has("did")) {
                            props.put("did", json.get("did"));
                        } else {
                            logger.debug("did missing in service logging ");
                        }
                        if (json.has("atype")) {
                            props.put("atype", json.get("atype"));
                        } else {
                            logger.debug("atype missing in service logging ");
                        }
                        if (json.has("plat")) {
                            props.put("plat", json.get("plat"));
                        } else {
                            logger.debug("plat missing in service logging ");
                        }

                        // fid, like kuid below, defaults to an empty string so the key is always
                        // present. The other client fields are left out when missing and only
                        // noted in the debug log.
                        if (json.has("fid")) {
                            props.put("fid", json.get("fid"));
                        } else {
                            props.put("fid", "");
                        }

                        // time stamp
                        props.put("ts", CloudUtils.getDateUTCString(new Date()));

                        if (json.has("dm")) {
                            props.put("dm", json.get("dm"));
                        } else {
                            logger.debug("dm missing in service logging ");
                        }
                        if (json.has("os")) {
                            props.put("os", json.get("os"));
                        } else {
                            logger.debug("os missing in service logging ");
                        }

                        // The session id comes from getCloudSID using both the request and the
                        // reporting parameters. A blank result omits sid and is logged at error
                        // level.
                        String sid = CloudUtils.getCloudSID(request, json);
                        if (StringUtils.isNotBlank(sid)) {
                            props.put("sid", sid);
                        } else {
                            logger.error("sid missing in service logging ");
                        }
                        if (json.has("kuid")) {
                            props.put("kuid", json.get("kuid"));
                        } else {
                            props.put("kuid", "");
                        }

                        // The live User-Agent header wins over the client-supplied ua value. The
                        // ua value must be a String, or the cast throws and the event is dropped.
                        if (request.getHeader("user-agent") != null) {
                            props.put("ua", request.getHeader("user-agent"));
                        } else if (json.has("ua") && ((String) json.get("ua")).length() > 0) {
                            props.put("ua", json.get("ua"));
                        } else {
                            logger.debug("ua missing in service logging ");
                        }
                        /* adding stype */
                        if (json.has("stype")) {
                            props.put("stype", json.get("stype"));
                        } else {
                            logger.debug("stype missing in service logging ");
                        }

                        // app version
                        if (json.has("aver")) {
                            props.put("aver", json.get("aver"));
                        } else {
                            logger.info("aver missing in session tracking logging info");
                        }

                        // These SDK and app identifiers are copied only when present, with no
                        // message when absent.
                        if (json.has("sdktype")) {
                            props.put("sdktype", json.get("sdktype"));
                        }
                        if (json.has("sdkversion")) {
                            props.put("sdkversion", json.get("sdkversion"));
                        }
                        if (json.has("mfaid")) {
                            props.put("mfaid", json.get("mfaid"));
                        }
                        if (json.has("mfbaseid")) {
                            props.put("mfbaseid", json.get("mfbaseid"));
                        }
                        if (json.has("mfaname")) {
                            props.put("mfaname", json.get("mfaname"));
                        }

                    }
                    // Both the raw reporting parameters and the built event are handed over,
                    // leaving the queue service to combine them.
                    queueService.pushEventsWithRequestMetrics(json, props);
                }
            }
        } catch (JSONException joex) {
            // Malformed JSON in any of the parsed inputs ends up here. The event is dropped and
            // the request continues normally.
            logger.error("error while converting json request to JSON object " + joex);
        } catch (Exception e) {
            logger.error("ERROR : Can not generate metrics. Attribute values are missing", e);
        }

    }

    /**
     * This method pushes thin client details to the queue when a queue
     * service is available, otherwise to logs
     * 
     * @param request
     * @param timeTakenInMillis
     */

    @Override
    public void logThinClientDetails(HttpServletRequest request, long timeTakenInMillis) {
        // push details to the queue when a queue service is available
        QueueService queueService = null;
        // Mirrors logRichClientDetails: the queue variant runs first when available, and the text
        // log is skipped only when S3 support is reported.
        if (EnvironmentFactory.getEnvironment() != null) {
            queueService = EnvironmentFactory.getEnvironment().getQueueService();
        }
        if (queueService != null) {
            this.logThinClientDetailsForCloud(request, timeTakenInMillis, queueService);
            if (MiddlewareUtils.isAmazonS3Support())
                return;
        }
        // otherwise push details to logs
        Properties props = new Properties();
        List<String> donotLogList = MiddlewareValidationListener.getDoNotLogList();
        // The appID, pageID and deviceID attributes are cast to String, so a non-String value
        // throws ClassCastException here. This method has no try around it, so the exception
        // reaches the caller.
        String appid = (String) request.getAttribute("appID");
        if (appid != null && null != donotLogList && !donotLogList.contains("appID"))
            props.put("appID", appid);

        String formId = (String) request.getAttribute("pageID");
        if (formId != null && null != donotLogList && !donotLogList.contains("pageID"))
            props.put("pageID", formId);

        // The thin-client cache id is logged under the SESSIONID key but is suppressed by listing
        // cacheid, not SESSIONID, in the do-not-log list.
        if (null != request.getAttribute("cacheid")
                && null != donotLogList && !donotLogList.contains("cacheid"))
            props.put("SESSIONID", request.getAttribute("cacheid"));

        // referer is guarded by its own do-not-log entry and is logged only when the header is
        // present.
        if (request.getHeader("referer") != null
                && null != donotLogList && !donotLogList.contains("referer"))
            props.put("referer", request.getHeader("referer"));

        if (request.getRemoteAddr() != null
                && null != donotLogList && !donotLogList.contains("REMOTEADDRESS"))
            props.put("REMOTEADDRESS", request.getRemoteAddr());

        String deviceID = (String) request.getAttribute("deviceID");
        if (deviceID != null && null != donotLogList && !donotLogList.contains("deviceID"))
            props.put("deviceID", deviceID);

        // Same derivation as in the rich-client path: with a total of 500 and a Long
        // serviceTimeInMillis of 300, middlewareTimeInMillis is 200.
        Object timeValue = request.getAttribute("serviceTimeInMillis");
        if (timeValue != null && timeValue instanceof Long) {
            long totalServiceTime = (long) timeValue;
            long middlewareProcessingTime = timeTakenInMillis - totalServiceTime;
            props.put("middlewareTimeInMillis", middlewareProcessingTime + "");
        }

        props.put("timeTakenInMillis", timeTakenInMillis + "");

        if (request.getAttribute("requestID") != null
                && null != donotLogList && !donotLogList.contains("requestID"))
            props.put("requestID", request.getAttribute("requestID"));

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            props.store(out, "Interceptor generated Metrics");
            String metrics = new String(out.toByteArray());
            logger.info(metrics);

        } catch (IOException e) {
            MiddlewareUtils.maskTrace("Error ", e);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ioe) {
                    MiddlewareUtils.maskTrace(ioe.getMessage(), ioe);
                }
            }
        }
    }

    /**
     * This method pushes thin client details to the queue
     * 
     * @param request
     * @param timeTakenInMillis
     * @param queueService
     */

    @Override
    public void logThinClientDetailsForCloud(HttpServletRequest request, long timeTakenInMillis,
            QueueService queueService) {
        // Builds the same event shape as logDetailsToQueue for thin clients, but sends it as a
        // single JSON string through pushMessage. Here the custom metrics are added only when
        // reporting parameters are present.
        JSONObject props = null;
        try {
            if (request != null) {
                props = new JSONObject();
                // Kony account ID
                String kaid = EnvironmentFactory.getConfigPropValue(Environment.ENV_COFIG_PROPS.KONY_ACCOUNT_ID.name());
                if (kaid != null) {
                    props.put("kaid", kaid);
                } else {
                    props.put("kaid", "");
                    if (logger.isDebugEnabled())
                        logger.debug("kaid missing in session tracking logging info");
                }
                // environment id
                String envId = EnvironmentFactory.getConfigPropValue(Environment.ENV_COFIG_PROPS.ENVIRONMENT_ID.name());
                if (envId != null) {
                    props.put("eid", envId);
                } else {
                    props.put("eid", "");
                    if (logger.isDebugEnabled())
                        logger.debug("eid missing in session tracking logging info");
                }
                // Aws account ID
                String amazonAccountId = EnvironmentFactory
                        .getConfigPropValue(AmazonMobileFabricEnvironment.S3_CONFIG_ENUM.AMAZON_ACCOUNT_ID.name());
                if (amazonAccountId != null) {
                    props.put("awsid", amazonAccountId);
                } else {
                    props.put("awsid", "");
                    if (logger.isDebugEnabled())
                        logger.debug("awsid missing in session tracking logging info");
                }
                // Environment having aws mapping
                String ebsId = EnvironmentFactory.getConfigPropValue(AmazonMobileFabricEnvironment.S3_CONFIG_ENUM.AMAZON_EBS_ID.name());
                if (ebsId != null) {
                    props.put("ebid", ebsId);
                } else {
                    props.put("ebid", "");
                    if (logger.isDebugEnabled())
                        logger.debug("ebid missing in session tracking logging info");
                }
                if (request.getParameter("serviceID") != null)
                    props.put("svcid", request.getParameter("serviceID"));

                if (request.getAttribute("requestID") != null)
                    props.put("rid", request.getAttribute("requestID"));

                // sid starts as the cache id. A non-blank value from getCloudSID later overwrites
                // it; otherwise this cache id is kept.
                if (request.getAttribute("cacheid") != null)
                    props.put("sid", String.valueOf(request.getAttribute("cacheid")));

                props.put("tdur", timeTakenInMillis);

                long serviceTime = 0;
                if (null != request.getAttribute("serviceTimeInMillis"))
                    serviceTime = (long) request.getAttribute("serviceTimeInMillis");
                props.put("exdur", serviceTime);

                long preProcessTime = 0;
                if (null != request.getAttribute("preProcessorDur"))
                    preProcessTime = (long) request.getAttribute("preProcessorDur");

                long postprocessTime = 0;
                if (null != request.getAttribute("postProcessorDur"))
                    postprocessTime = (long) request.getAttribute("postProcessorDur");
                props.put("postdur", postprocessTime);

                long prsprocessTime = 0;
                if (null != request.getAttribute("prsdur"))
                    prsprocessTime = (long) request.getAttribute("prsdur");
                props.put("prsdur", prsprocessTime);

                // URL provider time counts as pre-processing
                long urlprocessTime = 0;
                if (null != request.getAttribute("urlProviderDur"))
                    urlprocessTime = (long) request.getAttribute("urlProviderDur");
                preProcessTime += urlprocessTime;
                props.put("predur", preProcessTime);


                // Same split as the rich-client event: idur equals tdur minus the sum of exdur,
                // predur, postdur and prsdur.
                long totExtTime = serviceTime + preProcessTime + postprocessTime + prsprocessTime;
                long  totMwTime = timeTakenInMillis - totExtTime;
                props.put("idur", totMwTime );
                
                String xForwardedForIP = getXForwardedIP(request);
                if (xForwardedForIP != null)
                    props.put("rip", xForwardedForIP);
                else if (request != null && request.getRemoteAddr() != null)
                    props.put("rip", request.getRemoteAddr());

                // The response data is consumed here too, so a later logging call on the same
                // request falls back to opstatus 0.
                if (request.getAttribute("mw_response_context_data") != null) {
                    String responseString = (String) request.getAttribute("mw_response_context_data");
                    if (StringUtils.isNotBlank(responseString)) {
                        JSONObject responseJSON = new JSONObject(responseString);
                        if (responseJSON.has("opstatus")) {
                            props.put("opstatus", responseJSON.get("opstatus"));
                        }
                        if (responseJSON.has("httpStatusCode")) {
                            props.put("httpStatusCode", responseJSON.get("httpStatusCode"));
                        }
                        if (responseJSON.has("errmsg")) {
                            props.put("errmsg", responseJSON.get("errmsg"));
                        }
                    }
                    request.removeAttribute("mw_response_context_data");                  
                } else {
                    props.put("opstatus", 0);
                }              
                 Object errStack = request.getAttribute("errstack");
                 if (errStack != null) {
                     props.put("errstack", errStack);
                     request.removeAttribute("errstack");
                 }                
                //konyreportingparams object
                String jsonString = request.getParameter("konyreportingparams");
                logger.debug("JSON Request param for cloud logging report : " + jsonString);
                if (StringUtils.isNotBlank(jsonString)) {
                    // Parsing the reporting parameters can throw JSONException, which drops the
                    // event through the catch at the end.
                    JSONObject json = new JSONObject(jsonString);
                    if (null != json) {
                        // application id
                        if (json.has("aid")) {
                            props.put("aid", json.get("aid"));
                        } else {
                            logger.debug("aid missing in service logging ");
                        }
                        if (json.has("aname")) {
                            props.put("aname", json.get("aname"));
                        } else {
                            logger.debug("aname missing in service logging ");
                        }
                        if (json.has("chnl")) {
                            props.put("chnl", json.get("chnl"));
                        } else {
                            logger.debug("chnl missing in service logging ");
                        }
                        if (json.has("did")) {
                            props.put("did", json.get("did"));
                        } else {
                            logger.debug("did missing in service logging ");
                        }
                        if (json.has("atype")) {
                            props.put("atype", json.get("atype"));
                        } else {
                            logger.debug("atype missing in service logging ");
                        }
                        if (json.has("plat")) {
                            props.put("plat", json.get("plat"));
                        } else {
                            logger.debug("plat missing in service logging ");
                        }

                        if (json.has("fid")) {
                            props.put("fid", json.get("fid"));
                        } else {
                            props.put("fid", "");
                        }

                        // time stamp
                        props.put("ts", CloudUtils.getDateUTCString(new Date()));

                        if (json.has("dm")) {
                            props.put("dm", json.get("dm"));
                        } else {
                            logger.debug("dm missing in service logging ");
                        }
                        if (json.has("os")) {
                            props.put("os", json.get("os"));
                        } else {
                            logger.debug("os missing in service logging ");
                        }

                        String sid = CloudUtils.getCloudSID(request, json);
                        if (StringUtils.isNotBlank(sid)) {
                            props.put("sid", sid);
                        } else {
                            logger.error("sid missing in service logging ");
                        }
                        if (json.has("kuid")) {
                            props.put("kuid", json.get("kuid"));
                        } else {
                            props.put("kuid", "");
                        }

                        if (request.getHeader("user-agent") != null) {
                            props.put("ua", request.getHeader("user-agent"));
                        } else if (json.has("ua") && ((String) json.get("ua")).length() > 0) {
                            props.put("ua", json.get("ua"));
                        } else {
                            logger.debug("ua missing in service logging ");
                        }
                        /* adding stype */
                        if (json.has("stype")) {
                            props.put("stype", json.get("stype"));
                        } else {
                            logger.debug("stype missing in service logging ");
                        }

                        // app version
                        if (json.has("aver")) {
                            props.put("aver", json.get("aver"));
                        } else {
                            logger.info("aver missing in session tracking logging info");
                        }

                        if (json.has("sdktype")) {
                            props.put("sdktype", json.get("sdktype"));
                        }
                        if (json.has("sdkversion")) {
                            props.put("sdkversion", json.get("sdkversion"));
                        }
                        if (json.has("mfaid")) {
                            props.put("mfaid", json.get("mfaid"));
                        }
                        if (json.has("mfbaseid")) {
                            props.put("mfbaseid", json.get("mfbaseid"));
                        }
                        if (json.has("mfaname")) {
                            props.put("mfaname", json.get("mfaname"));
                        }                        
                        // Unlike the rich-client event, metrics is set only inside this
                        // reporting-parameters block. It becomes an empty array when the attribute
                        // is absent or blank.
                        if (request.getAttribute("customMetrics") != null) {
                            KonyCustomMetrics customMetrics = (KonyCustomMetrics) request
                                    .getAttribute("customMetrics");
                            JSONArray metricsObj = null;
                            if (customMetrics != null) {
                                String metricsStr = customMetrics.getCustomMetricsJSON();
                                if (StringUtils.isNotBlank(metricsStr)) {
                                    metricsObj = new JSONArray(metricsStr);
                                    props.put("metrics", metricsObj);
                                }else{
                                    props.put("metrics", new JSONArray());
                                }
                            }
                        } else {
                            props.put("metrics", new JSONArray());
                        }
                    }
                    // The event is serialised to text, so the queue receives a plain JSON string
                    // and not the parameters object.
                    queueService.pushMessage(props.toString());
                }
            }
        }catch(JSONException joex) {
            logger.error("error while converting json request to JSON object " + joex);
        } catch (Exception e) {
            // A missing or wrongly typed attribute, or any other runtime failure, is logged here
            // with its stack trace. The event is not pushed.
            logger.error("ERROR : Can not generate metrics. Attribute values are missing", e);
        }
    }
}
