/*
 * Keeps one process-wide pooled HTTP client and the helpers connectors use to call a backend
 * endpoint through it. initialize must run first: it fills the shared scheme registry, builds the
 * pooled client and starts the idle-connection thread, and shutdown tears these down.
 * executeHttpMethod copies chosen incoming cookies and the session's cookies into a per-call
 * store, then executeMethodAndRetrieveCookies picks credentials, timeouts, proxy and retry policy,
 * runs the request and copies body, charset, status, cookies, Location and headers into the
 * DataControllerResponse. Other helpers build a service's config map, fill $ placeholders in
 * endpoint URLs, escape XML text and read cached results.
 */
package com.solvavo.middleware.connectors;

import com.wellato.adapter.event.DataAdapterEvent;
import com.wellato.adapter.event.DataAdapterEventNotifier;
import com.wellato.adapter.event.DataAdapterEventType;
import com.solvavo.middleware.common.EncryptDecryptText;
import com.solvavo.middleware.common.MiddlewareValidationListener;
import com.solvavo.middleware.connectors.io.IServiceInputHandler;
import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.controller.DataControllerResponse;
import com.solvavo.middleware.dataobject.Result;
import com.solvavo.middleware.ehcache.ResultCache;
import com.solvavo.middleware.ehcache.ResultCacheImpl;
import com.solvavo.middleware.environment.EnvironmentFactory;
import com.solvavo.middleware.event.impl.HttpRequestEventImpl;
import com.solvavo.middleware.event.impl.HttpResponseEventImpl;
import com.solvavo.middleware.exceptions.ConnectorException;
import com.solvavo.middleware.registry.impl.ServiceMetadata;
import com.solvavo.middleware.registry.vo.ConfigParam;
import com.solvavo.middleware.registry.vo.Service;
import com.solvavo.middleware.session.Session;
import com.solvavo.middleware.utilities.ConfigUtility;
import com.solvavo.middleware.utilities.EncodeUtils;
import com.solvavo.middleware.utilities.MapperUtility;
import com.solvavo.middleware.utilities.MiddlewareUtils;
import com.solvavo.middleware.utilities.TemplateUtils;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.text.CharacterIterator;
import java.text.StringCharacterIterator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CookieStore;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.client.entity.DeflateDecompressingEntity;
import org.apache.http.client.entity.GzipDecompressingEntity;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.auth.NTLMSchemeFactory;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.impl.conn.BasicClientConnectionManager;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;
import org.apache.log4j.NDC;

/**
 * This is a utility class for all the connectors.
 */
@SuppressWarnings("unchecked")
public final class ConnectorUtils {
	private static final Logger LOGGER = Logger.getLogger(ConnectorUtils.class);
	private static final String CONFIG_PROP_GZIP_COMPRESSION_ENABLED = "gzipCompressionEnabled";
	/**
	 * Read once at class load, so later log level changes do not affect the cookie logging it
	 * guards.
	 */
	private static final boolean isDebug = LOGGER.isDebugEnabled();
	public static final String HTTPS_PROT = "https";
	public static final String EMPTY_STRING = "";
	public static final String DOLLAR_SYMBOL = "$";
	public static final String PERCENTILE_TWENTY = "%20";
	public static final String PLUS = "\\+"; 

	/**
	 * Proxy system properties are read once at class load; later changes to them are not seen
	 * here.
	 */
	public static final String PROXY_HOST = System.getProperty("http.proxyHost");
	public static final String PROXY_PORT = System.getProperty("http.proxyPort");
	public static final String PROXY_USERID = System.getProperty("http.proxyUser");
	public static final String PROXY_PWD = System.getProperty("http.proxyPassword");
	public static final String SOCKET_TIMEOUT = "sockettimeout";
	public final static String CONNECTION_TIMEOUT = "connectiontimeout";
	/**
	 * When the validation key list contains "cookies", cookie values are passed through maskString
	 * before any debug log line.
	 */
	private static final boolean maskCookies = MiddlewareValidationListener.getKeyList().contains("cookies");

	/**
	 * Shared client used by executeHttpMethod and shutdown; null until initialize or setHttpClient
	 * runs.
	 */
	private static DefaultHttpClient httpClient = null;
	/**
	 * Defaults for the pool limits; the static block below replaces them with non-blank config
	 * values.
	 */
	private static int maxHttpConnectionsPerHost = 500;
	private static int maxTotalHttpConnections = 2000;
	private static final String LOCATION = "location";
    private static final String ALLOW_ALL_HOSTNAME_VERIFIER = "ALLOW_ALL_HOSTNAME_VERIFIER";
    private static final String STRICT_HOSTNAME_VERIFIER = "STRICT_HOSTNAME_VERIFIER";
    /**
     * Read once; initializeRegistry compares it case-insensitively against the two names above,
     * and any other value, or none, selects the browser-compatible verifier.
     */
    private static final String sslSocketVeriifier = ConfigUtility.getProperty("ssl.SocketFactory.hostname.verifier");

	public static final String NT_JCIFS = "jcifs";
    public static final String NT_DOMAIN = "domain";
    public static final String NT_HOSTNAME = "hname";

