/*
 * Builds and holds the shared pooled HTTP client that connectors use to call backend endpoints,
 * and runs those calls. `initialize` builds the socket factory registry from server certificates,
 * then the pool, NTLM scheme, retry handler and optional gzip interceptors, and swaps the client
 * under a write lock. `executeHttpMethod` runs each call under the read lock, so a
 * reinitialization waits for calls in flight. Around each call it moves cookies and credentials
 * between the request, session and config map, and copies status, body, cookies and headers into
 * the controller response. Helpers cover endpoint URL templating, XML escaping, query pass-through
 * and result-cache keys.
 */
package com.solvavo.middleware.connectors;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.wellato.adapter.event.DataAdapterEvent;
import com.wellato.adapter.event.DataAdapterEventNotifier;
import com.wellato.adapter.event.DataAdapterEventType;
import com.wellato.middleware.dbcommons.entity.ServerCertificate;
import com.solvavo.middleware.cache.CacheUtils;
import com.solvavo.middleware.common.Closer;
import com.solvavo.middleware.common.DiagnosticContextHelper;
import com.solvavo.middleware.config.ProxyServerProperties;
import com.solvavo.middleware.connectors.io.IServiceInputHandler;
import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.controller.DataControllerResponse;
import com.solvavo.middleware.ehcache.ResultCache;
import com.solvavo.middleware.environment.EnvironmentFactory;
import com.solvavo.middleware.event.impl.HttpRequestEventImpl;
import com.solvavo.middleware.event.impl.HttpResponseEventImpl;
import com.solvavo.middleware.exceptions.ConnectorException;
import com.solvavo.middleware.registry.impl.ServiceMetadata;
import com.solvavo.middleware.registry.vo.Service;
import com.solvavo.middleware.session.Session;
import com.solvavo.middleware.utilities.EncodeUtils;
import com.solvavo.middleware.utilities.MapperUtility;
import com.solvavo.middleware.utilities.MaskUtils;
import com.solvavo.middleware.utilities.MiddlewareUtils;
import com.solvavo.middleware.utilities.TemplateUtils;
import com.solvavo.middleware.utilities.TenantUtilities;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.CharacterIterator;
import java.text.StringCharacterIterator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.StampedLock;

import javax.net.ssl.SSLContext;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.http.Consts;
import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpMessage;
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
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.auth.NTLMSchemeFactory;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.DefaultSchemePortResolver;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The Class ConnectorUtils.
 *
 */
public final class ConnectorUtils {

	private static final Logger LOGGER = LogManager.getLogger(ConnectorUtils.class);
	// Writes the input maps that cache keys are digested from; nulls are kept, so a null input differs from a missing one.
	private static final Gson CACHE_KEY_GSON = new GsonBuilder().serializeNulls().create();

	/** The Constant SOCKET_TIMEOUT. */
	public static final String SOCKET_TIMEOUT = "sockettimeout";

	/** The http client. */
	static private CloseableHttpClient httpClient;

	/** The Constant DOLLAR_SYMBOL. */
	private static final String DOLLAR_SYMBOL = "$";

	/** The Constant LOCATION. */
	private static final String LOCATION = "location";

	/**
	 * Accepted values of the hostname verifier setting read in `initializeRegistry`; they are
	 * compared ignoring case.
	 */
	private static final String ALLOW_ALL_HOSTNAME_VERIFIER = "ALLOW_ALL_HOSTNAME_VERIFIER";
	private static final String STRICT_HOSTNAME_VERIFIER = "STRICT_HOSTNAME_VERIFIER";
	/** The NT service based authentication Scheme. */
	private static final String NT_JCIFS = "jcifs";
	private static final String NT_DOMAIN = "domain";
	private static final String NT_HOSTNAME = "hname";
	/** The User name from the Service. */
	public static final String USERID_SVC = "userid";
	/** The password from the Service. */
	public static final String P_SVC = "pwd";
	/** The server.auth.host config key. */
	public static final String SERVER_AUTH_HOST = "server.auth.host";
	/** The server.auth.ntlm.domain config key. */
	public static final String SERVER_AUTH_NTLM_DOMAIN = "server.auth.ntlm.domain";
	/**
	 * The server.auth.mode config key. the mode is NTLM or basicAuth.
	 */
	public static final String SERVER_AUTH_MODE = "server.auth.mode";
	/**
	 * Value of `server.auth.mode` that selects NTLM credentials; it is compared ignoring case, and
	 * any other value falls back to Basic authentication when a user and password are present.
	 */
	private static final String AUTHENTICATION_MODE_NTLM = "ntlm";

	/**
	 * Serves both as the config map key and as the HttpContext attribute name that the retry
	 * handler from `getRetryHandler` reads back.
	 */
	private static final String RETRY_COUNT = "retrycount";

	/**
	 * Used when `retrycount` is missing, negative or not a number, so the custom handler allows no
	 * retry.
	 */
	private static final int DEFAULT_RETRY_COUNT = 0;

	// Socket factory registry for http and https connections
	private static Registry<ConnectionSocketFactory> sr = null;

	/** lock used to switch the HTTP client */
	private static final StampedLock stampedLock = new StampedLock();

	/**
	 * Builds the client with no uploaded certificates; the empty list still goes through
	 * `initializeRegistry`.
	 */
	public static synchronized void initialize() {
		initialize(Arrays.asList(new ServerCertificate[0]));
	}

