/*
 * Builds and holds the shared Apache HttpClient that connectors use to call back-end HTTP
 * services, and runs each call through it. initialize sets up a pooled client with an SSL socket
 * registry, an NTLM scheme registry, a retry handler and optional gzip interceptors, and starts a
 * background thread that prunes pooled connections; shutdown and reinitializeWith tear the client
 * down or rebuild it. executeHttpMethod sets the user agent, loads session cookies into a per-call
 * cookie store and hands off to executeMethodAndRetrieveCookies. That method applies timeouts,
 * retry count, credentials and proxy, executes, and copies body, charset, status, cookies,
 * location and headers into the DataControllerResponse. Helpers cover endpoint URL templating,
 * query passthrough, XML escaping and a result cache keyed by tenant, app, service and a digest of
 * the inputs.
 */
package com.solvavo.middleware.connectors;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.wellato.adapter.event.DataAdapterEvent;
import com.wellato.adapter.event.DataAdapterEventNotifier;
import com.wellato.adapter.event.DataAdapterEventType;
import com.wellato.middleware.dbcommons.entity.ServerCertificate;
import com.wellato.mobilefabric.logger.DiagnosticContext;
import com.solvavo.middleware.common.Closer;
import com.solvavo.middleware.common.MWConstants;
import com.solvavo.middleware.common.MiddlewareValidationListener;
import com.solvavo.middleware.connectors.io.IServiceInputHandler;
import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.controller.DataControllerResponse;
import com.solvavo.middleware.ehcache.ResultCache;
import com.solvavo.middleware.ehcache.ResultCacheImpl;
import com.solvavo.middleware.environment.EnvironmentFactory;
import com.solvavo.middleware.event.impl.HttpRequestEventImpl;
import com.solvavo.middleware.event.impl.HttpResponseEventImpl;
import com.solvavo.middleware.exceptions.ConnectorException;
import com.solvavo.middleware.registry.impl.ServiceMetadata;
import com.solvavo.middleware.registry.vo.Service;
import com.solvavo.middleware.session.Session;
import com.solvavo.middleware.utilities.ConfigUtility;
import com.solvavo.middleware.utilities.EncodeUtils;
import com.solvavo.middleware.utilities.MapperUtility;
import com.solvavo.middleware.utilities.MiddlewareUtils;
import com.solvavo.middleware.utilities.TemplateUtils;
import com.solvavo.middleware.utilities.TenantUtilities;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.StringCharacterIterator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.http.Consts;
import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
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
import org.apache.http.client.methods.HttpUriRequest;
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
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;

/**
 * Static-only holder: the private constructor at the end prevents instances, and the client,
 * registry and pool settings live in static fields shared by every caller thread.
 */
public final class ConnectorUtils {

	private static final Logger LOGGER = Logger.getLogger(ConnectorUtils.class);
	// Writes the input maps that cache keys are digested from; nulls are kept, so a null input differs from a missing one.
	private static final Gson CACHE_KEY_GSON = new GsonBuilder().serializeNulls().create();
	private static final String CONFIG_PROP_GZIP_COMPRESSION_ENABLED = "gzipCompressionEnabled";
	public static final String HTTPS_PROT = "https";
	public static final String EMPTY_STRING = "";
    public static final String DOLLAR_SYMBOL = "$";
    public static final String PERCENTILE_TWENTY = "%20";
    /**
     * A regular expression matching a literal plus sign, since a bare + is a quantifier in a
     * pattern; meant for String.replaceAll or split rather than plain comparison.
     */
    public static final String PLUS = "\\+";
    /**
     * Proxy settings are read from JVM system properties once, when the class loads, so later
     * changes to those properties do not reach these constants; each is null when its property is
     * unset.
     */
    public static final String PROXY_HOST = System.getProperty("http.proxyHost");

    public static final String PROXY_PORT= System.getProperty("http.proxyPort");

    public static final String PROXY_USERID = System.getProperty("http.proxyUser");

    public static final String PROXY_PWD = System.getProperty("http.proxyPassword");

	/**
	 * The value under sockettimeout sets both the connect and the socket timeout in
	 * executeMethodAndRetrieveCookies.
	 */
	public static final String SOCKET_TIMEOUT = "sockettimeout";
	public static final String CONNECTION_TIMEOUT = "connectiontimeout";
	
	
    /**
     * True when the validation listener's key list contains "cookies"; then cookie values go
     * through MiddlewareUtils.maskString before they are written to debug logs.
     */
    private static final boolean maskCookies;

	/**
	 * The shared client used by executeHttpMethod; it is null until initialize runs and again
	 * after destroySilently, and executeMethodAndRetrieveCookies throws an IOException when handed
	 * a null client.
	 */
	private static CloseableHttpClient httpClient = null;
	/**
	 * Pool limits; these literals are only defaults, which the static block replaces with the
	 * maxHttpConnectionsPerHost and maxTotalHttpConnections config properties when set.
	 */
	private static int maxHttpConnectionsPerHost = 500;
	private static int maxTotalHttpConnections = 2000;

	/**
	 * Looked up with getFirstHeader, which compares header names ignoring case, so a Location
	 * header is found as well.
	 */
	private static final String LOCATION = "location";
	private static final String ALLOW_ALL_HOSTNAME_VERIFIER = "ALLOW_ALL_HOSTNAME_VERIFIER";
	private static final String STRICT_HOSTNAME_VERIFIER = "STRICT_HOSTNAME_VERIFIER";


	static{
	    // These values are read once, at class load; later changes to the validation key list or
	    // to the pool properties are not picked up by these fields.
	    maskCookies = MiddlewareValidationListener.getKeyList().contains("cookies");
		maxHttpConnectionsPerHost = ConfigUtility.getIntProperty("maxHttpConnectionsPerHost", maxHttpConnectionsPerHost);
		maxTotalHttpConnections = ConfigUtility.getIntProperty("maxTotalHttpConnections", maxTotalHttpConnections);
	}

	/*Existing input params for NTLM*/
	public static final String NT_JCIFS = "jcifs";
	/**
	 * Names of request parameters and session attributes; a request parameter named userid, pwd,
	 * domain or hname overrides the configured credential or NTLM setting for that call.
	 */
	public static final String NT_DOMAIN = "domain";
	public static final String NT_HOSTNAME = "hname";
	public static final String USERID_SVC = "userid";
	public static final String P_SVC = "pwd";

