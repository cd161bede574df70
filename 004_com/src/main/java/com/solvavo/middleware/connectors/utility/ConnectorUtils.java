/*
 * Manages one shared, pooled Apache HttpClient that sends backend service calls, and copies each
 * result into the controller response and the session. initialize builds a socket-factory registry
 * from server certificates, a pooling connection manager and an idle-connection thread, then swaps
 * the static client in under a write lock. executeHttpMethod holds a read lock while the client
 * runs, so a reinitialization waits for calls already in progress. executeMethodAndRetrieveCookies
 * sets timeouts, credentials, proxy and events, then fills the response with body, encoding,
 * status, cookies, location and headers. initialize or reinitializeWith must run before
 * executeHttpMethod, because the static client stays null until then; shutdown closes it.
 */
package com.solvavo.middleware.connectors.utility;

import com.wellato.adapter.event.DataAdapterEvent;
import com.wellato.adapter.event.DataAdapterEventNotifier;
import com.wellato.adapter.event.DataAdapterEventType;
import com.wellato.middleware.common.Closer;
import com.wellato.middleware.dbcommons.entity.ServerCertificate;
import com.wellato.mobilefabric.temenos.Logger;
import com.wellato.mobilefabric.temenos.Tracer;
import com.solvavo.middleware.cache.CacheUtils;
import com.solvavo.middleware.common.DiagnosticContextHelper;
import com.solvavo.middleware.common.MWConstants;
import com.solvavo.middleware.common.ServerProperties;
import com.solvavo.middleware.config.ProxyServerProperties;
import com.solvavo.middleware.connectors.CustomNTLMSchemeFactory;
import com.solvavo.middleware.connectors.HttpProperties;
import com.solvavo.middleware.connectors.SSLProperties;
import com.solvavo.middleware.connectors.dataadapter.DataAdapterOperandCode;
import com.solvavo.middleware.connectors.io.IServiceInputHandler;
import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.controller.DataControllerResponse;
import com.solvavo.middleware.event.impl.HttpRequestEventImpl;
import com.solvavo.middleware.event.impl.HttpResponseEventImpl;
import com.solvavo.middleware.exceptions.ConnectorException;
import com.solvavo.middleware.registry.vo.Service;
import com.solvavo.middleware.session.Session;
import com.solvavo.middleware.utilities.CookieUtils;
import com.solvavo.middleware.utilities.EncodeUtils;
import com.solvavo.middleware.utilities.MapperUtility;
import com.solvavo.middleware.utilities.MaskUtils;
import com.solvavo.middleware.utilities.MiddlewareUtils;
import com.solvavo.middleware.utilities.TemplateUtils;
import com.temenos.tracer.TemnSpan;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.StampedLock;

import javax.net.ssl.SSLContext;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.NoHttpResponseException;
import org.apache.http.auth.AuthSchemeProvider;
import org.apache.http.auth.AuthenticationException;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CookieStore;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.client.config.AuthSchemes;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.DeflateDecompressingEntity;
import org.apache.http.client.entity.GzipDecompressingEntity;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.config.ConnectionConfig;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.DefaultHostnameVerifier;
import org.apache.http.conn.ssl.NoopHostnameVerifier;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.auth.NTLMSchemeFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.DefaultSchemePortResolver;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

public final class ConnectorUtils {

    private static final Logger LOGGER = Logger.getLogger(ConnectorUtils.class);

    /**
     * Config key for the timeout in milliseconds; the one value is used as both the connect
     * timeout and the socket read timeout.
     */
    public static final String SOCKET_TIMEOUT = "sockettimeout";
    public static final String SERVER_AUTH_HOST = "server.auth.host";
    public static final String SERVER_AUTH_NTLM_DOMAIN = "server.auth.ntlm.domain";
    public static final String SERVER_AUTH_MODE = "server.auth.mode";
    private static final String DOLLAR_SYMBOL = "$";
    private static final String LOCATION = "location";
    private static final String ALLOW_ALL_HOSTNAME_VERIFIER = "ALLOW_ALL_HOSTNAME_VERIFIER";
    private static final String STRICT_HOSTNAME_VERIFIER = "STRICT_HOSTNAME_VERIFIER";
    private static final String NT_JCIFS = "jcifs";
    private static final String NT_DOMAIN = "domain";
    private static final String NT_HOSTNAME = "hname";
    /**
     * USERID_SVC and P_SVC serve as config keys and also as request parameter and session
     * attribute names when credentials are resolved.
     */
    public static final String USERID_SVC = "userid";
    public static final String P_SVC = "pwd";
    private static final String AUTHENTICATION_MODE_NTLM = "ntlm";
    /**
     * Serves both as the config key and as the HttpContext attribute name that the retry handler
     * reads back.
     */
    private static final String RETRY_COUNT = "retrycount";
    /**
     * With the default of 0, only the single retry on NoHttpResponseException in the retry handler
     * can happen.
     */
    private static final int DEFAULT_RETRY_COUNT = 0;