	/**
	 * Synchronized with the other static synchronized methods, so two rebuilds never interleave;
	 * the write lock below only guards the swap of `httpClient` against readers.
	 */
	public static synchronized void initialize(List<ServerCertificate> serverCertificates) {
		// Must run first, because it sets `sr`, the registry that the pool built on the next lines
		// and `getSingleHttpClient` both use.
		initializeRegistry(serverCertificates);

		// UTF-8 is the default charset for every pooled connection.
		ConnectionConfig connectionConfig = ConnectionConfig.custom().setCharset(Consts.UTF_8).build();
		// Create an HttpClient with the PoolingHttpClientConnectionManager.
		PoolingHttpClientConnectionManager connManager = new PoolingHttpClientConnectionManager(sr);
		// Per-route and total pool limits come from configuration each time the client is rebuilt.
		connManager.setDefaultMaxPerRoute(HttpProperties.MAX_CONNECTIONS_PER_HOST.getFromConfig());
		connManager.setMaxTotal(HttpProperties.MAX_CONNECTIONS_TOTAL.getFromConfig());
		connManager.setDefaultConnectionConfig(connectionConfig);
		// Initialize Idle Connection eviction Timeout thread
		IdleConnectionTimeoutThread idleConnectionTimeoutThread = IdleConnectionTimeoutThread.getInstance(connManager,
				15000);
		// A Java thread cannot be started twice, so the eviction thread starts only if it has
		// neither run nor is running. `getInstance` returns the existing instance on later calls,
		// and that instance keeps the pool it was created with.
		if (!idleConnectionTimeoutThread.isAlive() && !idleConnectionTimeoutThread.isExecuted()) {
			idleConnectionTimeoutThread.start();
		}
		// Redirects are on by default; `disableEnableRedirect` can turn them off per request.
		RequestConfig requestConfig = RequestConfig.custom().setRedirectsEnabled(true).build();
		Registry<AuthSchemeProvider> authSchemeRegistry = null;
		// The `ntlm.engine` system property, compared ignoring case, chooses between
		// `CustomNTLMSchemeFactory` and the library's own NTLM scheme factory.
		String ntlmScheme = System.getProperty("ntlm.engine", "");
		if (NT_JCIFS.equalsIgnoreCase(ntlmScheme)) {
			authSchemeRegistry = RegistryBuilder.<AuthSchemeProvider>create()
					.register(AuthSchemes.NTLM, new CustomNTLMSchemeFactory()).build();
		} else {
			authSchemeRegistry = RegistryBuilder.<AuthSchemeProvider>create()
					.register(AuthSchemes.NTLM, new NTLMSchemeFactory()).build();
		}
		// The retry handler reads the per-request limit from the HttpContext, so one client serves
		// requests with different retry counts.
		HttpRequestRetryHandler retryHandler = getRetryHandler();

		HttpClientBuilder clientBuilder = HttpClients.custom();
		// When on, the same interceptor instance is added at the front of both the request and the
		// response chains, so it both asks for gzip and decodes the reply.
		boolean gzipEnabled = HttpProperties.ENABLE_GZIP_COMPRESSION.getFromConfig();
		if (gzipEnabled) {
			GzipCompressionInterceptor interceptor = new GzipCompressionInterceptor();
			clientBuilder.addInterceptorFirst((HttpRequestInterceptor) interceptor);
			clientBuilder.addInterceptorFirst((HttpResponseInterceptor) interceptor);
		}

		// The write lock waits until every read lock taken in `executeHttpMethod` is released,
		// then blocks new calls until the new client is assigned.
		long stamp = stampedLock.writeLock();
		try {
			// Shared connection manager mode means closing the client does not shut down the pool.
			// Connections live at most 30 seconds, and routes go through the custom route planner.
			httpClient = clientBuilder.setConnectionManager(connManager)
					.setConnectionTimeToLive(30000, TimeUnit.MILLISECONDS)
					.setDefaultAuthSchemeRegistry(authSchemeRegistry).setRetryHandler(retryHandler)
					.setDefaultRequestConfig(requestConfig).setConnectionManagerShared(true)
					.setRoutePlanner(new KonyAliasVerifyRoutePlanner(DefaultSchemePortResolver.INSTANCE)).build();
		} finally {
			stampedLock.unlockWrite(stamp);
		}

	}

	/**
	 * Returns a fresh client that the caller owns. It reuses the registry from the last
	 * `initialize` but has no pool limits, idle eviction, route planner, connection lifetime or
	 * default request config.
	 */
	public static CloseableHttpClient getSingleHttpClient() {
		ConnectionConfig connectionConfig = ConnectionConfig.custom().setCharset(Consts.UTF_8).build();
		// Create an HttpClient with the PoolingHttpClientConnectionManager.
		PoolingHttpClientConnectionManager connManager = new PoolingHttpClientConnectionManager(sr);
		connManager.setDefaultConnectionConfig(connectionConfig);
		HttpClientBuilder clientBuilder = HttpClients.custom();
		// The same NTLM scheme choice as in `initialize`, driven by the `ntlm.engine` system
		// property.
		Registry<AuthSchemeProvider> authSchemeRegistry = null;
		String ntlmScheme = System.getProperty("ntlm.engine", "");
		if (NT_JCIFS.equalsIgnoreCase(ntlmScheme)) {
			authSchemeRegistry = RegistryBuilder.<AuthSchemeProvider>create()
					.register(AuthSchemes.NTLM, new CustomNTLMSchemeFactory()).build();
		} else {
			authSchemeRegistry = RegistryBuilder.<AuthSchemeProvider>create()
					.register(AuthSchemes.NTLM, new NTLMSchemeFactory()).build();
		}
		boolean gzipEnabled = HttpProperties.ENABLE_GZIP_COMPRESSION.getFromConfig();
		if (gzipEnabled) {
			GzipCompressionInterceptor interceptor = new GzipCompressionInterceptor();
			clientBuilder.addInterceptorFirst((HttpRequestInterceptor) interceptor);
			clientBuilder.addInterceptorFirst((HttpResponseInterceptor) interceptor);
		}

		// Retry limits still come from the `retrycount` context attribute set in
		// `executeMethodAndRetrieveCookies`.
		HttpRequestRetryHandler retryHandler = getRetryHandler();
		return clientBuilder.setConnectionManager(connManager).setDefaultAuthSchemeRegistry(authSchemeRegistry)
				.setRetryHandler(retryHandler).setConnectionManagerShared(true).build();

	}

	/**
	 * One instance handles both directions: it asks servers for gzip and unwraps gzip or deflate
	 * bodies.
	 */
	private static class GzipCompressionInterceptor implements HttpRequestInterceptor, HttpResponseInterceptor {

		@Override
		public void process(HttpRequest request, HttpContext context) throws HttpException, IOException {
			// A caller-set Accept-Encoding is left as it is; gzip is added only when the header is
			// absent.
			if (!request.containsHeader("Accept-Encoding")) {
				request.addHeader("Accept-Encoding", "gzip");
			}
		}

		/**
		 * Replaces the response entity with a decompressing wrapper so later readers such as
		 * `EntityUtils.toString` see plain content.
		 */
		@Override
		public void process(final HttpResponse response, final HttpContext hc) throws HttpException, IOException {
			HttpEntity entity = response.getEntity();
			if (entity != null) {
				Header ceheader = entity.getContentEncoding();
				if (ceheader != null) {
					HeaderElement[] codecs = ceheader.getElements();
					// The first codec named gzip or deflate decides the wrapper. For a header of
					// `deflate, gzip`, the deflate wrapper is used and the loop returns.
					for (int i = 0; i < codecs.length; i++) {
						if (codecs[i].getName().equalsIgnoreCase("gzip")) {
							response.setEntity(new GzipDecompressingEntity(response.getEntity()));
							return;
						}
						if (codecs[i].getName().equalsIgnoreCase("deflate")) {
							response.setEntity(new DeflateDecompressingEntity(response.getEntity()));
							return;
						}
					}
				}
			}
		}
	}

	/**
	 * A single background thread, shared process-wide through `_this`, that evicts stale
	 * connections from one pool.
	 */
	private static class IdleConnectionTimeoutThread extends Thread {