	/*Config params for NTLM authentication*/
	public static final String SERVER_AUTH_HOST = "server.auth.host";
	/**
	 * Config keys for NTLM: an auth mode of ntlm, in any case, switches to NTLM credentials, and
	 * the host and domain values feed CustomCredentialsProvider unless the request or session
	 * overrides them.
	 */
	public static final String SERVER_AUTH_NTLM_DOMAIN = "server.auth.ntlm.domain";
	public static final String SERVER_AUTH_MODE = "server.auth.mode";

	/* Retry count config name */
	public static final String RETRY_COUNT = "retrycount";

    /*Authentication modes*/
    public static String AUTHENTICATION_MODE_BASIC = "basic";
    private static final String AUTHENTICATION_MODE_NTLM = "ntlm";
	
    /**
     * Used when retrycount is missing, not a number or negative; with 0 the custom retry handler
     * stops after the first execution, so a failed request is not retried.
     */
    private static final int DEFAULT_RETRY_COUNT  = 0;

	/**
	 * Socket factories for http and https, built by initializeRegistry and read by both client
	 * builders, so it must be set before either pool is created.
	 */
	private static Registry<ConnectionSocketFactory> socketRegistry  = null;
	
	/**
	 *  Initializes the default socket factory registry for invocation 
	 */
	public static synchronized void initializeRegistry() {
	    // Builds the https factory from the SSL context prepared by DefaultSSLContextFactory,
	    // including server certificates handed to it by reinitializeWith; when no context is
	    // available it falls back to HttpClient's default https factory.
	    SSLConnectionSocketFactory sslFactory = null;
	    // SSL context for secure connections
	    DefaultSSLContextFactory.initializeConnectionFactory();
        SSLContext sslContext = DefaultSSLContextFactory.getSSLContext();
	    if (sslContext != null) {
	        // Any value other than ALLOW_ALL_HOSTNAME_VERIFIER, including a missing one, leads to
	        // DefaultHostnameVerifier; the STRICT branch and the final else build the same
	        // factory.
	        String sslSockerttFactoryHostNameVerifier = SSLProperties.HOSTNAME_VERIFIER.getFromConfig();
            // ALLOW_ALL_HOSTNAME_VERIFIER skips the hostname verification
            if (ALLOW_ALL_HOSTNAME_VERIFIER.equalsIgnoreCase(sslSockerttFactoryHostNameVerifier)) {
                sslFactory = new SSLConnectionSocketFactory(sslContext, NoopHostnameVerifier.INSTANCE);
            } else if (STRICT_HOSTNAME_VERIFIER.equalsIgnoreCase(sslSockerttFactoryHostNameVerifier)) {
                sslFactory = new SSLConnectionSocketFactory(sslContext, new DefaultHostnameVerifier());
            } else {
                sslFactory = new SSLConnectionSocketFactory(sslContext, new DefaultHostnameVerifier());
            }
            LOGGER.debug(sslSockerttFactoryHostNameVerifier + " configured as ssl factory host name verifier.");
	    } else {
	        sslFactory = SSLConnectionSocketFactory.getSocketFactory();
	    }
	    
        // Only the http and https schemes are registered, so a request to any other scheme fails
        // when the pool tries to open a connection.
        socketRegistry = RegistryBuilder.<ConnectionSocketFactory> create().register("http", PlainConnectionSocketFactory.getSocketFactory())
                        .register("https", sslFactory).build();
		
	}
	


        /**
	 * Default initialization 
	 */
	public static synchronized void initialize() {
		// The registry is rebuilt first so that the pool below picks up the current SSL context;
		// both methods are synchronized on the class, so concurrent rebuilds do not interleave.
		initializeRegistry();
		ConnectionConfig connectionConfig = ConnectionConfig.custom().setCharset(Consts.UTF_8).build();
		PoolingHttpClientConnectionManager connManager = new PoolingHttpClientConnectionManager(socketRegistry);
		// Per-route and total limits come from the values the static block loaded; a route is the
		// target host and port together with any proxy.
		connManager.setDefaultMaxPerRoute(maxHttpConnectionsPerHost);
		connManager.setMaxTotal(maxTotalHttpConnections);
		connManager.setDefaultConnectionConfig(connectionConfig);
		// 15000 ms is the wait between cleanup sweeps. The thread is a single instance, so while
		// one exists this call returns it unchanged, still bound to the manager it was created
		// with.
		IdleConnectionTimeoutThread idleConnectionTimeoutThread = IdleConnectionTimeoutThread.getInstance(connManager, 15000);
		// A Thread can be started only once, so start is skipped when the thread is running or has
		// already run; isExecuted stays true after run returns.
		if(!idleConnectionTimeoutThread.isAlive() && !idleConnectionTimeoutThread.isExecuted()){
			idleConnectionTimeoutThread.start();
		}
		
		// Redirects are on by default for this client; a request that carries its own
		// RequestConfig, as set by disableEnableRedirect, overrides this.
		RequestConfig requestConfig = RequestConfig.custom().setRedirectsEnabled(true).build();
		Registry<AuthSchemeProvider> authSchemeRegistry = null;
		// Setting the ntlm.engine system property to jcifs, in any case, swaps in
		// CustomNTLMSchemeFactory; otherwise HttpClient's own NTLM engine is used. Only NTLM is
		// registered in this scheme registry.
		String ntlmScheme = System.getProperty("ntlm.engine", "");
		if(NT_JCIFS.equalsIgnoreCase(ntlmScheme)){
			authSchemeRegistry = RegistryBuilder.<AuthSchemeProvider> create().register(AuthSchemes.NTLM, new CustomNTLMSchemeFactory()).build();
		}else{
			authSchemeRegistry = RegistryBuilder.<AuthSchemeProvider> create().register(AuthSchemes.NTLM, new NTLMSchemeFactory()).build();
		}
		
		HttpRequestRetryHandler retryHandler = getRetryHandler();

		HttpClientBuilder clientBuilder = HttpClients.custom();
		//Gzip compression
		if(Boolean.parseBoolean(ConfigUtility.getProperty(CONFIG_PROP_GZIP_COMPRESSION_ENABLED))){
			GzipCompressionInterceptor interceptor = new GzipCompressionInterceptor();
			// The same object is added as both request and response interceptor, first in each
			// chain, so responses are decompressed before later interceptors see the entity.
			clientBuilder.addInterceptorFirst((HttpRequestInterceptor)interceptor);
			clientBuilder.addInterceptorFirst((HttpResponseInterceptor)interceptor);
		}
		
		// Pooled connections are reused for at most 30 seconds after creation; the manager is
		// marked shared, so closing this client does not shut the connection manager down.
		httpClient = clientBuilder.setConnectionManager(connManager)
				.setConnectionTimeToLive(30000, TimeUnit.MILLISECONDS)
				.setDefaultAuthSchemeRegistry(authSchemeRegistry)
				.setRetryHandler(retryHandler)
				.setDefaultRequestConfig(requestConfig)
				.setConnectionManagerShared(true)
				.build();
	}