    public static final String USERID_SVC = "userid";
    public static final String P_SVC = "pwd";
    public static final String SERVER_AUTH_HOST="server.auth.host";
    public static final String SERVER_AUTH_NTLM_DOMAIN="server.auth.ntlm.domain";
    public static final String SERVER_AUTH_MODE="server.auth.mode";
    public static String AUTHENTICATION_MODE_BASIC="basic";
    private static final String AUTHENTICATION_MODE_NTLM="ntlm";
    public static final String RETRY_COUNT = "retrycount";
    private static final String RETRY_HANDLER_ATTR = "connector.retry-handler";
    private static final HttpRequestRetryHandler DEFAULT_RETRY_HANDLER = new DefaultHttpRequestRetryHandler();
    /**
     * The client holds a single retry handler, so this one looks up a per-call handler in the
     * HttpContext under RETRY_HANDLER_ATTR. That lets each request carry its own retry count on
     * the shared client; with no attribute it falls back to DEFAULT_RETRY_HANDLER.
     */
    private static final HttpRequestRetryHandler CONTEXT_RETRY_HANDLER = new HttpRequestRetryHandler() {
        @Override
        public boolean retryRequest(IOException exception, int executionCount, HttpContext context) {
            HttpRequestRetryHandler handler = (HttpRequestRetryHandler) context.getAttribute(RETRY_HANDLER_ATTR);
            return (handler != null ? handler : DEFAULT_RETRY_HANDLER).retryRequest(exception, executionCount, context);
        }
    };
	static {
		// Only non-blank values override the defaults; a non-numeric value makes parseInt throw,
		// which fails class initialisation.
		String maxHttpConnectionsPerHostProp = ConfigUtility.getProperty("maxHttpConnectionsPerHost");
		if (maxHttpConnectionsPerHostProp != null
				&& maxHttpConnectionsPerHostProp.trim().length() > 0) {
			maxHttpConnectionsPerHost = Integer.parseInt(maxHttpConnectionsPerHostProp);
		}
		String maxTotalHttpConnectionsProp = ConfigUtility.getProperty("maxTotalHttpConnections");
		if (maxTotalHttpConnectionsProp != null
				&& maxTotalHttpConnectionsProp.trim().length() > 0) {
			maxTotalHttpConnections = Integer.parseInt(maxTotalHttpConnectionsProp);
		}
	}
	/**
	 * Registry shared by the pooled manager from initialize and by every client from
	 * getSingleHttpClient, so both need initializeRegistry to have run. Registering a scheme name
	 * again replaces the earlier scheme.
	 */
	private static final SchemeRegistry sr = new SchemeRegistry();
	public synchronized static void initializeRegistry() {
		SSLSocketFactory sslFactory = null;
		// With a context from DefaultSSLContextFactory the socket factory uses it and the
		// configured hostname verifier; with null the library's default SSL socket factory is used
		// and the verifier property is ignored.
		SSLContext context = DefaultSSLContextFactory.getSSLContext();
		if(context != null) {
		// Matching ignores case, so a property value of "strict_hostname_verifier" also selects
		// the strict verifier.
		if (ALLOW_ALL_HOSTNAME_VERIFIER.equalsIgnoreCase(sslSocketVeriifier)) {
			sslFactory = new SSLSocketFactory(context, SSLSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER);
		} else if (STRICT_HOSTNAME_VERIFIER.equalsIgnoreCase(sslSocketVeriifier)) {
            sslFactory = new SSLSocketFactory(context, SSLSocketFactory.STRICT_HOSTNAME_VERIFIER);
        } else {
			sslFactory = new SSLSocketFactory(context, SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
		}
        LOGGER.debug(sslSocketVeriifier + " configured as ssl factory host name verifier.");
        } else {
			sslFactory = SSLSocketFactory.getSocketFactory();
		}
		// Plain sockets on port 80 for http, and the factory chosen above on port 443 for https.
		Scheme http = new Scheme("http", 80, PlainSocketFactory.getSocketFactory());
		Scheme https = new Scheme("https", 443, sslFactory);

		sr.register(http);
		sr.register(https);
	}

	/**
	 * Initialize the DefaultHttpClient to be used by all Connectors
	 */
	public synchronized static void initialize() {
		initializeRegistry();
		// Pooled connections live at most 30000 ms. With the default limits of 500 per route and
		// 2000 in total, only four hosts can reach their full per-route share at the same time.
		PoolingClientConnectionManager connectionManager =
			new PoolingClientConnectionManager(sr, 30000L, TimeUnit.MILLISECONDS);

		connectionManager.setDefaultMaxPerRoute(maxHttpConnectionsPerHost);
		connectionManager.setMaxTotal(maxTotalHttpConnections);
		// getInstance returns the existing thread when one exists, and then the manager passed
		// here is ignored. The thread is started only if it has never run, because starting a
		// Thread twice throws IllegalThreadStateException.
		IdleConnectionTimeoutThread idleConnectionTimeoutThread = IdleConnectionTimeoutThread.getInstance(connectionManager, 15000L);
		if (!idleConnectionTimeoutThread.isAlive() && !idleConnectionTimeoutThread.isExecuted()) {
			idleConnectionTimeoutThread.start();
		}

		HttpParams clientParams = new BasicHttpParams();
		/** Sets HTTP parameter: content charset. 
		 *  Id of the desired character encoding. 
		 *  Names must be IANA compatible character set encoding names. 
		 *  HTTP methods will employ the returned value as the default charset.
		 *  used in processing both the request and response body. 
		 */
		clientParams.setParameter("http.protocol.content-charset", "UTF-8");
		httpClient = new DefaultHttpClient(connectionManager, clientParams);

		// Only "jcifs", in any case, selects CustomNTLMSchemeFactory; any other value, including
		// the empty default, registers the library's NTLMSchemeFactory.
		String engine = System.getProperty("ntlm.engine", "");

		if("jcifs".equalsIgnoreCase(engine)){
			httpClient.getAuthSchemes().register("NTLM", new CustomNTLMSchemeFactory());
		} else {
			httpClient.getAuthSchemes().register("NTLM", new NTLMSchemeFactory());
		}

		// Boolean.parseBoolean returns false for a missing property, so compression is off unless
		// the property is set to "true".
		if (Boolean.parseBoolean(ConfigUtility.getProperty(CONFIG_PROP_GZIP_COMPRESSION_ENABLED))) {
			GzipCompressionInterceptor interceptor = new GzipCompressionInterceptor();
			httpClient.addRequestInterceptor(interceptor);
			httpClient.addResponseInterceptor(interceptor);
		}
	}

	/**
	 * Builds a new client with a single-connection BasicClientConnectionManager on the shared
	 * registry, with the same charset, NTLM and gzip setup as initialize but without pool limits
	 * or the idle thread. The caller owns this client and its connection manager.
	 */
	public static DefaultHttpClient getSingleHttpClient() {
		BasicClientConnectionManager  connectionManager = new BasicClientConnectionManager(sr);

		HttpParams clientParams = new BasicHttpParams();
		/** Sets HTTP parameter: content charset. 
		 *  Id of the desired character encoding. 
		 *  Names must be IANA compatible character set encoding names. 
		 *  HTTP methods will employ the returned value as the default charset.
		 *  used in processing both the request and response body. 
		 */
		clientParams.setParameter("http.protocol.content-charset", "UTF-8");
		DefaultHttpClient singleHttpClient = new DefaultHttpClient(connectionManager, clientParams);
		
		
		String engine = System.getProperty("ntlm.engine", "");

		if("jcifs".equalsIgnoreCase(engine)){
			singleHttpClient.getAuthSchemes().register("NTLM", new CustomNTLMSchemeFactory());
		} else {
			singleHttpClient.getAuthSchemes().register("NTLM", new NTLMSchemeFactory());
		}
		
		if (Boolean.parseBoolean(ConfigUtility.getProperty(CONFIG_PROP_GZIP_COMPRESSION_ENABLED))) {
			GzipCompressionInterceptor interceptor = new GzipCompressionInterceptor();
			singleHttpClient.addRequestInterceptor(interceptor);
			singleHttpClient.addResponseInterceptor(interceptor);
		}

		return singleHttpClient;
	}

	/**
	 * The request side asks for gzip only when the caller has not set Accept-Encoding already. The
	 * response side wraps the entity in a decompressing entity for the first gzip or deflate codec
	 * it finds.
	 */
	private static class GzipCompressionInterceptor implements HttpRequestInterceptor, HttpResponseInterceptor {

		@Override
		public void process(final HttpRequest request, final HttpContext context) throws HttpException, IOException {
			if (!request.containsHeader("Accept-Encoding")) {
				request.addHeader("Accept-Encoding", "gzip");
			}
		}

		@Override
		public void process(final HttpResponse response, HttpContext hc) throws HttpException, IOException {
			HttpEntity entity = response.getEntity();
			if (entity != null) {
				Header ceheader = entity.getContentEncoding();
				if (ceheader != null) {
					HeaderElement[] codecs = ceheader.getElements();
					// Codecs are checked in header order and the loop returns at the first one it
					// recognises; for "Content-Encoding: deflate, gzip" only the deflate wrapper
					// is applied. An unknown codec leaves the entity unchanged.
					for (int i = 0; i < codecs.length; i++) {
						if (codecs[i].getName().equalsIgnoreCase("gzip")) {
							response.setEntity(new GzipDecompressingEntity(response.getEntity()));
							return;
						} else if (codecs[i].getName().equalsIgnoreCase("deflate")) {
							response.setEntity(new DeflateDecompressingEntity(response.getEntity()));
							return;
						}
					}
				}
			}
		}
	}

	/**
	 * Background thread that, every timeout milliseconds (15000 from initialize), closes expired
	 * pooled connections and those idle for over 30 seconds. shutdown stops the loop and clears
	 * the singleton so a later initialize makes a new thread.
	 */
	private static class IdleConnectionTimeoutThread extends Thread {

		/**
		 * Singleton slot: getInstance with arguments creates it when empty, getInstance without
		 * arguments only reads it, and shutdown clears it.
		 */
		private static IdleConnectionTimeoutThread _this = null;

		private final ClientConnectionManager connMgr;
		private volatile boolean shutdown;
		private final long timeout;
		private final Object obj = new Object();
		/**
		 * Set when run starts, so initialize does not try to start a thread that has already run
		 * and ended.
		 */
		private boolean isExecuted=false;

		public boolean isExecuted() {
			return isExecuted;
		}

		private IdleConnectionTimeoutThread(ClientConnectionManager connMgr, long timeout) {
			super("HttpClientIdleConnectionTimeoutThread");
			this.connMgr = connMgr;
			this.timeout = timeout;
		}

		static synchronized IdleConnectionTimeoutThread getInstance(ClientConnectionManager connMgr, long timeout) {
			if (_this == null) {
				_this = new IdleConnectionTimeoutThread(connMgr, timeout);
			}
			return _this;
		}

		public static IdleConnectionTimeoutThread getInstance() {
			return _this;
		}


		@Override
		public void run() {
			isExecuted=true;
			try {
				// The timed wait on obj lets shutdown wake the thread at once with notifyAll
				// instead of waiting out the timeout; the flag is checked again after each pass.
				while (!shutdown) {
					synchronized (obj) {
						obj.wait(timeout);
					}
					connMgr.closeExpiredConnections();
					connMgr.closeIdleConnections(30, TimeUnit.SECONDS);
				}
			} catch (InterruptedException ex) {
				//ignore
			}
		}

		public void shutdown() {
			shutdown = true;
			synchronized (obj) {
				obj.notifyAll();
			}
			_this = null;
		}

	}


	/**
	 * This utility is only for the Connectors
	 * @param uriRequest represents the HttpUriRequest
	 * @param configMap Map that contains the configuration details
	 * @param request incoming request
	 * @param response response to be sent back to client
	 * @param requestEncoding request encoding
	 * @throws Exception an Exception
	 */
	public static void executeHttpMethod(HttpUriRequest uriRequest, Map configMap, 
			DataControllerRequest request, DataControllerResponse response, String requestEncoding) throws Exception {
		// Delegates with a null notifier, so no request or response events are fired.
		executeHttpMethod(uriRequest, configMap, request, response, requestEncoding, null);
	}

	/**
	 * This utility is only for the Connectors
	 * @param uriRequest - represents the HttpUriRequest
	 * @param configMap - Map that contains the configuration details
	 * @param request - incoming request
	 * @param response - response to be sent back to client
	 * @param requestEncoding - request encoding
	 * @param notifier - DataAdapter events
	 * @throws Exception
	 */
	public static void executeHttpMethod(HttpUriRequest uriRequest, Map configMap, 
			DataControllerRequest request, DataControllerResponse response, String requestEncoding,
			DataAdapterEventNotifier notifier) throws Exception {
		// The user agent is either the fixed default or the caller's own header, as chosen by
		// getUserAgent.
		uriRequest.getParams().setParameter("http.useragent", getUserAgent(request));
		uriRequest.getParams().setParameter("http.protocol.handle-redirects", true);
		
		Session session = request.getSession();
		
		//Reading specific cookies from the incoming request
		
		List<Cookie> includeCookies = new ArrayList<Cookie>();
		// "includecookies" is a comma-separated list, and the regex drops spaces around commas: "a
		// , b" gives ["a", "b"].
		String includeCookieConfigName = (String)configMap.get("includecookies");
		if(!(includeCookieConfigName == null || includeCookieConfigName.trim().isEmpty())) {
			List<String> includeCookieNames = Arrays.asList(includeCookieConfigName.split("\\s*,\\s*"));
			LOGGER.debug("Include Cookies Names :: " + includeCookieNames);
			
			Map<String, Cookie> apcaheCookiesMap = request.getCookies();
			if(apcaheCookiesMap != null && !apcaheCookiesMap.isEmpty()) {
				// Names match case-insensitively and only the first matching incoming cookie per
				// name is taken. The cookie is cloned so the domain change below does not alter
				// the incoming request's cookie.
				for(String includeName : includeCookieNames) {
					for(Map.Entry<String, Cookie> entry : apcaheCookiesMap.entrySet()) {
						if(entry.getKey().equalsIgnoreCase(includeName)) {
							BasicClientCookie cookie = (BasicClientCookie)entry.getValue();
							BasicClientCookie clonedCookie = null;
							
							try {
								clonedCookie = (BasicClientCookie) cookie.clone();
							}catch(CloneNotSupportedException cnse) {
								throw new Exception("Exception occured in include cookie operation while cloning the cookie");
							}
							// Keeps the cookie's own domain when the endpoint host ends with it,
							// otherwise uses the endpoint host.
							clonedCookie.setDomain(getConsolidatedFromEndpointAndCookieDomain(uriRequest, clonedCookie.getDomain()));
							includeCookies.add(clonedCookie);
							break;
						}
					}
				}
				//Set the include cookies in Session, so that on request login, set the include cookies in CookieStrore. 
				if(!includeCookies.isEmpty()) {
					session.addEISCookies(includeCookies);
				}
			}
		}
				
	    // A new store per call, carried in the HttpContext rather than on the shared client, so
	    // one caller's cookies do not go to another caller's request. It is seeded from the
	    // session's "KCookie" list.
	    CookieStore cookieStore = new BasicCookieStore();
		if (session != null) {
		    // populate the callers cookies
			List<Cookie> cookies = (List<Cookie>) session.getAttribute("KCookie");

			for (int i = 0; cookies != null && i < cookies.size(); i++) {
				Cookie cookie = cookies.get(i);
				cookieStore.addCookie(cookie);

				if (isDebug) {   // masks cookie if masking is enabled in log validation properties
					LOGGER.debug("Cookies are passing in request: " + "Name:" + cookie.getName() 
							+ " Value: " + (maskCookies ? MiddlewareUtils.maskString(cookie.getValue()) : cookie.getValue()));
				}
			}
		}

		// Uses the static httpClient, so initialize or setHttpClient must have run; a null client
		// makes this call throw IOException.
		HttpResponse httpResponse = executeMethodAndRetrieveCookies(httpClient, uriRequest, response, configMap, 
				cookieStore, requestEncoding, request, notifier);
		// Called after execution; it stores the request's credential parameters in the session so
		// later calls without them can fall back to the session values.
		setSessionForNTLM(request);

		//after executing, save the received cookies to the Session.
		session.addEISCookies(response.getCookies());

		// The charset set on the response during execution is exposed to later processing as the
		// "responseEncoding" request attribute.
		request.setAttribute("responseEncoding", response.getCharsetEncoding());
		// Appends configured response headers to the current log4j NDC entry.
		populateNDC(httpResponse);
	}


	
	private static String getConsolidatedFromEndpointAndCookieDomain(HttpUriRequest uriRequest, String cookieDomain) {
		String endpointDomian = null;
		if(uriRequest != null) {
			endpointDomian = getDomainForURL(uriRequest);
		}
		if (cookieDomain != null && endpointDomian !=null && endpointDomian.endsWith(cookieDomain)) { 
			return cookieDomain;
		} else {
			return endpointDomian;
		}
	}
	
	private static String getDomainForURL(HttpUriRequest uriRequest) {
		URI uri = uriRequest.getURI();
		String host = uri.getHost();
		return host.startsWith("www.") ? host.substring(4) : host;
		
	}

	/**
	 * This utility is only for the Connectors
	 * @param defaultHttpClient httpclient
	 * @param uriRequest httpurirequest
	 * @param response dataControllerResponse
	 * @param configMap configparamsmap
	 * @param cookieStore cookie store
	 * @param requestEncoding string to hold requestEncoding
	 * @param request 
	 * @return HttpResponse
	 * @throws IOException IO Exception
	 */
	public static HttpResponse executeMethodAndRetrieveCookies(DefaultHttpClient defaultHttpClient, HttpUriRequest uriRequest, 
			DataControllerResponse response, Map configMap, 
			CookieStore cookieStore, String requestEncoding, DataControllerRequest request) throws IOException {
		// Delegates with a null notifier, so no events are fired.
		return executeMethodAndRetrieveCookies(defaultHttpClient, uriRequest, response, configMap, cookieStore, requestEncoding, request, null); 
	}


	/**
	 * This utility is only for the Connectors
	 * @param defaultHttpClient httpclient
	 * @param uriRequest httpurirequest
	 * @param response dataControllerResponse
	 * @param configMap configparamsmap
	 * @param cookieStore cookie store
	 * @param requestEncoding string to hold requestEncoding
	 * @param request 
	 * @return HttpResponse
	 * @throws IOException IO Exception
	 */
	public static HttpResponse executeMethodAndRetrieveCookies(DefaultHttpClient defaultHttpClient, HttpUriRequest uriRequest, 
			DataControllerResponse response, Map configMap, 
			CookieStore cookieStore, String requestEncoding, DataControllerRequest request, DataAdapterEventNotifier notifier) 
					throws IOException {
		
		// These config values are only defaults: the block at the request check below replaces
		// each of them with a request parameter or, failing that, a session attribute.
		String authUser = (String) configMap.get(USERID_SVC);
		String authPwd = (String) configMap.get(P_SVC);
		String authMode = (String) configMap.get(SERVER_AUTH_MODE);
		String ntlmHost = (String) configMap.get(SERVER_AUTH_HOST);
		String ntlmDomain = (String) configMap.get(SERVER_AUTH_NTLM_DOMAIN);

		boolean isNtlm = AUTHENTICATION_MODE_NTLM.equalsIgnoreCase(authMode);
		// The single "sockettimeout" value, in milliseconds, sets both the connect and the read
		// timeout: "5000" gives 5 s for each. When the value is missing or empty both are 60000
		// ms, and a non-numeric value makes Integer.valueOf throw.
		String connTimeOut = (String) configMap.get(SOCKET_TIMEOUT);
		String IGNORE_HTTP_PROXY = (String) configMap.get("ignorehttpproxy");
		// Only a value whose string form is "true", in any case, turns pass-through on.
		boolean isResPassThru = Boolean.parseBoolean(configMap.get("isResPassThru") != null
				? configMap.get("isResPassThru").toString() : "false");

		// The resolved charset becomes the request's content charset and replaces the client-level
		// UTF-8 setting for this call.
		requestEncoding = EncodeUtils.getEncodingOrDefault(requestEncoding);

		LOGGER.debug("isNtlm Authentication Mode " + isNtlm);
		LOGGER.debug("Using: " + requestEncoding + " to encode the request.");

		uriRequest.getParams().setParameter("http.protocol.content-charset", requestEncoding);
		HttpParams params = uriRequest.getParams();
		if (connTimeOut != null && connTimeOut.length() != 0) {
			HttpConnectionParams.setConnectionTimeout(params, Integer.valueOf(connTimeOut));
			HttpConnectionParams.setSoTimeout(params, Integer.valueOf(connTimeOut));
		} else {
			HttpConnectionParams.setConnectionTimeout(params, 60000);
			HttpConnectionParams.setSoTimeout(params, 60000);
		}
		// Per-call context that carries the cookie store, NTLM credentials, proxy settings and
		// retry handler, so concurrent calls on the shared client keep them apart.
		HttpContext context = new BasicHttpContext();
		context.setAttribute("http.cookie-store", cookieStore);

		// Precedence is request parameter first, then session attribute, then the config value
		// read above. For example, a "userid" parameter wins even when the session also holds one.
		if(request!=null){
			Session session = request.getSession();
			if(request.getParameter(USERID_SVC)!=null){
				authUser=request.getParameter(USERID_SVC);
			}else if(session != null && session.getAttribute(USERID_SVC)!=null){
				authUser=(String) session.getAttribute(USERID_SVC);
			}
			if(request.getParameter(P_SVC)!=null){
				authPwd=request.getParameter(P_SVC);
			}else if(session != null && session.getAttribute(P_SVC)!=null){
				authPwd=(String) session.getAttribute(P_SVC);
			}
			if(request.getParameter(NT_DOMAIN)!=null){
				ntlmDomain=request.getParameter(NT_DOMAIN);
			}else if(session != null && session.getAttribute(NT_DOMAIN)!=null){
				ntlmDomain=(String) session.getAttribute(NT_DOMAIN);
			}
			if(request.getParameter(NT_HOSTNAME)!=null){
				ntlmHost=request.getParameter(NT_HOSTNAME);
			}else if(session != null && session.getAttribute(NT_HOSTNAME)!=null){
				ntlmHost=(String) session.getAttribute(NT_HOSTNAME);
			}

		}
		// NTLM puts a credentials provider in the context and leaves the handshake to the client.
		// Otherwise a Basic Authorization header is added up front, but only when both user and
		// password are non-empty; with either missing no credentials are sent.
		if(isNtlm){
			LOGGER.debug("NTLM Auth block is executing.");
			CredentialsProvider cProvider= new CustomCredentialsProvider(authUser,authPwd,ntlmHost,ntlmDomain);
			context.setAttribute("http.auth.credentials-provider", cProvider);

		}else if(! StringUtils.isEmpty(authUser) && !StringUtils.isEmpty(authPwd)){
				
			Credentials defaultcreds = new UsernamePasswordCredentials(authUser, authPwd);
			// The false argument makes this an Authorization header for the server rather than for
			// a proxy.
			uriRequest.addHeader(BasicScheme.authenticate(defaultcreds, "utf-8", false));
		}
		boolean ignoreHttpProxy = false;
		// Anything other than "true" leaves the flag false, and the proxy is then set up normally.
		ignoreHttpProxy = Boolean.parseBoolean(IGNORE_HTTP_PROXY);
		LOGGER.debug("ignorehttpproxy flag " + ignoreHttpProxy);
		if(!ignoreHttpProxy){
			ProxyUtil.initProxy(uriRequest, context);
		}else{
			ProxyUtil.initProxy(uriRequest, context,ignoreHttpProxy);
		}
		if (defaultHttpClient != null) {
			// The request event is fired before execution, and only when a notifier is given.
			if (notifier != null) {
				DataAdapterEvent requestEvent = new DataAdapterEvent(DataAdapterEventType.IntegrationServiceInput);
				requestEvent.addEventDetails("Request", new HttpRequestEventImpl(uriRequest));
				notifier.notify(requestEvent);
			}

			// A positive "retrycount" installs a handler that also retries requests already sent
			// and always retries a SocketTimeoutException within the limit. With "3",
			// executionCount 1 to 3 can retry and 4 stops, so the request is made at most four
			// times; blank, zero, negative or invalid values keep the library default handler.
			String retryCountConfigParm = (String) configMap.get(RETRY_COUNT);
			boolean isValidRetryCount = false;
			if (StringUtils.isNotBlank(retryCountConfigParm)){
				int retryCount = 0;
				try{
				retryCount = Integer.parseInt(retryCountConfigParm.trim());
				}catch(NumberFormatException e){
					LOGGER.error("Invalid value found for retrycount "+retryCountConfigParm,e);
				}
				if(retryCount > 0){
					isValidRetryCount = true;
					context.setAttribute(RETRY_HANDLER_ATTR,
							new DefaultHttpRequestRetryHandler(retryCount, true) {
								@Override
								public boolean retryRequest(IOException exception, int executionCount, HttpContext context) {
									if(executionCount > getRetryCount()){
										return false;
									}
									if(exception != null){
										if(exception instanceof SocketTimeoutException ){
											return true;
										}
									}
									return super.retryRequest(exception, executionCount, context);
								}
					}); 
				}
			}
			if(!isValidRetryCount)
				context.setAttribute(RETRY_HANDLER_ATTR, new DefaultHttpRequestRetryHandler());
			// Reset on every call so the shared client always consults the per-call handler placed
			// in the context above.
			defaultHttpClient.setHttpRequestRetryHandler(CONTEXT_RETRY_HANDLER);

			HttpResponse httpResponse = defaultHttpClient.execute(uriRequest, context);

			//responseEncoding is taken from the response, else from the responseEncoding config param
			if (httpResponse != null) {
				HttpEntity responseEntity = httpResponse.getEntity();
				String responseEncoding = null;
				if (responseEntity != null) {
					// The charset comes from the response Content-Type; when that has none, the
					// "responseEncoding" config value or the EncodeUtils default is used.
					responseEncoding = EntityUtils.getContentCharSet(responseEntity);
				}
				responseEncoding = (responseEncoding != null) ? responseEncoding :
					EncodeUtils.getEncodingOrDefault(configMap.get("responseEncoding"));

				LOGGER.debug("Charset Encoding from response: " + responseEncoding + ". Using encoding: " + responseEncoding);
				int statusCode = httpResponse.getStatusLine().getStatusCode();
				// The normal path reads the whole entity into a string, sets it as the response
				// body and fires the output event. Pass-through instead buffers the entity and
				// stores its stream under "chunkedresults_json", with no body string and no output
				// event.
				if(!isResPassThru){
					String responseString = (responseEntity == null) ? EMPTY_STRING : EntityUtils.toString(responseEntity,responseEncoding);
					response.setResponse(responseString);
					if (notifier != null) {
						DataAdapterEvent responseEvent = new DataAdapterEvent(DataAdapterEventType.IntegrationServiceOutput);
						responseEvent.addEventDetails("Response", new HttpResponseEventImpl(httpResponse, responseString));
						notifier.notify(responseEvent);
					}
				}else{
					BufferedHttpEntity bufHttpEntity = new BufferedHttpEntity(httpResponse.getEntity());
					response.setAttribute("chunkedresults_json", bufHttpEntity.getContent());
				}
				response.setCharsetEncoding(responseEncoding);
				//set the http status code
				response.setStatusCode(statusCode);
			}
			// The context's store now holds the cookies sent plus any the backend set, and all of
			// them go onto the response for the caller to save in the session.
			List<Cookie> cookies = retrieveCookies(context);
			for (Cookie cookie2 : cookies) {
				Cookie cookie = cookie2;
				LOGGER.debug("Cookie Name from response " + cookie.getName());
				LOGGER.debug("Cookie Value from response "
						+ (maskCookies ? MiddlewareUtils.maskString(cookie.getValue()) : cookie.getValue()));

			}
			response.setCookies(cookies);
			// The first Location header, matched without regard to case, or an empty string when
			// there is none.
			Header header = httpResponse.getFirstHeader(LOCATION);
			String location = header != null ? header.getValue() : EMPTY_STRING;
			response.setLocation(location);
			// A header repeated in the response keeps only its last value in this map.
			Map<String, String> mapHeaders = retriveHttpResponseHeaderMap(httpResponse);
			response.setHeaders(mapHeaders);
			return httpResponse;
		} else {
			throw new IOException("ERROR:: httpcleint is not initialized, please check ssl certificate correctly installed.");
		}
	}


	/**
	 * Returns the cookies of the context's store, or null when the context has no store; values
	 * are logged, masked if configured, only at debug level.
	 */
	private static List<Cookie> retrieveCookies(HttpContext context) {
		CookieStore cookieStore = (CookieStore) context.getAttribute("http.cookie-store");
		List<Cookie> cookies = (cookieStore != null) ? cookieStore.getCookies() : null;

		if (cookies != null && cookies.size() > 0 && isDebug) {
			for (int i = 0; i < cookies.size(); i++) {
				Cookie cookie2 = cookies.get(i);
				LOGGER.debug("Cookies returned from Response : " + "Name:" + cookie2.getName() 
						+ " Value: " + (maskCookies ? MiddlewareUtils.maskString(cookie2.getValue()) : cookie2.getValue()));
			}
		}
		return cookies;
	}



	/**
	 * Returns null for a null URL. $ placeholders are filled from inputMap by TemplateUtils using
	 * the "responseEncoding" config charset; with no $ or an empty or null map the URL is returned
	 * unchanged. On ConnectorException the trace is logged masked and the URL is returned as it
	 * was before substitution.
	 */
	public static String buildEndPointURL(String endpointUrlStr, DataControllerRequest request,
			Map<String, Object> inputMap, Map configMap) {

		LOGGER.debug("endpointUrlStr in the beginning = " + endpointUrlStr);
		if (endpointUrlStr == null) return null;

		String requestEncoding = EncodeUtils.getEncodingOrDefault(configMap.get("responseEncoding"));

		/*Resolving the endpoint Url here*/
		LOGGER.debug("Latest implementation of buildEndPointURL");
		LOGGER.debug("endpointUrlStr before DOLLAR_SYMBOL = " + endpointUrlStr);

		try {
			if (endpointUrlStr.indexOf(DOLLAR_SYMBOL) != -1 && inputMap != null && inputMap.size() > 0) {
				endpointUrlStr = TemplateUtils.substituteEndpointUrl(requestEncoding, endpointUrlStr, inputMap);
			}
			LOGGER.debug("Final endpointUrlStr = " + endpointUrlStr);

		} catch (ConnectorException c) {
			MiddlewareUtils.maskTrace(c.getMessage(), c);
		}

		return endpointUrlStr;
	}

	/**
	 * When the validation listener asks for the default agent, the fixed string is returned at
	 * once. Otherwise the incoming request's user-agent header is used when present, and the fixed
	 * string when it is not.
	 */
	private static String getUserAgent(DataControllerRequest request) {
		String ua = "Mozilla/5.0 (Windows; U; Windows NT 5.1; en-US; rv:1.9.1.7) Gecko/20091221 Firefox/3.5.7 (.NET CLR 3.5.30729)";

		if (MiddlewareValidationListener.isSendDefaultUserAgent()) {
			return ua;
		}

		if (request.getOriginalRequest() != null) {
			HttpServletRequest req = (HttpServletRequest) request.getOriginalRequest();
			if(req != null && req.getHeader("user-agent") != null) {
				ua = req.getHeader("user-agent");
			}
		}
		LOGGER.debug("User Agent that will sent by server is :" + ua);
		return ua;

	}

	/**
	 * For each configured response header name, adds "name=value" plus the NDC delimiter for every
	 * matching header. When anything was collected, the top NDC entry is popped, extended and
	 * pushed back, so the context grows in place rather than nesting: top "r1", delimiter "|" and
	 * header X=7 give "r1|X=7|".
	 */
	public static void populateNDC(HttpResponse response) {
		StringBuffer tailNDC = new StringBuffer();
		Iterator<String> it = MiddlewareValidationListener.getLogSpecificParamResponse().iterator();
		Header header = null;
		while(it.hasNext()) {
			String s = it.next();
			if(response.getHeaders(s) != null) {
				Header[] headers = response.getHeaders(s);
				for(int i = 0; headers != null && i < headers.length; i++) {
					header = headers[i];
					if(header != null) {
						String value = (header.getValue() == null) ? EMPTY_STRING : header.getValue();
						tailNDC.append(s).append("=").append(value).append(MiddlewareValidationListener.getNDCdelimiter());
					}
				}
			}
		}
		if(tailNDC.length() != 0) {
			String ndc = NDC.pop();
			ndc += MiddlewareValidationListener.getNDCdelimiter();
			ndc += tailNDC;
			NDC.push(ndc);
		}
	}

	/**
	 * Returns text with all the special XML characters escaped appropriately.
	 * <P>
	 * Characters listed in the comma separated dontEscapeXMLSpecialChars
	 * property are left as they are.
	 *
	 * <P>
	 * The following characters are replaced with corresponding
	 * character entities : 
	 * <table border='1' cellpadding='3' cellspacing='0'>
	 *   <tr><th> Character </th><th> Entity Reference </th></tr>
	 *   <tr><td> &lt; </td><td> &amp;lt; </td></tr>
	 *   <tr><td> &gt; </td><td> &amp;gt; </td></tr>
	 *   <tr><td> " </td><td> &amp;quot; </td></tr>
	 *   <tr><td> ' </td><td> &amp;#039; </td></tr>
	 *   <tr><td> &amp; </td><td> &amp;amp; </td></tr>
	 * </table>
	 *
	 * @param aText raw input text to escape.
	 */

	public static String forXML(String aText) {
		// Entries in "dontEscapeXMLSpecialChars" are compared exactly after only the whole value
		// is trimmed, so "<, >" splits into "<" and " >" and only '<' is left unescaped.
		String escapeChars = ConfigUtility.getProperty("dontEscapeXMLSpecialChars");
		LOGGER.debug("dontEscapeXMLSpecialChars property found, not to escape the chars " + escapeChars);
		String chars[] = new String[0];
		if(null != escapeChars && escapeChars.length()>0) {
			chars = escapeChars.trim().split(",");
		}
		final StringBuilder result = new StringBuilder();
		// Null, empty or whitespace-only input returns an empty string, so text made only of
		// spaces is not kept.
		if(null != aText && aText.trim().length() > 0) {
			final StringCharacterIterator iterator = new StringCharacterIterator(aText);
			char character = iterator.current();
			while (character != CharacterIterator.DONE ){
				// Both branches use the same entity mapping; this one first checks each special
				// character against the exempt list.
				if(chars.length > 0) {
					if (character == '<') {
						boolean checked = false;
						for(int i=0; i<chars.length; i++) {
							if("<".equals(chars[i])) {
								result.append(character);
								checked = true;
								break;
							}
						}
						if(!checked)
							result.append("&lt;");
					}else if (character == '>') {
						boolean checked = false;
						for(int i=0; i<chars.length; i++) {
							if(">".equals(chars[i])) {
								result.append(character);
								checked = true;
								break;
							}
						}
						if(!checked)
							result.append("&gt;");
					}else if (character == '\"') {
						boolean checked = false;
						for(int i=0; i<chars.length; i++) {
							if("\"".equals(chars[i])) {
								result.append(character);
								checked = true;
								break;
							}
						}
						if(!checked)
							result.append("&quot;");
					}else if (character == '\'') {
						boolean checked = false;
						for(int i=0; i<chars.length; i++) {
							if("\'".equals(chars[i])) {
								result.append(character);
								checked = true;
								break;
							}
						}
						if(!checked)
							result.append("&#039;");
					}else if (character == '&') {
						boolean checked = false;
						for(int i=0; i<chars.length; i++) {
							if("&".equals(chars[i])) {
								result.append(character);
								checked = true;
								break;
							}
						}
						if(!checked)
							result.append("&amp;");
					}else {
						result.append(character);
					}
				}else {
					// With no exemptions configured, each of the five characters is always
					// replaced; for example a&b gives a&amp;b.
					if (character == '<') {
						result.append("&lt;");
					}else if (character == '>') {
						result.append("&gt;");
					}else if (character == '\"') {
						result.append("&quot;");
					}else if (character == '\'') {
						result.append("&#039;");
					}else if (character == '&') {
						result.append("&amp;");
					}else {
						result.append(character);
					}
				}
				character = iterator.next();
			}
		}
		return result.toString();
	}

	/**
	 * Closes the shared client's pool and stops the idle thread. The static reference is left in
	 * place, and a later initialize replaces it.
	 */
	public static void shutdown() {
		if (httpClient != null) {
			ClientConnectionManager connectionManager = httpClient.getConnectionManager();
			connectionManager.shutdown();
		}
		IdleConnectionTimeoutThread timeoutThread = IdleConnectionTimeoutThread.getInstance();
		if (timeoutThread != null) {
			timeoutThread.shutdown();
		}
	}


	private ConnectorUtils(){}


	/**
	 * Get the Http Client
	 * @return Default http client
	 */
	public static DefaultHttpClient getHttpClient() {
		// Returns null until initialize or setHttpClient has run.
		return httpClient;
	}

	/**
	 * Set the Http Client
	 * @param httpClient default http client
	 */
	public static void setHttpClient(DefaultHttpClient httpClient) {
		// The client set here is the one executeHttpMethod uses and the one whose connection
		// manager shutdown closes.
		ConnectorUtils.httpClient = httpClient;
	}

	/**
	 * To set NTLM details to Session
	 * @param request DataControllerRequest
	 */
	public static void setSessionForNTLM(DataControllerRequest request){
		// Copies only the "userid", "pwd" and "domain" parameters into the session, and only those
		// present in the request, so values stored earlier are kept when a parameter is absent.
		Session session = request.getSession();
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
	 * to retrieve the http response headers as <String key, String value> format
	 *
	 * @param httpResponse
	 * @return header map, or null if there are no headers
	 */
	public static Map<String, String> retriveHttpResponseHeaderMap(HttpResponse httpResponse) {
		// Returns null for a null response or one without headers, so callers must check before
		// use; a repeated header name keeps its last value.
		Map<String, String> mapHeaders = null;
		if(httpResponse != null) {
			Header[] responseHeaders = httpResponse.getAllHeaders();
			Header header = null;
			if(responseHeaders.length > 0) {
				mapHeaders = new HashMap<String, String>();
				for(int i = 0; i < responseHeaders.length; i++) {
					header = responseHeaders[i];
					mapHeaders.put(header.getName(), header.getValue());
				}
			}
		}
		return mapHeaders;
	}

	/**
	 * Starts from a copy of the service's config map, then puts every service-level ConfigParam
	 * over it, then adds app-level params only for keys that are missing or null. Password params
	 * are decrypted unless the service's passwordEncrypted flag is non-blank and not "true".
	 * Request, session and device details are added last.
	 */
	public static HashMap<String,Object> getConfigMap(ServiceMetadata serviceMetadata,
			DataControllerRequest request){

		Map<String, Object> configMap = serviceMetadata.getServiceConfigParamMap();
		HashMap<String, Object> config = new HashMap<String, Object>();
		config.putAll(configMap);
		boolean passEncrypted = true;
		Service service = serviceMetadata.getService();
		// A blank flag counts as encrypted; "false" or any value other than "true" in any case
		// counts as plain text.
		passEncrypted = (service.getPasswordEncrypted()!=null && service.getPasswordEncrypted().length()!=0)?Boolean.parseBoolean(service.getPasswordEncrypted()):true;
		Map<String, ConfigParam> appConfigParams = serviceMetadata.getAppConfigParams();
		ArrayList<ConfigParam> cparams = service.getServiceConfig().getServiceConfig();
		ConfigParam param;

		if (cparams != null && !cparams.isEmpty()) {
			Iterator<ConfigParam> itr = cparams.iterator();
			while (itr.hasNext()) {
				param = itr.next();
				prepareConfigMap(config, passEncrypted, param);
			}
		}

		if (appConfigParams != null && !appConfigParams.isEmpty()) {
			Set<Entry<String, ConfigParam>> configParamSet = appConfigParams.entrySet();
			Iterator<Entry<String, ConfigParam>> configParamItr = configParamSet
					.iterator();
			while (configParamItr.hasNext()) {
				Entry<String, ConfigParam> configParamMap = configParamItr
						.next();
				param = configParamMap.getValue();
				// App-level values never replace a non-null value already taken from the service.
				if (!(config.containsKey(param.getName()))
						|| config.get(param.getName()) == null) {
					prepareConfigMap(config,passEncrypted,param);
				}
			}

		}

		String appId = serviceMetadata.getAppId();
		String serviceId = service.getId();
		// getSession(false) does not create a session; when none exists the error is logged and
		// the session-based keys below are skipped.
		Session session = request.getSession(false) ;
		if(session == null){
			LOGGER.error("Very rare scenario. Did not find an exisitng session when in scrapping connector for service "+serviceId);
		}
		HttpServletRequest req = (HttpServletRequest) request.getOriginalRequest();

		if(LOGGER.isDebugEnabled()){
			LOGGER.debug("APP_ID " + appId);
			LOGGER.debug("SERVICE_ID " + serviceId);
			if(session !=null){
				if ("sms".equals(request.getParameter("channel"))) {//SMS Flow
					LOGGER.debug("REQUEST_ID " + request.getAttribute("requestID"));
					LOGGER.debug("SESSION_ID " + session.getId());
				} else {
					if(req != null && req.getAttribute("requestID") !=null)
						LOGGER.debug("REQUEST_ID "+req.getAttribute("requestID"));
					else
						LOGGER.debug("REQUEST_ID is null");

					LOGGER.debug("SESSION_ID " + session.getId());
					LOGGER.debug("DEVICE_ID " + session.getAttribute("deviceID"));
					LOGGER.debug("DEVICE_WIDTH " + session.getAttribute("deviceWidth"));
					LOGGER.debug("DEVICE_HEIGHT " + session.getAttribute("deviceHeight"));

					if(req != null && req.getHeader("user-agent") != null) {
						LOGGER.debug("USER_AGENT " + req.getHeader("user-agent"));
					} else {
						LOGGER.debug("USER_AGENT is null");
					}
				}
			}
			LOGGER.debug("CHANNEL " + request.getParameter("channel"));	
		}
		config.put("appID", appId);
		// The version set on the service metadata is used first; when blank, the runtime version
		// for the app is used, and the result is stored under the API version key.
		String apiVersion = serviceMetadata.getVersion(); // this api version will be the pointed version of service
		if(StringUtils.isBlank(apiVersion)){
			apiVersion = MiddlewareUtils.getRuntimeVersion(appId); // this api version will be the runtime api version
		}
		config.put("X-Kony-API-Version", apiVersion);

		config.put("serviceID",serviceId);
		// On the "sms" channel the request ID comes from the request's own attribute and only
		// SESSIONID is added. Other channels read it from the servlet request and also add the
		// device and user-agent keys.
		if ("sms".equals(request.getParameter("channel"))) {//SMS Flow
			config.put("requestID", request.getAttribute("requestID"));
			if(session !=null)
				config.put("SESSIONID", session.getId());
		} else {
			if(req != null)
				config.put("requestID", req.getAttribute("requestID"));

			if (session != null) {
				config.put("SESSIONID", session.getId());
				// The "deviceID" session attribute must be an Integer, or this cast throws
				// ClassCastException.
				Integer deviceID = (Integer)session.getAttribute("deviceID");
				if(deviceID != null) {
					config.put("deviceID", session.getAttribute("deviceID"));
				}
				String dWidth = (String)session.getAttribute("deviceWidth");
				if(dWidth != null) {
					config.put("deviceWidth", dWidth);
				}
				String dHeight = (String)session.getAttribute("deviceHeight");
				if(dHeight != null) {
					config.put("deviceHeight", dHeight);
				}
				if(req != null) {
					String useragent = req.getHeader("user-agent");
					if(useragent != null) {
						config.put("useragent", useragent);
					}
				}
			}
		}

		// Stored even when the request has no "channel" parameter, in which case the value is
		// null.
		config.put("channel", request.getParameter("channel"));
		return config;
	}

	/**
	 * The cache key is appId and service ID joined by a hyphen, for example "app1-svc2". Returns
	 * null when there is no cache instance or no entry for the key.
	 */
	public static Result getResultFromCache(ServiceMetadata serviceMetadata) {
		Result result = null;
		ResultCache rcache = ResultCacheImpl.getInstance();
		if(rcache != null) {
			String key = serviceMetadata.getAppId() + "-" + serviceMetadata.getService().getId();
			if(rcache.retrieveFromCache(key) != null) {
				result =(Result)rcache.retrieveFromCache(key);
			}
		}
		return result;
	}

	/**
	 * Adds the request's "cacheid" attribute when the memory cache is enabled. The handler's input
	 * map is merged unless the service has a mapper in its input and the config is not a binary
	 * operand.
	 */
	public static HashMap<String,Object> getInputParam(IServiceInputHandler scrapperIOHandler,Service service,
			DataControllerRequest request,Map<String, Object>config) throws ConnectorException{

		//For holding the Input parameters
		HashMap<String, Object> inputParams = new HashMap<String, Object>();
		
		if(EnvironmentFactory.getEnvironment().isMemCacheEnabled()) {
			String cacheId =  (String)request.getAttribute("cacheid");
			LOGGER.debug("Cacheid provided form middleware to scraper as a input param " + cacheId);
			inputParams.put("cacheid", cacheId);
		}

		if (!MapperUtility.isMapperInServiceInput(service) ||
				MiddlewareUtils.isBinaryOperand(config)) {
			Map<String, Object> inputMap = scrapperIOHandler.getInputMap(request, config, service, null);
			inputParams.putAll(inputMap);
		}
		return inputParams;
	}
	
	/**
	 * Null params are ignored. Values of "pwd", "proxypwd", "password" and "proxypassword" are
	 * decrypted only when passEncrypted is true; every other param is copied as it is, and each
	 * put replaces any earlier value for that name.
	 */
	private static void prepareConfigMap(Map<String, Object> map_, boolean passEncrypted, ConfigParam param){
		if (null != param) {
			if (param.getName().equals("pwd") || param.getName().equals("proxypwd") || param.getName().equals("password") || param.getName().equals("proxypassword")) {
				if (passEncrypted) {
					String decodedValue = EncryptDecryptText.decryptText(param.getValue());
					map_.put(param.getName(), decodedValue);
				} else
					map_.put(param.getName(), param.getValue());
			} else
				map_.put(param.getName(), param.getValue());
		}
		
	}
}