		/**
		 * Holds the singleton; `shutdown` clears it so the next `initialize` creates and starts a
		 * fresh thread.
		 */
		private static IdleConnectionTimeoutThread _this = null;

		private final PoolingHttpClientConnectionManager connMgr;
		/**
		 * Volatile so that the loop in `run` sees the flag set from another thread.
		 */
		private volatile boolean shutdown;
		private final long timeout;
		private final Object obj = new Object();

		/**
		 * Set once `run` begins; `initialize` checks it together with `isAlive` to avoid a second
		 * `start`.
		 */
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
		 * The first call's manager and timeout win; later calls return that same instance whatever
		 * arguments they pass.
		 */
		static synchronized IdleConnectionTimeoutThread getInstance(PoolingHttpClientConnectionManager connMgr,
				long timeout) {
			// Synchronized, so concurrent first calls create only one thread.
			if (_this == null) {
				_this = new IdleConnectionTimeoutThread(connMgr, timeout);
			}
			return _this;
		}

		public static IdleConnectionTimeoutThread getInstance() {
			return _this;
		}

		/**
		 * The thread wakes every `timeout` milliseconds (15000 from `initialize`), or early when
		 * `shutdown` notifies the monitor. On each pass it closes expired connections and those
		 * idle over 30 seconds.
		 */
		@Override
		public void run() {
			// Set before the loop, so `initialize` treats a thread that has already run as
			// unstartable even after it ends.
			isExecuted = true;
			try {
				// The flag is checked only between waits, so the `notifyAll` in `shutdown` is what
				// ends the wait promptly.
				while (!shutdown) {
					synchronized (obj) {
						obj.wait(timeout);
					}
					// Close expired connections
					connMgr.closeExpiredConnections();
					// Optionally, close connections
					// that have been idle longer than 30 sec
					connMgr.closeIdleConnections(30, TimeUnit.SECONDS);
				}
			} catch (InterruptedException ex) {
				// exit
			}
		}

		/**
		 * Stops the loop by setting the flag, then waking the waiting thread through the shared
		 * monitor.
		 */
		public void shutdown() {
			shutdown = true;
			synchronized (obj) {
				obj.notifyAll();
			}
			// Clearing the singleton lets a later `getInstance` with a new pool create a new
			// thread.
			_this = null;
		}
	}

	/**
	 * Executes the request with the session's cookies and stores the returned
	 * cookies in the session.
	 * 
	 * @param uriRequest
	 *            {@link HttpRequestBase}
	 * @param configMap
	 *            {@link Map}
	 * @param request
	 *            {@link DataControllerRequest}
	 * @param response
	 *            {@link DataControllerResponse}
	 * @param requestEncoding
	 *            {@link String} to encode the endpoint.
	 * @throws Exception
	 *             Throws {@link Exception}
	 */
	public static void executeHttpMethod(final HttpRequestBase uriRequest, Map<String, Object> configMap,
			DataControllerRequest request, final DataControllerResponse response, final String requestEncoding,
			DataAdapterEventNotifier notifier) throws Exception {

		// Sets the outgoing User-Agent before any cookie or credential handling; `getUserAgent`
		// picks between the configured fixed value and the caller's header.
		uriRequest.getParams().setParameter("http.useragent", getUserAgent(request));
		Session session = request.getSession();

		// Cookies from the incoming client request that are named in the `includecookies` config
		// are forwarded to the backend.
		List<org.apache.http.cookie.Cookie> includeCookies = new ArrayList<org.apache.http.cookie.Cookie>();
		String includeCookieConfigName = (String) configMap.get("includecookies");
		// A missing or whitespace-only `includecookies` value skips forwarding entirely.
		if (includeCookieConfigName != null && !includeCookieConfigName.trim().isEmpty()) {
			// The split trims spaces around commas, so `JSESSIONID , token` gives `JSESSIONID` and
			// `token`.
			List<String> includeCookieNames = Arrays.asList(includeCookieConfigName.split("\\s*,\\s*"));
			LOGGER.debug("Include Cookies Names :: {}", includeCookieNames);
			Map<String, org.apache.http.cookie.Cookie> apcaheCookiesMap = request.getCookies();
			if (apcaheCookiesMap != null && !apcaheCookiesMap.isEmpty()) {
				for (String includeName : includeCookieNames) {
					for (Map.Entry<String, org.apache.http.cookie.Cookie> entry : apcaheCookiesMap.entrySet()) {
						// Names are matched ignoring case, and only the first matching cookie per
						// name is taken.
						if (entry.getKey().equalsIgnoreCase(includeName)) {
							BasicClientCookie cookie = (BasicClientCookie) entry.getValue();
							BasicClientCookie clonedCookie = null;
							try {
								// A clone is changed, so the incoming request's own cookie keeps
								// its original domain.
								clonedCookie = (BasicClientCookie) cookie.clone();
							} catch (CloneNotSupportedException cnse) {
								throw new Exception(
										"Exception occurred in include cookie operation while cloning the cookie");
							}
							// The domain is rewritten to suit the backend host so the cookie store
							// will send it there; see
							// `getConsolidatedFromEndpointAndCookieDomain`.
							clonedCookie
									.setDomain(getConsolidatedFromEndpointAndCookieDomain(uriRequest, clonedCookie.getDomain()));
							includeCookies.add(clonedCookie);
							// Stops at the first match for this name and moves on to the next
							// configured name.
							break;
						}
					}
				}
				// Added to the session first, so the loop below puts them in the cookie store
				// along with earlier backend cookies.
				if (!includeCookies.isEmpty()) {
					session.addEISCookies(includeCookies);
				}
			}
		}

		// A new store per call, filled only from the session, so backend cookies do not leak
		// between sessions through the shared client.
		CookieStore cookieStore = new BasicCookieStore();

		// Each session cookie goes into the store; cookie values are logged only through the
		// masking helper.
		if (session != null) {
			List<org.apache.http.cookie.Cookie> cookies = session.getEISCookies();
			for (int i = 0; i < cookies.size(); i++) {
				org.apache.http.cookie.Cookie cookie = cookies.get(i);
				cookieStore.addCookie(cookie);
				MaskUtils.logDebugWithMasking("Cookies in request", "cookies", cookie.getValue());
			}

		}
		// The read lock keeps `initialize` from swapping the client while this call runs. Many
		// calls can hold it at once.
		long stamp = stampedLock.readLock();
		HttpResponse httpResponse = null;
		try {
			httpResponse = executeMethodAndRetrieveCookies(ConnectorUtils.httpClient, uriRequest, response, configMap,
					cookieStore, requestEncoding, request, notifier);
		} finally {
			stampedLock.unlockRead(stamp);
		}

		// After the call, request credentials are saved to the session and cookies the backend set
		// are merged back into it for the next call.
		if (session != null) {
			setSessionForNTLM(request);
			session.addEISCookies(response.getCookies());
		}
		// Exposes the charset chosen for the backend reply to later processing of this request.
		request.setAttribute("responseEncoding", response.getCharsetEncoding());
		// Runs after the lock is released and reads headers from the response object returned
		// above.
		populateMDCWithSpecialHeaders(httpResponse);
	}