    /**
     * Pooled connections idle longer than 15 s are cleaned up by IdleConnectionTimeoutThread, and
     * any connection is dropped 30 s after it opens.
     */
    private static final int IDLE_CONNECTION_TIMEOUT_IN_MILLIS = 15000;
    private static final int CONNECTION_TIME_TO_LIVE_IN_MILLIS = 30000;

    /**
     * Built by initializeRegistry and read by getConnectionManager, so it must be set before any
     * connection manager is created.
     */
    private static Registry<ConnectionSocketFactory> registry;
    /**
     * Null until initialize runs; replaced only inside the write lock in initialize.
     */
    private static CloseableHttpClient httpClient;

    /**
     * Many backend calls hold read stamps at the same time; initialize takes the write stamp, so
     * the client is swapped only when no call is using it.
     */
    private static final StampedLock STAMPED_LOCK = new StampedLock();

    private ConnectorUtils(){}

    /**
     * Initializes with an empty certificate list, so the SSL context comes from
     * DefaultSSLContextFactory without any uploaded certificates.
     */
    public static synchronized void initialize() {
        initialize(Arrays.asList(new ServerCertificate[0]));
    }

    /**
     * Builds a new HttpClient on a fresh connection manager.
     *
     * @return httpClient
     */
    public static CloseableHttpClient getSingleHttpClient() {
        // Each call creates its own pool from the current registry, without the configured
        // connection limits, TTL, default redirect config or route planner that the shared client
        // gets.
        return getHttpClientBuilder(getConnectionManager()).build();
    }

    /**
     * Execute the given HttpMethod instance.
     *
     */
    public static void executeHttpMethod(HttpRequestBase uriRequest,
            Map<String, Object> configMap, DataControllerRequest request, DataControllerResponse response,
            String requestEncoding, DataAdapterEventNotifier notifier) throws Exception {
        final Optional<TemnSpan> span = Tracer.createSpan(ConnectorUtils.class, "executeHttpMethod");
        // Sets the User-Agent through the legacy request parameters, using either the fixed
        // default or the caller's own header (see getUserAgent).
        uriRequest.getParams().setParameter("http.useragent", getUserAgent(request));

        final Session session = request.getSession();
        final List<Cookie> includeCookies = new ArrayList<>();
        // Optional comma-separated list of incoming cookie names to forward to the backend.
        String includeCookieConfigName = (String) (configMap.get("includecookies"));

        if(StringUtils.isNotBlank(includeCookieConfigName)) {
        	// The split tolerates spaces around commas, so "a , b" gives ["a", "b"].
        	List<String> includeCookieNames = Arrays.asList(includeCookieConfigName.split("\\s*,\\s*"));
    		LOGGER.D().debugLog(Logger.T, "Include Cookies Names :: {}", includeCookieNames);
        	Map<String, Cookie> apacheCookiesMap = request.getCookies();
			if (apacheCookiesMap != null) {
				// Only incoming cookies whose names are listed are cloned for the target request
				// and added to the session's EIS cookies, which CookieUtils.toStore then turns
				// into the cookie store sent with the call.
				apacheCookiesMap.entrySet().stream().filter(e -> includeCookieNames.contains(e.getKey()))
						.forEach(e -> includeCookies.add(CookieUtils.cloneCookie(e.getValue(), uriRequest)));
				session.addEISCookies(includeCookies);
			}
		}

        // The read stamp keeps initialize from swapping httpClient while this call uses it; the
        // finally block releases the stamp even when execution throws.
        long stamp = STAMPED_LOCK.readLock();
        HttpResponse httpResponse = null;
        try {
            httpResponse = executeMethodAndRetrieveCookies(httpClient, uriRequest, response,
                    configMap, CookieUtils.toStore(session), requestEncoding, request, notifier);
        } finally {
            STAMPED_LOCK.unlockRead(stamp);
        }

        // Copies userid, pwd and domain request parameters into the session, so later calls can
        // resolve them from the session when the request lacks them.
        setSessionForNTLM(request);
        // Cookies set by the backend are stored back in the session for the next call.
        session.addEISCookies(response.getCookies());
        request.setAttribute("responseEncoding", response.getCharsetEncoding());

        // Passes a header lookup on the backend response to DiagnosticContextHelper for logging
        // context.
        populateMdcWithSpecialHeaders(httpResponse);
        Tracer.stopSpan(span);
    }

