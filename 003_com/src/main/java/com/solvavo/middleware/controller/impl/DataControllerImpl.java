/*
 * Routes middleware data requests to configured sequences and processors, and turns their output
 * into servlet responses. An XML controller definition is parsed once into name-keyed maps of
 * processor and sequence configurations, plus app/channel-to-sequence routing tables. The static
 * HTTP entry point builds a DataControllerRequest from the servlet request, runs it through
 * processDataRequest, and then writes either a pass-through backend response or a JSON result with
 * cookies and status headers. Sequence and processor instances are created by reflection on first
 * use and cached until reloadConfig clears every map and parses the file again.
 */
package com.solvavo.middleware.controller.impl;

import com.wellato.adapter.model.Context;
import com.wellato.mobilefabric.util.ReflectionUtils;
import com.solvavo.middleware.cache.CacheUtils;
import com.solvavo.middleware.common.KHttpServletRequestWrapper;
import com.solvavo.middleware.config.DBConfigSubject;
import com.solvavo.middleware.config.DataControllerConfigDocument;
import com.solvavo.middleware.config.DataControllerConfigDocument.DataControllerConfig;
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
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlOptions;

public class DataControllerImpl implements DataController {

    private static final Logger LOGGER = LogManager.getLogger(DataControllerImpl.class);
    /**
     * One shared handler instance is put into the context of every asynchronous sequence run,
     * across all controller instances.
     */
    private static final DataControllerImplAsyncHandler CONTROLLER_ASYNC_HANDLER = new DataControllerImplAsyncHandler();

    /**
     * Set only after load succeeds, so a failed load leaves the controller uninitialized and a
     * later init tries again.
     */
    private boolean initialized;
    private URL configFile;
    /**
     * Keyed by the trimmed processor name from the XML; a duplicate name overwrites the earlier
     * entry, so the last one in the file wins.
     */
    private final Map<String, DataControllerConfigDocument.DataControllerConfig.ProcessorConfiguration> processorConfig = new HashMap<>();
    private final Map<String, DataControllerConfigDocument.DataControllerConfig.SequenceConfiguration> sequenceConfig = new HashMap<>();
    /**
     * Keys are "appid:channel" (both trimmed) and values are sequence names; this table is checked
     * before channelConfig when choosing a sequence.
     */
    private final Map<String, String> appConfig = new HashMap<>();
    private final Map<String, String> channelConfig = new HashMap<>();
    /**
     * Lazily built caches of live instances, filled by getSequence and getProcessor and emptied by
     * reloadConfig.
     */
    private final Map<String, Sequence> sequences = new HashMap<>();
    private final Map<String, Processor> processors = new HashMap<>();

    /**
     * Used by the reflective instantiation of the class names given in the configuration.
     */
    private final ClassLoader classLoader = DataControllerImpl.class.getClassLoader();

    @Override
    public void init() throws ControllerInitializationException {
        // Looks up the default definition on this class's own classpath rather than on the file
        // system.
        this.configFile = getClass().getClassLoader().getResource("ControllerDef.xml");
        initInternal();
    }

    @Override
    public void init(String configFileName) throws ControllerInitializationException {
		try {
			// The path goes through File and URI so that relative paths and special characters
			// become a valid file URL; a malformed URL is an IOException and is wrapped below.
			this.configFile = new File(configFileName).toURI().toURL();
	        initInternal();
		} catch (IOException e) {
			throw new ControllerInitializationException(Opstatus.CONTROLLER_NOT_INITIALIZED, new Object[] { e });
		}

    }

    private void initInternal() throws ControllerInitializationException {
        // Makes repeated init calls cheap: the static request path calls init on every request,
        // but the file is parsed only the first time.
        if (!this.initialized) {
            load();
            this.initialized = true;
        }
    }

    @Override
    public boolean isInitialized() {
        return this.initialized;
    }