	private static String getConsolidatedFromEndpointAndCookieDomain(HttpUriRequest uriRequest,
			String cookieDomain) {
		String endpointDomian = null;
		if(uriRequest != null) {
			endpointDomian = getDomainForURL(uriRequest);
		}
		// A null cookie domain or a null request falls through to the endpoint host, which may
		// itself be null.
		if (cookieDomain != null && endpointDomian != null && endpointDomian.endsWith(cookieDomain)) {
			return cookieDomain;
		}
		return endpointDomian;
	}

	private static String getDomainForURL(HttpUriRequest uriRequest) {
		URI uri = uriRequest.getURI();
		String host = uri.getHost();
		return host.startsWith("www.") ? host.substring(4) : host;
	}
	
	

	/**
	 * Executes the request and collects the response, cookies and headers.
	 * 
	 * @param defaultHttpClient
	 *            {@link CloseableHttpClient}
	 * @param uriRequest
	 *            {@link HttpRequestBase}
	 * @param response
	 *            {@link DataControllerResponse}
	 * @param configMap
	 *            {@link Map}
	 * @param cookieStore
	 *            {@link CookieStore}
	 * @param requestEncoding
	 *            encode(request) of the EndPoint for Operation
	 * @throws IOException
	 */
	public static HttpResponse executeMethodAndRetrieveCookies(CloseableHttpClient defaultHttpClient,
			final HttpRequestBase uriRequest, final DataControllerResponse response, Map<String, Object> configMap,
			CookieStore cookieStore, String requestEncoding, final DataControllerRequest request) throws IOException {
		
		 
		// Same call without event notification; a null notifier makes the main overload skip both
		// event steps.
		return executeMethodAndRetrieveCookies(defaultHttpClient, uriRequest, response, configMap, cookieStore,
				requestEncoding, request, null);
	}
	