    /**
     * This method use for execute Request with given HttpClient instance
     *
     */
    public static HttpResponse executeMethodAndRetrieveCookies(CloseableHttpClient defaultHttpClient, HttpRequestBase uriRequest, DataControllerResponse response,
            Map<String, Object> configMap, CookieStore cookieStore, String requestEncoding, DataControllerRequest request,
            DataAdapterEventNotifier notifier) throws IOException {

        // Happens when initialize has not run or left no client.
        if (defaultHttpClient == null) {
            throw new IOException("Error:: HTTP client is not initialized, please check SSL certificate correctly installed.");
        }
        final Optional<TemnSpan> span = Tracer.createSpan(ConnectorUtils.class, "executeMethodAndRetrieveCookies");

        // A null encoding is replaced by the default from EncodeUtils, and that value becomes the
        // request content charset.
        requestEncoding = EncodeUtils.getEncodingOrDefault(requestEncoding); // check and initialize it to default if it is null;
        LOGGER.D().debugLog(Logger.T, "Using {} to encode the request.", requestEncoding);
        uriRequest.getParams().setParameter("http.protocol.content-charset", requestEncoding);
        final String connTimeoutConfig = (String) configMap.get(ConnectorUtils.SOCKET_TIMEOUT);
        // Integer.valueOf throws NumberFormatException for non-numeric text; "30000" gives 30 s
        // for both the connect and the read timeout, and a blank value falls back to
        // MWConstants.DEFAULT_TIMEOUT_VALUE.
        final int connectionTimeout = StringUtils.isNotBlank(connTimeoutConfig)
                ? Integer.valueOf(connTimeoutConfig) : MWConstants.DEFAULT_TIMEOUT_VALUE;

        // Copies an existing request config, so a redirect setting from disableEnableRedirect
        // survives the timeout and cookie-spec changes.
        final RequestConfig.Builder requestConfigBuilder = uriRequest.getConfig() != null ? RequestConfig.copy(uriRequest.getConfig())
                : RequestConfig.custom();
        final RequestConfig requestConfig = requestConfigBuilder.setCookieSpec(ServerProperties.BACKEND_COOKIE_SPEC.getFromConfig())
                .setConnectTimeout(connectionTimeout)
                .setSocketTimeout(connectionTimeout)
                .build();
        uriRequest.setConfig(requestConfig);

        // A fresh context per call keeps this call's cookie store, retry count and credentials
        // apart from other concurrent calls.
        final HttpContext context = new BasicHttpContext();
        context.setAttribute(HttpClientContext.COOKIE_STORE, cookieStore);
        context.setAttribute(RETRY_COUNT, getRetryCount(configMap));

        // Each value is resolved as request parameter, then session attribute, then config; host
        // and domain use different request keys ("hname", "domain") from their config keys.
        String authUser = getFromRequestOrSessionOrConfig(USERID_SVC, USERID_SVC, request, configMap);
        String authPwd = getFromRequestOrSessionOrConfig(P_SVC, P_SVC, request, configMap);
        String ntlmHost = getFromRequestOrSessionOrConfig(SERVER_AUTH_HOST, NT_HOSTNAME, request, configMap);
        String ntlmDomain = getFromRequestOrSessionOrConfig(SERVER_AUTH_NTLM_DOMAIN, NT_DOMAIN, request, configMap);
        //Authentication Block.
        final boolean isNtlm = AUTHENTICATION_MODE_NTLM.equalsIgnoreCase(String.valueOf(configMap.get(SERVER_AUTH_MODE)));
        LOGGER.D().debugLog(Logger.T, "isNtlm Authentication Mode {}", isNtlm);

        if (isNtlm) {
            LOGGER.D().debugLog(Logger.T, "NTLM Auth block is executing.");
            // NTLM credentials go into the context, and the client answers the server's NTLM
            // challenge with the scheme registered in getHttpClientBuilder.
            CredentialsProvider credentialsProvider = new CustomCredentialsProvider(authUser, authPwd, ntlmHost, ntlmDomain);
            context.setAttribute(HttpClientContext.CREDS_PROVIDER, credentialsProvider);
        } else if (StringUtils.isNotEmpty(authUser) && StringUtils.isNotEmpty(authPwd)) {
            Credentials defaultcreds = new UsernamePasswordCredentials(authUser, authPwd);
            try {
                // Adds the Basic Authorization header before sending, rather than waiting for a
                // 401 challenge.
                uriRequest.addHeader(new BasicScheme().authenticate(defaultcreds, uriRequest, context));
            } catch (AuthenticationException e) {
                // On failure the span is stopped and the error logged, and the request is still
                // sent without the header.
                Tracer.stopSpan(span);
                LOGGER.E().errorLog(Logger.T, "Unable to add authentication creds", e);
            }
        }
        String ignoreHttpProxyStr = String.valueOf(configMap.get("ignorehttpproxy"));
        boolean isProxyServerEnabled = (boolean) ProxyServerProperties.KONY_SERVER_FORCE_ENABLE_PROXY.getFromConfig();
        // The proxy is skipped only when the config asks for it and the server-wide force-proxy
        // setting is off; ignorehttpproxy=true with force enabled still uses the proxy.
        final boolean ignoreHttpProxy = Boolean.parseBoolean(ignoreHttpProxyStr) && !isProxyServerEnabled;
        LOGGER.D().debugLog(Logger.T, "ignorehttpproxy flag {}", ignoreHttpProxy);
        ProxyUtil.initProxy(uriRequest, context, ignoreHttpProxy);

        final String servID = MiddlewareUtils.getEventObserverID(request);

        // Listeners get the outgoing request before it is executed; with no notifier, no events
        // are raised.
        if(notifier != null){
            DataAdapterEvent requestEvent = new DataAdapterEvent(DataAdapterEventType.BackendRequest, servID);
            requestEvent.addEventDetails("Request", new HttpRequestEventImpl(uriRequest));
            notifier.notify(requestEvent);
        }

        // Runs with this call's context, so retries through the retry handler see the RETRY_COUNT
        // attribute set above.
        final HttpResponse httpResponse = defaultHttpClient.execute(uriRequest, context);
        if (httpResponse != null) {
            final HttpEntity responseEntity = httpResponse.getEntity();
            String responseEncoding = null;
            // ContentType.get returns null when there is no Content-Type, hence the layered null
            // checks before reading the charset.
            if (responseEntity != null && ContentType.get(responseEntity) != null && ContentType.get(responseEntity).getCharset() != null) {
                responseEncoding = ContentType.get(responseEntity).getCharset().name();
            }
            // Without a charset on the response, the config's responseEncoding or the EncodeUtils
            // default is used; for example, "text/html" without a charset falls back to config.
            responseEncoding = (responseEncoding != null) ? responseEncoding : EncodeUtils.getEncodingOrDefault(configMap.get("responseEncoding"));
            LOGGER.D().debugLog(Logger.T, "Charset Encoding from response: {}. Using encoding: {}", responseEncoding, responseEncoding);

            final int statusCode = httpResponse.getStatusLine().getStatusCode();
            // In pass-through mode the body is not read into a string and no response event is
            // raised; the entity is buffered and left for the caller under "chunkedresults_json".
            final boolean isResPassThru = Boolean.parseBoolean(configMap.getOrDefault("isResPassThru", "false").toString());
            if (!isResPassThru) {
                // EntityUtils.toString reads the whole entity, which also lets the pooled
                // connection be reused; a missing entity gives an empty body.
                final String responseString = responseEntity == null ? "" : EntityUtils.toString(responseEntity, responseEncoding);
                response.setResponse(responseString);
                if(notifier != null){
                    DataAdapterEvent responseEvent = new DataAdapterEvent(DataAdapterEventType.BackendResponse, servID);
                    responseEvent.addEventDetails("Response", new HttpResponseEventImpl(httpResponse, responseString));
                    notifier.notify(responseEvent);
                }
            } else {
                response.setAttribute("chunkedresults_json", responseEntity == null ? null : new BufferedHttpEntity(responseEntity));
            }
            response.setCharsetEncoding(responseEncoding);
            response.setStatusCode(statusCode);
        }
        // The cookie store is the session-derived one passed in, so this list holds both forwarded
        // and backend-set cookies.
        final List<Cookie> cookies = retrieveCookies(context);
        if(LOGGER.D().isDebugEnabled()){
            cookies.forEach(cookie -> LOGGER.D().debugLog(Logger.T, "Cookie from response: {}", cookie.getName()));
        }
        response.setCookies(cookies);
        final Header header = httpResponse.getFirstHeader(LOCATION);
        // An absent Location header gives an empty string, not null.
        final String location = header != null ? header.getValue() : "";
        response.setLocation(location);
        // Headers with the same name collapse to one entry, and the last value read wins.
        final Map<String, String> mapHeaders = retriveHttpResponseHeaderMap(httpResponse);
        response.setHeaders(mapHeaders);
        Tracer.stopSpan(span);
        return httpResponse;
    }