	/**
	 * Builds a separate client with its own pool for a caller that owns and closes it: the
	 * manager's default pool limits, no connection time to live, no default request config, and a
	 * non-shared manager, so closing the client also shuts its pool. It reuses socketRegistry, so
	 * initializeRegistry must have run first.
	 */
	public static CloseableHttpClient getSingleHttpClient() {
		ConnectionConfig connectionConfig = ConnectionConfig.custom().setCharset(Consts.UTF_8).build();
		PoolingHttpClientConnectionManager connManager = new PoolingHttpClientConnectionManager(socketRegistry);
		connManager.setDefaultConnectionConfig(connectionConfig);
		
		HttpClientBuilder clientBuilder = HttpClients.custom();
		Registry<AuthSchemeProvider> authSchemeRegistry = null;
		String ntlmScheme = System.getProperty("ntlm.engine", "");
		if(NT_JCIFS.equalsIgnoreCase(ntlmScheme)){
			authSchemeRegistry = RegistryBuilder.<AuthSchemeProvider> create().register(AuthSchemes.NTLM, new CustomNTLMSchemeFactory()).build();
		}else{
			authSchemeRegistry = RegistryBuilder.<AuthSchemeProvider> create().register(AuthSchemes.NTLM, new NTLMSchemeFactory()).build();
		}
		//Gzip compression
		if(Boolean.parseBoolean(ConfigUtility.getProperty(CONFIG_PROP_GZIP_COMPRESSION_ENABLED))){
			GzipCompressionInterceptor interceptor = new GzipCompressionInterceptor();
			clientBuilder.addInterceptorFirst((HttpRequestInterceptor)interceptor);
			clientBuilder.addInterceptorFirst((HttpResponseInterceptor)interceptor);
		}
		
		HttpRequestRetryHandler retryHandler = getRetryHandler();
		
		return clientBuilder.setConnectionManager(connManager).setDefaultAuthSchemeRegistry(authSchemeRegistry)
				.setRetryHandler(retryHandler).setConnectionManagerShared(false).build();
	}
	
	/**
	 * Overload without an event notifier; no request or response events are sent.
	 */
	public static void executeHttpMethod(HttpRequestBase uriRequest, Map configMap, DataControllerRequest request, DataControllerResponse response, String requestEncoding) throws Exception{
		executeHttpMethod(uriRequest, configMap, request, response, requestEncoding, null);
	}
	
	/**
	 * Sets the user agent, passes the session cookies and executes the http method
	 */
	public static void executeHttpMethod(HttpRequestBase uriRequest, Map configMap, DataControllerRequest request, DataControllerResponse response, String requestEncoding, 
			DataAdapterEventNotifier notifier) throws Exception {
		
		// The value comes from getUserAgent: either the caller's own user-agent header or the
		// fixed default string.
		uriRequest.getParams().setParameter(CoreProtocolPNames.USER_AGENT, getUserAgent(request));
		String includeCookieConfigName = null;
		List<String> includeCookieNames = null;
		Map<String, Cookie> apcaheCookiesMap = null;
		List<Cookie> includeCookies = new ArrayList<Cookie>();
		Session session = request.getSession();
		//adding the configured include cookies of the request to the session
		includeCookieConfigName = (String) configMap.get("includecookies");
		if(includeCookieConfigName != null &&  !includeCookieConfigName.trim().isEmpty()) {
			includeCookieNames = Arrays.asList(includeCookieConfigName.split("\\s*,\\s*"));
			LOGGER.debug("Include Cookies Names :: " + includeCookieNames);
			apcaheCookiesMap = request.getCookies();
			if(apcaheCookiesMap != null && !apcaheCookiesMap.isEmpty()) {
				for(String includeName : includeCookieNames) {
					for(Entry<String, Cookie> entry : apcaheCookiesMap.entrySet()) {
						if(entry.getKey().equalsIgnoreCase(includeName)) {
							// The cast requires request cookies to be BasicClientCookie instances;
							// cloning leaves the request's own cookie unchanged when its domain is
							// rewritten.
							BasicClientCookie cookie = (BasicClientCookie) entry.getValue();
							BasicClientCookie clonedCookie = null;
							try {
								clonedCookie = (BasicClientCookie) cookie.clone();
							} catch (CloneNotSupportedException cnse) {
								throw new Exception("Exception occurred in include cookie operation while cloning the cookie");
							}
							clonedCookie.setDomain(getConsolidatedFromEndpointAndCookieDomain(uriRequest, clonedCookie.getDomain()));
							includeCookies.add(clonedCookie);
							// Stops at the first match, so names that differ only in case give one
							// cookie per configured name.
							break;
						}
					}
				}
				if(!includeCookies.isEmpty())
					session.addEISCookies(includeCookies);
			}
		}

		// A new store per call, filled with the EIS cookies kept in the session; the client adds
		// response cookies to it, and they are read back from the context afterwards.
		CookieStore cookieStore = new BasicCookieStore();
		if (session != null) {
			List<Cookie> cookies = session.getEISCookies();
			for (int i = 0; i < cookies.size(); i++) {
				Cookie cookie = cookies.get(i);
				cookieStore.addCookie(cookie);
				if (LOGGER.isDebugEnabled()) {
				    LOGGER.debug("Cookies are passing in request:" + " Name:" + cookie.getName() + " Value: "
				            + (maskCookies ? MiddlewareUtils.maskString(cookie.getValue()) : cookie.getValue()));
				}
			}
		}
		// Always uses the shared client from initialize, so this path throws an IOException while
		// that client is null.
		HttpResponse httpResponse = executeMethodAndRetrieveCookies(httpClient, uriRequest,
				response, configMap, cookieStore, requestEncoding, request, notifier);
		if (session != null) {
			// After the call, request credentials are copied into the session so later calls can
			// fall back to them, and the response cookies are merged into the session's EIS
			// cookies.
			setSessionForNTLM(request);
			session.addEISCookies(response.getCookies());
		}

		// Exposes the charset chosen for decoding the response to later steps that work on the
		// request.
		request.setAttribute("responseEncoding", response.getCharsetEncoding());
		populateMDCWithSpecialHeaders(httpResponse);
		
	}

