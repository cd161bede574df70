/*
 * Routes middleware data requests to configured sequences and writes their results back over HTTP.
 * It parses an XML controller definition into name-keyed maps of processor, sequence, application
 * and channel settings. The static servlet entry point builds a DataControllerRequest from the
 * servlet request, picks a sequence by appID and channel, runs it, and writes either a JSON result
 * or the backend's pass-through response. Sequences and processors are built by reflection on
 * first use and cached by name. The controller must be initialized before any request is accepted,
 * and reloadConfig empties every map before parsing again.
 */
package com.solvavo.middleware.controller.impl;

import static com.wellato.mobilefabric.temenos.Logger.T;
import static com.solvavo.middleware.exceptions.Opstatus.CONTROLLER_CHANNEL_MISSING;
import static com.solvavo.middleware.exceptions.Opstatus.CONTROLLER_LOADING_PROCESSOR_FAILED;
import static com.solvavo.middleware.exceptions.Opstatus.CONTROLLER_LOADING_SEQUENCE_FAILED;
import static com.solvavo.middleware.exceptions.Opstatus.CONTROLLER_MANDATORY_PARAMS_MISSING;
import static com.solvavo.middleware.exceptions.Opstatus.CONTROLLER_NOT_INITIALIZED;
import static com.solvavo.middleware.exceptions.Opstatus.CONTROLLER_PROCESSOR_NOT_EXIST;
import static com.solvavo.middleware.exceptions.Opstatus.CONTROLLER_SEQUENCE_NOT_EXIST;

import com.wellato.adapter.model.Context;
import com.wellato.mobilefabric.temenos.Logger;
import com.wellato.mobilefabric.temenos.Tracer;
import com.wellato.mobilefabric.util.ReflectionUtils;
import com.solvavo.middleware.cache.CacheUtils;
import com.solvavo.middleware.common.KHttpServletRequestWrapper;
import com.solvavo.middleware.config.DBConfigSubject;
import com.solvavo.middleware.config.DataControllerConfigDocument;
import com.solvavo.middleware.config.DataControllerConfigDocument.DataControllerConfig;
import com.solvavo.middleware.config.DataControllerConfigDocument.DataControllerConfig.AppConfiguration.Application;
import com.solvavo.middleware.config.DataControllerConfigDocument.DataControllerConfig.ProcessorConfiguration;
import com.solvavo.middleware.config.DataControllerConfigDocument.DataControllerConfig.ProcessorConfiguration.Config;
import com.solvavo.middleware.config.DataControllerConfigDocument.DataControllerConfig.ProcessorConfiguration.Config.Attr;
import com.solvavo.middleware.config.DataControllerConfigDocument.DataControllerConfig.SequenceConfiguration;
import com.solvavo.middleware.config.Observer;
import com.solvavo.middleware.controller.AsyncHandler;
import com.solvavo.middleware.controller.DataController;
import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.controller.DataControllerRequestFactory;
import com.solvavo.middleware.controller.DataControllerResponse;
import com.solvavo.middleware.dataobject.Result;
import com.solvavo.middleware.dataobject.ResultToJSON;
import com.solvavo.middleware.exceptions.ControllerException;
import com.solvavo.middleware.exceptions.ControllerInitializationException;
import com.solvavo.middleware.exceptions.ExceptionUtil;
import com.solvavo.middleware.exceptions.MetricsException;
import com.solvavo.middleware.exceptions.MiddlewareException;
import com.solvavo.middleware.exceptions.Opstatus;
import com.solvavo.middleware.metrics.KonyCustomMetrics;
import com.solvavo.middleware.metrics.MetricsUtils;
import com.solvavo.middleware.processor.Attribute;
import com.solvavo.middleware.processor.Configuration;
import com.solvavo.middleware.processor.Processor;
import com.solvavo.middleware.processor.impl.ConfigurationImpl;
import com.solvavo.middleware.registry.AppRegistryException;
import com.solvavo.middleware.request.parser.IRequestData;
import com.solvavo.middleware.sequence.AsyncSequence;
import com.solvavo.middleware.sequence.Sequence;
import com.solvavo.middleware.session.Session;
import com.solvavo.middleware.utilities.ConfigPathUtil;
import com.solvavo.middleware.utilities.Enumerations;
import com.solvavo.middleware.utilities.MaskUtils;
import com.solvavo.middleware.utilities.RequestUtils;
import com.solvavo.middleware.utilities.ResponseUtils;
import com.temenos.tracer.TemnSpan;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.URL;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.http.cookie.Cookie;
import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlOptions;