    /**
     * Replaces $-placeholders in the URL with input values, using the configured responseEncoding
     * (or the default) to encode them.
     */
    public static String buildEndPointURL(String endpointUrlStr, Map<String, Object> inputMap, Map<String, Object> configMap) {

        LOGGER.D().debugLog(Logger.T, "Endpoint URL before replacing dollar params : {}", endpointUrlStr);

        if (StringUtils.isNotBlank(endpointUrlStr)) {
            String requestEncoding = EncodeUtils.getEncodingOrDefault(configMap.get("responseEncoding"));
            try {

                // Substitution runs only when the URL contains "$" and there is at least one
                // input; otherwise the URL is returned as given.
                if (endpointUrlStr.indexOf(DOLLAR_SYMBOL) != -1 && inputMap != null
                        && inputMap.size() > 0) {
                    endpointUrlStr = TemplateUtils.substituteEndpointUrl(requestEncoding, endpointUrlStr,
                            inputMap);
                }
            } catch (ConnectorException c) {
                // On a substitution error the message goes to MaskUtils.maskTrace and the URL is
                // returned unsubstituted.
                MaskUtils.maskTrace(c.getMessage(), c);
            }
        }

        LOGGER.D().debugLog(Logger.T, "Final Endpoint URL: {}", endpointUrlStr);

        return endpointUrlStr;

    }