	//This method is to get consolidated domain from endpoint domain and cookie domain
	private static String getConsolidatedFromEndpointAndCookieDomain(HttpUriRequest uriRequest, String cookieDomain) {
		// The cookie's domain is kept only when the endpoint host ends with it; otherwise the
		// endpoint host is used. A null cookie domain gives the endpoint host, and a null request
		// gives null.
		String endpointDomian = null;
		if(uriRequest != null) {
			endpointDomian = getDomainForURL(uriRequest);
		}
		if(cookieDomain != null && endpointDomian != null && endpointDomian.endsWith(cookieDomain)) {
			return cookieDomain;
		}
		else {
			return endpointDomian;
		}
	}

	//This method is to get base address or domain from URL
	private static String getDomainForURL(HttpUriRequest uriRequest) {
		URI uri = uriRequest.getURI();
		String host = uri.getHost();
		return host.startsWith("www.") ? host.substring(4) : host;
	}
	
	/**
	 * Overload without an event notifier, for callers that bring their own client and cookie
	 * store.
	 */
	public static HttpResponse executeMethodAndRetrieveCookies(CloseableHttpClient defaultHttpClient, HttpRequestBase uriRequest,
			DataControllerResponse response, Map configMap,
			CookieStore cookieStore, String requestEncoding, DataControllerRequest request) throws IOException {
		return executeMethodAndRetrieveCookies(defaultHttpClient, uriRequest, response, configMap, cookieStore, requestEncoding, request, null);
	}
	