/**
 * Keeps the parsed configuration and the cached sequence and processor instances. The servlet path
 * gets its instance from DataController.InstanceManager rather than constructing one.
 */
public class DataControllerImpl implements DataController {
    private static final Logger LOGGER = Logger.getLogger(DataControllerImpl.class);
    /**
     * Shared by every asynchronous run: it is put into each new execution context as the handler,
     * while the caller's own handler stays reachable through the parent context.
     */
    private static final DataControllerImplAsyncHandler CONTROLLER_ASYNC_HANDLER = new DataControllerImplAsyncHandler();

    /**
     * Set to true only after load returns without an exception, so a failed first init leaves it
     * false and a later init call tries the load again.
     */
    private boolean initialized;

    /**
     * Assigned by either init overload and read again by reloadConfig, so a reload uses whichever
     * location was assigned last.
     */
    private URL configFile;

    /**
     * Keyed by the trimmed name from the XML; if two entries share a name, the later one replaces
     * the earlier.
     */
    private final Map<String, ProcessorConfiguration> processorConfig = new HashMap<>();
    private final Map<String, SequenceConfiguration> sequenceConfig = new HashMap<>();
    /**
     * Maps "appid:channel" to a sequence name. For example, appid "app1" with channel "mobile" is
     * stored under "app1:mobile".
     */
    private final Map<String, String> appConfig = new HashMap<>();
    /**
     * Maps a channel name alone to a sequence name; consulted only when no application-specific
     * entry matches.
     */
    private final Map<String, String> channelConfig = new HashMap<>();

    /**
     * Instances built lazily by getSequence and getProcessor, and emptied by reloadConfig so they
     * are rebuilt from the new configuration.
     */
    private final Map<String, Sequence> sequences = new HashMap<>();
    private final Map<String, Processor> processors = new HashMap<>();

    /**
     * Used to instantiate the class names given in the configuration.
     */
    private final ClassLoader classLoader = DataControllerImpl.class.getClassLoader();


    @Override
    public void init() throws ControllerInitializationException {
        // Looks up ControllerDef.xml among the class loader's resources instead of on the file
        // system.
        configFile = getClass().getClassLoader().getResource("ControllerDef.xml");
        initInternal();
    }

    @Override
    public void init(String configFileName) throws ControllerInitializationException {
        try {
            // Turns a file system path into a URL so that load can read both kinds of location
            // through openStream.
            configFile = new File(configFileName).toURI().toURL();
        } catch (IOException e) {
            throw new ControllerInitializationException(CONTROLLER_NOT_INITIALIZED, e);
        }
        initInternal();
    }

    /**
     * Loads only once. Later init calls, including the one made for every HTTP request, skip
     * loading even when they pass a different file name, though configFile is still reassigned.
     */
    private void initInternal() throws ControllerInitializationException {
        if (!initialized) {
            load();
            initialized = true;
        }
    }

    @Override
    public boolean isInitialized() {
        return initialized;
    }