    /**
     * Get the resolved Inputs for the Service
     *
     */
    public static Map<String, Object> getInputParam(IServiceInputHandler inputHandler, Service service,
                                                    DataControllerRequest request, Map<String, Object> config) throws ConnectorException {
        Map<String, Object> inputParams = new HashMap<>();
        // With a distributed session, the request's cacheid attribute is passed on as an input,
        // even when it is null.
        if (CacheUtils.isSesionDistributed()) {
            LOGGER.D().debugLog(Logger.T, "Session is distributed");
            String cacheId = (String) request.getAttribute("cacheid");
            LOGGER.D().debugLog(Logger.T, "Cacheid provided form middleware to scraper as a input param {}", cacheId);
            inputParams.put("cacheid", cacheId);
        }
        // The input handler's map is merged unless the service input uses a mapper; binary
        // operands and the microservice opcode always get it.
        if (!MapperUtility.isMapperInServiceInput(service) || MapperUtility.isBinaryOperand(config)
                || DataAdapterOperandCode.microservice.nameEquals((String) config.get("opcode"))) {
            inputParams.putAll(inputHandler.getInputMap(request, config, service, null));
        }
        return inputParams;
    }

    /**
     * Enables redirects on the request unless "mr" is given.
     *
     */

    public static void disableEnableRedirect(HttpRequestBase uriRequest, String checkHandleRedirect) {
        // Only "mr" (any case) turns redirects off; null or any other value turns them on.
        boolean handleRedirect = (!("mr".equalsIgnoreCase(checkHandleRedirect)));
        // Builds a brand-new RequestConfig, replacing any config already on the request;
        // executeMethodAndRetrieveCookies later copies this one and adds timeouts.
        RequestConfig requestConfig = RequestConfig.custom()
                                                   .setRedirectsEnabled(handleRedirect).build();
        uriRequest.setConfig(requestConfig);
    }

    public static String updateQueryString(String urlString, DataControllerRequest request,
            Map<String, Object> configMap) {
        LOGGER.D().debugLog(Logger.T, "Inside updateQueryString()");
        try {

            // Query strings are copied only in request pass-through mode.
            boolean isReqPassThru = Boolean.parseBoolean(configMap.getOrDefault("isReqPassThru", "false").toString());
            if (!isReqPassThru) {
                return urlString;
            }

            //checking is query already present in the url
            URI endPointURI = new URI(urlString);

            if (!StringUtils.isBlank(endPointURI.getQuery())) {
                return urlString;
            }

            // add query string
            return (StringUtils.isNotBlank(request.getQueryString()))
                    ? urlString.concat("?").concat(request.getQueryString()) : urlString;

        } catch (URISyntaxException e) {
            // A URL that cannot be parsed is returned unchanged after logging.
            LOGGER.E().errorLog(Logger.T, "Exception while updating the query string", e);
            return urlString;
        }
    }

    /**
     * Rebuilds the registry, pool, idle thread and client with the uploaded certificates;
     * in-flight calls finish on the old client first because of the write lock.
     */
    public static void reinitializeWith(List<ServerCertificate> dynamicCerts) {
        LOGGER.D().debugLog(Logger.T, "Reinitalizing the HttpClient with the uploaded certs." );
        initialize(dynamicCerts);
        LOGGER.D().debugLog(Logger.T, "HttpClient reinitialized with the uploaded certs." );
    }

    public static boolean isBlankOrRequestSource(String source) {
        // True for null, empty or whitespace sources and for the literal "request".
        return StringUtils.isBlank(source) || "request".equals(source);
    }