	/**
	 * Executes the request and collects the response, cookies and headers.
	 * 
	 * @param defaultHttpClient
	 *            {@link CloseableHttpClient}
	 * @param uriRequest
	 *            {@link HttpRequestBase}
	 * @param response
	 *            {@link DataControllerResponse}
	 * @param configMap
	 *            {@link Map}
	 * @param cookieStore
	 *            {@link CookieStore}
	 * @param requestEncoding
	 *            encode(request) of the EndPoint for Operation
	 * @param notifier - {@link DataAdapterEventNotifier} notified of backend request and response events
	 * @throws IOException
	 */
	public static HttpResponse executeMethodAndRetrieveCookies(CloseableHttpClient defaultHttpClient,
			final HttpRequestBase uriRequest, final DataControllerResponse response, Map<String, Object> configMap,
			CookieStore cookieStore, String requestEncoding, final DataControllerRequest request, DataAdapterEventNotifier notifier) throws IOException {
		// Config map keys and request parameter or session attribute names for credentials; they
		// match `USERID_SVC` and `P_SVC`.
		final String USERNAME = "userid";
		final String PASSWORD = "pwd";
		HttpResponse httpResponse = null;

		String authUser = (String) configMap.get(USERNAME);
		String authPwd = (String) configMap.get(PASSWORD);
		String authMode = (String) configMap.get(SERVER_AUTH_MODE);
		String ntlmHost = (String) configMap.get(SERVER_AUTH_HOST);
		String ntlmDomain = (String) configMap.get(SERVER_AUTH_NTLM_DOMAIN);
		// NTLM is used only when `server.auth.mode` is `ntlm`, ignoring case; any other or missing
		// mode means Basic authentication or none.
		boolean isNtlm = AUTHENTICATION_MODE_NTLM.equalsIgnoreCase(authMode) ? true : false;
		String connTimeOutConfig = (String) configMap.get("sockettimeout");
		String ignoreHttpProxyStr = (String) configMap.get("ignorehttpproxy");
		String servID = null;
		// Treats a missing `isResPassThru` as false; any value is stringified, and only `true`,
		// ignoring case, turns on pass-through.
		boolean isResPassThru = Boolean
				.parseBoolean((configMap.get("isResPassThru") != null ? configMap.get("isResPassThru").toString()
						: "false"));

		// A null or unusable encoding is replaced by the default from `EncodeUtils` before it is
		// set as the content charset.
		requestEncoding = EncodeUtils.getEncodingOrDefault(requestEncoding);
		LOGGER.debug("isNtlm Authentication Mode {}", isNtlm);
		LOGGER.debug("Using: {} to encode the request.", requestEncoding);

		uriRequest.getParams().setParameter(CoreProtocolPNames.HTTP_CONTENT_CHARSET, requestEncoding);

		// Timeout in milliseconds, applied to both connect and socket read. Example:
		// `sockettimeout` of `5000` sets both to 5000; blank keeps 60000. A non-numeric value
		// throws NumberFormatException out of this method.
		Integer connTimeOut = 60000;
		if (StringUtils.isNotBlank(connTimeOutConfig))
			connTimeOut = Integer.valueOf(connTimeOutConfig);

		// Copies any existing request config, so a redirect setting from `disableEnableRedirect`
		// survives while the timeouts are overwritten.
		RequestConfig.Builder requestConfigBuilder = uriRequest.getConfig() != null
				? RequestConfig.copy(uriRequest.getConfig()) : RequestConfig.custom();
		RequestConfig requestConfig = requestConfigBuilder.setConnectTimeout(connTimeOut).setSocketTimeout(connTimeOut)
				.build();
		uriRequest.setConfig(requestConfig);

		// The context is per call and carries the cookie store, the retry limit, credentials and
		// proxy settings into `execute`.
		HttpContext context = new BasicHttpContext();

		// Write all cookies to HttpContext and pass it
		context.setAttribute(HttpClientContext.COOKIE_STORE, cookieStore);
		// Parsed after trimming; the parsed count is used only if it is zero or more. Example: `2`
		// lets the retry handler return true up to the second failed attempt, so at most three
		// executions. `-1` or `abc` gives 0, which means no retry.
		String retryCountConfigParm = (String) configMap.get(RETRY_COUNT);
		int retryCount = -1;
		if (StringUtils.isNotBlank(retryCountConfigParm))
			try {
				retryCount = Integer.parseInt(retryCountConfigParm.trim());
			} catch (NumberFormatException e) {
				LOGGER.error("Invalid value found for retrycount {}", retryCountConfigParm, e);
			}
		// Must be set before `execute`, because the handler from `getRetryHandler` reads this
		// attribute.
		context.setAttribute(RETRY_COUNT, retryCount >= 0 ? retryCount : DEFAULT_RETRY_COUNT);
		// Credential precedence per field is request parameter, then session attribute, then the
		// config map value read above. With no request, only the config map is used.
		if (request != null) {
			servID = MiddlewareUtils.getEventObserverID(request);
			Session session = request.getSession();
			// The session attributes checked here are the ones `setSessionForNTLM` stores after an
			// earlier call, so credentials given once carry over to later calls in that session.
			if (request.getParameter(USERNAME) != null)
				authUser = request.getParameter(USERNAME);
			else if (session != null && session.getAttribute(USERNAME) != null)
				authUser = (String) session.getAttribute(USERNAME);

			if (request.getParameter(PASSWORD) != null)
				authPwd = request.getParameter(PASSWORD);
			else if (session != null && session.getAttribute(PASSWORD) != null)
				authPwd = (String) session.getAttribute(PASSWORD);

			if (request.getParameter(NT_DOMAIN) != null)
				ntlmDomain = request.getParameter(NT_DOMAIN);
			else if (session != null && session.getAttribute(NT_DOMAIN) != null)
				ntlmDomain = (String) session.getAttribute(NT_DOMAIN);

			if (request.getParameter(NT_HOSTNAME) != null)
				ntlmHost = request.getParameter(NT_HOSTNAME);
			else if (session != null && session.getAttribute(NT_HOSTNAME) != null)
				ntlmHost = (String) session.getAttribute(NT_HOSTNAME);
		}

		// NTLM needs a challenge from the server, so credentials go into the context and the
		// client answers the challenge. Basic is instead sent upfront as a header.
		if (isNtlm) {

			LOGGER.debug("NTLM Auth block is executing.");
			// Host and domain may be null if none of request, session or config supply them.
			CredentialsProvider cProvider = new CustomCredentialsProvider(authUser, authPwd, ntlmHost, ntlmDomain);
			context.setAttribute(HttpClientContext.CREDS_PROVIDER, cProvider);
		} else if (!StringUtils.isEmpty(authUser) && !StringUtils.isEmpty(authPwd)) {
			// Basic credentials are added only when both user and password are non-empty. A
			// failure to build the header is logged and the request goes out without it.
			Credentials defaultcreds = new UsernamePasswordCredentials(authUser, authPwd);
			try {
				uriRequest.addHeader(new BasicScheme().authenticate(defaultcreds, uriRequest, context));
			} catch (AuthenticationException e) {
				LOGGER.error("Unable to add authentication creds", e);
			}
		}

		// The config flag that forces the proxy overrides a per-service `ignorehttpproxy` of true.
		boolean isProxyServerEnabled = ProxyServerProperties.KONY_SERVER_FORCE_ENABLE_PROXY.getFromConfig();
		// Example: `ignorehttpproxy=true` with forced proxy off bypasses the proxy; with forced
		// proxy on, the proxy is still used.
		boolean ignoreHttpProxy = Boolean.parseBoolean(ignoreHttpProxyStr) && !isProxyServerEnabled;
		LOGGER.debug("ignorehttpproxy flag {}", ignoreHttpProxy);
		ProxyUtil.initProxy(uriRequest, context, ignoreHttpProxy);

		// The static client is null until `initialize` runs; certificate setup happens there.
		if (defaultHttpClient == null) {
			throw new IOException(
					"Error:: HTTP client is not initialized, please check SSL certificate correctly installed.");
		}
		// The request event is sent before execution, so observers see the call even if it then
		// fails.
		if (notifier != null) {
			DataAdapterEvent requestEvent = new DataAdapterEvent(DataAdapterEventType.BackendRequest, servID);
			requestEvent.addEventDetails("Request", new HttpRequestEventImpl(uriRequest));
			notifier.notify(requestEvent);
		}
		// The context's cookie store collects any Set-Cookie headers from the reply, including
		// those on redirect hops.
		httpResponse = defaultHttpClient.execute(uriRequest, context);
		if (httpResponse != null) {
			HttpEntity responseEntity = httpResponse.getEntity();
			String responseEncoding = null;
			// Takes the charset from the response Content-Type; if there is none, uses the
			// configured `responseEncoding` or its default.
			if (responseEntity != null && ContentType.get(responseEntity) != null
					&& ContentType.get(responseEntity).getCharset() != null) {
				responseEncoding = ContentType.get(responseEntity).getCharset().name();
			}
			responseEncoding = responseEncoding != null ? responseEncoding
					: EncodeUtils.getEncodingOrDefault(configMap.get("responseEncoding"));

			LOGGER.debug("Charset Encoding from response: {}. Using encoding: {}", responseEncoding,
					responseEncoding);
			int statusCode = httpResponse.getStatusLine().getStatusCode();
			// Without pass-through, the whole body is read into a string; `EntityUtils.toString`
			// uses UTF-8 only when the entity names no charset. The response event is sent only on
			// this path.
			if (!isResPassThru) {
				// An empty body is stored as `""`, not null.
				String responseString = (responseEntity == null) ? "" : EntityUtils.toString(responseEntity, "UTF-8");
				response.setResponse(responseString);
				if (notifier != null) {
					DataAdapterEvent responseEvent = new DataAdapterEvent(DataAdapterEventType.BackendResponse,
							servID);
					responseEvent.addEventDetails("Response",
							new HttpResponseEventImpl(httpResponse, responseString));
					notifier.notify(responseEvent);
				}
			} else if (responseEntity != null) {
				// In pass-through mode the body is not decoded. It is buffered and stored as the
				// `chunkedresults_json` attribute for the caller to stream.
				response.setAttribute("chunkedresults_json", new BufferedHttpEntity(responseEntity));
			}

			response.setCharsetEncoding(responseEncoding);
			response.setStatusCode(statusCode);
		}
		/** Write all cookies from the context to the response **/
		List<org.apache.http.cookie.Cookie> cookies = retrieveCookies(context);
		if (LOGGER.isDebugEnabled()) {
			for (org.apache.http.cookie.Cookie cookie : cookies) {
				LOGGER.debug("Cookie Name from response {}", cookie.getName());
				MaskUtils.logDebugWithMasking("Cookie Value from response", "cookies", cookie.getValue());
			}
		}

		// `retrieveCookies` returns every cookie in the store: those sent from the session and
		// those the backend set.
		response.setCookies(cookies);
		// An absent Location header is stored as an empty string.
		Header header = httpResponse.getFirstHeader(LOCATION);
		String location = (header != null) ? header.getValue() : "";
		response.setLocation(location);
		// Load response headers for later use
		Map<String, String> mapHeaders = retriveHttpResponseHeaderMap(httpResponse);
		// Null when the response has no headers; for a repeated header name, the last value wins.
		response.setHeaders(mapHeaders);

		return httpResponse;
	}