    /**
     * Synchronized with reloadConfig, getProcessor and getSequence. It only adds to the maps and
     * never clears them, so reloadConfig must clear them first to drop entries that were removed
     * from the file.
     */
    private synchronized void load() throws ControllerInitializationException {
        LOGGER.I().infoLog(T, "configuration loading started");
        try {
            try (InputStream controllerFileStream = configFile.openStream()) {
                Map<String, String> nsSubst = new HashMap<>();
                // The namespace substitution binds the document's elements to the generated config
                // types in config.middleware.solvavo.com.
                nsSubst.put("", "config.middleware.solvavo.com");

                XmlOptions parseOptions = new XmlOptions();
                parseOptions.setLoadSubstituteNamespaces(nsSubst);

                DataControllerConfigDocument dccd = DataControllerConfigDocument.Factory.parse(controllerFileStream, parseOptions);
                DataControllerConfig dcd = dccd.getDataControllerConfig();
                // Names are trimmed, so whitespace around a name in the XML does not affect later
                // lookups.
                Arrays.stream(dcd.getProcessorConfigurationArray()).forEach(pc -> processorConfig.put(pc.getName().trim(), pc));
                LOGGER.D().debugLog(T, "Process configurations loaded");
                Arrays.stream(dcd.getSequenceConfigurationArray()).forEach(sc -> sequenceConfig.put(sc.getName().trim(), sc));
                LOGGER.D().debugLog(T, "Sequence configurations loaded");
                loadApplicationConfigs(dcd);
                loadChannelConfigs(dcd);
            }
        } catch (IOException | XmlException ex) {
            throw new ControllerInitializationException(CONTROLLER_NOT_INITIALIZED, ex);
        }
        LOGGER.D().debugLog(T, "configurations loading ended");
    }

    /**
     * A channel is stored only if both its name and its sequence name are non-null and not blank;
     * any other entry is skipped without a message.
     */
    private void loadChannelConfigs(DataControllerConfig dcd) {
        DataControllerConfig.ChannelConfiguration config = dcd.getChannelConfiguration();
        if (config != null) {
            DataControllerConfig.ChannelConfiguration.Channel[] channels = config.getChannelArray();

            if (channels != null) {
                for (DataControllerConfig.ChannelConfiguration.Channel ch : channels) {
                    if (StringUtils.isNoneBlank(ch.getName(), ch.getSequenceName())) {
                        channelConfig.put(ch.getName().trim(), ch.getSequenceName().trim());
                    }
                }
            }
            LOGGER.D().debugLog(T, "Application configurations loaded");
        }
    }

    /**
     * An application entry needs a non-blank appid, channel name and sequence, or it is skipped.
     * Its key joins the trimmed appid and channel with a colon, matching the key that
     * getSequence(appid, channelName) builds.
     */
    private void loadApplicationConfigs(DataControllerConfig dcd) {
        DataControllerConfig.AppConfiguration config = dcd.getAppConfiguration();
        if (config != null) {
            Application[] apps = config.getApplicationArray();

            if (apps != null) {
                for (Application app : apps) {
                    if (StringUtils.isNoneBlank(app.getAppid(), app.getChannelName(), app.getSequence())) {
                        appConfig.put(app.getAppid().trim() + ":" + app.getChannelName().trim(), app.getSequence().trim());
                    }
                }
            }
            LOGGER.D().debugLog(T, "Application configurations loaded");
        }
    }

    /**
     * Clears the configuration and both instance caches, then parses configFile again. Because the
     * method is synchronized, concurrent getProcessor and getSequence calls wait until it
     * finishes. If load throws, the maps stay empty while initialized stays true, so later lookups
     * fail with the not-exist statuses.
     */
    @Override
    public synchronized void reloadConfig() throws ControllerInitializationException {
        processorConfig.clear();
        sequenceConfig.clear();
        appConfig.clear();
        channelConfig.clear();
        sequences.clear();
        processors.clear();

        load();
        LOGGER.D().debugLog(T, "Configuration is reloaded");
    }

    /**
     * Resolution order is the app and channel pair first, then the channel alone, then "default".
     * For example, appid "a1" on channel "web", with no "a1:web" entry and "web" mapped to "seqW",
     * resolves to "seqW".
     */
    private String getSequence(String appid, String channelName) {
        String key = appid + ":" + channelName;
        String seqName = appConfig.get(key);

        if (seqName == null) {
            seqName = channelConfig.get(channelName);

            if (seqName == null) {
                seqName = "default";
                LOGGER.D().debugLog(T, "Sequence is not configured for app - {}, channel -{} " + "default sequence is choosen", appid, channelName);
            }
        }
        return seqName;
    }