    /**
     * Shutdown the client connection manager to ensure immediate deallocation
     * of all system resources
     *
     */
    public static void shutdown() {
        // Closes the shared client quietly, then stops the idle-connection thread if one exists.
        Closer.closeQuietly(httpClient);
        IdleConnectionTimeoutThread timeoutThread = IdleConnectionTimeoutThread.getInstance();
        if(timeoutThread != null){
            timeoutThread.shutdown();
        }
    }

    public static CloseableHttpClient getHttpClient(){
        return httpClient;
    }

    /**
     * Synchronized with initializeRegistry, so concurrent (re)initializations run one at a time.
     */
    private static synchronized void initialize(List<ServerCertificate> serverCertificates) {
        initializeRegistry(serverCertificates);
        PoolingHttpClientConnectionManager connectionManager = getConnectionManager();
        /* Connection limits come from the configuration */
        connectionManager.setDefaultMaxPerRoute((Integer) HttpProperties.MAX_CONNECTIONS_PER_HOST.getFromConfig());
        connectionManager.setMaxTotal((Integer) HttpProperties.MAX_CONNECTIONS_TOTAL.getFromConfig());

        /*Set idle connection timeout as 15 sec. Clean up idle connection timeout*/
        IdleConnectionTimeoutThread.terminateInstanceIfExists();
        final IdleConnectionTimeoutThread idleConnectionTimeoutThread = IdleConnectionTimeoutThread
                .getInstance(connectionManager, IDLE_CONNECTION_TIMEOUT_IN_MILLIS);
        // Starts the thread only if this instance has not run yet, since a Thread cannot be
        // started twice.
        if (!idleConnectionTimeoutThread.isAlive() && !idleConnectionTimeoutThread.isExecuted()) {
            idleConnectionTimeoutThread.start();
        }

        /*Enable redirects by default*/
        RequestConfig requestConfig = RequestConfig.custom().setRedirectsEnabled(true).build();
        // Waits for every read stamp held by executeHttpMethod, then publishes the new client.
        long stamp = STAMPED_LOCK.writeLock();
        try {
            httpClient = getHttpClientBuilder(connectionManager)
                    //Set the TTL to 30 sec
                    .setConnectionTimeToLive(CONNECTION_TIME_TO_LIVE_IN_MILLIS, TimeUnit.MILLISECONDS)
                    .setDefaultRequestConfig(requestConfig)
                    .setRoutePlanner(new KonyAliasVerifyRoutePlanner(DefaultSchemePortResolver.INSTANCE))
                    .build();
        } finally {
            STAMPED_LOCK.unlockWrite(stamp);
        }
    }

    private static List<Cookie> retrieveCookies(HttpContext context) {
        // Returns null when the context has no cookie store; cookie values are logged masked, and
        // only in debug mode.
        CookieStore cookieStore = (CookieStore) context.getAttribute(HttpClientContext.COOKIE_STORE);
        List<Cookie> cookies = (cookieStore != null) ? cookieStore.getCookies() : null;
        if(cookies != null && LOGGER.D().isDebugEnabled()){
            cookies.forEach(cookie -> MaskUtils.logDebugWithMasking("Cookies returned from response", "cookies", cookie.getValue()));
        }
        return cookies;
    }

    private static String getUserAgent(DataControllerRequest request) {
        // Fixed browser-like user-agent sent when the caller's own header is not forwarded.
        String ua = "Mozilla/5.0 (Windows; U; Windows NT 5.1; en-US; rv:1.9.1.7) "
                + "Gecko/20091221 Firefox/3.5.7 (.NET CLR 3.5.30729)";
        boolean sendDefaultUserAgent = (boolean) HttpProperties.SEND_DEFAULT_USER_AGENT.getFromConfig();
        // The caller's User-Agent is forwarded only when sending the default is switched off and a
        // servlet request with that header exists.
        if (!sendDefaultUserAgent && request.getOriginalRequest() != null) {
            HttpServletRequest req = (HttpServletRequest) request.getOriginalRequest();
            if (req != null && req.getHeader("user-agent") != null) {
                ua = req.getHeader("user-agent");
            }
        }

        LOGGER.D().debugLog(Logger.T, "User Agent that will sent by server is :{}", ua);
        return ua;
    }

    private static void populateMdcWithSpecialHeaders(HttpResponse response) {
        DiagnosticContextHelper.logResponseParams(response::getFirstHeader);
    }