    private synchronized void load() throws ControllerInitializationException {
        LOGGER.info("configuration loading started");
        // try-with-resources closes the definition stream whether parsing succeeds or fails.
        try (InputStream controllerFileStream = this.configFile.openStream()) {

            Map<String, String> nsSubst = new HashMap<>();
            // Maps the empty namespace to the configuration namespace, so a definition written
            // without an xmlns attribute still binds to the generated XmlBeans types.
            nsSubst.put("", "config.middleware.solvavo.com");

            XmlOptions parseOptions = new XmlOptions();
            parseOptions.setLoadSubstituteNamespaces(nsSubst);
            DataControllerConfigDocument dccd = DataControllerConfigDocument.Factory.parse(controllerFileStream,
                    parseOptions);
            DataControllerConfig dcd = dccd.getDataControllerConfig();
            Arrays.stream(dcd.getProcessorConfigurationArray()).forEach(pc -> {
                // Names are trimmed so that whitespace around a name in the XML does not stop
                // lookups from matching.
                DataControllerConfig.ProcessorConfiguration configuration = processorConfig.put(pc.getName().trim(), pc);
            });
            LOGGER.debug("Process configurations loaded");
            Arrays.stream(dcd.getSequenceConfigurationArray()).forEach(sc -> {
                DataControllerConfig.SequenceConfiguration configuration = sequenceConfig.put(sc.getName().trim(), sc);
            });
            LOGGER.debug("Sequence configurations loaded");
            loadApplicationConfigs(dcd);
            loadChannelConfigs(dcd);
        } catch (IOException | XmlException ex ) {
            // Both read and parse failures surface as the same not-initialized status, with the
            // cause as the message argument.
            throw new ControllerInitializationException(Opstatus.CONTROLLER_NOT_INITIALIZED, new Object[] { ex });
        }
        LOGGER.debug("configurations loading ended");
    }

    private void loadChannelConfigs(DataControllerConfig dcd) {
        DataControllerConfig.ChannelConfiguration config = dcd.getChannelConfiguration();
        if (config != null) {
            DataControllerConfig.ChannelConfiguration.Channel[] channels = config.getChannelArray();
            if (channels != null) {
                for (DataControllerConfig.ChannelConfiguration.Channel ch : channels) {
                    // Channels with a blank name or blank sequence name are skipped rather than
                    // stored with an empty key or value.
                    if (StringUtils.isNoneBlank(ch.getName(), ch.getSequenceName())) {
                        channelConfig.put(ch.getName().trim(), ch.getSequenceName().trim());
                    }
                }
            }
            LOGGER.debug("Application configurations loaded");
        }
    }

    private void loadApplicationConfigs(DataControllerConfig dcd) {
        DataControllerConfig.AppConfiguration config = dcd.getAppConfiguration();
        if (config != null) {
            DataControllerConfig.AppConfiguration.Application[] apps = config.getApplicationArray();
            if (apps != null) {
                for (DataControllerConfig.AppConfiguration.Application app : apps) {
                    // An application entry is kept only when app id, channel name and sequence are
                    // all non-blank.
                    if (StringUtils.isNoneBlank(app.getAppid(), app.getChannelName(), app.getSequence())) {
                        appConfig.put(app.getAppid().trim() + ":" + app.getChannelName().trim(), app.getSequence().trim());
                    }
                }
            }
            LOGGER.debug("Application configurations loaded");
        }
    }

    @Override
    public synchronized void reloadConfig() throws ControllerInitializationException {
        // Every map is cleared before reparsing, including the instance caches, so sequences and
        // processors are rebuilt from the new definition on next use; the method holds the same
        // lock as getSequence and getProcessor.
        processorConfig.clear();
        sequenceConfig.clear();
        appConfig.clear();
        channelConfig.clear();
        sequences.clear();
        processors.clear();
        load();
        LOGGER.debug("Configuration is reloaded");
    }

    /**
     * Resolves in three steps: app-and-channel entry, then channel-only entry, then the fixed name
     * "default". For example, app "a1" on channel "web" first tries key "a1:web", then "web" in
     * channelConfig, and only then falls back.
     */
    private String getSequence(String appid, String channelName) {
        String key = appid + ":" + channelName;
        String seqName = appConfig.get(key);
        if( seqName == null ) {
            seqName = channelConfig.get(channelName);
            if( seqName == null ) {
                seqName = "default";
                LOGGER.debug("Sequence is not configured for app - {}, channel -{} default sequence is choosen",
                        appid, channelName);
            }
        }
        return seqName;
    }

