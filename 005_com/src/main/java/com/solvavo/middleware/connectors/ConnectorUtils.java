/*
 * Sends outbound HTTP calls for middleware connectors through Apache HttpClient 4 and copies what
 * comes back into the controller response and the session. A static block reads the pool limits.
 * initialize() fills the shared scheme registry, builds one pooled client and starts a single
 * idle-connection sweeper thread. executeHttpMethod prepares the user agent and cookies, then
 * hands off to executeMethodAndRetrieveCookies, which adds credentials, timeouts and proxy
 * settings, executes the request, and fills the response with body, status, cookies, location and
 * headers. The registry sr and httpClient are static state shared by every caller, so initialize
 * must run before executeHttpMethod, and shutdown releases the pool and the sweeper. Smaller
 * helpers fill endpoint URL templates, escape XML and append response headers to the log4j NDC.
 */
package com.solvavo.middleware.connectors;

import com.solvavo.middleware.common.MiddlewareValidationListener;
import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.controller.DataControllerResponse;
import com.solvavo.middleware.exceptions.ConnectorException;
import com.solvavo.middleware.session.Session;
import com.solvavo.middleware.utilities.ConfigUtility;
import com.solvavo.middleware.utilities.MiddlewareUtils;
import com.solvavo.middleware.utilities.TemplateUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.text.CharacterIterator;
import java.text.StringCharacterIterator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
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
 * This class directly deals with all kind of Http request execution and set HTTP request and response. 
 * Also populate NDC value which are picked from HTTP response headers. 
 * 
 */
public class ConnectorUtils {

	private static final Logger logger = Logger.getLogger(ConnectorUtils.class);

	/**
	 * Config key read by initialize and getSingleHttpClient; Boolean.parseBoolean treats a missing
	 * or non-"true" value as false, so the gzip interceptor is attached only when the property
	 * says true.
	 */
	private static final String				CONFIG_PROP_GZIP_COMPRESSION_ENABLED			= "gzipCompressionEnabled";


	/**
	 * Captured once at class load, so debug statements guarded by it follow the log level that was
	 * in force then, not later runtime changes.
	 */
	private static final boolean			isDebug											= logger.isDebugEnabled();

	public static final String				HTTPS_PROT										= "https";

	public static final String				EMPTY_STRING									= "";

	public static final String				ENCODING_UTF8									= "UTF-8";

	public static final String				DOLLAR_SYMBOL									= "$";

	public static final String				PERCENTILE_TWENTY								= "%20";

	/**
	 * Regex-escaped plus sign, meant for pattern arguments such as split or replaceAll rather than
	 * literal matching.
	 */
	public static final String				PLUS											= "\\+";

	/**
	 * The proxy constants are read from JVM system properties once at class load and stay null
	 * when the property is not set.
	 */
	public static final String				PROXY_HOST										= System.getProperty("http.proxyHost");

	public static final String				PROXY_PORT										= System.getProperty("http.proxyPort");

	public static final String				PROXY_USERID									= System.getProperty("http.proxyUser");

	public static final String				PROXY_PWD										= System.getProperty("http.proxyPassword");

	public static final String				SOCKET_TIMEOUT									= "sockettimeout";

	public static final String				CONNECTION_TIMEOUT								= "connectiontimeout";

	/**
	 * When the validation listener's key list contains "cookies", cookie values pass through
	 * MiddlewareUtils.maskString before every cookie log line in this class.
	 */
	private static final boolean			maskCookies										= MiddlewareValidationListener.getKeyList().contains("cookies");

	/**
	 * Shared pooled client; null until initialize or setHttpClient runs, and
	 * executeMethodAndRetrieveCookies throws IOException when handed null.
	 */
	private static DefaultHttpClient		httpClient										= null;

	/**
	 * The two pool limits are defaults that the static block below replaces when the matching
	 * property is non-blank.
	 */
	private static int						maxHttpConnectionsPerHost						= 500;

	private static int						maxTotalHttpConnections							= 2000;

	private static final String				LOCATION										= "location";

	private static final String				ALLOW_ALL_HOSTNAME_VERIFIER						= "ALLOW_ALL_HOSTNAME_VERIFIER";

	private static final String				STRICT_HOSTNAME_VERIFIER						= "STRICT_HOSTNAME_VERIFIER";

	/**
	 * Chooses the hostname verifier in initializeRegistry; any value other than the two names
	 * below, including null, selects the browser-compatible verifier.
	 */
	private static final String				sslSocketVeriifier								= ConfigUtility.getProperty("ssl.SocketFactory.hostname.verifier");

	// --------------------------- For NTLM ------------------------
	public static final String				NT_JCIFS											= "jcifs";
	public static final String				NT_DOMAIN											= "domain";
	public static final String				NT_HOSTNAME											= "hname";
	public static final String				USERID_SVC										= "userid";
	public static final String				P_SVC											= "pwd";
	public static final String				SERVER_AUTH_HOST								= "server.auth.host";
	public static final String				SERVER_AUTH_NTLM_DOMAIN							= "server.auth.ntlm.domain";
	public static final String				SERVER_AUTH_MODE								= "server.auth.mode";
	public static String				AUTHENTICATION_MODE_BASIC						    = "basic";
	private static final String				AUTHENTICATION_MODE_NTLM						= "ntlm";