    private static void setSessionForNTLM(DataControllerRequest request) {
        // Only non-blank parameters are copied, so a blank parameter leaves an existing session
        // value untouched.
        getFromRequestAndSetInSession(request, USERID_SVC);
        getFromRequestAndSetInSession(request, P_SVC);
        getFromRequestAndSetInSession(request, NT_DOMAIN);
    }

    private static void getFromRequestAndSetInSession(DataControllerRequest request, String key) {
        if (StringUtils.isNotBlank(request.getParameter(key))) {
            request.getSession().setAttribute(key, request.getParameter(key));
        }
    }

    private static Map<String, String> retriveHttpResponseHeaderMap(HttpResponse httpResponse) {
        // Returns null when there is no response, rather than an empty map.
        Map<String, String> mapHeaders = null;
        if (httpResponse != null) {
            mapHeaders = new HashMap<>();
            for (Header header : httpResponse.getAllHeaders()) {
                mapHeaders.put(header.getName(), header.getValue());
            }
        }
        return mapHeaders;
    }

    private static DefaultHttpRequestRetryHandler getRetryHandler(PoolingHttpClientConnectionManager connectionManager) {
        return new DefaultHttpRequestRetryHandler() {
            @Override
            public boolean retryRequest(IOException exception, int executionCount, HttpContext context) {
                boolean retryOnNoHttpResponse = false;
                Integer retryCount = (Integer) context.getAttribute(RETRY_COUNT);

                // No count in the context, or the count used up, allows only the one retry for a
                // first-attempt NoHttpResponseException.
                if (retryCount == null || executionCount > retryCount) {
                    if (executionCount == 1 && exception instanceof NoHttpResponseException) {
                        retryOnNoHttpResponse = true;
                    } else {
                        return false;
                    }
                }
                if (exception instanceof NoHttpResponseException || retryOnNoHttpResponse) {
                    LOGGER.E().errorLog(Logger.T, "Retrying on NoHttpResponseException from retry handler with current retry number: {}", executionCount);
                    // Stale pooled connections often cause NoHttpResponseException, so expired
                    // ones are closed before retrying.
                    connectionManager.closeExpiredConnections();
                    return true;
                }
                // Read timeouts are retried while attempts remain, even though the default handler
                // would refuse them.
                if (exception instanceof SocketTimeoutException) {
                    return true;
                }
                // Other IOExceptions follow DefaultHttpRequestRetryHandler, which has its own
                // attempt limit and non-retriable exception types.
                return super.retryRequest(exception, executionCount, context);
            }
        };
    }

    private static HttpClientBuilder getHttpClientBuilder(PoolingHttpClientConnectionManager connectionManager) {
        // The system property ntlm.engine set to "jcifs" (any case) selects
        // CustomNTLMSchemeFactory; any other value uses the stock NTLMSchemeFactory.
        String ntlmScheme = System.getProperty("ntlm.engine", "");
        final AuthSchemeProvider schemeFactory = NT_JCIFS.equalsIgnoreCase(ntlmScheme) ? new CustomNTLMSchemeFactory() : new NTLMSchemeFactory();
        // Only NTLM is registered for challenge-based auth; Basic is added ahead of time as a
        // header in executeMethodAndRetrieveCookies.
        final Registry<AuthSchemeProvider> authSchemeRegistry = RegistryBuilder.<AuthSchemeProvider>create().register(AuthSchemes.NTLM, schemeFactory)
                .build();
        final HttpClientBuilder clientBuilder = HttpClients.custom();
        // When gzip is enabled, one interceptor object is added first on both sides: it asks for
        // gzip and unpacks gzip or deflate bodies.
        boolean gzipEnabled = (boolean) HttpProperties.ENABLE_GZIP_COMPRESSION.getFromConfig();
        if (gzipEnabled) {
            GzipCompressionInterceptor interceptor = new GzipCompressionInterceptor();
            clientBuilder.addInterceptorFirst((HttpRequestInterceptor) interceptor);
            clientBuilder.addInterceptorFirst((HttpResponseInterceptor) interceptor);
        }
        final HttpRequestRetryHandler retryHandler = getRetryHandler(connectionManager);
        return clientBuilder.setConnectionManager(connectionManager)
                .setDefaultAuthSchemeRegistry(authSchemeRegistry)
                .setRetryHandler(retryHandler)
                .setConnectionManagerShared(true);
    }
    private static synchronized void initializeRegistry(List<ServerCertificate> serverCertificates){
        SSLConnectionSocketFactory sslFactory = null;
        // DefaultSSLContextFactory is set up before the SSL context is built from the
        // certificates.
        DefaultSSLContextFactory.initializeConnectionFactory();
        final SSLContext context = DefaultSSLContextFactory.getSSLContext(serverCertificates);
        if (context != null) {
            final String sslSocketVerifier = SSLProperties.HOSTNAME_VERIFIER.getFromConfig();
            // "ALLOW_ALL_HOSTNAME_VERIFIER" (any case) turns host-name checks off; every other
            // value, including none, uses DefaultHostnameVerifier.
            if (ALLOW_ALL_HOSTNAME_VERIFIER.equalsIgnoreCase(sslSocketVerifier)) {
                sslFactory = new SSLConnectionSocketFactory(context, NoopHostnameVerifier.INSTANCE);
            } else if (STRICT_HOSTNAME_VERIFIER.equalsIgnoreCase(sslSocketVerifier)) {
                sslFactory = new SSLConnectionSocketFactory(context, new DefaultHostnameVerifier());
            } else {
                sslFactory = new SSLConnectionSocketFactory(context, new DefaultHostnameVerifier());
            }
            LOGGER.D().debugLog(Logger.T, "{} configured as ssl factory host name verifier.", sslSocketVerifier);
        } else {
            // Without a custom context, the library's default SSL socket factory is used.
            sslFactory = SSLConnectionSocketFactory.getSocketFactory();
        }

        // Plain sockets serve "http" and the chosen SSL factory serves "https"; other schemes have
        // no socket factory.
        registry = RegistryBuilder.<ConnectionSocketFactory>create().register("http", PlainConnectionSocketFactory.getSocketFactory())
                    .register("https", sslFactory).build();
    }

