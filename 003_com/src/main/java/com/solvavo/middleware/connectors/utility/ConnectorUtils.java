/*
 * Sends outgoing HTTP calls to backend services through one shared Apache HttpClient and copies
 * each backend reply into the controller response. initialize builds a socket-factory registry
 * from the server certificates, then a pooled connection manager, then the shared client, and
 * reinitializeWith repeats this when certificates change. executeHttpMethod reads that client
 * under a stamped read lock while initialize swaps it under the write lock, so a rebuild waits for
 * calls running through that path. Per call, cookies, credentials, timeouts, proxy choice and
 * retry count come from the service config map, the request and the session, and the reply's body,
 * cookies, headers and status flow back into the response and session.
 */
package com.solvavo.middleware.connectors.utility;

import com.wellato.adapter.event.DataAdapterEvent;
import com.wellato.adapter.event.DataAdapterEventNotifier;
import com.wellato.adapter.event.DataAdapterEventType;
import com.wellato.middleware.common.Closer;
import com.wellato.middleware.dbcommons.entity.ServerCertificate;
import com.solvavo.middleware.cache.CacheUtils;
import com.solvavo.middleware.common.DiagnosticContextHelper;
import com.solvavo.middleware.common.ServerProperties;
import com.solvavo.middleware.config.ProxyServerProperties;
import com.solvavo.middleware.connectors.HttpProperties;
import com.solvavo.middleware.connectors.SSLProperties;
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
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.StampedLock;