    private static String processHttpRequest(HttpServletRequest request, HttpServletResponse response,
                                             Map<String, String> additionalRequestParams) throws ControllerInitializationException {
        // The cache id is read before the controller request is built and copied onto it below, so
        // downstream code sees it as an attribute.
        Object cacheObj = request.getAttribute("cacheid");
        if (CacheUtils.isSesionDistributed()) {
            MaskUtils.logDebugWithMasking("Cache id provided by memcache", "cacheid", String.valueOf(cacheObj));
        }
        // The controller used is the shared instance from the instance manager, not this object;
        // init is called on it for every request.
        DataController dc = DataController.InstanceManager.getInstance();
        dc.init(ConfigPathUtil.getDataControllerConfigFilePath());
        // Precondition: an IRequestData must already be stored under "requestdata", since its app
        // cache, gateway wrapper and pass-through flags are read without a null check.
        IRequestData requestData = (IRequestData) request.getAttribute("requestdata");
        DataControllerRequest drequest = DataControllerRequestFactory.newInstance(request, additionalRequestParams);
        drequest.setAttribute("cacheid", cacheObj);
        drequest.setAttribute("tenantBean", request.getAttribute("tenantBean"));
        drequest.setAttribute("cacheDirector", RequestUtils.getAttribute(request, "cacheDirector"));
        drequest.setAttribute("appregistry_Cache", requestData.getAppCache());
        drequest.setAttribute("gatewaywrapperobject", requestData.getMbaasGateWayWrapper());
        drequest.setAttribute("metricsBean", request.getAttribute("metricsBean"));
        drequest.setAttribute("requestcontext", request.getAttribute("requestcontext"));
        // For request pass-through, the raw body stream is attached so the backend call can
        // forward it unchanged.
        if (requestData.getRequestPassThrough()) {
            drequest.setAttribute("passThruHttpEntity", getStream(request));
        }
        // The response pass-through flag decides the writer: pass-through copies the backend
        // status, headers and body, while the other path returns a JSON string and sets headers
        // and cookies.
        return requestData.getResponsePassThrough() ? processPassThroughHttpResponse(response, drequest, dc)
                : processNonPassThroughHttpResponse(request, response, drequest, dc);
    }

    private static String processNonPassThroughHttpResponse(HttpServletRequest request, HttpServletResponse response,
                                                            DataControllerRequest drequest, DataController dc) {
        // Starts with an empty response so the error path and the finally block always have an
        // object to fill and copy, even when processDataRequest throws before assigning.
        DataControllerResponse dresponse = new DataControllerResponseImpl();
        String responseStr = null;
        try {
            dresponse = dc.processDataRequest(drequest);
            responseStr = (String) dresponse.getAttribute("chunkedresults_json");
        } catch (ControllerException ce) {
            // On failure the error JSON is returned from the catch; the finally block still runs
            // first and, because responseStr is already set, records that error JSON in the
            // metrics bean.
            responseStr = updateNonPassThroughErrorReponse(request, drequest, dresponse, ce);
            return responseStr;
        } finally {
            // Runs on both success and failure, so custom metrics gathered during the call are
            // always handed on.
            writeCustomMetrics(drequest);
            if (StringUtils.isNotBlank(responseStr)) {
                MetricsUtils.addParamToMetricsBean(request,
                        "mw_response_context_data", responseStr);
            }
            // When the request failed, this copies from the empty response created above, which by
            // then holds only the headers set by the error path.
            if (response != null)
                copyResponse(request, response, dresponse);
        }
        return responseStr;
    }