    /**
     * Expects an IRequestData under the "requestdata" attribute, because it is used without a null
     * check. The init call made on every request loads the file only the first time.
     */
    private static String processHttpRequest(HttpServletRequest request, HttpServletResponse response, Map<String, String> additionalRequestParams) throws ControllerInitializationException {
        DataControllerRequest drequest;
        DataController dc;
        // set the cacheid
        Object cacheObj = request.getAttribute("cacheid");

        // The cache id is logged, masked, only when sessions are distributed.
        if (CacheUtils.isSesionDistributed()) {
            MaskUtils.logDebugWithMasking("Cache id provided by memcache", "cacheid", String.valueOf(cacheObj));
        }

        dc = DataController.InstanceManager.getInstance();
        dc.init(ConfigPathUtil.getDataControllerConfigFilePath());

        IRequestData requestData = (IRequestData) request.getAttribute("requestdata");
        drequest = DataControllerRequestFactory.newInstance(request, additionalRequestParams);
        drequest.setAttribute("cacheid", cacheObj);
        drequest.setAttribute("tenantBean", request.getAttribute("tenantBean"));
        drequest.setAttribute("cacheDirector", RequestUtils.getAttribute(request, "cacheDirector"));
        drequest.setAttribute("appregistry_Cache", requestData.getAppCache());
        drequest.setAttribute("gatewaywrapperobject", requestData.getMbaasGateWayWrapper());
        drequest.setAttribute("metricsBean", request.getAttribute("metricsBean"));
        drequest.setAttribute("requestcontext", RequestUtils.getAttribute(request, "requestcontext"));
        if (requestData.getRequestPassThrough()) {
            // In request pass-through mode the raw body stream is handed on so a backend call can
            // forward it unchanged.
            drequest.setAttribute("passThruHttpEntity", getStream(request));
        }
        // Returns the JSON result string in the normal mode and null in response pass-through
        // mode, where the body is written straight to the servlet response.
        return requestData.getResponsePassThrough() ? processPassThroughHttpResponse(response, drequest, dc) : processNonPassThroughHttpResponse(request, response, drequest, dc);
    }

    /**
     * The response is created up front so that the error path and the finally block always have
     * headers and cookies to work with, even when processDataRequest throws.
     */
    private static String processNonPassThroughHttpResponse(HttpServletRequest request, HttpServletResponse response, DataControllerRequest drequest, DataController dc) {
        String responseStr = null;
        DataControllerResponse dresponse= new DataControllerResponseImpl();

        try {
            dresponse = dc.processDataRequest(drequest);
            // Either set by the sequence or copied from the request by processResponse.
            responseStr = (String) dresponse.getAttribute("chunkedresults_json");
        } catch (ControllerException ce) {
            // Assigned before returning so that the finally block still records the error JSON in
            // the metrics bean; the finally block also runs metrics and response copying on this
            // path.
            responseStr = updateNonPassThroughErrorReponse(request, drequest, dresponse, ce);
            return responseStr;
        } finally {
            writeCustomMetrics(drequest);
            if (StringUtils.isNotBlank(responseStr)) {
                MetricsUtils.addParamToMetricsBean(request, "mw_response_context_data", responseStr);
            }
            // A null servlet response is tolerated: cookies and headers are then not copied
            // anywhere.
            if (response != null) {
                copyResponse(request, response, dresponse);
            }
        }
        return responseStr;
    }

    /**
     * Copies the backend's status, headers and body to the servlet response and always returns
     * null. An IllegalStateException during that copy is logged rather than thrown, so the request
     * still finishes normally.
     */
    private static String processPassThroughHttpResponse(HttpServletResponse response, DataControllerRequest drequest, DataController dc) {
        DataControllerResponse dresponse = new DataControllerResponseImpl();

        try {
            dresponse = dc.processDataRequest(drequest);
            // Runs only on success; on failure the status comes from
            // updatePassThroughErrorResponse instead.
            response.setStatus(dresponse.getStatusCode());
        } catch (ControllerException ce) {
            updatePassThroughErrorResponse(response, dresponse, ce);
        } finally {
            writeCustomMetrics(drequest);

            try {
                ResponseUtils.addResponseHeadersToServletResponse(response, dresponse);
                ResponseUtils.copyBackendResponseToServletResponse(response, dresponse);
            } catch (IllegalStateException e) {
                LOGGER.E().errorLog(T, "Error while setting pass through response", e);
            }
        }

        return null;
    }