import javax.net.ssl.SSLContext;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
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
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HTTP;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class ConnectorUtils {

    private static final Logger LOGGER = LogManager.getLogger(ConnectorUtils.class);

    /**
     * Config key for a single value in milliseconds that is used as both the connect timeout and
     * the socket timeout.
     */
    public static final String SOCKET_TIMEOUT = "sockettimeout";

    /**
     * Config key for the NTLM host; on the request and in the session the same value is looked up
     * under "hname" instead.
     */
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
     * Used as one key for the request parameter, the session attribute and the config entry that
     * hold the backend user id; P_SVC does the same for the password.
     */
    public static final String USERID_SVC = "userid";

    public static final String P_SVC = "pwd";

    private static final String AUTHENTICATION_MODE_NTLM = "ntlm";

    /**
     * Used both as the service config key and as the HttpContext attribute name, which is how the
     * retry handler learns the per-call retry limit.
     */
    private static final String RETRY_COUNT = "retrycount";

    /**
     * With 0 the retry handler retries only a NoHttpResponseException on the first attempt, and
     * only once.
     */
    private static final int DEFAULT_RETRY_COUNT = 0;

    /**
     * Idle connections in the pool are checked against this limit by the background timeout
     * thread.
     */
    private static final int IDLE_CONNECTION_TIMEOUT_IN_MILLIS = 15000;

    /**
     * Pooled connections older than this are not reused by the shared client, even while still
     * open.
     */
    private static final int CONNECTION_TIME_TO_LIVE_IN_MILLIS = 30000;

    /**
     * Socket factories for "http" and "https"; every connection manager is built from the last
     * registry that initializeRegistry produced, so it must be built first.
     */
    private static Registry<ConnectionSocketFactory> registry;

    /**
     * Shared client used by executeHttpMethod; replaced as a whole on each initialize and read
     * under STAMPED_LOCK.
     */
    private static CloseableHttpClient httpClient;

    /**
     * Read-locked around each executeHttpMethod call and write-locked while initialize assigns a
     * new httpClient, so the swap does not happen while those calls are executing.
     */
    private static final StampedLock STAMPED_LOCK = new StampedLock();

    /**
     * Builds the client with an empty certificate list; synchronized like the private overload so
     * two initializations cannot interleave.
     */
    public static synchronized void initialize() {
        initialize(Arrays.asList());
    }

    /**
     * Each call makes a new client over a new pool, without the shared pool limits, route planner
     * or connection time-to-live set in initialize; the pool uses whatever registry was built
     * last.
     */
    public static CloseableHttpClient getSingleHttpClient() {
        return getHttpClientBuilder(getConnectionManager()).build();
    }

    /**
     * Full path for one backend call: sets the User-Agent, adds chosen incoming cookies to the
     * session, runs the request with the shared client, then saves NTLM inputs and the returned
     * cookies in the session.
     */
    public static void executeHttpMethod(HttpRequestBase uriRequest, Map<String, Object> configMap,
            DataControllerRequest request, DataControllerResponse response, String requestEncoding,
            DataAdapterEventNotifier notifier) throws Exception {
        uriRequest.getParams().setParameter(CoreProtocolPNames.USER_AGENT, getUserAgent(request));
        Session session = request.getSession();

        List<Cookie> includeCookies = new ArrayList<>();
        // Comma-separated cookie names; the split pattern also drops spaces around commas, so "a ,
        // b" gives the names "a" and "b".
        String includeCookieConfigName = (String) configMap.get("includecookies");
        if (StringUtils.isNotBlank(includeCookieConfigName)) {
            List<String> includeCookieNames = Arrays.asList(includeCookieConfigName.split("\\s*,\\s*"));
            LOGGER.debug("Include Cookies Names :: {}", includeCookieNames);
            Map<String, Cookie> apacheCookiesMap = request.getCookies();
            if (apacheCookiesMap != null) {
                apacheCookiesMap.entrySet().stream().filter(e -> includeCookieNames.contains(e.getKey()))
                        .forEach(e -> includeCookies.add(CookieUtils.cloneCookie(e.getValue(), uriRequest)));
                // Must happen before CookieUtils.toStore(session) below, so that the copied
                // cookies are in the store sent with the request.
                session.addEISCookies(includeCookies);
            }
        }
        // Held only while the request runs, so a concurrent initialize waits to replace httpClient
        // until this call finishes.
        long stamp = STAMPED_LOCK.readLock();
        HttpResponse httpResponse = null;
        try {
            httpResponse = executeMethodAndRetrieveCookies(httpClient, uriRequest, response, configMap,
                    CookieUtils.toStore(session), requestEncoding, request, notifier);
        } finally {
            STAMPED_LOCK.unlockRead(stamp);
        }

        setSessionForNTLM(request);

        // Cookies the backend set, taken from the call's cookie store, are kept in the session for
        // the next backend call.
        session.addEISCookies(response.getCookies());

        request.setAttribute("responseEncoding", response.getCharsetEncoding());//$NON-NLS-1$
        populateMdcWithSpecialHeaders(httpResponse);
    }

    /**
     * Configures and runs one request on the given client, then fills the response with body or
     * buffered entity, charset, status, cookies, Location and headers; returns the raw
     * HttpResponse.
     */
    public static HttpResponse executeMethodAndRetrieveCookies(CloseableHttpClient defaultHttpClient,
            HttpRequestBase uriRequest, DataControllerResponse response, Map<String, Object> configMap,
            CookieStore cookieStore, String requestEncoding, DataControllerRequest request,
            DataAdapterEventNotifier notifier) throws IOException {

        // A null client means initialize has not produced one, which the message ties to
        // certificate setup.
        if (defaultHttpClient == null) {
            throw new IOException(
                    "Error:: HTTP client is not initialized, please check SSL certificate correctly installed."); //$NON-NLS-1$
        }

        requestEncoding = EncodeUtils.getEncodingOrDefault(requestEncoding);
        LOGGER.debug("Using {} to encode the request.", requestEncoding);//$NON-NLS-1$
        uriRequest.getParams().setParameter(CoreProtocolPNames.HTTP_CONTENT_CHARSET, requestEncoding);

        String connTimeoutConfig = (String) configMap.get(SOCKET_TIMEOUT);
        // A missing or blank value gives 60000 ms for both timeouts; a non-numeric value throws
        // NumberFormatException to the caller.
        int connectionTimeout = StringUtils.isNotBlank(connTimeoutConfig) ? Integer.valueOf(connTimeoutConfig)
                : 60000;

        // Copying the existing config keeps earlier settings on the request, such as the redirect
        // flag from disableEnableRedirect, while the cookie spec and timeouts are overwritten.
        RequestConfig.Builder requestConfigBuilder = uriRequest.getConfig() != null
                ? RequestConfig.copy(uriRequest.getConfig())
                : RequestConfig.custom();
        RequestConfig requestConfig = requestConfigBuilder
                .setCookieSpec((String) ServerProperties.BACKEND_COOKIE_SPEC.getFromConfig())
                .setConnectTimeout(connectionTimeout).setSocketTimeout(connectionTimeout).build();
        uriRequest.setConfig(requestConfig);
        HttpContext context = new BasicHttpContext();
        context.setAttribute(HttpClientContext.COOKIE_STORE, cookieStore);
        // Read back by the retry handler through the context, so each call can set its own retry
        // limit on the shared client.
        context.setAttribute(RETRY_COUNT, getRetryCount(configMap));

        // Each value is taken from the request parameter, else the session attribute, else the
        // config map; it may be null when none has it.
        String authUser = getFromRequestOrSessionOrConfig(USERID_SVC, USERID_SVC, request, configMap);
        String authPwd = getFromRequestOrSessionOrConfig(P_SVC, P_SVC, request, configMap);
        String ntlmHost = getFromRequestOrSessionOrConfig(SERVER_AUTH_HOST, NT_HOSTNAME, request, configMap);
        String ntlmDomain = getFromRequestOrSessionOrConfig(SERVER_AUTH_NTLM_DOMAIN, NT_DOMAIN, request, configMap);
        // String.valueOf turns a missing mode into "null", so only the text "ntlm" in any case
        // selects NTLM.
        boolean isNtlm = AUTHENTICATION_MODE_NTLM.equalsIgnoreCase(String.valueOf(configMap.get(SERVER_AUTH_MODE)));
        LOGGER.debug("isNtlm Authentication Mode {}", isNtlm);
        if (isNtlm) {
            LOGGER.debug("NTLM Auth block is executing.");
            // NTLM credentials go to the context for the client's auth handling, not into a
            // header.
            CredentialsProvider credentialsProvider = new CustomCredentialsProvider(authUser, authPwd, ntlmHost,
                    ntlmDomain);
            context.setAttribute(HttpClientContext.CREDS_PROVIDER, credentialsProvider);
        } else if (StringUtils.isNotEmpty(authUser) && StringUtils.isNotEmpty(authPwd)) {
            Credentials defaultcreds = new UsernamePasswordCredentials(authUser, authPwd);

            // Authenticating the request with "Basic" authentication
            try {
                uriRequest.addHeader(
                        new BasicScheme().authenticate(defaultcreds, uriRequest, context));
            } catch (AuthenticationException e) {
                LOGGER.error("Unable to add authentication creds", e);
            }
        }

        // if ignorehttpproxy flag is true remove required proxy details from context
        String ignoreHttpProxyStr = String.valueOf(configMap.get("ignorehttpproxy"));
        boolean isProxyServerEnabled = (Boolean) ProxyServerProperties.FORCE_ENABLE_PROXY.getFromConfig();
        // The per-service bypass applies only while the forced proxy setting is off; e.g.
        // ignorehttpproxy "true" with forced proxy on still uses the proxy.
        boolean ignoreHttpProxy = Boolean.parseBoolean(ignoreHttpProxyStr) && !isProxyServerEnabled;
        LOGGER.debug("ignorehttpproxy flag {}", ignoreHttpProxy);

        // if ignorehttpProxy flag is true then bypass the proxy
        ProxyUtil.initProxy(uriRequest, context, ignoreHttpProxy);

        // Notify request to the observer if available
        String servID = MiddlewareUtils.getEventObserverID(request);
        // The request event is sent before execution so observers see the request even if the call
        // then fails.
        if (notifier != null) {
            DataAdapterEvent requestEvent = new DataAdapterEvent(DataAdapterEventType.BackendRequest, servID);
            requestEvent.addEventDetails("Request", new HttpRequestEventImpl(uriRequest)); //$NON-NLS-1$
            notifier.notify(requestEvent);
        }

        // Invoke the request
        HttpResponse httpResponse = defaultHttpClient.execute(uriRequest, context);

        if (httpResponse != null) {
            HttpEntity responseEntity = httpResponse.getEntity();
            String responseEncoding = null;
            // The charset comes from the Content-Type header first; only when that has none is the
            // configured "responseEncoding" or the default used.
            if (responseEntity != null && ContentType.get(responseEntity) != null
                    && ContentType.get(responseEntity).getCharset() != null) {
                responseEncoding = ContentType.get(responseEntity).getCharset().name();
            }
            responseEncoding = responseEncoding != null ? responseEncoding
                    : EncodeUtils.getEncodingOrDefault(configMap.get("responseEncoding"));
            LOGGER.debug("Charset Encoding from response: {}. Using encoding: {}", responseEncoding, responseEncoding);

            final int statusCode = httpResponse.getStatusLine().getStatusCode();
            boolean isResPassThru = Boolean
                    .parseBoolean(configMap.getOrDefault("isResPassThru", "false").toString());
            // In pass-through mode the entity is buffered into memory and stored unread, and no
            // response event is sent because no body string is built.
            if (isResPassThru) {
                response.setAttribute("chunkedresults_json",
                        responseEntity == null ? null : new BufferedHttpEntity(responseEntity));
            } else {
                // An absent entity gives an empty body rather than null.
                String responseString = responseEntity == null ? StringUtils.EMPTY
                        : EntityUtils.toString(responseEntity, responseEncoding);
                response.setResponse(responseString);

                // Notify response to the observer if available
                if (notifier != null) {
                    DataAdapterEvent responseEvent = new DataAdapterEvent(DataAdapterEventType.BackendResponse,
                            servID);
                    responseEvent.addEventDetails("Response", //$NON-NLS-1$
                            new HttpResponseEventImpl(httpResponse, responseString));
                    notifier.notify(responseEvent);
                }
            }
            response.setCharsetEncoding(responseEncoding);
            response.setStatusCode(statusCode);
        }

        // Retrieve the cookies from current session and add them to the
        // service response
        List<Cookie> cookies = retrieveCookies(context);

        if (LOGGER.isDebugEnabled()) {
            cookies.forEach(cookie -> {
                LOGGER.debug("Cookie from response {}", cookie.getName());
            });
        }

        response.setCookies(cookies);

        // Header lookup in HttpCore ignores case, so "location" matches "Location".
        Header header = httpResponse.getFirstHeader(LOCATION);
        String location = header != null ? header.getValue() : StringUtils.EMPTY;

        response.setLocation(location);

        // Headers are flattened to one value per name; when a name repeats, the later header
        // replaces the earlier one.
        Map<String, String> mapHeaders = retriveHttpResponseHeaderMap(httpResponse);
        response.setHeaders(mapHeaders);

        return httpResponse;
    }

    /**
     * Replaces $-placeholders in the URL with input values, using the configured
     * "responseEncoding" (or default) as the encoding for substitution.
     */
    public static String buildEndPointURL(String endpointUrlStr, Map<String, Object> inputMap,
            Map<String, Object> configMap) {
        LOGGER.debug("Endpoint URL before replacing dollar params : {}", endpointUrlStr);//$NON-NLS-1$
        if (StringUtils.isNotBlank(endpointUrlStr)) {
            String requestEncoding = EncodeUtils.getEncodingOrDefault(configMap.get("responseEncoding"));//$NON-NLS-1$
            try {
                // Substitution runs only when the URL has a "$" and there are inputs; otherwise
                // the URL is returned as given.
                if (endpointUrlStr.indexOf(DOLLAR_SYMBOL) != -1 && inputMap != null && inputMap.size() > 0) {
                    // replace $ values in URL with input params
                    endpointUrlStr = TemplateUtils.substituteEndpointUrl(requestEncoding, endpointUrlStr, inputMap);
                }
            } catch (ConnectorException c) {
                // On a substitution failure the error is logged with masking and the unsubstituted
                // URL is returned.
                MaskUtils.maskTrace(c.getMessage(), c);
            }
        }
        LOGGER.debug("Final Endpoint URL: {}", endpointUrlStr);//$NON-NLS-1$
        return endpointUrlStr;
    }

    /**
     * Collects the inputs sent to the backend: the cache id when sessions are distributed, plus
     * the handler's input map when the service has no mapper in its input or the config marks a
     * binary operand.
     */
    public static Map<String, Object> getInputParam(IServiceInputHandler inputHandler, Service service,
            DataControllerRequest request, Map<String, Object> config) throws ConnectorException {
        Map<String, Object> inputParams = new HashMap<>();

        if (CacheUtils.isSesionDistributed()) {
            LOGGER.debug("Session is distributed");//$NON-NLS-1$
            String cacheId = (String) request.getAttribute("cacheid");
            LOGGER.debug("Cacheid provided form middleware to scraper as a input param {}", cacheId);//$NON-NLS-1$
            inputParams.put("cacheid", cacheId);
        }
        if (!MapperUtility.isMapperInServiceInput(service) || MapperUtility.isBinaryOperand(config)) {
            // Added after "cacheid", so a "cacheid" from the handler replaces the one from the
            // request attribute.
            inputParams.putAll(inputHandler.getInputMap(request, config, service, null));
        }
        return inputParams;
    }

    /**
     * Only "mr" in any case turns redirects off; null or any other value turns them on.
     */
    public static void disableEnableRedirect(HttpRequestBase uriRequest, String checkHandleRedirect) {
        boolean handleRedirect = !"mr".equalsIgnoreCase(checkHandleRedirect);
        RequestConfig requestConfig = RequestConfig.custom().setRedirectsEnabled(handleRedirect).build();
        // Replaces the request's whole RequestConfig, so it must run before
        // executeMethodAndRetrieveCookies, which copies this config and adds to it.
        uriRequest.setConfig(requestConfig);
    }

    public static String updateQueryString(String urlString, DataControllerRequest request,
            Map<String, Object> configMap) {
        LOGGER.debug("Inside updateQueryString()");//$NON-NLS-1$
        try {
            boolean isReqPassThru = Boolean.parseBoolean(configMap.getOrDefault("isReqPassThru", "false").toString());
            if (!isReqPassThru)
                return urlString;

            URI endPointURI = new URI(urlString);
            // A URL that already has a query is left alone, so the incoming one is never merged
            // in.
            if (!StringUtils.isBlank(endPointURI.getQuery())) {
                return urlString;
            }
            return StringUtils.isNotBlank(request.getQueryString())
                    ? urlString.concat("?").concat(request.getQueryString())
                    : urlString;
        } catch (URISyntaxException e) {
            // An unparseable URL is logged and returned unchanged.
            LOGGER.error("Exception while updating the query string", e);//$NON-NLS-1$
        }
        return urlString;
    }

    /**
     * Rebuilds the registry, pool, idle-connection thread and shared client so new connections use
     * the given certificates.
     */
    public static void reinitializeWith(List<ServerCertificate> dynamicCerts) {
        LOGGER.debug("Reinitalizing the HttpClient with the uploaded certs.");
        initialize(dynamicCerts);
        LOGGER.debug("HttpClient reinitialized with the uploaded certs.");

    }

    public static boolean isBlankOrRequestSource(String source) {
        // Matches the exact lowercase text "request" only.
        return StringUtils.isBlank(source) || "request".equals(source);
    }

    /**
     * Because the client is built with a shared connection manager, closing it does not close the
     * pool; the idle-connection thread is stopped separately.
     */
    public static void shutdown() {
        Closer.closeQuietly(httpClient);
        IdleConnectionTimeoutThread timeoutThread = IdleConnectionTimeoutThread.getInstance();
        if (timeoutThread != null) {
            timeoutThread.shutdown();
        }
    }

    public static CloseableHttpClient getHttpClient() {
        return httpClient;
    }

    // Private Methods Starts from here
    private static synchronized void initialize(List<ServerCertificate> serverCertificates) {
        // The registry has to exist before getConnectionManager, which builds the pool from it.
        initializeRegistry(serverCertificates);
        PoolingHttpClientConnectionManager connectionManager = getConnectionManager();
        connectionManager.setDefaultMaxPerRoute((int) HttpProperties.MAX_CONNECTIONS_PER_HOST.getFromConfig());
        connectionManager.setMaxTotal((int) HttpProperties.MAX_CONNECTIONS_TOTAL.getFromConfig());
        // Any earlier thread is ended first so the new one watches the new pool, not the replaced
        // one.
        IdleConnectionTimeoutThread.terminateInstanceIfExists();
        IdleConnectionTimeoutThread idleConnectionTimeoutThread = IdleConnectionTimeoutThread.getInstance(connectionManager,
                (long) IDLE_CONNECTION_TIMEOUT_IN_MILLIS);
        // Starting is skipped for a thread that is running or has already run, since a Java thread
        // can be started only once.
        if (!(idleConnectionTimeoutThread.isAlive()
                || idleConnectionTimeoutThread.isExecuted())) {
            idleConnectionTimeoutThread.start();
        }
        RequestConfig requestConfig = RequestConfig.custom().setRedirectsEnabled(true).build();

        long stamp = STAMPED_LOCK.writeLock();
        try {
            httpClient = getHttpClientBuilder(connectionManager)
                    .setConnectionTimeToLive((long) CONNECTION_TIME_TO_LIVE_IN_MILLIS,
                            TimeUnit.MILLISECONDS)
                    .setDefaultRequestConfig(requestConfig)
                    .setRoutePlanner(new KonyAliasVerifyRoutePlanner(DefaultSchemePortResolver.INSTANCE))
                    .build();
        } finally {
            STAMPED_LOCK.unlockWrite(stamp);
        }
    }

    /**
     * Returns the cookies in the context's store after execution, or null when the context has no
     * store; values are logged only in masked form.
     */
    private static List<Cookie> retrieveCookies(HttpContext context) {
        CookieStore cookieStore = (CookieStore) context.getAttribute(HttpClientContext.COOKIE_STORE);
        List<Cookie> cookies = cookieStore != null ? cookieStore.getCookies() : null;
        if (cookies != null && LOGGER.isDebugEnabled()) {
            cookies.forEach(cookie -> MaskUtils.logDebugWithMasking(
                    "Cookies returned from response", "cookies", cookie.getValue())); //$NON-NLS-1$
        }
        return cookies;
    }

    /**
     * Uses the built-in agent string unless sending it is turned off and the incoming servlet
     * request carries a User-Agent header, whose value is then forwarded.
     */
    private static String getUserAgent(DataControllerRequest request) {
        String ua = "Mozilla/5.0 (Windows; U; Windows NT 5.1; en-US; rv:1.9.1.7) Gecko/20091221 Firefox/3.5.7 (.NET CLR 3.5.30729)";
        boolean sendDefaultUserAgent = (boolean) HttpProperties.SEND_DEFAULT_USER_AGENT.getFromConfig();
        if (!sendDefaultUserAgent && request.getOriginalRequest() != null) {
            HttpServletRequest req = (HttpServletRequest) request.getOriginalRequest();
            if (req != null && req.getHeader(HTTP.USER_AGENT.toLowerCase()) != null) {
                ua = req.getHeader(HTTP.USER_AGENT.toLowerCase());
            }
        }
        LOGGER.debug("User Agent that will sent by server is :{}", ua);
        return ua;
    }

    private static void populateMdcWithSpecialHeaders(HttpResponse response) {

        // The response's header lookup is passed as a method reference so the helper reads only
        // the headers it needs.
        DiagnosticContextHelper.logResponseParams(response::getFirstHeader);

    }

    /**
     * Stores the caller-given user id, password and domain in the session so later calls find them
     * through getFromRequestOrSessionOrConfig without resending them.
     */
    private static void setSessionForNTLM(DataControllerRequest request) {
        getFromRequestAndSetInSession(request, USERID_SVC);
        getFromRequestAndSetInSession(request, P_SVC);
        getFromRequestAndSetInSession(request, NT_DOMAIN);
    }

    private static void getFromRequestAndSetInSession(DataControllerRequest request, String key) {
        // Blank parameters are skipped, so an empty value does not overwrite a value already in
        // the session.
        if (StringUtils.isNotBlank(request.getParameter(key))) {
            request.getSession().setAttribute(key, request.getParameter(key));
        }
    }

    /**
     * Returns null for a null response, otherwise one entry per header name.
     */
    private static Map<String, String> retriveHttpResponseHeaderMap(HttpResponse httpResponse) {
        Map<String, String> mapHeaders = null;
        if (httpResponse != null) {
            mapHeaders = new HashMap<>();

            for (Header header : httpResponse.getAllHeaders()) {
                mapHeaders.put(header.getName(), header.getValue());
            }
        }

        return mapHeaders;
    }

    /**
     * Retry rule: while the attempt number is within the context's retry count,
     * NoHttpResponseException and SocketTimeoutException are retried and other errors go to the
     * default handler; past that limit only a NoHttpResponseException on attempt 1 is retried.
     * With retrycount 2, attempts 1 and 2 may retry and attempt 3 returns false.
     */
    private static DefaultHttpRequestRetryHandler getRetryHandler(
            PoolingHttpClientConnectionManager connectionManager) {
        return new DefaultHttpRequestRetryHandler() {
            @Override
            public boolean retryRequest(final IOException exception, final int executionCount,
                    final HttpContext context) {
                boolean retryOnNoHttpResponse = false;
                Integer retryCount = (Integer) context.getAttribute(RETRY_COUNT);
                if (retryCount != null && executionCount <= retryCount.intValue()) {
                } else if (executionCount != 1 || !(exception instanceof NoHttpResponseException)) {
                    return false;
                } else {
                    retryOnNoHttpResponse = true;
                }
                if ((exception instanceof NoHttpResponseException) || retryOnNoHttpResponse) {
                    LOGGER.error(
                            "Retrying on NoHttpResponseException from retry handler with current retry number: {}",
                            executionCount);
                    // The server probably has closed the connection prematurely,
                    // discard the expired connections in the pool and still retry.
                    connectionManager.closeExpiredConnections();
                    return true;
                } else if (exception instanceof SocketTimeoutException) {
                    return true;
                }
                return super.retryRequest(exception, executionCount, context);
            }
        };
    }

    /**
     * Builds a client over the given pool with NTLM auth, the custom retry handler and, when
     * configured, gzip interceptors; callers add any other settings.
     */
    private static HttpClientBuilder getHttpClientBuilder(PoolingHttpClientConnectionManager connectionManager) {
        String ntlmScheme = System.getProperty("ntlm.engine", "");

        // The system property "ntlm.engine" set to "jcifs" in any case picks the custom NTLM
        // factory; any other value uses the library's factory.
        AuthSchemeProvider ntlmSchemeProvider = NT_JCIFS.equalsIgnoreCase(ntlmScheme) ? new CustomNTLMSchemeFactory()
                : new NTLMSchemeFactory();
        Registry<AuthSchemeProvider> authSchemeRegistry = RegistryBuilder.<AuthSchemeProvider> create()
                .register(AuthSchemes.NTLM, ntlmSchemeProvider).build();
        HttpClientBuilder clientBuilder = HttpClients.custom();
        boolean gzipEnabled = (boolean) HttpProperties.ENABLE_GZIP_COMPRESSION.getFromConfig();
        if (gzipEnabled) {
            GzipCompressionInterceptor interceptor = new GzipCompressionInterceptor();
            // The same interceptor is registered for both requests and responses, each at the
            // front of its chain.
            clientBuilder.addInterceptorFirst((HttpRequestInterceptor) interceptor);
            clientBuilder.addInterceptorFirst((HttpResponseInterceptor) interceptor);
        }
        HttpRequestRetryHandler retryHandler = getRetryHandler(connectionManager);
        // A shared connection manager is not shut down when a client is closed, which lets clients
        // come and go over one pool.
        return clientBuilder.setConnectionManager(connectionManager).setDefaultAuthSchemeRegistry(authSchemeRegistry)
                .setRetryHandler(retryHandler).setConnectionManagerShared(true);
    }

    /**
     * Builds the SSL socket factory from the given certificates and stores the registry used by
     * every later connection manager.
     */
    private static synchronized void initializeRegistry(List<ServerCertificate> serverCertificates) {
        SSLConnectionSocketFactory sslFactory = null;
        DefaultSSLContextFactory.initializeConnectionFactory();
        SSLContext context = DefaultSSLContextFactory.getSSLContext(serverCertificates);
        if (context != null) {
            String sslSocketVerifier = (String) SSLProperties.HOSTNAME_VERIFIER.getFromConfig();
            // ALLOW_ALL turns off hostname checking; any other setting, including none, uses the
            // standard hostname verifier.
            if (ALLOW_ALL_HOSTNAME_VERIFIER.equalsIgnoreCase(sslSocketVerifier)) {
                sslFactory = new SSLConnectionSocketFactory(context, NoopHostnameVerifier.INSTANCE);
            } else if (STRICT_HOSTNAME_VERIFIER.equalsIgnoreCase(sslSocketVerifier)) {
                sslFactory = new SSLConnectionSocketFactory(context, new DefaultHostnameVerifier());
            } else {
                sslFactory = new SSLConnectionSocketFactory(context, new DefaultHostnameVerifier());
            }
            LOGGER.debug("{} configured as ssl factory host name verifier.", sslSocketVerifier);
        } else {
            // Without a custom SSL context the library's default HTTPS socket factory is used.
            sslFactory = SSLConnectionSocketFactory.getSocketFactory();
        }
        registry = RegistryBuilder.<ConnectionSocketFactory> create()
                .register("http", PlainConnectionSocketFactory.getSocketFactory()).register("https", sslFactory)
                .build();
    }

    /**
     * Each call makes a new pool over the current registry with UTF-8 as its connection charset;
     * pool limits are set by the caller.
     */
    private static PoolingHttpClientConnectionManager getConnectionManager() {
        ConnectionConfig connectionConfig = ConnectionConfig.custom().setCharset(StandardCharsets.UTF_8).build();
        PoolingHttpClientConnectionManager connectionManager = new PoolingHttpClientConnectionManager(registry);
        connectionManager.setDefaultConnectionConfig(connectionConfig);
        return connectionManager;
    }

    /**
     * The request key and the config key may differ, as with "hname" versus "server.auth.host";
     * without a request only the config map is consulted.
     */
    private static String getFromRequestOrSessionOrConfig(String configKey, String requestKey,
            DataControllerRequest request, Map<String, Object> configMap) {
        if (request != null) {
            if (request.getParameter(requestKey) != null) {
                return request.getParameter(requestKey);
            }
            Session session = request.getSession();
            if (session != null && session.getAttribute(requestKey) != null) {
                return (String) session.getAttribute(requestKey);
            }
        }
        return (String) configMap.get(configKey);
    }

    /**
     * Blank or missing gives 0; " 3 " gives 3 after trimming; a non-number such as "abc" logs a
     * warning and gives 0.
     */
    private static int getRetryCount(Map<String, Object> configMap) {
        int retryCount = DEFAULT_RETRY_COUNT;
        String retryCountConfig = (String) configMap.get(RETRY_COUNT);
        if (StringUtils.isNotBlank(retryCountConfig)) {
            try {
                retryCount = Integer.parseInt(retryCountConfig.trim());
            } catch (NumberFormatException e) {
                LOGGER.warn("Invalid value found for retrycount {}. Using default.", retryCountConfig, e);
            }
        }
        return retryCount;
    }

    /**
     * Private constructor, so the class is used only through its static members.
     */
    private ConnectorUtils() {}
}