	/**
	 * Execute the HTTP Method
	 * Sets the encoding, timeouts, retry count, credentials and proxy, then executes the method
	 * Stores the response, charset encoding, status code, cookies, redirection location and headers in the response object
	 * @throws IOException 
	 */
	public static HttpResponse executeMethodAndRetrieveCookies(CloseableHttpClient defaultHttpClient, HttpRequestBase uriRequest,
			DataControllerResponse response, Map configMap,
			CookieStore cookieStore, String requestEncoding, DataControllerRequest request, DataAdapterEventNotifier notifier) throws IOException {
		// Credentials and NTLM settings start from config and may be replaced below, first by
		// request parameters and otherwise by session attributes.
		String authUser = (String) configMap.get(USERID_SVC);
		String authPwd = (String) configMap.get(P_SVC);
		String authMode = (String) configMap.get(SERVER_AUTH_MODE);
		String ntlmHost = (String) configMap.get(SERVER_AUTH_HOST);
		String ntlmDomain = (String) configMap.get(SERVER_AUTH_NTLM_DOMAIN);
		boolean isNtlm = AUTHENTICATION_MODE_NTLM.equalsIgnoreCase(authMode);
		// Parsed with Integer.valueOf, so a non-numeric value throws NumberFormatException, and a
		// blank one falls back to MWConstants.DEFAULT_TIMEOUT_VALUE; RequestConfig reads the
		// result as milliseconds.
		String connTimeOutConfig = (String) configMap.get(SOCKET_TIMEOUT);
		String IGNORE_HTTP_PROXY = (String) configMap.get("ignorehttpproxy");
		// Any value whose toString is true, ignoring case, turns on response pass-through.
		boolean isResPassThru  = Boolean.parseBoolean(configMap.get("isResPassThru") != null ? configMap.get("isResPassThru").toString():"false");

		requestEncoding = EncodeUtils.getEncodingOrDefault(requestEncoding);

		LOGGER.debug("isNtlm Authentication Mode " + isNtlm);
		LOGGER.debug("Using: " + requestEncoding + " to encode the request.");

		uriRequest.getParams().setParameter(CoreProtocolPNames.HTTP_CONTENT_CHARSET, requestEncoding);
		
		Integer connTimeOut = MWConstants.DEFAULT_TIMEOUT_VALUE;
		if (StringUtils.isNotBlank(connTimeOutConfig)){
			connTimeOut = Integer.valueOf(connTimeOutConfig);
		}

		// Copies any config already on the request, such as the redirect setting from
		// disableEnableRedirect, so that only the timeouts change.
		RequestConfig.Builder requestConfigBuilder = 
				(uriRequest.getConfig() != null) ? RequestConfig.copy(uriRequest.getConfig()) : RequestConfig.custom();
		
		RequestConfig requestConfig = requestConfigBuilder.setConnectTimeout(connTimeOut).setSocketTimeout(connTimeOut).build();
		
		uriRequest.setConfig(requestConfig);
		
		// A fresh context per call carries the cookie store, the retry count and any credentials
		// provider; the retry handler from getRetryHandler reads RETRY_COUNT from here.
		HttpContext context = new BasicHttpContext();
		context.setAttribute(HttpClientContext.COOKIE_STORE, cookieStore);
		// A blank, non-integer or negative retrycount leaves a value below 0, which maps to
		// DEFAULT_RETRY_COUNT. For example, retrycount 2 allows up to three executions in total.
		String retryCountConfigParm = (String) configMap.get(RETRY_COUNT);
		int retryCount = -1;
		if (StringUtils.isNotBlank(retryCountConfigParm)){
			try {
				retryCount = Integer.parseInt(retryCountConfigParm.trim());
			}catch(NumberFormatException e) {
				LOGGER.error("Invalid value found for retrycount " + retryCountConfigParm , e);
			}
		} 
	
		context.setAttribute(RETRY_COUNT, retryCount >= 0 ? retryCount : DEFAULT_RETRY_COUNT);
			

		// For each value the order is request parameter, then session attribute, then the config
		// value read above.
		if(request!=null){
			final Session session = request.getSession();
			if(request.getParameter(USERID_SVC)!=null){
				authUser=request.getParameter(USERID_SVC);
			}else if(session !=null && session.getAttribute(USERID_SVC)!=null){
				authUser = (String) session.getAttribute(USERID_SVC);
			}
			if(request.getParameter(P_SVC)!=null){
				authPwd=request.getParameter(P_SVC);
			}else if(session !=null && session.getAttribute(P_SVC)!=null){
				authPwd=(String) session.getAttribute(P_SVC);
			}
			if(request.getParameter(NT_DOMAIN)!=null){
				ntlmDomain=request.getParameter(NT_DOMAIN);
			}else if(session !=null && session.getAttribute(NT_DOMAIN)!=null){
				ntlmDomain=(String) session.getAttribute(NT_DOMAIN);
			}
			if(request.getParameter(NT_HOSTNAME)!=null){
				ntlmHost=request.getParameter(NT_HOSTNAME);
			}else if(session !=null && session.getAttribute(NT_HOSTNAME)!=null){
				ntlmHost=(String) session.getAttribute(NT_HOSTNAME);
			}
		}

         // In NTLM mode the credentials provider answers the server's challenge during execution;
         // otherwise, when both user and password are non-empty, a Basic Authorization header is
         // added up front without waiting for a 401.
         if(isNtlm){
             LOGGER.debug("NTLM Auth block is executing.");

             CredentialsProvider cProvider = new CustomCredentialsProvider(authUser,authPwd,ntlmHost,ntlmDomain);
             context.setAttribute(HttpClientContext.CREDS_PROVIDER, cProvider);

         }
         else if(!StringUtils.isEmpty(authUser) && !StringUtils.isEmpty(authPwd)){
	         Credentials defaultcreds = new UsernamePasswordCredentials(authUser, authPwd);
 	         try{
 	         Header h = new BasicScheme().authenticate(defaultcreds, uriRequest, context);
 	         uriRequest.addHeader(h);
 	         }catch(AuthenticationException e){
 	        	 // On failure the error is logged and the request is sent without an Authorization
 	        	 // header.
 	        	 LOGGER.error("Unable to add authentication creds", e);
 	         }
         }

		boolean ignoreHttpProxy = false;

		// Only the string true, ignoring case, turns the flag on; anything else, including null,
		// gives false.
		ignoreHttpProxy = Boolean.parseBoolean(IGNORE_HTTP_PROXY);
		LOGGER.debug("ignorehttpproxy flag " + ignoreHttpProxy);

		ProxyUtil.initProxy(uriRequest, context, ignoreHttpProxy);
		
		// The client is null before initialize and between destroySilently and initialize during
		// reinitializeWith.
		if( defaultHttpClient == null) throw new IOException("Error:: HTTP client is not initialized, please check SSL certificate correctly installed.");

		HttpResponse httpResponse = null;
		
		// The request event is sent before execution; the response event goes out only once the
		// body has been read as a string, so it is never sent in pass-through mode.
		if (notifier != null) {
			DataAdapterEvent requestEvent = new DataAdapterEvent(DataAdapterEventType.IntegrationServiceInput);
			requestEvent.addEventDetails("Request",
					new HttpRequestEventImpl(uriRequest));
			notifier.notify(requestEvent);
		}

		httpResponse = defaultHttpClient.execute(uriRequest, context);
		if (httpResponse != null) {
			HttpEntity responseEntity = httpResponse.getEntity();
			String responseEncoding = null;
			// entity-charset check
			if (responseEntity != null && ContentType.get(responseEntity) != null && ContentType.get(responseEntity).getCharset() != null) {
				responseEncoding = ContentType.get(responseEntity).getCharset().name();
			}
			// In case of unknown charset encoding, set to default encoding.
			responseEncoding = (responseEncoding != null) ? responseEncoding
					: EncodeUtils.getEncodingOrDefault(configMap.get("responseEncoding"));
			LOGGER.debug(
					"Charset Encoding from response: " + responseEncoding + ". Using encoding: " + responseEncoding);

			int statusCode = httpResponse.getStatusLine().getStatusCode();

			// Normal mode reads the whole body into a string, which consumes the entity;
			// pass-through mode instead buffers it as a BufferedHttpEntity under
			// chunkedresults_json so it can be read later.
			if (!isResPassThru) {
				String responseString =responseEntity == null ?"":EntityUtils.toString(responseEntity,responseEncoding);

				response.setResponse(responseString);
				if (notifier != null) {
					DataAdapterEvent responseEvent = new DataAdapterEvent(DataAdapterEventType.IntegrationServiceOutput);
					responseEvent.addEventDetails("Response",
							new HttpResponseEventImpl(httpResponse, responseString));
					notifier.notify(responseEvent);
				}
			}else if (responseEntity != null) {
		        response.setAttribute("chunkedresults_json", new BufferedHttpEntity(responseEntity));
			}
			response.setCharsetEncoding(responseEncoding);
			response.setStatusCode(statusCode);


		}

		// The context's store now holds the session cookies that were sent plus any the response
		// set.
		List<Cookie> cookies = retrieveCookies(context);
		if(LOGGER.isDebugEnabled()) {
			Iterator<Cookie> it = cookies.iterator();
			while(it.hasNext()){
				final Cookie cookie = it.next();
				LOGGER.debug("Cookie Name from response " + cookie.getName());
				LOGGER.debug("Cookie Value from response "
						+ (maskCookies ? MiddlewareUtils.maskString(cookie.getValue()) : cookie.getValue()));
			}	
		}
		response.setCookies(cookies);
		// An empty string, not null, marks a missing Location header.
		Header header = httpResponse.getFirstHeader(LOCATION);
		String location = header != null ? header.getValue() : EMPTY_STRING;
		response.setLocation(location);

		// The map is null when the response carries no headers.
		Map mapHeaders = retriveHttpResponseHeaderMap(httpResponse);
		response.setHeaders(mapHeaders);
		return httpResponse;
	}
	

	/**
	 * 
	 * retrieves cookies
	 **/
	 private static List<Cookie> retrieveCookies(HttpContext context){
        // Returns null when the context has no cookie store; otherwise the store's own list is
        // returned without a copy being made here.
        final CookieStore cookieStore = (CookieStore) context.getAttribute(HttpClientContext.COOKIE_STORE);
        List<Cookie> cookies = cookieStore != null ? cookieStore.getCookies() : null;
         if(cookies != null) {
            if (cookies.size() > 0 && LOGGER.isDebugEnabled()) {
                for (int i = 0; i < cookies.size(); i++) {
                    final Cookie cookie = cookies.get(i);
                    LOGGER.debug("Cookies returned from Response : " + "Name:" + cookie.getName()
                            + " Value: "
                            + (maskCookies ? MiddlewareUtils.maskString(cookie.getValue()) : cookie.getValue()));
                }
            }
        }
        return cookies;
    }