    /**
     * Starts from a Result that a sequence stored under "ResultOnException" if there is one, and
     * clears that attribute so it is not used again; otherwise it starts from an empty Result. The
     * request id and the X-Kony-MFCode header are added only when addErrorAttributes returns a
     * code. If JSON conversion fails, null is returned.
     */
    private static String updateNonPassThroughErrorReponse(HttpServletRequest request, DataControllerRequest drequest, DataControllerResponse dresponse, ControllerException ce) {
        Result result = new Result();
        if (drequest.getAttribute("ResultOnException") != null) {
            result = (Result) drequest.getAttribute("ResultOnException");
            drequest.setAttribute("ResultOnException", null);
        }
        MetricsUtils.addParamToMetricsBean(request, "errstack", ExceptionUtils.getStackTrace(ce));
        String mfCode = ExceptionUtil.addErrorAttributes(result, ce);
        if (mfCode != null) {
            result.addStringParam("requestid", RequestUtils.getRequestId(request));
            dresponse.getHeaders().put("X-Kony-MFCode", mfCode);
        }
        // Stored so later readers of the request see the same error result that is serialized
        // below.
        drequest.setAttribute("results", result);
        String responseStr = null;
        try {
            responseStr = ResultToJSON.convert(result, dresponse);
        } catch (Exception je) {
            LOGGER.E().errorLog(T, "Json error while constructing result", je);
        }

        return responseStr;
    }

    protected static void updatePassThroughErrorResponse(HttpServletResponse response, DataControllerResponse dresponse, MiddlewareException me) {
        LOGGER.E().errorLog(T, "Error in passthru reponse phase ", me);
        // A status code of -1 means the exception carries no HTTP status, so the current one is
        // left as is. It is set before the writer commits the response.
        if (me.getHttpStatusCode() != -1) {
            response.setStatus(me.getHttpStatusCode());
        }
        // Plain error text is written only when no JSON result exists; it falls back to toString
        // when the exception has no message. Closing the writer through try-with-resources ends
        // the body.
        if (dresponse.getAttribute("chunkedresults_json") == null) {
            String errorResponse = me.getMessage() == null ? me.toString() : me.getMessage();
            try (PrintWriter pw = response.getWriter()) {
                pw.write(errorResponse);
                pw.flush();
            } catch (IOException ioe) {
                LOGGER.E().errorLog(T, "Error while setting passthru error reponse ", ioe);
            }
        }
    }

    /**
     * Device cookies are copied except those with a null name or named cacheid or JSESSIONID. Then
     * the device headers, and finally the status and request-id headers, are added to the servlet
     * response.
     */
    protected static void copyResponse(HttpServletRequest request, HttpServletResponse response, DataControllerResponse dresponse) {
        List<Cookie> cookiesList = dresponse.getDeviceCookies();
        if (cookiesList != null) {
            for (Cookie apacheCookie : cookiesList) {
                String cookieName = apacheCookie.getName();
                if (!(cookieName == null || "cacheid".equals(cookieName) || "JSESSIONID".equals(cookieName))) {
                    response.addCookie(toServletCookie(apacheCookie));
                }
            }
        }
        ResponseUtils.addResponseHeaders(request, response, dresponse.getDeviceHeaders());
        Map<String, String> statusHeaderMap = new HashMap<>();
        statusHeaderMap.put("X-Kony-Service-Opstatus", dresponse.getHeaders().get("X-Kony-Service-Opstatus"));
        statusHeaderMap.put("X-Kony-Service-Message", dresponse.getHeaders().get("X-Kony-Service-Message"));
        statusHeaderMap.put("X-Kony-RequestId", RequestUtils.getRequestId(request));
        String mfCode = dresponse.getHeaders().get("X-Kony-MFCode");
        // The MF code header is sent only when the error path set a non-blank code.
        if (StringUtils.isNotBlank(mfCode)) {
            statusHeaderMap.put("X-Kony-MFCode", mfCode);
        }
        ResponseUtils.addResponseHeaders(request, response, statusHeaderMap);
    }