    private static String processPassThroughHttpResponse(HttpServletResponse response, DataControllerRequest drequest,
                                                         DataController dc) {
        DataControllerResponse dresponse = new DataControllerResponseImpl();
        try {
            dresponse = dc.processDataRequest(drequest);
            // The servlet status mirrors the backend status code in pass-through mode.
            response.setStatus(dresponse.getStatusCode());
        } catch (ControllerException ce) {
            updatePassThroughErrorResponse(response, dresponse, ce);
        } finally {
            writeCustomMetrics(drequest);
            // IllegalStateException from the servlet container is logged, so the method still
            // returns normally after a partial write.
            try {
                ResponseUtils.addResponseHeadersToServletResponse(response, dresponse);
                ResponseUtils.copyBackendResponseToServletResponse(response, dresponse);
            } catch (IllegalStateException e) {
                LOGGER.error("Error while setting pass through response", e);
            }
        }
        // Pass-through responses are written straight to the servlet response, so no string is
        // returned.
        return null;
    }

    private static String updateNonPassThroughErrorReponse(HttpServletRequest request, DataControllerRequest drequest,
                                                           DataControllerResponse dresponse, ControllerException ce) {
        Result result = new Result();
        // A Result stashed by earlier processing under "ResultOnException" is reused and then
        // removed from the request, so a later error on the same request starts from a fresh
        // Result.
        if (drequest.getAttribute("ResultOnException") != null) {
            result = (Result) drequest.getAttribute("ResultOnException");
            drequest.setAttribute("ResultOnException", null);
        }
        MetricsUtils.addParamToMetricsBean(request, "errstack",
                ExceptionUtils.getStackTrace(ce));
        // The returned code decides whether the request id and code header are added; a null code
        // leaves the result with only the error attributes.
        String mfCode = ExceptionUtil.addErrorAttributes(result, ce);
        if (mfCode != null) {
            result.addStringParam("requestid", RequestUtils.getRequestId(request));
            dresponse.getHeaders().put("X-Kony-MFCode", mfCode);
        }
        // The error result is stored on the request under "results", next to the JSON returned to
        // the caller.
        drequest.setAttribute("results", result);
        try {
            return ResultToJSON.convert(result, dresponse);
        } catch (Exception je) {
            LOGGER.error("Json error while constructing result", je);
        }
        // Reached only when JSON conversion throws; the caller then writes no body text and
        // records no response context data.
        return null;
    }

    private static void updatePassThroughErrorResponse(HttpServletResponse response, DataControllerResponse dresponse,
                                                       MiddlewareException ce) {
        LOGGER.error("Error in passthru reponse phase ", ce);
        // -1 means the exception carries no HTTP status, so whatever status the response already
        // has is kept.
        if (ce.getHttpStatusCode() != -1) {
            response.setStatus(ce.getHttpStatusCode());
        }
        // The exception text is written only when no JSON body exists, preferring the message and
        // falling back to toString when the message is null.
        if (dresponse.getAttribute("chunkedresults_json") == null) {
            String errorResponse = ce.getMessage() == null ? ce.toString() : ce.getMessage();
            // Closing the writer here commits the response body, which is why a later copy in the
            // caller's finally block may meet an IllegalStateException.
            try (PrintWriter pw = response.getWriter()) {
                pw.write(errorResponse);
                pw.flush();
            } catch (IOException e) {
                LOGGER.error("Error while setting passthru error reponse ", e);
            }
        }
    }

    private static void copyResponse(HttpServletRequest request, HttpServletResponse response,
                                     DataControllerResponse dresponse) {
        List<org.apache.http.cookie.Cookie> cookiesList = dresponse.getDeviceCookies();
        if (cookiesList != null) {
            for (org.apache.http.cookie.Cookie apacheCookie : cookiesList) {
                String cookieName = apacheCookie.getName();
                // Backend cookies named "cacheid" or "JSESSIONID", and cookies without a name, are
                // never forwarded to the client.
                if (cookieName != null && !"cacheid".equals(cookieName) && !"JSESSIONID".equals(cookieName)) {
                    response.addCookie(toServletCookie(apacheCookie));
                }
            }
        }
        ResponseUtils.addResponseHeaders(request, response, dresponse.getDeviceHeaders());

        // Status headers are always set: opstatus and message are copied from the controller
        // response (null when absent), and the request id comes from the servlet request.
        Map<String, String> statusHeaderMap = new HashMap<>();
        statusHeaderMap.put("X-Kony-Service-Opstatus", dresponse.getHeaders().get("X-Kony-Service-Opstatus"));
        statusHeaderMap.put("X-Kony-Service-Message", dresponse.getHeaders().get("X-Kony-Service-Message"));
        statusHeaderMap.put("X-Kony-RequestId", RequestUtils.getRequestId(request));
        String mfCode = dresponse.getHeaders().get("X-Kony-MFCode");
        // The code header is added only when non-blank, matching the header the error path sets.
        if (StringUtils.isNotBlank(mfCode)) {
            statusHeaderMap.put("X-Kony-MFCode", mfCode);
        }
        ResponseUtils.addResponseHeaders(request, response, statusHeaderMap);
    }