	/**
	 * It substitutes the values in the endpoint string if the endpoint is like
	 * http://host/path?dpm=$user and replaces $user
	 * with the corresponding value from the input map.
	 */
	public static String buildEndPointURL(String endpointUrlStr, Map<String, Object> inputMap, Map configMap) {
		// Substitution runs only when the URL contains $ and the input map is non-empty;
		// TemplateUtils receives the configured responseEncoding or its default. On a
		// ConnectorException the error goes to maskTrace and the URL is returned unsubstituted.
		LOGGER.debug("Endpoint URL before replacing dollar params : "+ endpointUrlStr);
		if(StringUtils.isNotBlank(endpointUrlStr)){
			 String requestEncoding = EncodeUtils.getEncodingOrDefault(configMap.get("responseEncoding"));
			try {
				if(endpointUrlStr.indexOf(DOLLAR_SYMBOL)!=-1 && inputMap!= null && inputMap.size()>0){
						endpointUrlStr=TemplateUtils.substituteEndpointUrl(requestEncoding,endpointUrlStr, inputMap);
					}
			} catch (ConnectorException exception) {
				MiddlewareUtils.maskTrace(exception.getMessage(), exception);
			}
		}
		LOGGER.debug("Final Endpoint URL : "+ endpointUrlStr);
		return endpointUrlStr;
	}

	private static String getUserAgent(DataControllerRequest request) {
		// The fixed string is returned when send.default.user.agent is true, and also when the
		// incoming request has no user-agent header; getOriginalRequest must be an
		// HttpServletRequest for the cast.
		String ua = "Mozilla/5.0 (Windows; U; Windows NT 5.1; en-US; rv:1.9.1.7) Gecko/20091221 Firefox/3.5.7 (.NET CLR 3.5.30729)";
		if (ConfigUtility.getBoolean("send.default.user.agent", false)) {
			return ua;
		}
		if (request.getOriginalRequest() != null) {
			HttpServletRequest req = (HttpServletRequest) request.getOriginalRequest();
			if (req != null) {
				if (req.getHeader("user-agent") != null) {
					ua = req.getHeader("user-agent");
				}
			}
		}
		LOGGER.debug("User Agent that will sent by server is :" + ua);
		return ua;
	}

	public static void populateMDCWithSpecialHeaders(HttpResponse response) {
		// Header names come from splitting the log.specific.response.header setting on commas;
		// each value of a matching response header, repeats included, is added to the diagnostic
		// context under that name.
		Set<String> responseNDCParams = MiddlewareUtils.splitAndRemoveBlank("log.specific.response.header",
				",");
		if (responseNDCParams.size() > 0) {
			Iterator<String> itr = responseNDCParams.iterator();
			while (itr.hasNext()) {
				String s = itr.next();
				Header[] hArray = response.getHeaders(s);
				if (hArray != null) {
					Header headerArray[] = hArray;
					for (Header header : headerArray) {
						if (header != null) {
							DiagnosticContext.addCustomFields(s, header.getValue());
						}
					}
				}
			}
		}
	}

	public static String forXML(String aText) {
		// Escapes <, >, double quote, ' and & unless listed in the comma-separated
		// dontEscapeXMLSpecialChars property. Only the whole property is trimmed, so with the
		// setting "<, >" the > is still escaped. For example, with the setting <,> the text a<b&"c
		// becomes a<b&amp;&quot;c.
		String escapeChars = ConfigUtility.getProperty("dontEscapeXMLSpecialChars");
		/*
		 * The chars listed in the dontEscapeXMLSpecialChars property are not
		 * escaped, e.g. dontEscapeXMLSpecialChars=<,>
		 */
		LOGGER.debug("dontEscapeXMLSpecialChars property found, not to escape the chars " + escapeChars);
		String[] chars = new String[] {};
		if (escapeChars != null && escapeChars.length() > 0) {
			chars = escapeChars.trim().split(",");
		}
		StringBuilder result = new StringBuilder();
		// Null, empty or whitespace-only text returns an empty string, so input made only of
		// whitespace is not kept.
		if (aText != null && aText.trim().length() > 0) {
			StringCharacterIterator iterator = new StringCharacterIterator(aText);
			char character = iterator.current();
			while (character != StringCharacterIterator.DONE) {
				// Both branches give the same output when the property is unset; the second one
				// just skips the list lookups.
				if(chars.length >0){
					if (character == '<') {
						boolean tempCheck = false;
						for (int i = 0; i < chars.length; i++) {
							if("<".equals(chars[i])){
								result.append(character);
								tempCheck = true;
								break;
							}
						}
						if(!tempCheck){
							result.append("&lt;");
						}
					} else if (character == '>') {
						boolean tempCheck = false;
						for (int i = 0; i < chars.length; i++) {
							if (">".equals(chars[i])) {
								result.append(character);
								tempCheck = true;
								break;
							}
						}
						if (!tempCheck) {
							result.append("&gt;");
						}
	
					} else if (character == '\"') {
						boolean tempCheck = false;
						for (int i = 0; i < chars.length; i++) {
							if ("\"".equals(chars[i])) {
								result.append(character);
								tempCheck = true;
								break;
							}
						}
						if (!tempCheck) {
							result.append("&quot;");
						}
	
					} else if (character == '\'') {
						boolean tempCheck = false;
						for (int i = 0; i < chars.length; i++) {
							if ("\'".equals(chars[i])) {
								result.append(character);
								tempCheck = true;
								break;
							}
						}
						if (!tempCheck) {
							result.append("&#039;");
						}
	
					} else if (character == '&') {
						boolean tempCheck = false;
						for (int i = 0; i < chars.length; i++) {
							if ("&".equals(chars[i])) {
								result.append(character);
								tempCheck = true;
								break;
							}
						}
						if (!tempCheck) {
							result.append("&amp;");
						}
					} else {
						// the char is not any escape char,just append and
						// move to next.
						result.append(character);
					}
				}else{
					if (character == '<') {
						result.append("&lt;");
					} else if (character == '>') {
						result.append("&gt;");
					} else if (character == '\"') {
						result.append("&quot;");
					} else if (character == '\'') {
						result.append("&#039;");
					} else if (character == '&') {
						result.append("&amp;");
					} else {
						// the char is not any escape char,just append and
						// move to next.
						result.append(character);
					}
				}
				character = iterator.next();
			}
		}
		return result.toString();
	}
	
	
	/**
	 * Closes the shared client and stops the cleanup thread; because the manager was built as
	 * shared, closing the client does not shut that manager down.
	 */
	public static void shutdown() {
		
		//Shuts down the active connections
		Closer.closeQuietly(httpClient);
		
		IdleConnectionTimeoutThread timeoutThread = IdleConnectionTimeoutThread.getInstance();
		if (timeoutThread != null) {
			timeoutThread.shutdown();
		}
	}
	