    /**
     * Merges custom metrics gathered during the request into the services manager's metrics.
     * Failures are logged and swallowed, so metrics problems never change the response.
     */
    private static void writeCustomMetrics(DataControllerRequest drequest) {
        KonyCustomMetrics customMetrics = (KonyCustomMetrics) drequest.getAttribute("customMetrics");
        try {
            if (customMetrics != null) {
                drequest.getServicesManager().getKonyCustomMetrics().addCustomMetrics(customMetrics.getCustomMetrics());
            }
        } catch (AppRegistryException | MetricsException e) {
            LOGGER.E().errorLog(T, "Error while adding custom metrics to metrics bean", e);
        }
    }

    /**
     * Uses the wrapper's getStreamData for KHttpServletRequestWrapper and the servlet input stream
     * otherwise. On IOException it returns null.
     */
    private static InputStream getStream(HttpServletRequest request) {
        InputStream inputStream = null;
        try {
            if (request instanceof KHttpServletRequestWrapper) {
                inputStream = ((KHttpServletRequestWrapper) request).getStreamData();
            } else {
                inputStream = request.getInputStream();
            }
        } catch (IOException e) {
            LOGGER.E().errorLog(T, "Unable to get the request stream", e);
        }
        return inputStream;
    }

    /**
     * Public servlet entry point. Path parameters are read from the "frontend_path_params"
     * attribute, and the tracing span is stopped in the finally block even when processing throws.
     */
    public static String processHttpRequest(HttpServletRequest request, HttpServletResponse response) throws ControllerInitializationException {
        Optional<TemnSpan> span = Tracer.createSpan(DataControllerImpl.class, "processHttpRequest");
        try {
            @SuppressWarnings("unchecked")
            Map<String, String> pathParams = (Map<String, String>) RequestUtils.getAttribute(request, "frontend_path_params");

            return processHttpRequest(request, response, pathParams);
        } finally {
            Tracer.stopSpan(span);
        }
    }

    @Override
    public DataControllerResponse processDataRequest(DataControllerRequest request) throws ControllerException {
        Optional<TemnSpan> span = Tracer.createSpan(getClass(), "processDataRequest");
        Sequence seq = prepareSequence(request);
        DataControllerResponse response = seq.execute(request);
        processResponse(request, response);
        Tracer.stopSpan(span);
        return response;
    }

    @Override
    public void processDataRequest(DataControllerRequest request, Context parentContext) {
        DataControllerResponse response;
        Context context = new Context();
        context.put("parentContext", parentContext);
        AsyncSequence seq;
        try {
            seq = (AsyncSequence) prepareSequence(request);
        } catch (ControllerException exception) {
            response = new DataControllerResponseImpl();
            AsyncHandler handler = (AsyncHandler) parentContext.getHandler();
            handler.onError(request, response, exception, parentContext);
            return;
        }
        // Results of the run are delivered through the controller's shared handler; the caller's
        // context travels along as "parentContext".
        context.put("handler", DataControllerImpl.CONTROLLER_ASYNC_HANDLER);
        seq.execute(request, context);
    }


    /**
     * Used as a fallback: when the sequence left no JSON on the response, the value stored on the
     * request under the same key is used.
     */
    private void processResponse(DataControllerRequest request, DataControllerResponse response) {
        LOGGER.D().debugLog(T, "Following are parameters of controller response");
        if (response.getAttribute("chunkedresults_json") == null) {
            response.setAttribute("chunkedresults_json", request.getAttribute("chunkedresults_json"));
        }
    }