    private static void writeCustomMetrics(DataControllerRequest drequest) {
        KonyCustomMetrics customMetrics = (KonyCustomMetrics) drequest
                .getAttribute("customMetrics");
        try {
            // Only an explicitly attached custom-metrics object is merged; a failure to reach the
            // metrics service is logged and does not break the response.
            if (customMetrics != null) {
                drequest.getServicesManager().getKonyCustomMetrics()
                        .addCustomMetrics(customMetrics.getCustomMetrics());
            }
        } catch (AppRegistryException | MetricsException e) {
            LOGGER.error("Error while adding custom metrics to metrics bean", e);
        }
    }

    private static InputStream getStream(HttpServletRequest httpRequest) {
        InputStream inputStream = null;
        try {
            // The wrapper type supplies the body it holds; other requests give their raw container
            // stream.
            if (httpRequest instanceof KHttpServletRequestWrapper) {
                inputStream = ((KHttpServletRequestWrapper) httpRequest).getStreamData();
            } else {
                inputStream = httpRequest.getInputStream();
            }
        } catch (IOException e) {
            LOGGER.error("Unable to get the request stream", e);
        }
        // Null when reading the stream failed, and that null is what gets attached as the
        // pass-through entity.
        return inputStream;
    }

    public static String processHttpRequest(HttpServletRequest request, HttpServletResponse response)
            throws ControllerInitializationException {
        // Path parameters extracted by the front end are passed along as extra request parameters;
        // the map may be absent.
        Map<String, String> pathParams = (Map<String, String>) RequestUtils.getAttribute(request,
                "frontend_path_params");
        return processHttpRequest(request, response, pathParams);
    }

    @Override
    public DataControllerResponse processDataRequest(DataControllerRequest request) throws ControllerException {
        Sequence seq = prepareSequence(request);
        DataControllerResponse response = seq.execute(request);
        // Fills in chunked JSON left on the request when the sequence did not set it on the
        // response.
        processResponse(request, response);
        return response;
    }

    @Override
    public void processDataRequest(DataControllerRequest request, Context parentContext) {
        // A new child context wraps the caller's context, so the shared async handler can reach
        // the parent and its handler later.
        Context context = new Context();
        context.put("parentContext", parentContext);
        AsyncSequence seq;
        try {
            // Precondition: the resolved sequence must implement AsyncSequence, otherwise the cast
            // fails with ClassCastException, which is not caught here.
            seq = (AsyncSequence)prepareSequence(request);
        } catch (ControllerException exception) {
            // Setup failures are reported to the parent context's handler with an empty response
            // instead of being thrown, because this method returns nothing.
            DataControllerResponse response = new DataControllerResponseImpl();
            AsyncHandler handler = (AsyncHandler)parentContext.getHandler();
            handler.onError(request, response,exception, parentContext);
            return;
        }
        context.put("handler", CONTROLLER_ASYNC_HANDLER);
        seq.execute(request,context);
    }

    private void processResponse(DataControllerRequest request, DataControllerResponse response) {
        LOGGER.debug("Following are parameters of controller response");
        // Only fills the gap; a JSON body the sequence already set is never overwritten.
        if (response.getAttribute("chunkedresults_json") == null) {
            response.setAttribute("chunkedresults_json",
                    request.getAttribute("chunkedresults_json"));
        }
    }