	/**
	 * Reads back the store placed in the context before execution; returns null only if no store
	 * was set.
	 */
	private static List<org.apache.http.cookie.Cookie> retrieveCookies(HttpContext context) {
		CookieStore cookieStore = (CookieStore) context.getAttribute(HttpClientContext.COOKIE_STORE);
		// With a store present, the list may be empty, which skips the debug logging.
		List<org.apache.http.cookie.Cookie> cookies = (cookieStore != null) ? cookieStore.getCookies() : null;
		if (cookies != null && cookies.size() > 0) {
			if (LOGGER.isDebugEnabled()) {
				for (int i = 0; i < cookies.size(); i++) {
					org.apache.http.cookie.Cookie cookie = cookies.get(i);
					MaskUtils.logDebugWithMasking("Cookies returned from response", "cookies", cookie.getValue());
				}
			}
		}
		return cookies;
	}

	/**
	 * Build endPoint with URL parameters.
	 * 
	 * @param endpointUrlStr
	 *            {@link String}
	 * @param inputMap
	 * @param configMap
	 * @return {@link String}
	 */
	public static String buildEndPointURL(final String endpointUrlStr, final Map<String, Object> inputMap,
			Map<String, Object> configMap) {

		// Placeholders in the URL are replaced from the input map; the URL is returned unchanged
		// when it is blank, has no `$`, or the map is empty or null.
		LOGGER.debug("Endpoint URL before replacing dollar params : {}", endpointUrlStr);
		String orignalUrlStr = endpointUrlStr;
		String url = orignalUrlStr;
		// Encoding for substituted values comes from the `responseEncoding` config entry, with the
		// `EncodeUtils` default when absent.
		if (StringUtils.isNotBlank(url)) {
			// Encoding used when substituting the dollar params
			String requestEncoding = EncodeUtils.getEncodingOrDefault(configMap.get("responseEncoding"));

			try {

				// Both checks guard the substitution call, so a templated URL with no inputs keeps
				// its placeholders.
				if (url.indexOf(DOLLAR_SYMBOL) != -1) {
					if (inputMap != null && inputMap.size() > 0) {
						url = TemplateUtils.substituteEndpointUrl(requestEncoding, url, inputMap);
					}

				}
			} catch (ConnectorException c) {
				// A failed substitution is logged in masked form, and the URL as it stood before
				// this step is returned.
				MaskUtils.maskTrace(c.getMessage(), c);
			}

		}
		LOGGER.debug("Final Endpoint URL: {}", url);
		return url;
	}

	/**
	 * Gets the user agent.
	 * 
	 * @param request
	 *            {@link DataControllerRequest}
	 * @return the user agent string
	 */
	private static String getUserAgent(DataControllerRequest request) {

		// Fixed browser-style string used when the config says so or when the incoming request has
		// no user-agent header.
		String ua = "Mozilla/5.0 (Windows; U; Windows NT 5.1; en-US; rv:1.9.1.7) "
				+ "Gecko/20091221 Firefox/3.5.7 (.NET CLR 3.5.30729)";
		// When the config flag is true, the caller's own user-agent header is ignored.
		boolean sendDefaultUserAgent = HttpProperties.SEND_DEFAULT_USER_AGENT.getFromConfig();
		if (sendDefaultUserAgent) {
			return ua;
		}
		// The original request is cast to a servlet request, so the incoming header is forwarded
		// when present.
		if (request.getOriginalRequest() != null) {
			HttpServletRequest req = (HttpServletRequest) request.getOriginalRequest();
			// Get from the request
			if (req != null && req.getHeader("user-agent") != null) {
				ua = req.getHeader("user-agent");
			}

		}
		LOGGER.debug("User Agent that will sent by server is :{}", ua);

		return ua;
	}

	/**
	 * Populates the diagnostic context with special headers of the backend
	 * response.
	 * 
	 * @param response
	 *            {@link HttpResponse}
	 */
	private static void populateMDCWithSpecialHeaders(HttpResponse response) {

		// Passes a header lookup function, so the helper decides which backend headers go into the
		// logging context.
		DiagnosticContextHelper.logResponseParams(((HttpMessage)response)::getFirstHeader);
	}

	/**
	 * Method used to escape predefined characters, to avoid loading of non
	 * proper xml documents. Characters listed in the configured
	 * don't-escape list are kept as they are.
	 * 
	 * @param aText
	 *            text to escape
	 * @return the escaped text, empty for null or blank input
	 */
	public static String forXML(final String aText) {
		final String escLessThan = "&lt;";
		final String escGreaterThan = "&gt;";
		final String escDoubleQuote = "&quot;";
		final String escSingleQuote = "&#039;";
		final String escAmpersand = "&amp;";
		// Comma-separated list of characters left unescaped, for example `<,>`. Only the whole
		// string is trimmed, so an entry such as ` >` with a space does not match.
		String escapeChars = HttpProperties.DONT_ESCAPE_XML_SPECIAL_CHARS_LIST.getFromConfig();
		String[] chars = new String[0];
		// With no list, `chars` stays empty and every special character is escaped by the second
		// branch below.
		if (escapeChars != null && escapeChars.length() > 0) {
			chars = escapeChars.trim().split(",");
		}

		final StringBuilder result = new StringBuilder();
		// Null, empty and whitespace-only text all return an empty string, so spaces alone are not
		// kept.
		if (aText != null && aText.trim().length() > 0) {
			final StringCharacterIterator iterator = new StringCharacterIterator(aText);
			char character = iterator.current();
			while (character != CharacterIterator.DONE) {
				// Each special character is escaped unless it appears as its own entry in the
				// list. Example: list `&` and text `a<b&c` give `a&lt;b&c`.
				if (chars.length > 0) {
					if (character == '<') {
						boolean checked = false;
						for (int i = 0; i < chars.length; i++) {
							if ("<".equals(chars[i])) {
								result.append(character);
								checked = true;
								break;
							}
						}
						if (!checked) {
							result.append(escLessThan);
						}
					} else if (character == '>') {
						boolean checked = false;
						for (int i = 0; i < chars.length; i++) {
							if (">".equals(chars[i])) {
								result.append(character);
								checked = true;
								break;
							}
						}
						if (!checked) {
							result.append(escGreaterThan);
						}
					} else if (character == '\"') {
						boolean checked = false;
						for (int i = 0; i < chars.length; i++) {
							if ("\"".equals(chars[i])) {
								result.append(character);
								checked = true;
								break;
							}
						}
						if (!checked) {
							result.append(escDoubleQuote);
						}
					} else if (character == '\'') {
						boolean checked = false;
						for (int i = 0; i < chars.length; i++) {
							if ("'".equals(chars[i])) {
								result.append(character);
								checked = true;
								break;
							}
						}
						if (!checked) {
							result.append(escSingleQuote);
						}
					} else if (character == '&') {
						boolean checked = false;
						for (int i = 0; i < chars.length; i++) {
							if ("&".equals(chars[i])) {
								result.append(character);
								checked = true;
								break;
							}
						}
						if (!checked) {
							result.append(escAmpersand);
						}
					} else {
						result.append(character);
					}
				} else {
					// With no exemptions, all five characters map straight to their entities, such
					// as `"` to `&quot;` and `'` to `&#039;`.
					if (character == '<') {
						result.append(escLessThan);
					} else if (character == '>') {
						result.append(escGreaterThan);
					} else if (character == '\"') {
						result.append(escDoubleQuote);
					} else if (character == '\'') {
						result.append(escSingleQuote);
					} else if (character == '&') {
						result.append(escAmpersand);
					} else {
						result.append(character);
					}
				}
				// `next` returns `DONE` after the last character, which ends the loop.
				character = iterator.next();
			}
		}
		return result.toString();
	}