    /**
     * Checks run in a fixed order: initialization, then channel, then appID and serviceID. A
     * request missing both channel and appID therefore reports CONTROLLER_CHANNEL_MISSING.
     * serviceID is only checked for presence.
     */
    private Sequence prepareSequence(DataControllerRequest request) throws ControllerException {
        if (!initialized) {
            throw new ControllerException(CONTROLLER_NOT_INITIALIZED);
        }
        String appID = request.getParameter("appID"); //$NON-NLS-1$
        String serviceID = request.getParameter("serviceID"); //$NON-NLS-1$

        String channel = request.getParameter("channel"); //$NON-NLS-1$
        if (channel == null) {
            throw new ControllerException(CONTROLLER_CHANNEL_MISSING);
        }

        if (appID == null || serviceID == null) {
            throw new ControllerException(CONTROLLER_MANDATORY_PARAMS_MISSING);
        }

        // Ensures a session exists before the sequence runs, creating one when the request has
        // none.
        Session session = request.getSession(false);

        if (session == null) {
            session = request.getSession(true);
            LOGGER.D().debugLog(T, "Creating a new session in process data request.");
        } else {
            logDebugSession(session);
        }
        request.setAttribute("callService", true);

        // Maps app and channel to a sequence name, then loads or reuses the sequence of that name.
        String sequenceName = getSequence(appID, channel);
        LOGGER.D().debugLog(T, "Sequence choosen is {}", sequenceName);

        return getSequence(sequenceName);
    }

    @Override
    public synchronized Processor getProcessor(String name) throws ControllerException {
        // Processors are created lazily, at most once per name, and then cached. The method is
        // synchronized, like reloadConfig, so concurrent first calls build only one instance.
        Processor pr = processors.get(name);

        if (pr != null) {
            return pr;
        }

        ProcessorConfiguration pc = processorConfig.get(name);

        throwIfNull(pc, CONTROLLER_PROCESSOR_NOT_EXIST, name);

        pr = (Processor) ReflectionUtils.newInstanceQuietly(classLoader, pc.getClass1());

        throwIfNull(pr, CONTROLLER_LOADING_PROCESSOR_FAILED, name);

        // Processors that implement Observer are registered with DBConfigSubject before initConfig
        // runs.
        if (pr instanceof Observer) {
            DBConfigSubject.getInstance().registerObserver((Observer) pr);
        }

        LOGGER.D().debugLog(T, "{} Processor is loaded.", name);

        // The configuration is null when the processor entry has no config element.
        Configuration cfg = getConfiguration(pc);
        pr.initConfig(name, cfg);

        LOGGER.D().debugLog(T, "{} Processor is initialized.", name);
        // Cached only after initConfig returns, so if initConfig throws, the next call builds a
        // new instance.
        processors.put(name, pr);
        return pr;
    }

    @Override
    public ProcessorConfiguration getProcessorConfiguration(String name) throws ControllerException {
        ProcessorConfiguration pc = processorConfig.get(name);
        throwIfNull(pc, CONTROLLER_PROCESSOR_NOT_EXIST, name);
        return pc;
    }

    @Override
    public synchronized Sequence getSequence(String name) throws ControllerException {
        // Sequences follow the same lazy, synchronized caching as processors. A sequence
        // receives this controller so it can look up processors.
        Sequence seq = sequences.get(name);

        if (seq != null) {
            return seq;
        }

        SequenceConfiguration sc = sequenceConfig.get(name);

        // An unknown name raises CONTROLLER_SEQUENCE_NOT_EXIST; a class that cannot be
        // instantiated raises CONTROLLER_LOADING_SEQUENCE_FAILED.
        throwIfNull(sc, CONTROLLER_SEQUENCE_NOT_EXIST, name);

        seq = (Sequence) ReflectionUtils.newInstanceQuietly(classLoader, sc.getClass1());
        throwIfNull(seq, CONTROLLER_LOADING_SEQUENCE_FAILED, name);

        LOGGER.D().debugLog(T, "{} Sequence is loaded.", name);
        seq.initConfig(sc, this);

        LOGGER.D().debugLog(T, "{} Sequence is initialized.", name);
        sequences.put(name, seq);
        return seq;
    }