    private Sequence prepareSequence(DataControllerRequest request)
            throws ControllerException {
        // Validation order decides the error: not initialized first, then a missing channel, then
        // a missing appID or serviceID, each with its own opstatus.
        if (!initialized) {
            throw new ControllerException(Opstatus.CONTROLLER_NOT_INITIALIZED);
        }
        String appID = request.getParameter("appID");
        String serviceID = request.getParameter("serviceID");
        String channel = request.getParameter("channel");
        if (channel == null) {
            throw new ControllerException(Opstatus.CONTROLLER_CHANNEL_MISSING);
        }
        if ((appID == null) || (serviceID == null)) {
            throw new ControllerException(Opstatus.CONTROLLER_MANDATORY_PARAMS_MISSING);
        }
        // Reuses an existing session (logging its attributes at debug level) and creates one only
        // when none exists.
        Session session = request.getSession(false);
        if (session == null) {
            session = request.getSession(true);
            LOGGER.debug("Creating a new session in process data request.");
        } else {
            logDebugSession(session);
        }
        // Marks the request before the sequence runs; serviceID is only checked for presence here
        // and is not used in choosing the sequence.
        request.setAttribute("callService", true);
        String sequenceName = getSequence(appID, channel);
        LOGGER.debug("Sequence choosen is {}",sequenceName);
        Sequence seq = getSequence(sequenceName);
        return seq;
    }

    @Override
    public synchronized Processor getProcessor(String name) throws ControllerException {
        // Cache hit returns the shared instance; the synchronized method makes sure each name is
        // created and initialized once.
        Processor pr = this.processors.get(name);
        if (pr != null) {
            return pr;
        }
        DataControllerConfig.ProcessorConfiguration pc = this.processorConfig.get(name);
        throwIfNull(pc, Opstatus.CONTROLLER_PROCESSOR_NOT_EXIST, name);
        // A null result from instantiation is reported as a loading failure for that processor
        // name.
        pr = (Processor) ReflectionUtils.newInstanceQuietly(classLoader, pc.getClass1());
        throwIfNull(pr, Opstatus.CONTROLLER_LOADING_PROCESSOR_FAILED, name);

        // Processors that implement Observer are registered with the database config subject
        // before initConfig runs.
        if (pr instanceof Observer) {
            DBConfigSubject.getInstance().registerObserver((Observer) pr);
        }
        LOGGER.debug("{} Processor is loaded.", name);
        // The Configuration is null when the processor has no config element, and initConfig
        // receives that null.
        Configuration cfg = getConfiguration(pc);
        pr.initConfig(name, cfg);
        LOGGER.debug("{} Processor is initialized.", name);
        // Cached only after initConfig returns, so a processor whose initialization throws is not
        // cached and is built again on the next call.
        this.processors.put(name, pr);
        return pr;
    }

    @Override
    public DataControllerConfig.ProcessorConfiguration getProcessorConfiguration(String name) throws ControllerException {
        DataControllerConfig.ProcessorConfiguration pc = this.processorConfig.get(name);
        // Unlike getProcessor, this returns the raw XML configuration without creating or caching
        // an instance.
        throwIfNull(pc, Opstatus.CONTROLLER_PROCESSOR_NOT_EXIST, name);
        return pc;
    }

    /**
     * Sequences are created lazily and cached by name until reloadConfig. Lookups are
     * synchronized with reloadConfig, so each name gets one cached instance.
     */
    @Override
    public synchronized Sequence getSequence(String name) throws ControllerException {
        Sequence seq = this.sequences.get(name);
        if (seq != null) {
            return seq;
        }

        // On a cache miss the sequence must exist in the parsed definition; unknown names fail
        // with sequence-not-exist.
        DataControllerConfig.SequenceConfiguration sc = this.sequenceConfig.get(name);
        throwIfNull(sc, Opstatus.CONTROLLER_SEQUENCE_NOT_EXIST, name);
        seq = (Sequence) ReflectionUtils.newInstanceQuietly(classLoader, sc.getClass1());
        throwIfNull(seq, Opstatus.CONTROLLER_LOADING_SEQUENCE_FAILED, name);
        LOGGER.debug("{} Sequence is loaded.", name);
        // The controller passes itself into the new sequence's initConfig together with its
        // configuration.
        seq.initConfig(sc, this);
        LOGGER.debug("{} Sequence is initialized.", name);
        this.sequences.put(name, seq);
        return seq;
    }