	/**
	 * Method used to close http client and other
	 * objects during down time.
	 */
	public static void shutdown() {
		// The client uses a shared connection manager, so closing it leaves the pool itself to the
		// eviction thread and the JVM.
		Closer.closeQuietly(httpClient);
		// Stopping the thread clears its singleton, so a later `initialize` starts a new one.
		IdleConnectionTimeoutThread timeoutThread = IdleConnectionTimeoutThread.getInstance();
		if (timeoutThread != null) {
			timeoutThread.shutdown();
		}

	}

	private ConnectorUtils() {

	}

	/**
	 * May return null before `initialize` and changes after each rebuild; it is read without the
	 * lock.
	 */
	public static CloseableHttpClient getHttpClient() {
		return httpClient;
	}

	/**
	 * Stores the userid,pwd,domain in the session of the current instance.
	 * 
	 * @param request
	 *            {@link DataControllerRequest}
	 */
	private static void setSessionForNTLM(DataControllerRequest request) {
		// Saves user, password and domain from request parameters so the session lookup in
		// `executeMethodAndRetrieveCookies` finds them on later calls.
		Session session = request.getSession();
		// Each value is stored only when its parameter is present; the host name parameter is not
		// stored here.
		if (request.getParameter(USERID_SVC) != null)
			session.setAttribute(USERID_SVC, request.getParameter(USERID_SVC));
		if (request.getParameter(P_SVC) != null)
			session.setAttribute(P_SVC, request.getParameter(P_SVC));
		if (request.getParameter(NT_DOMAIN) != null)
			session.setAttribute(NT_DOMAIN, request.getParameter(NT_DOMAIN));
	}

	/**
	 * Load reponse headers into the map
	 *
	 * @param httpResponse
	 * @return - Map<String, String>, null when there are no headers
	 */
	private static Map<String, String> retriveHttpResponseHeaderMap(HttpResponse httpResponse) {
		// Null, not an empty map, when there is no response or no headers.
		Map<String, String> mapHeaders = null;
		if (httpResponse != null) {
			Header[] responseHeaders = httpResponse.getAllHeaders();
			if (responseHeaders.length > 0) {
				mapHeaders = new HashMap<>();
				for (int i = 0; i < responseHeaders.length; i++) {
					Header header = responseHeaders[i];
					// Duplicate header names keep only the last value in header order.
					mapHeaders.put(header.getName(), header.getValue());
				}
			}
		}
		return mapHeaders;
	}

	/**
	 * Looks up a cached result under the key from `prepareResultCacheKey` and tells the device
	 * whether it was a hit through a response header.
	 */
	public static Object getResultFromCache(DataControllerRequest request, ServiceMetadata serviceMetadata,
			Map<String, Object> inputMap, DataControllerResponse response) {
		Object result = null;
		// Any failure, including a missing result cache service, is logged, and null is returned,
		// so the caller calls the backend as on a miss.
		try {
			ResultCache rcache = request.getServicesManager().getResultCache();
			// With no result cache configured, nothing is looked up and no cache header is set.
			if (null != rcache) {
				// The same key is built here and in `insertResultsIntoCache`, so a result stored
				// for an input map is found again for equal input.
				String key = prepareResultCacheKey(request, serviceMetadata.getAppId(),
						serviceMetadata.getService().getId(), inputMap);
				result = rcache.retrieveFromCache(key);
				if (result != null) {
					LOGGER.debug("Retrieved results from cache with cache key: " + key);
					response.getDeviceHeaders().put("X-Kony-Result-From-Cache", "true");
				} else {
					LOGGER.debug("Unable to retrieve results from cache with cache key: " + key);
					response.getDeviceHeaders().put("X-Kony-Result-From-Cache", "false");
				}
			}
		} catch (Exception e) {
			LOGGER.error("Error while retreiving results from cache", e);
		}
		return result;
	}

	/**
	 * Stores a result for `cacheduration` under the same key the lookup builds; errors are logged
	 * and not thrown.
	 */
	public static void insertResultsIntoCache(DataControllerRequest request, ServiceMetadata serviceMetadata,
			Map<String, Object> inputMap, Object result, int cacheduration) {
		try {
			ResultCache rcache = request.getServicesManager().getResultCache();
			if (rcache != null) {
				String resultCacheKey = prepareResultCacheKey(request, serviceMetadata.getAppId(),
						serviceMetadata.getService().getId(), inputMap);
				rcache.insertIntoCache(resultCacheKey, result, cacheduration);
				LOGGER.debug("Inserted results into cache with cache key: {}", resultCacheKey);
			}
		} catch (Exception e) {
			LOGGER.error("Error while inserting results into cache", e);
		}
	}

	/**
	 * Key is `tenant-appId-serviceId-hash`, where the hash is SHA-256 hex of the input map as JSON
	 * with keys sorted. For the same tenant, app and service, `{b:1,a:2}` and `{a:2,b:1}` give the
	 * same key.
	 */
	public static String prepareResultCacheKey(DataControllerRequest request, String appId, String serviceId,
			Map<String, Object> inputMap) {
		// The cache id is left out of the hash so it does not change the key
		String cacheID = (String) inputMap.get("cacheid");
		// A non-blank `cacheid` is taken out of the map for hashing; a blank one is not removed,
		// so it is part of the hash.
		if (StringUtils.isNotBlank(cacheID)) {
			inputMap.remove("cacheid");
		}

		// The TreeMap sorts keys so insertion order does not change the JSON; `CACHE_KEY_GSON`
		// writes null values, so `{a:null}` and `{}` hash differently.
		String hashKey = String.join("-", TenantUtilities.getTenantIdentifierFromDCReq(request), appId, serviceId,
				DigestUtils.sha256Hex(CACHE_KEY_GSON.toJson(new TreeMap<>(inputMap))));
		LOGGER.debug("Hash key prepared from input map: {} is: {}", inputMap, hashKey);

		// Puts `cacheid` back, so the caller's map holds the same entries after the call; the map
		// is changed while this method runs.
		if (cacheID != null) {
			inputMap.put("cacheid", cacheID);
		}

		return hashKey;
	}