    /**
     * Builds a name-to-Attribute map from the config's attr entries, where a repeated name keeps
     * the last entry. A null attr array gives an empty configuration, and a missing config element
     * gives null.
     */
    private Configuration getConfiguration(ProcessorConfiguration pc) {
        Config cfg = pc.getConfig();

        if (cfg != null) {
            Attr[] attr = cfg.getAttrArray();

            Map<String, Attribute> attrs = new HashMap<>();

            for (int i = 0; attr != null && i < attr.length; i++) {
                attrs.put(attr[i].getName(), new Attribute(attr[i].getName(), attr[i].getType(), attr[i].getValue()));
            }

            return new ConfigurationImpl(attrs);
        }
        return null;
    }


    /**
     * Returns at once unless debug logging is on, so session attributes are gathered only when
     * they will be logged. String values whose key is in the mask key list are masked; other
     * values are printed as they are. Any exception is logged and swallowed so logging cannot fail
     * the request.
     */
    private static void logDebugSession(Session session) {
        if (!LOGGER.D().isDebugEnabled()) {
            return;
        }
        if (CacheUtils.isSesionDistributed()) {
            MaskUtils.logDebugWithMasking("Reusing the existing session.", "sessionid", session.getId());
        }
        try {
            StringBuilder buf = new StringBuilder();
            buf.append("Following are parameters of the session of controller request");

            for (Entry<String, Object> entry : Enumerations.toMap(session.getAttributeNames(), session::getAttribute).entrySet()) {
                Object value = entry.getValue();
                if (value instanceof String && MaskUtils.getKeyList().contains(entry.getKey())) {
                    value = MaskUtils.maskString((String) value);
                }
                buf.append(" ").append(entry.getKey()).append(" = ").append(value); //$NON-NLS-1$ //$NON-NLS-2$
            }
            LOGGER.D().debugLog(T, buf.toString());
        } catch (Exception ex) {
            LOGGER.E().errorLog(T, "Error Caught.", ex);
        }
    }

    /**
     * Returns null for null input. Otherwise it copies name, value, secure flag and version, and
     * copies domain, path and comment only when they are set. Without an expiry date no max age is
     * set, leaving the servlet default.
     */
    protected static javax.servlet.http.Cookie toServletCookie(final Cookie apacheCookie) {
        if (apacheCookie == null) {
            return null;
        }
        javax.servlet.http.Cookie cookie = new javax.servlet.http.Cookie(apacheCookie.getName(), apacheCookie.getValue());
        setIfNotNull(apacheCookie.getDomain(), cookie::setDomain);
        setIfNotNull(apacheCookie.getPath(), cookie::setPath);
        setIfNotNull(apacheCookie.getComment(), cookie::setComment);
        cookie.setSecure(apacheCookie.isSecure());
        cookie.setVersion(apacheCookie.getVersion());
        Date expiryDate = apacheCookie.getExpiryDate();
        if (expiryDate != null) {
            // Converts the absolute expiry into seconds left from now, truncated. For example, an
            // expiry 90,500 ms ahead gives 90. A past expiry gives zero, which deletes the cookie,
            // and the cast to int assumes the remaining seconds fit in an int.
            long maxAge = TimeUnit.MILLISECONDS.toSeconds(expiryDate.getTime() - System.currentTimeMillis());
            cookie.setMaxAge((int) Math.max(0, maxAge));
        }
        return cookie;
    }

    /**
     * Skips the setter for null values so the servlet cookie keeps its own default for that field.
     */
    private static void setIfNotNull(String value, Consumer<String> setter) {
        if (value != null) {
            setter.accept(value);
        }
    }


    /**
     * Raises a ControllerException that carries the given status together with the name that
     * failed to resolve.
     */
    private static void throwIfNull(Object obj, Opstatus opstatus, String name) throws ControllerException {
        if (obj == null) {
            throw new ControllerException(opstatus, name);
        }
    }

}