    private static PoolingHttpClientConnectionManager getConnectionManager() {
        // Connections use UTF-8 as their default charset.
        final ConnectionConfig connectionConfig = ConnectionConfig.custom().setCharset(StandardCharsets.UTF_8).build();
        PoolingHttpClientConnectionManager connectionManager = new PoolingHttpClientConnectionManager(registry);
        connectionManager.setDefaultConnectionConfig(connectionConfig);
        return connectionManager;
    }

    private static String getFromRequestOrSessionOrConfig(String configKey, String requestKey,
            DataControllerRequest request, Map<String, Object> configMap) {
        // Request parameters win over session attributes, which win over config; with a null
        // request only the config is read, and an empty parameter still counts as present.
        if (request != null) {
            if(request.getParameter(requestKey) != null){
                return request.getParameter(requestKey);
            }
            Session session = request.getSession();
            if(session != null && session.getAttribute(requestKey) != null){
                return (String) session.getAttribute(requestKey);
            }
        }
        return (String) configMap.get(configKey);
    }

    /**
     * The value is trimmed before parsing, so " 3 " gives 3; non-numeric text logs a warning and
     * keeps the default 0.
     */
    private static int getRetryCount(Map<String, Object> configMap){
        int retryCount = DEFAULT_RETRY_COUNT;
        String retryCountConfig = (String) configMap.get(RETRY_COUNT);
        if(StringUtils.isNotBlank(retryCountConfig)){
            try {
                retryCount = Integer.parseInt(retryCountConfig.trim());
            } catch (NumberFormatException e) {
                LOGGER.W().warnLog(Logger.T, "Invalid value found for retrycount {}. Using default.", retryCountConfig);
                LOGGER.W().warnLog(Logger.T, "{}", e);
            }
        }
        return retryCount;
    }

    /**
     * Asks for gzip responses and unpacks gzip or deflate response bodies.
     */
    private static class GzipCompressionInterceptor implements
            HttpRequestInterceptor, HttpResponseInterceptor {
        /**
         * Asks for gzip unless the request already sets Accept-Encoding.
         */
        public void process(final HttpRequest request, final HttpContext context)
                throws HttpException, IOException {
            if (!request.containsHeader("Accept-Encoding")) {
                request.addHeader("Accept-Encoding", "gzip");
            }
        }

        /**
         * The first gzip or deflate element in Content-Encoding wraps the entity in a
         * decompressing one; other encodings leave the body as it came.
         */
        public void process(final HttpResponse response, final HttpContext context)
                throws HttpException, IOException {

            HttpEntity entity = response.getEntity();
            if (entity != null) {
                Header ceheader = entity.getContentEncoding();
                if (ceheader != null) {
                    HeaderElement[] codecs = ceheader.getElements();
                    for (int i = 0; i < codecs.length; i++) {
                        if (codecs[i].getName().equalsIgnoreCase("gzip")) {
                            response.setEntity(new GzipDecompressingEntity(response
                                    .getEntity()));
                            return;
                        } else if (codecs[i].getName().equalsIgnoreCase("deflate")) {
                            response.setEntity(new DeflateDecompressingEntity(response
                                    .getEntity()));
                            return;
                        }
                    }
                }
            }

        }
    }
}