	/**
	 * method to provide input parameters
	 * 
	 * @param inputHandler
	 * @param service
	 * @param request
	 * @param config
	 * @return the input parameters
	 * @throws ConnectorException
	 */
	public static HashMap<String, Object> getInputParam(IServiceInputHandler inputHandler, Service service,
			DataControllerRequest request, Map<String, Object> config) throws ConnectorException {
		// The result combines the cache id, for distributed sessions, with inputs built by the
		// service input handler.
		HashMap<String, Object> inputParams = new HashMap<>();
		// Needs both an environment and a distributed session; the cache id comes from a request
		// attribute and may be null.
		if (EnvironmentFactory.getEnvironment() != null && CacheUtils.isSesionDistributed()) {
			LOGGER.debug("Session is distributed");
			String cacheId = (String) request.getAttribute("cacheid");
			LOGGER.debug("Cacheid provided form middleware to scraper as a input param {}", cacheId);
			inputParams.put("cacheid", cacheId);
		}
		// Inputs are built here unless the service maps its own inputs; binary operations always
		// get them.
		if (!MapperUtility.isMapperInServiceInput(service) || MiddlewareUtils.isBinaryOperand(config)) {
			// `putAll` runs after the cache id is put, so an input named `cacheid` replaces it.
			Map<String, Object> inputMap = inputHandler.getInputMap(request, config, service, null);
			inputParams.putAll(inputMap);
		}
		return inputParams;
	}

	/**
	 * Only `mr`, ignoring case, turns redirects off; null or any other value turns them on.
	 */
	public static void disableEnableRedirect(HttpRequestBase uriRequest, String checkHandleRedirect) {
		boolean handleRedirect = !"mr".equalsIgnoreCase(checkHandleRedirect);
		RequestConfig requestConfig = RequestConfig.custom().setRedirectsEnabled(handleRedirect)
				.build();
		// Replaces the whole request config, so call this before
		// `executeMethodAndRetrieveCookies`, which copies the config and adds timeouts.
		uriRequest.setConfig(requestConfig);
	}

	/**
	 * Forwards the incoming query string only when request pass-through is on and the endpoint has
	 * no query of its own.
	 */
	public static String updateQueryString(String urlString, DataControllerRequest request,
			Map<String, Object> configMap) {
		LOGGER.debug("Inside updateQueryString()");
		try {
			// Reads `isReqPassThru` by calling `toString`; only `true`, ignoring case, turns the
			// forwarding on.
			boolean isReqPassThru = Boolean.parseBoolean(configMap.get("isReqPassThru").toString());
			if (!isReqPassThru) {
				return urlString;
			}
			URI endPointURI = new URI(urlString);
			// Example: endpoint `/orders` with incoming `id=5` gives `/orders?id=5`; endpoint
			// `/orders?x=1` is returned unchanged.
			if (StringUtils.isBlank(endPointURI.getQuery())) {
				return StringUtils.isNotBlank(request.getQueryString())
						? urlString.concat("?").concat(request.getQueryString())
						: urlString;
			} else {
				return urlString;
			}
		} catch (URISyntaxException e) {
			LOGGER.error("Exception while updating the query string", e);
			return urlString;
		}
	}

	/**
	 * Rebuilds the registry and client with uploaded certificates; requests in flight finish on
	 * the old client before the swap.
	 */
	public static void reinitializeWith(List<ServerCertificate> dynamicCerts) {
		LOGGER.debug("Reinitalizing the HttpClient with the uploaded certs.");
		initialize(dynamicCerts);
		LOGGER.debug("HttpClient reinitialized with the uploaded certs.");
	}

	/**
	 * True for null, empty or blank values and for exactly `request`, which is case-sensitive.
	 */
	public static boolean isBlankOrRequestSource(final String source) {
		return StringUtils.isBlank(source)
				|| "request".equals(source);
	}

	/**
	 * Wraps the library's default handler with a per-request cap and an extra rule for read
	 * timeouts.
	 */
	private static DefaultHttpRequestRetryHandler getRetryHandler() {
		return new DefaultHttpRequestRetryHandler() {
			@Override
			public boolean retryRequest(IOException exception, int executionCount, HttpContext context) {
				// The cap comes from the context; `executionCount` starts at 1 after the first
				// failure. With a cap of 0, the first failure already stops retries.
				if (context.getAttribute(RETRY_COUNT) != null
						&& executionCount > (Integer) context.getAttribute(RETRY_COUNT)) {
					return false;
				}
				// Under the cap, a socket read timeout is always retried, even though the default
				// handler would not retry it.
				if (exception instanceof SocketTimeoutException) {
					return true;
				}
				// Other I/O errors follow the library's default rules, such as not retrying
				// unknown hosts or requests that were already sent.
				return super.retryRequest(exception, executionCount, context);
			}
		};
	}

	/**
	 * Builds the socket factory registry stored in `sr` for http and https.
	 */
	private static synchronized void initializeRegistry(List<ServerCertificate> serverCertificates) {
		SSLConnectionSocketFactory sslFactory = null;
		// Initialize default SSL context factory
		DefaultSSLContextFactory.initializeConnectionFactory();
		// Initialize SSL Context and sslFactory
		SSLContext context = DefaultSSLContextFactory.getSSLContext(serverCertificates);
		// A null context from the factory means the library's default SSL socket factory is used.
		if (context != null) {
			String sslSocketVerifier = SSLProperties.HOSTNAME_VERIFIER.getFromConfig();
			// The allow-all setting turns off hostname matching; the strict setting, an unknown
			// value or no value all use the default hostname verifier.
			if (ALLOW_ALL_HOSTNAME_VERIFIER.equalsIgnoreCase(sslSocketVerifier)) {
				sslFactory = new SSLConnectionSocketFactory(context, NoopHostnameVerifier.INSTANCE);
			} else if (STRICT_HOSTNAME_VERIFIER.equalsIgnoreCase(sslSocketVerifier)) {
				sslFactory = new SSLConnectionSocketFactory(context, new DefaultHostnameVerifier());
			} else {
				sslFactory = new SSLConnectionSocketFactory(context, new DefaultHostnameVerifier());
			}

			LOGGER.debug("{} configured as ssl factory host name verifier.", sslSocketVerifier);
		} else {
			// This fallback ignores the uploaded certificates and the hostname verifier setting.
			sslFactory = SSLConnectionSocketFactory.getSocketFactory();
		}
		// Register http with the plain socket factory and https with the
		// SSL socket factory chosen above
		sr = RegistryBuilder.<ConnectionSocketFactory>create()
				.register("http", PlainConnectionSocketFactory.getSocketFactory()).register("https", sslFactory)
				.build();
	}

}