	/**
	 * Single registry shared by the pooled client and every client from getSingleHttpClient; both
	 * rely on initializeRegistry having registered http and https first.
	 */
	private static final SchemeRegistry		sr												= new SchemeRegistry();

	static {
		// A blank or absent property keeps the default, while a non-numeric value makes
		// Integer.parseInt throw during class initialization, which then fails as
		// ExceptionInInitializerError.
		String maxHttpConnectionsPerHostProp = ConfigUtility.getProperty("maxHttpConnectionsPerHost");
		if (maxHttpConnectionsPerHostProp != null && maxHttpConnectionsPerHostProp.trim().length() > 0) {
			maxHttpConnectionsPerHost = Integer.parseInt(maxHttpConnectionsPerHostProp);
		}

		String maxTotalHttpConnectionsProp = ConfigUtility.getProperty("maxTotalHttpConnections");
		if (maxTotalHttpConnectionsProp != null && maxTotalHttpConnectionsProp.trim().length() > 0) {
			maxTotalHttpConnections = Integer.parseInt(maxTotalHttpConnectionsProp);
		}
	}

	/**
	 * Registers the http and https schemes. The method is synchronized
	 * in case middleware calls it more than once concurrently.
	 */
	public static synchronized void initializeRegistry() {
		/*------------------------------------------------------------------------------------------------
		 * Configure the SSLSocketFactory. Currently defaulted to BROWSER_COMPATIBLE_HOSTNAME_VERIFIER.
		 *-------------------------------------------------------------------------------------------------
		 */
		SSLSocketFactory sslFactory = null;

		// Check the SSLContext factory and get the SSLContext.
		SSLContext context = DefaultSSLContextFactory.getSSLContext();
		// With no SSLContext from the factory, HttpClient's default socket factory is used and the
		// verifier property is not consulted at all.
		if (context != null) {

			/*
			 * STRICT_HOSTNAME_VERIFIER or ALLOW_ALL_HOSTNAME_VERIFIER can be configured as
			 * the hostname verifier through a configuration property.
			 */

			if (ALLOW_ALL_HOSTNAME_VERIFIER.equalsIgnoreCase(sslSocketVeriifier)) {
				// Matching ignores case, so a property value of "allow_all_hostname_verifier" also
				// selects this branch.
				sslFactory = new SSLSocketFactory(context, SSLSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER);
			} else if (STRICT_HOSTNAME_VERIFIER.equalsIgnoreCase(sslSocketVeriifier)) {
				sslFactory = new SSLSocketFactory(context, SSLSocketFactory.STRICT_HOSTNAME_VERIFIER);
			} else {
				sslFactory = new SSLSocketFactory(context, SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

			}
			if (isDebug)
				logger.debug(sslSocketVeriifier + " configured as ssl factory host name verifier.");

		} else {
			sslFactory = SSLSocketFactory.getSocketFactory();
		}

		// SchemeRegistry.register replaces any scheme already stored under the same name, so
		// repeated calls overwrite the entries instead of adding more.
		Scheme http = new Scheme("http", 80, PlainSocketFactory.getSocketFactory());
		Scheme https = new Scheme(HTTPS_PROT, 443, sslFactory);
		sr.register(http);
		sr.register(https);
	}

	/**
	 * Creates the shared pooled HttpClient and starts the idle connection
	 * cleanup thread. The method is synchronized in case middleware calls it
	 * more than once concurrently.
	 */
	public static synchronized void initialize() {
		// The registry must be filled before the pool manager below is built on it.
		initializeRegistry();
		// 30000 ms is the connection time-to-live: pooled connections older than that count as
		// expired and are closed by the sweeper's closeExpiredConnections.
		PoolingClientConnectionManager connectionManager = new PoolingClientConnectionManager(sr, 30000, TimeUnit.MILLISECONDS);
		connectionManager.setDefaultMaxPerRoute(maxHttpConnectionsPerHost);
		connectionManager.setMaxTotal(maxTotalHttpConnections);
		// 15000 ms is the pause between sweeps; if a sweeper already exists, getInstance returns
		// it unchanged and these arguments are ignored.
		IdleConnectionTimeoutThread idleConnectionTimeoutThread = IdleConnectionTimeoutThread.getInstance(connectionManager, 15000);

		// Thread.start may be called only once per thread, and isExecuted becomes true as soon as
		// run begins, so an existing sweeper that has already started is not started again.
		if (!idleConnectionTimeoutThread.isAlive() && !idleConnectionTimeoutThread.isExecuted()) {
			idleConnectionTimeoutThread.start();
		}

		HttpParams clientParams = new BasicHttpParams();
		// Default charset for request entities; executeMethodAndRetrieveCookies overrides it per
		// request.
		clientParams.setParameter("http.protocol.content-charset", ENCODING_UTF8);
		httpClient = new DefaultHttpClient(connectionManager, clientParams);

		/*------------------------------------------------------------------------------------------------------------------------
		 * Register the NTLM auth scheme; the "jcifs" ntlm.engine system property selects the custom implementation.
		 -------------------------------------------------------------------------------------------------------------------------
		 */
		String ntlmScheme = System.getProperty("ntlm.engine","");
		// ntlm.engine defaults to an empty string, so HttpClient's NTLMSchemeFactory is used
		// unless the property equals "jcifs" ignoring case.
		if (NT_JCIFS.equalsIgnoreCase(ntlmScheme)) {
			// Register the custom NTLM scheme for use via the httpClient
			httpClient.getAuthSchemes().register("NTLM", new CustomNTLMSchemeFactory());
		}
		else	{
			httpClient.getAuthSchemes().register("NTLM",new NTLMSchemeFactory());
		}

		// One interceptor instance serves both directions: it asks for gzip on requests and
		// unwraps compressed responses.
		if (Boolean.parseBoolean(ConfigUtility.getProperty(CONFIG_PROP_GZIP_COMPRESSION_ENABLED))) {
			GzipCompressionInterceptor interceptor = new GzipCompressionInterceptor();
			httpClient.addRequestInterceptor(interceptor);
			httpClient.addResponseInterceptor(interceptor);
		}
	}

	/**
	 * This API creates a new HttpClient backed by a basic single-connection manager
	 * sharing the registered schemes.
	 *
	 * @return Client object.
	 */
	public static DefaultHttpClient getSingleHttpClient() {

		// A basic manager keeps one connection at a time; the returned client belongs to the
		// caller, and shutdown does not touch it.
		BasicClientConnectionManager connectionManager = new BasicClientConnectionManager(sr);
		HttpParams clientParams = new BasicHttpParams();
		clientParams.setParameter("http.protocol.content-charset", ENCODING_UTF8);
		DefaultHttpClient singleHttpClient = new DefaultHttpClient(connectionManager, clientParams);

		/*------------------------------------------------------------------------------------------------------------------------
		 * Register the NTLM auth scheme; the "jcifs" ntlm.engine system property selects the custom implementation.
		 -------------------------------------------------------------------------------------------------------------------------
		 */
		String ntlmScheme = System.getProperty("ntlm.engine","");
		if (NT_JCIFS.equalsIgnoreCase(ntlmScheme)) {
			// Register the custom NTLM scheme for use via the httpClient
			singleHttpClient.getAuthSchemes().register("NTLM", new CustomNTLMSchemeFactory());
		}
		else	{
			singleHttpClient.getAuthSchemes().register("NTLM",new NTLMSchemeFactory());
		}

		if (Boolean.parseBoolean(ConfigUtility.getProperty(CONFIG_PROP_GZIP_COMPRESSION_ENABLED))) {
			GzipCompressionInterceptor interceptor = new GzipCompressionInterceptor();
			singleHttpClient.addRequestInterceptor(interceptor);
			singleHttpClient.addResponseInterceptor(interceptor);
		}

		return singleHttpClient;
	}

	/**
	 * This method Executes the Http Method and Set cookies & results.
	 *
	 * @param uriRequest
	 * @param configMap
	 * @param request
	 * @param response
	 * @param requestEncoding
	 * @throws Exception
	 */
	public static void executeHttpMethod(HttpUriRequest uriRequest, Map configMap, DataControllerRequest request,
	        DataControllerResponse response, String requestEncoding) throws Exception {
		// The user agent and redirect handling are set on the request itself, so they apply only
		// to this call.
		uriRequest.getParams().setParameter("http.useragent", getUserAgent(request));
		uriRequest.getParams().setParameter("http.protocol.handle-redirects", true);
		Session session = request.getSession();
		List<Cookie> includeCookies = new ArrayList<Cookie>();
		//include cookies by name configuration
		String includeCookieConfigName = (String) configMap.get("includecookies");
		if (includeCookieConfigName != null && !includeCookieConfigName.trim().isEmpty()) {
			List<String> includeCookieNames = Arrays.asList((includeCookieConfigName).split("\\s*,\\s*"));
			if (isDebug)logger.debug("Include Cookies Names :: "+includeCookieNames);
			Map<String, Cookie> apcaheCookiesMap = request.getCookies();
			if(apcaheCookiesMap != null && !apcaheCookiesMap.isEmpty()){
				// Each configured name takes at most the first incoming cookie whose key matches
				// ignoring case; a name listed twice adds two clones.
				for (String includeName : includeCookieNames) {
					for (Map.Entry<String, Cookie> entry : apcaheCookiesMap.entrySet()) {
						if (entry.getKey().equalsIgnoreCase(includeName)) {
							// The cast requires the request's cookie map to hold BasicClientCookie
							// values; any other Cookie type throws ClassCastException.
							BasicClientCookie cookie = (BasicClientCookie) entry.getValue();
							BasicClientCookie clonedCookie = null;
							try{
								// Cloning lets the domain be rewritten without changing the cookie
								// kept in the request's map.
								clonedCookie = (BasicClientCookie) cookie.clone();
							}catch (CloneNotSupportedException cnse){
								throw new Exception("Exception occured in include cookie operation while cloning the cookie");
							}
							 clonedCookie.setDomain(getConsolidatedFromEndpointAndCookieDomain(uriRequest,clonedCookie.getDomain()));
							 includeCookies.add(clonedCookie);
							break;
						}
					}
				}
				if(!includeCookies.isEmpty()){
					session.addEISCookies(includeCookies);
				}
			}
		}
		// A new store per call, seeded from the session's "KCookie" list; HttpClient writes
		// response cookies into the same store, so it ends up holding both sent and received
		// cookies.
		BasicCookieStore store = new BasicCookieStore();
		if (session != null) {
			List<Cookie> cookies = (List<Cookie>) session.getAttribute("KCookie");
			for (int i = 0; cookies != null && i < cookies.size(); i++) {
				Cookie cookie = cookies.get(i);
				store.addCookie(cookie);
				if (isDebug)
					logger.debug("Cookies are passing in request: Name:" + cookie.getName() + " Value: " + (maskCookies ? MiddlewareUtils.maskString(cookie.getValue()) : cookie.getValue()));
			}
		}

		// Always runs on the shared static client, so initialize or setHttpClient must have run
		// first.
		HttpResponse httpResponse = executeMethodAndRetrieveCookies(httpClient, uriRequest, response, configMap, store, requestEncoding, request);
		//For NTLM, the authentication details from the request are saved in the Session
		setSessionForNTLM(request);

		// The cookies placed on the response by executeMethodAndRetrieveCookies are recorded in
		// the session after the call.
		session.addEISCookies(response.getCookies());
		request.setAttribute("responseEncoding", response.getCharsetEncoding());
		// Runs last so that headers from the finished response can be added to the current NDC
		// entry.
		populateNDC(httpResponse);
	}

	private static String getConsolidatedFromEndpointAndCookieDomain(HttpUriRequest uriRequest, String cookieDomain){
		String endpointDomian = null;
		if(uriRequest != null){
			endpointDomian = getDomainForURL(uriRequest);
		}
		if(cookieDomain!=null && endpointDomian!=null && endpointDomian.endsWith(cookieDomain)){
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
	 * This method execute the request method with connection manager and
	 * returns the results.
	 *
	 * @param defaultHttpClient
	 * @param uriRequest
	 * @param response
	 * @param configMap
	 * @param cookieStore
	 * @param requestEncoding
	 * @param request
	 * @return
	 * @throws IOException
	 */
	public static HttpResponse executeMethodAndRetrieveCookies(DefaultHttpClient defaultHttpClient, HttpUriRequest uriRequest,
	        DataControllerResponse response, Map configMap, CookieStore cookieStore, String requestEncoding, DataControllerRequest request)
	        throws IOException {

		// Credential values start from the config map; request parameters and then session
		// attributes may replace them below.
		String authUser = (String) configMap.get(USERID_SVC);
		String authPwd = (String) configMap.get(P_SVC);
		String authMode = (String) configMap.get(SERVER_AUTH_MODE);
		String ntlmHost = (String) configMap.get(SERVER_AUTH_HOST);
		String ntlmDomain = (String) configMap.get(SERVER_AUTH_NTLM_DOMAIN);
		boolean isNtlm = AUTHENTICATION_MODE_NTLM.equalsIgnoreCase(authMode);
		
		// One value from the "sockettimeout" key sets both the connect and the socket timeout;
		// CONNECTION_TIMEOUT is not read here.
		String connTimeOut = (String) configMap.get(ConnectorUtils.SOCKET_TIMEOUT);
		String IGNORE_HTTP_PROXY = (String) configMap.get("ignorehttpproxy"); 
		// configMap must contain "isResPassThru", because calling toString on a missing value
		// throws NullPointerException.
		boolean isResPassThru = Boolean.parseBoolean(configMap.get("isResPassThru").toString());

		requestEncoding = (requestEncoding == null) ? ENCODING_UTF8 : requestEncoding;

		if (isDebug) {
			logger.debug("isNtlm Authentication Mode " + isNtlm);
			logger.debug("Using: " + requestEncoding + " to encode the request.");
		}

		uriRequest.getParams().setParameter("http.protocol.content-charset", requestEncoding);

		// Setting the connection and socket time out for the HTTP request.
		HttpParams params1 = uriRequest.getParams();
		// Without a configured value both timeouts are 60000 ms; a non-numeric value throws
		// NumberFormatException from Integer.valueOf.
		if (connTimeOut == null || connTimeOut.length() == 0) {
			HttpConnectionParams.setConnectionTimeout(params1, 60000);
			HttpConnectionParams.setSoTimeout(params1, 60000);
		} else {
			HttpConnectionParams.setConnectionTimeout(params1, Integer.valueOf(connTimeOut));
			HttpConnectionParams.setSoTimeout(params1, Integer.valueOf(connTimeOut));
		}

		// The context carries the cookie store, so HttpClient sends its cookies and stores new
		// ones there, and retrieveCookies reads them back after the call.
		HttpContext context = new BasicHttpContext();
		context.setAttribute("http.cookie-store", cookieStore);
		//For NTLM, Retrieve Authentication details from Session if not available in input Map
		if(request != null){

			// The order of precedence is request parameter, then session attribute, then config
			// value. For example, with config userid "cfgUser", no request parameter and session
			// userid "sessUser", authUser becomes "sessUser".
			Session session = request.getSession();
			if (request.getParameter(ConnectorUtils.USERID_SVC) != null)
				authUser = request.getParameter(ConnectorUtils.USERID_SVC);
			else if(session != null && session.getAttribute(ConnectorUtils.USERID_SVC) != null)
				authUser = (String)session.getAttribute(ConnectorUtils.USERID_SVC);
			if (request.getParameter(ConnectorUtils.P_SVC) != null)
				authPwd = request.getParameter(ConnectorUtils.P_SVC);
			else if(session != null && session.getAttribute(ConnectorUtils.P_SVC) != null)
				authPwd = (String)session.getAttribute(ConnectorUtils.P_SVC);		
			if (request.getParameter(ConnectorUtils.NT_DOMAIN) != null)
				ntlmDomain = request.getParameter(ConnectorUtils.NT_DOMAIN);
			else if(session != null && session.getAttribute(ConnectorUtils.NT_DOMAIN) != null)
				ntlmDomain = (String)session.getAttribute(ConnectorUtils.NT_DOMAIN);
			if (request.getParameter(ConnectorUtils.NT_HOSTNAME) != null)
				ntlmHost = request.getParameter(ConnectorUtils.NT_HOSTNAME);
			else if(session != null && session.getAttribute(ConnectorUtils.NT_HOSTNAME) != null)
				ntlmHost = (String)session.getAttribute(ConnectorUtils.NT_HOSTNAME);
		}
		// NTLM is chosen only by the config map's server.auth.mode. Its provider answers server
		// challenges through the context, while basic auth is added up front and only when user
		// and password are both non-empty.
		if (isNtlm) {

			if (isDebug)logger.debug("NTLM Auth block is executing ");
			CredentialsProvider cProvider = new CustomCredentialsProvider(authUser, authPwd, ntlmHost, ntlmDomain);
			context.setAttribute("http.auth.credentials-provider", cProvider);
		} else if (!StringUtils.isEmpty(authUser) && !StringUtils.isEmpty(authPwd)) {
			// HTTP basic auth, sent as a preemptive header on this request
			Credentials defaultcreds = new UsernamePasswordCredentials(authUser, authPwd);
			// BasicScheme.authenticate builds an Authorization header from the UTF-8 encoded
			// credentials; false marks it as a server header, not a proxy header.
			uriRequest
          .addHeader(BasicScheme.authenticate(defaultcreds,"utf-8",false));
		}

		//Load the ignore-http-proxy flag into the HTTP Request Context Scheme
		boolean ignoreHttpProxy = false;
		// Null or any value other than "true" ignoring case gives false, which takes the first
		// initProxy overload.
		ignoreHttpProxy = Boolean.parseBoolean(IGNORE_HTTP_PROXY);
		if (isDebug)logger.debug(" ignorehttpproxy flag " + ignoreHttpProxy);

		if(!ignoreHttpProxy){
			ProxyUtil.initProxy(uriRequest, context);
		}
		else{
			ProxyUtil.initProxy(uriRequest, context, ignoreHttpProxy);
		}

		// The null-client check runs after all request setup, so the request's parameters and
		// headers are already modified when it throws.
		if (defaultHttpClient == null) {
			throw new IOException("ERROR:: httpcleint is not initialized, please check ssl certificate correctly installed.");
		}
		HttpResponse httpResponse = defaultHttpClient.execute(uriRequest, context);

		if (httpResponse != null) {
			HttpEntity responseEntity = httpResponse.getEntity();
			String responseEncoding = null;
			if (responseEntity != null) {
				// Charset choice: the response Content-Type charset, then the config
				// "responseEncoding", then UTF-8; e.g. "text/xml" with no charset and no config
				// value gives UTF-8.
				responseEncoding = EntityUtils.getContentCharSet(responseEntity);
			}
			responseEncoding = responseEncoding != null ? responseEncoding : (configMap.get("responseEncoding") != null ? (String) configMap.get("responseEncoding") : ENCODING_UTF8);
			if (isDebug)
				logger.debug("Charset Encoding from response: " + responseEncoding + ". Using encoding: " + responseEncoding);
			// Normally the body is read into a string. In pass-through mode the entity is buffered
			// in memory and stored under "chunkedresults_json", and the body is never decoded
			// here.
			if (isResPassThru == false) {
				response.setResponse(stream2String(httpResponse, responseEncoding));
			} else {
				BufferedHttpEntity bufHttpEntity = new BufferedHttpEntity(httpResponse.getEntity());
				response.setAttribute("chunkedresults_json", bufHttpEntity);
			}
			response.setCharsetEncoding(responseEncoding);
			response.setStatusCode(httpResponse.getStatusLine().getStatusCode());
		}

		// The cookies come from the context store, so they include the cookies sent with the
		// request as well as those set by the server.
		List<Cookie> cookies = retrieveCookies(context);
		for(Cookie cookie : cookies){
			// These two debug calls are not behind isDebug, so log4j filters them instead; values
			// are still masked when maskCookies is set.
			logger.debug("Cookie Name from response "+cookie.getName());
			logger.debug("Cookie Value from response "+(maskCookies ? MiddlewareUtils.maskString(cookie.getValue()) : cookie.getValue()));
		}

		response.setCookies(cookies);

		// getFirstHeader matches names ignoring case; with redirects on, this is the Location of
		// the final response, and an empty string when there is none.
		Header header = httpResponse.getFirstHeader(LOCATION);
		String location = (header != null) ? header.getValue() : "";
		response.setLocation(location);
		// The header map is built by retriveHttpResponseHeaderMap, so repeated header names keep
		// only their last value.
		Map<String, String> mapHeaders = retriveHttpResponseHeaderMap(httpResponse);
		response.setHeaders(mapHeaders);
		return httpResponse;
	}


	/**
	 * Returns null only when the context has no cookie store; the loop logs only when debug was
	 * enabled at class load.
	 */
	private static List<Cookie> retrieveCookies(HttpContext context) {
		CookieStore cookieStore = (CookieStore) context.getAttribute("http.cookie-store");
		List<Cookie> cookies = cookieStore != null ? cookieStore.getCookies() : null;

		if (cookies != null && cookies.size() > 0 && isDebug) {
			for (int i = 0; i < cookies.size(); i++) {
				Cookie cookie = cookies.get(i);
				logger.debug("Cookies returned from Response : Name:" + cookie.getName() + " Value: " + (maskCookies ? MiddlewareUtils.maskString(cookie.getValue()) : cookie.getValue()));
			}
		}

		return cookies;
	}

	/**
	 * This method return the string from the response entity stream.
	 *
	 * @param response
	 * @param encoding
	 * @return
	 * @throws IOException
	 */
	public static String stream2String(HttpResponse response, String encoding) throws IOException {

		if (isDebug)
			logger.debug("Reading the response stream.");
		StringBuilder buffer = new StringBuilder();
		String string = EMPTY_STRING;
		InputStream in = null;
		BufferedReader reader = null;
		try {
			// A missing entity or content stream leaves the buffer empty, so the method returns
			// "".
			if (response.getEntity() != null && response.getEntity().getContent() != null) {
				in = response.getEntity().getContent();
				reader = new BufferedReader(new InputStreamReader(in, encoding));
				// Reads 1024 chars at a time into the builder until the reader reports end of
				// stream (-1).
				char[] chunk = new char[1024];
				int charsRead = -1;   
				
				while ((charsRead = reader.read(chunk)) != -1) {
					buffer.append(chunk, 0, charsRead);
				}
			}
			string = buffer.toString().trim();

		} catch (UnsupportedEncodingException ex) {
			logger.error("Unsupported encoding");
		} finally {
			// Clearing the builder does not affect the result, since string already holds its own
			// copy.
			buffer.delete(0, buffer.length());
			try {
				if (reader != null)
					reader.close();
			} catch (IOException e) {
				logger.error("Error closing the reader.");
			}
			try {
				if (in != null)
					in.close();
			} catch (IOException e) {
				logger.error("Error closing input stream.");
			}
		}
		return (string != null ? string.trim() : null);
	}

	/**
	 * This method create Endpoint url dynamically by using the inputMap
	 * key-value pairs.
	 *
	 * @param endpointUrlStr
	 * @param request
	 * @param inputMap
	 * @param configMap
	 */
	public  static String buildEndPointURL(String endpointUrlStr, DataControllerRequest request, Map<String, Object> inputMap, Map configMap) {
		logger.debug("endpointUrlStr in the beginning = " + endpointUrlStr);

		if (endpointUrlStr == null)
			return null;

		// The URL is encoded with the config "responseEncoding" value, falling back to UTF-8 when
		// it is absent.
		String requestEncoding = (configMap.get("responseEncoding")) != null ?(String) configMap.get("responseEncoding"):ENCODING_UTF8;

		requestEncoding = (requestEncoding == null) ? ENCODING_UTF8 : requestEncoding;

		logger.debug("Latest implementation of buildEndPointURL");

		logger.debug("endpointUrlStr before DOLLAR_SYMBOL = " + endpointUrlStr);
		try {
			// Substitution runs only when the URL contains "$" and inputMap has entries; otherwise
			// the URL is returned unchanged.
			if (endpointUrlStr.indexOf(DOLLAR_SYMBOL) != -1 && inputMap != null && inputMap.size() > 0) {
				endpointUrlStr = TemplateUtils.substituteEndpointUrl(requestEncoding, endpointUrlStr, inputMap);
			}
			logger.debug("Final endpointUrlStr = " + endpointUrlStr);
		} catch (ConnectorException c) {
			// On a substitution failure the exception goes through maskTrace and the unsubstituted
			// URL is returned.
			MiddlewareUtils.maskTrace(c.getMessage(), c);
		}
		return endpointUrlStr;
	}


	/**
	 * Returns a fixed default agent when the listener flag asks for it; otherwise it forwards the
	 * caller's user-agent header, falling back to the default when there is no header or original
	 * request.
	 */
	private static String getUserAgent(DataControllerRequest request) {

		String ua = "Mozilla/5.0 (Windows; U; Windows NT 5.1; en-US; rv:1.9.1.7) Gecko/20091221 Firefox/3.5.7 (.NET CLR 3.5.30729)";

		if (MiddlewareValidationListener.isSendDefaultUserAgent())
			return ua;
		if (request.getOriginalRequest() != null) {
			// The cast assumes the original request object is an HttpServletRequest.
			HttpServletRequest req = ((HttpServletRequest) request.getOriginalRequest());
			if (req != null) {
				if (req.getHeader("user-agent") != null) {
					ua = req.getHeader("user-agent");
				}
			}
		}
		if (isDebug)
			logger.debug("User Agent that will sent by server is :" + ua);
		return ua;
	}

	/**
	 * This method populate NDC values from response headers.
	 *
     * @param response
	 */
	public static void populateNDC(HttpResponse response) {
		// For each configured header name, every occurrence is appended as name=value plus the
		// delimiter. For example, names ["X-Req-Id"], header value "42" and delimiter "|" give
		// "X-Req-Id=42|".
		if (MiddlewareValidationListener.getLogSpecificParamResponse() != null
		        && MiddlewareValidationListener.getLogSpecificParamResponse().length > 0) {
			StringBuffer tailNDC = new StringBuffer();
			for (String s : MiddlewareValidationListener.getLogSpecificParamResponse()) {
				// HttpResponse.getHeaders returns an empty array for an absent header, so names
				// missing from the response add nothing.
				if (response.getHeaders(s) != null) {
					Header[] headers = response.getHeaders(s);
					for (int i = 0; headers != null && i < headers.length; i++) {
						Header header = headers[i];
						if (header != null) {
							String value = header.getValue() == null ? "" : header.getValue();
							tailNDC.append(s).append("=").append(value).append(MiddlewareValidationListener.getNDCdelimiter());
						}
					}
				}

			}
			if (tailNDC.length() != 0) {

				// The top NDC entry is popped and pushed back extended, so the stack depth stays
				// the same; e.g. "ctx" becomes "ctx|X-Req-Id=42|".
				String ndc = NDC.pop();
				ndc = ndc + MiddlewareValidationListener.getNDCdelimiter() + tailNDC;
				NDC.push(ndc);
			}
		}
	}
	/*
	 * This method escape the xml with a possibility to set some exceptions through property
	 */
	public static String forXML(String aText) {
		// The property lists characters to leave unescaped, comma separated, e.g. "<,>". Only the
		// whole string is trimmed, so an entry written with spaces such as " >" never matches a
		// character.
		String escapeChars = ConfigUtility.getProperty("dontEscapeXMLSpecialChars");
		logger.debug("dontEscapeXMLSpecialChars property found, not to escape the chars " + escapeChars);
		String[] chars = new String[0];
		if (escapeChars != null && escapeChars.length() > 0) {
			chars = escapeChars.trim().split(",");
		}

		final StringBuilder result = new StringBuilder();
		// Null or whitespace-only input returns an empty string, so whitespace-only text is
		// dropped rather than kept.
		if (aText == null || aText.trim().length() <= 0) {
			return result.toString();
		}
		final StringCharacterIterator iterator = new StringCharacterIterator(aText);
		char character = iterator.current();
		while (character != CharacterIterator.DONE) {
			// With exceptions configured, each of the five special characters is kept as is when
			// listed and escaped otherwise; e.g. property "&" turns a&b<c into a&b&lt;c.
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
						result.append("&lt;");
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
						result.append("&gt;");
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
						result.append("&quot;");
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
						result.append("&#039;");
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
						result.append("&amp;");
					}
				} else {
					result.append(character);
				}
			}

			else {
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
					result.append(character);
				}
			}
			character = iterator.next();
		}
		return result.toString();
	}

	/**
	 * Shuts down the shared pool and stops the sweeper. The httpClient field keeps its reference,
	 * and because the sweeper clears its singleton, a later initialize creates and starts a new
	 * one.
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

	/**
	 * On requests it adds "Accept-Encoding: gzip" unless the caller already set that header. On
	 * responses it wraps the entity so callers read decompressed bytes.
	 */
	private static class GzipCompressionInterceptor implements HttpRequestInterceptor, HttpResponseInterceptor {

		public void process(final HttpRequest request, final HttpContext context) throws HttpException, IOException {
			if (!request.containsHeader("Accept-Encoding")) {
				request.addHeader("Accept-Encoding", "gzip");
			}
		}

		public void process(final HttpResponse response, final HttpContext context) throws HttpException, IOException {
			HttpEntity entity = response.getEntity();
			if (entity != null) {
				Header ceheader = entity.getContentEncoding();
				if (ceheader != null) {
					HeaderElement[] codecs = ceheader.getElements();
					// The first gzip or deflate element found wins; "deflate, gzip" gives a
					// deflate wrapper, and any other codec leaves the entity unchanged.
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
	 * A process-wide singleton that regularly closes expired and idle connections in the pooled
	 * manager it was built with.
	 */
	private static class IdleConnectionTimeoutThread extends Thread {

		private static IdleConnectionTimeoutThread _this = null;

		private final ClientConnectionManager      connMgr;

		/**
		 * Volatile so the run loop sees a flag set from the thread that calls shutdown.
		 */
		private volatile boolean                   shutdown;

		private long                               timeout;

		/**
		 * Monitor for the timed wait, so shutdown can wake the thread at once instead of waiting
		 * out the timeout.
		 */
		private final Object                       obj         = new Object();

		private boolean                            isExecuted = false;

		public boolean isExecuted() {
			return isExecuted;
		}

		private IdleConnectionTimeoutThread(ClientConnectionManager connMgr, long timeout) {
			super("HttpClientIdleConnectionTimeoutThread");
			this.connMgr = connMgr;
			this.timeout = timeout;
		}

		/**
		 * Synchronized so concurrent first calls create only one instance; later calls return it
		 * and ignore their arguments.
		 */
		static synchronized IdleConnectionTimeoutThread getInstance(ClientConnectionManager connMgr, long timeout) {
			if (null == _this) {
				_this = new IdleConnectionTimeoutThread(connMgr, timeout);
			}
			return _this;
		}

		/**
		 * Returns null before the first getInstance(connMgr, timeout) call and after shutdown.
		 */
		public static IdleConnectionTimeoutThread getInstance() {
			return _this;
		}

		@Override
		public void run() {
			isExecuted = true;
			try {
				// Each pass waits up to timeout ms and then closes expired connections and those
				// idle longer than 30 s. A shutdown notification still allows one last sweep
				// before the loop exits.
				while (!shutdown) {
					synchronized (obj) {
						obj.wait(timeout);
					}
					connMgr.closeExpiredConnections();
					connMgr.closeIdleConnections(30, TimeUnit.SECONDS);
				}
			} catch (InterruptedException ex) {
			}
		}

		public void shutdown() {
			shutdown = true;
			synchronized (obj) {
				obj.notifyAll();
			}
			// Clearing the singleton lets the next getInstance build a new thread, because a
			// finished Thread cannot be started again.
			_this = null;
		}
	}

	public static DefaultHttpClient getHttpClient() {
		return httpClient;
	}

	/**
	 * Replaces the shared client that executeHttpMethod uses; shutdown then closes the injected
	 * client's manager.
	 */
	public static void setHttpClient(DefaultHttpClient httpClient) {
		ConnectorUtils.httpClient = httpClient;
	}

	/**
	 * Copies the userid, pwd and domain request parameters into the session, so later calls
	 * without them still find credentials in executeMethodAndRetrieveCookies; the hname parameter
	 * is not copied.
	 */
	public static void setSessionForNTLM(DataControllerRequest request) {
		Session session = request.getSession();
		if (request.getParameter(ConnectorUtils.USERID_SVC) != null)
			session.setAttribute(ConnectorUtils.USERID_SVC, request.getParameter(ConnectorUtils.USERID_SVC));
		if (request.getParameter(ConnectorUtils.P_SVC) != null)
			session.setAttribute(ConnectorUtils.P_SVC, request.getParameter(ConnectorUtils.P_SVC));
		if (request.getParameter(ConnectorUtils.NT_DOMAIN) != null)
			session.setAttribute(ConnectorUtils.NT_DOMAIN, request.getParameter(ConnectorUtils.NT_DOMAIN));
	}

	/**
	 * Returns null for a null response or one with no headers. Repeated names keep the last value
	 * because HashMap.put overwrites, e.g. two Set-Cookie headers leave only the second.
	 */
	public static Map<String, String> retriveHttpResponseHeaderMap(HttpResponse httpResponse) {

		Map<String, String> mapHeaders = null;
		if (httpResponse != null) {
			Header[] responseHeaders = httpResponse.getAllHeaders();
			if (responseHeaders.length > 0) {
				mapHeaders = new HashMap<String, String>();
				for (int i = 0; i < responseHeaders.length; i++) {
					Header header = responseHeaders[i];
					mapHeaders.put(header.getName(), header.getValue());
				}
			}
		}
		return mapHeaders;
	}
}