	/**
	 * Asks for gzip unless the caller already set Accept-Encoding, and wraps a gzip or deflate
	 * response entity in the matching decompressing entity; only the first gzip or deflate codec
	 * listed is applied, and other codecs leave the entity as is.
	 */
	private static class GzipCompressionInterceptor implements
			HttpRequestInterceptor, HttpResponseInterceptor {
		public void process(final HttpRequest request, final HttpContext context)
				throws HttpException, IOException {
			if (!request.containsHeader("Accept-Encoding")) {
				request.addHeader("Accept-Encoding", "gzip");
			}
		}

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

	
	/**
	 * A single background thread that, after each wait of timeout milliseconds, closes expired
	 * pooled connections and those idle for more than 30 seconds; shutdown clears the instance so
	 * a later initialize creates a new thread.
	 */
	private static class IdleConnectionTimeoutThread extends Thread { 
		
		private static IdleConnectionTimeoutThread instance = null;
		
		private final PoolingHttpClientConnectionManager connMgr; 
		
		/**
		 * volatile so the loop sees a flag set by another thread.
		 */
		private volatile boolean shutdown; 
		
		private final long timeout;
		
		/**
		 * Monitor used only for the timed wait, so that shutdown can wake the thread early with
		 * notifyAll.
		 */
		private final Object lock = new Object();
		
		private boolean isExecuted = false;

		public boolean isExecuted() {
			return isExecuted;
		}

		private IdleConnectionTimeoutThread(PoolingHttpClientConnectionManager connMgr, long timeout) { 
			super("HttpClientIdleConnectionTimeoutThread"); 
			this.connMgr = connMgr; 
			this.timeout = timeout; 
		} 

		/**
		 * Creates the instance only once; after that the arguments are ignored until shutdown
		 * clears it.
		 */
		static synchronized IdleConnectionTimeoutThread getInstance(PoolingHttpClientConnectionManager connMgr, long timeout){
			if(instance == null){
				instance = new IdleConnectionTimeoutThread(connMgr, timeout);
			}
			return instance;
		}
		
		/**
		 * Returns null when no instance has been created or after shutdown.
		 */
		public static IdleConnectionTimeoutThread getInstance(){
			return instance;
		}
		
		@Override 
		public void run() { 
			isExecuted = true;
			try { 
				while (!shutdown) {
					synchronized (lock) {
						// The wait can return early, through notifyAll or spuriously; the sweep
						// then runs sooner and the loop checks the flag again.
						lock.wait(timeout);
					}
					connMgr.closeExpiredConnections();
					connMgr.closeIdleConnections(30, TimeUnit.SECONDS);
				}
			} catch (InterruptedException ex) {
			}
		} 
		/**
		 * The flag is set before notifying so the woken thread leaves the loop, though it still
		 * runs one last sweep first.
		 */
		public void shutdown() { 
			shutdown = true; 
			synchronized (lock) { 
				lock.notifyAll(); 
			}
			instance = null;
		} 
	} 

	public static CloseableHttpClient getHttpClient() {
		return httpClient;
	}

	/**
	 * Replaces the shared client without closing the previous one.
	 */
	public static void setHttpClient(CloseableHttpClient httpClient) {
		ConnectorUtils.httpClient = httpClient;
	}
	
	/**
	 * Stores the userid, pwd and domain request parameters in the session so later calls without
	 * them fall back to these values; the session must not be null.
	 */
	public static void setSessionForNTLM (DataControllerRequest request){
		final Session session = request.getSession();
		if(request.getParameter(USERID_SVC)!=null){
			session.setAttribute(USERID_SVC, request.getParameter(USERID_SVC));
		}
		if(request.getParameter(P_SVC)!=null){
			session.setAttribute(P_SVC, request.getParameter(P_SVC));
		}
		if(request.getParameter(NT_DOMAIN)!=null){
			session.setAttribute(NT_DOMAIN, request.getParameter(NT_DOMAIN));
		}
	}
	
	/**
	 * Header names are used as given, so names differing only in case become separate keys, and a
	 * repeated header keeps only its last value.
	 */
	public static Map<String, String> retriveHttpResponseHeaderMap(HttpResponse httpResponse){
		Map<String,String> mapHeaders = null;
		if(httpResponse != null){
			 Header[] responseHeaders = httpResponse.getAllHeaders();
			 if(responseHeaders.length > 0){
				 mapHeaders =new HashMap<String, String>();
				 for(int i=0; i<responseHeaders.length; i++){
					 Header header = responseHeaders[i];
					 mapHeaders.put(header.getName(), header.getValue());
				 }
			 }
		 }
		return mapHeaders;
	}
	
	/**
	 * This method checks the cache and returns the result if available else
	 * returns 'null'
	 */
	public static Object getResultFromCache(DataControllerRequest request, ServiceMetadata serviceMetadata,
			Map<String, Object> inputMap) {
		// Returns null when there is no cache instance or the key is absent; the key comes from
		// prepareResultCacheKey, which changes inputMap for a moment while it builds the key.
		Object result = null;
		ResultCache rcache = ResultCacheImpl.getInstance();
		if (rcache != null) {
			String key = prepareResultCacheKey(request, serviceMetadata.getAppId(), serviceMetadata.getService().getId(),
					inputMap);
			if (rcache.retrieveFromCache(key) != null) {
				result = rcache.retrieveFromCache(key);
				LOGGER.debug("Retrieved results from cache with cache key: " + key);
			}
		}
		return result;
	}

	/**
	 * This method prepares the cache key and inserts the Results into
	 * cache
	 */
	public static void insertResultsIntoCache(DataControllerRequest request, ServiceMetadata serviceMetadata,
			Map<String, Object> inputMap, Object result, int cacheduration) {
		// Uses the same key derivation as getResultFromCache, so a later lookup hits only when its
		// inputMap holds the same entries apart from cacheid; cacheduration is passed straight to
		// the cache.
		ResultCache rcache = ResultCacheImpl.getInstance();
		if (rcache != null) {
			String resultCacheKey = prepareResultCacheKey(request, serviceMetadata.getAppId(),
					serviceMetadata.getService().getId(), inputMap);
			rcache.insertIntoCache(resultCacheKey, result, cacheduration);
			LOGGER.debug("Inserted results into cache with cache key: " + resultCacheKey);
		}
	}

	/**
	 * Prepares the cache key by concatenating Tenant Id, App Id, Service Id,
	 * and SHA-256 digest of the InputMap
	 */
	public static String prepareResultCacheKey(DataControllerRequest request, String appId, String serviceId,
			Map<String, Object> inputMap) {
		// A non-blank cacheid is taken out before hashing and put back afterwards, so it does not
		// change the key; inputMap must be mutable and cacheid must be a String. The TreeMap sorts
		// keys so entry order does not change the digest. The key reads tenant-appId-serviceId
		// followed by 64 hex digits.
		String cacheKeyParam = "cacheid";
		String cacheID = (String) inputMap.get(cacheKeyParam);
		if (StringUtils.isNotBlank(cacheID)) {
			inputMap.remove(cacheKeyParam);
		}
		String hashKey = String.join("-", TenantUtilities.getTenantIdentifierFromDCReq(request), appId,
				serviceId, DigestUtils.sha256Hex(CACHE_KEY_GSON.toJson(new TreeMap<>(inputMap))));
		LOGGER.debug("Hash key prepared from input map: " + inputMap + " is: " + hashKey);
		if (cacheID != null) {
			inputMap.put(cacheKeyParam, cacheID);
		}
		return hashKey;
	}

	/**
	 * Adds cacheid from the request attribute when the environment has memcache enabled, then
	 * merges the handler's input map unless the service input uses a mapper and the config is not
	 * a binary operand; a cacheid from the handler overwrites the attribute value.
	 */
	public static HashMap<String, Object> getInputParam(IServiceInputHandler inputHandler, Service service,
			DataControllerRequest request, Map<String, Object> config) throws ConnectorException {
		HashMap<String, Object> inputParams = new HashMap<String, Object>();
		if (EnvironmentFactory.getEnvironment() != null) {
			if (EnvironmentFactory.getEnvironment().isMemCacheEnabled()) {
				String cacheId = (String) request.getAttribute("cacheid");
				LOGGER.debug("Cacheid provided form middleware to scraper as a input param " + cacheId);
				inputParams.put("cacheid", cacheId);
			}
		}
		if (!MapperUtility.isMapperInServiceInput(service) || MiddlewareUtils.isBinaryOperand(config)) {
			Map<String, Object> inputMap = inputHandler.getInputMap(request, config, service,
					null);
			inputParams.putAll(inputMap);
		}
		return inputParams;
	}

	/**
	 * Only mr, ignoring case, turns redirects off. This replaces the request's whole
	 * RequestConfig, so it must run before executeMethodAndRetrieveCookies, which copies that
	 * config and then adds timeouts.
	 */
	public static void disableEnableRedirect(HttpRequestBase uriRequest, String checkHandleRedirect) {
	    boolean handleRedirect = !"mr".equalsIgnoreCase(checkHandleRedirect);
		RequestConfig requestConfig = RequestConfig.custom().setRedirectsEnabled(handleRedirect).build();
		uriRequest.setConfig(requestConfig);
	}

	public static String updateQueryString(String urlString, DataControllerRequest request,
			Map<String, Object> configMap) {
		LOGGER.debug("Inside updateQueryString()");
		try {
			boolean isReqPassThru = Boolean.parseBoolean(String.valueOf(configMap.get("isReqPassThru")));
			if (!isReqPassThru) {
				return urlString;
			}
			URI endPointURI = new URI(urlString);
			if (!StringUtils.isBlank(endPointURI.getQuery()))
				return urlString;// Querystring already present endpoint url
			if (StringUtils.isNotBlank(request.getQueryString())) {
				urlString = urlString.concat("?").concat(request.getQueryString());
			}
		} catch (URISyntaxException e) {
			LOGGER.error("Exception while updating the query string", e);
		}
		return urlString;
	}

    /**
     * Leaves httpClient null until initialize runs again; the cleanup thread and the socket
     * registry stay as they are.
     */
    private static void destroySilently() {
        LOGGER.debug("Closing the existing HttpClient");

        Closer.closeQuietly(httpClient);
        httpClient = null;
    }

    /**
     * Closes the current client, hands the new certificates to the SSL context factory, then
     * rebuilds registry and client; calls made in between see a null client and get an
     * IOException.
     */
    public static void reinitializeWith(List<ServerCertificate> dynamicCerts) {
        destroySilently();

        DefaultSSLContextFactory.setServerCertificates(dynamicCerts);

        LOGGER.debug("Reinitalizing the HttpClient with the uploaded certs.");
        initialize();
        LOGGER.debug("HttpClient reinitialized with the uploaded certs.");

    }
    
    /**
     * Creates a request retry handler which will execute the request based on the retry count in context
     */
    private static DefaultHttpRequestRetryHandler getRetryHandler() {
    	// executionCount counts the executions so far and is compared with RETRY_COUNT from the
    	// context: with retrycount 2, failures after executions 1 and 2 may retry, and a failure
    	// after execution 3 stops. Within that limit socket timeouts are always retried, while
    	// other exceptions follow the default handler's rules.
    	return new DefaultHttpRequestRetryHandler() {
    		
    		@Override
			public boolean retryRequest(IOException exception, int executionCount, HttpContext context) {
				if((context.getAttribute(RETRY_COUNT) != null) && executionCount > ((Integer)context.getAttribute (RETRY_COUNT)) ) {
					return false;
				}else if (exception instanceof SocketTimeoutException){
					return true;
				}
				return super.retryRequest(exception, executionCount, context);
			}
        	
        };
    }
    
    /**
     * Private so the class is used only through its static members.
     */
    private ConnectorUtils() {
    }
}