    private Configuration getConfiguration(DataControllerConfig.ProcessorConfiguration pc) {
        DataControllerConfig.ProcessorConfiguration.Config cfg = pc.getConfig();
        if (cfg != null) {
            DataControllerConfig.ProcessorConfiguration.Config.Attr[] attr = cfg.getAttrArray();
            // Attribute names are the keys, so a repeated name keeps the last value; a config
            // element with no attributes gives an empty Configuration, not null.
            Map<String, Attribute> attrs = new HashMap<>();
            for (int i = 0; (attr != null) && (i < attr.length); ++i) {
                attrs.put(attr[i].getName(), new Attribute(attr[i].getName(), attr[i].getType(), attr[i].getValue()));
            }
            Configuration config = new ConfigurationImpl(attrs);
            return config;
        }
        return null;
    }

    private static void logDebugSession(Session session) {
        // Returns early so the attribute map is not built and masked unless debug logging is on.
        if (!LOGGER.isDebugEnabled()) {
            return;
        }
        if (CacheUtils.isSesionDistributed()) {
            MaskUtils.logDebugWithMasking("Reusing the existing session.", "sessionid", session.getId());
        }
        try {
            StringBuilder buf = new StringBuilder();
            buf.append("Following are parameters of the session of controller request");
            for (Map.Entry<String, Object> entry : Enumerations.toMap(session.getAttributeNames(), session::getAttribute)
                    .entrySet()) {
                Object value = entry.getValue();
                // String values whose keys are on the mask list are masked before logging; other
                // types are appended as they are.
                if (value instanceof String && MaskUtils.getKeyList().contains(entry.getKey()))
                    value = MaskUtils.maskString((String) value);
                buf.append(" ").append(entry.getKey()).append(" = ").append(value);
            }
            LOGGER.debug(buf.toString());
        } catch (Exception ex) {
        	LOGGER.error("Error Caught.", ex);
        }
    }

    private static javax.servlet.http.Cookie toServletCookie(org.apache.http.cookie.Cookie apacheCookie) {
        if (apacheCookie == null) {
            return null;
        }

        javax.servlet.http.Cookie cookie = new javax.servlet.http.Cookie(apacheCookie.getName(), apacheCookie.getValue());
        setIfNotNull(apacheCookie.getDomain(), cookie::setDomain);
        setIfNotNull(apacheCookie.getPath(), cookie::setPath);
        setIfNotNull(apacheCookie.getComment(), cookie::setComment);
        // Secure flag and version are always copied, while domain, path and comment are set only
        // when present.
        cookie.setSecure(apacheCookie.isSecure());
        cookie.setVersion(apacheCookie.getVersion());

        Date expiryDate = apacheCookie.getExpiryDate();
        if (expiryDate != null) {
            // Converts the absolute expiry into a remaining lifetime in whole seconds, truncating:
            // an expiry 90,500 ms from now gives max age 90. An expiry already past gives a
            // negative value, which the servlet API treats as a cookie that ends with the browser
            // session.
            long maxAge = TimeUnit.MILLISECONDS.toSeconds(expiryDate.getTime() - System.currentTimeMillis());
            cookie.setMaxAge((int) maxAge);
        }
        return cookie;
    }

    private static void setIfNotNull(String value, Consumer<String> setter) {
        if (value != null) {
            setter.accept(value);
        }
    }

    /**
     * The missing name is passed as the message argument, so the error shows which processor or
     * sequence could not be found or loaded.
     */
    private static void throwIfNull(Object obj, Opstatus opstatus, String name) throws ControllerException {
        if (obj == null) {
            throw new ControllerException(opstatus, new Object[]{name});
        }
    }
}
