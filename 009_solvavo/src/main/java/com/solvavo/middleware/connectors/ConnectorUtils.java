package com.solvavo.middleware.connectors;

import com.solvavo.middleware.common.MiddlewareValidationListener;
import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.controller.DataControllerResponse;
import com.solvavo.middleware.session.Session;
import com.solvavo.middleware.utilities.ConfigUtility;
import com.solvavo.middleware.utilities.MiddlewareUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.CharacterIterator;
import java.text.StringCharacterIterator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.PatternSyntaxException;

import javax.net.ssl.SSLContext;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.auth.AuthScheme;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.AuthState;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CookieStore;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.entity.DeflateDecompressingEntity;
import org.apache.http.client.entity.GzipDecompressingEntity;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.auth.NTLMSchemeFactory;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.ExecutionContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;
import org.apache.log4j.NDC;

/**
 * Helper class that consist of Utility methods that can be used in connectors like HTTP/Database etc.
 *
 */
public class ConnectorUtils{

	private static final Logger logger = Logger.getLogger(ConnectorUtils.class);
	private static final String CONFIG_PROP_GZIP_COMPRESSION_ENABLED = "gzipCompressionEnabled";
	private static final boolean isDebug = logger.isDebugEnabled();
	private static final String PREEMPTIVE_AUTH = "preemptive-auth";
	public static final String HTTPS_PROT = "https";
	public static final String EMPTY_STRING = "";
	public static final String ENCODING_UTF8 = "UTF-8";
	public static final String DOLLAR_SYMBOL = "$";
	public static final String PERCENTILE_TWENTY = "%20";
	public static final String PLUS = "\\+";
	public static final String PROXY_HOST = System.getProperty("http.proxyHost");
	public static final String PROXY_PORT =  System.getProperty("http.proxyPort");
	public static final String PROXY_USERID = System.getProperty("http.proxyUser");
	public static final String PROXY_PWD = System.getProperty("http.proxyPassword");
	public static final String SOCKET_TIMEOUT = "sockettimeout";
    	public static final String CONNECTION_TIMEOUT = "connectiontimeout";
	private static final boolean maskCookies = MiddlewareValidationListener.getKeyList().contains("cookies");
	private static DefaultHttpClient httpClient = null;
	private static int maxHttpConnectionsPerHost=500;
	private static int maxTotalHttpConnections=2000;
	private static  final String LOCATION = "location";
	private static final String ALLOW_ALL_HOSTNAME_VERIFIER = "ALLOW_ALL_HOSTNAME_VERIFIER";
	private static final String STRICT_HOSTNAME_VERIFIER = "STRICT_HOSTNAME_VERIFIER";
	private final static String sslSocketVeriifier  = ConfigUtility.getProperty("ssl.SocketFactory.hostname.verifier");
	
	public static final String NT_DOMAIN	= "domain";
	public static final String NT_HOSTNAME	= "hname"; 
	public static final String USERID_SVC	= "userid";
	public static final String P_SVC		= "pwd";
	public static final String SERVER_AUTH_HOST	= "server.auth.host";
	public static final String SERVER_AUTH_NTLM_DOMAIN	= "server.auth.ntlm.domain";
	public static final String SERVER_AUTH_MODE	= "server.auth.mode";
	
	public static String AUTHENTICATION_MODE_BASIC 	= "basic";
	private static final String AUTHENTICATION_MODE_NTLM 	= "ntlm";
	
	
	static {

		String maxHttpConnectionsPerHostProp = ConfigUtility
				.getProperty("maxHttpConnectionsPerHost");
		if (maxHttpConnectionsPerHostProp != null
				&& maxHttpConnectionsPerHostProp.trim().length() > 0)
			maxHttpConnectionsPerHost = Integer
					.parseInt(maxHttpConnectionsPerHostProp);

		String maxTotalHttpConnectionsProp = ConfigUtility
				.getProperty("maxTotalHttpConnections");
		if (maxTotalHttpConnectionsProp != null
				&& maxTotalHttpConnectionsProp.trim().length() > 0)
			maxTotalHttpConnections = Integer
					.parseInt(maxTotalHttpConnectionsProp);

	}
	

	/**
	 * Initializes the HTTP client connection manager that will be used for managing http connections
	 */
	public static synchronized void initialize() {
		SSLSocketFactory sslFactory = null;
		final SSLContext context = DefaultSSLContextFactory.getSSLContext();
		if (context != null) {
			if (ALLOW_ALL_HOSTNAME_VERIFIER.equalsIgnoreCase(sslSocketVeriifier)) {
				sslFactory = new SSLSocketFactory(context, SSLSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER);
			} else if (STRICT_HOSTNAME_VERIFIER.equalsIgnoreCase(sslSocketVeriifier)) {
				sslFactory = new SSLSocketFactory(context, SSLSocketFactory.STRICT_HOSTNAME_VERIFIER);
			}else {
				sslFactory = new SSLSocketFactory(context, SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
			}
		} else {
			sslFactory = SSLSocketFactory.getSocketFactory();
		}
		Scheme http = new Scheme("http", 80, PlainSocketFactory.getSocketFactory());
		Scheme https = new Scheme(HTTPS_PROT, 443,sslFactory);
		SchemeRegistry sr = new SchemeRegistry();
		sr.register(http);
		sr.register(https);
		ThreadSafeClientConnManager connectionManager =
			new ThreadSafeClientConnManager(sr, 30000,TimeUnit.MILLISECONDS);
		connectionManager.setDefaultMaxPerRoute(maxHttpConnectionsPerHost);
		connectionManager.setMaxTotal(maxTotalHttpConnections);
		
		IdleConnectionTimeoutThread idleConnectionTimeoutThread = IdleConnectionTimeoutThread.getInstance(connectionManager,15000);
	    
	    if (!idleConnectionTimeoutThread.isAlive()) {
	    	idleConnectionTimeoutThread.start();
	    }	    

	    HttpParams clientParams = new BasicHttpParams();
	    clientParams.setParameter(CoreProtocolPNames.HTTP_CONTENT_CHARSET, ENCODING_UTF8);
	    

	    httpClient = new DefaultHttpClient(connectionManager, clientParams);
	    httpClient.getAuthSchemes().register("NTLM", new NTLMSchemeFactory());
	    httpClient.getAuthSchemes().register("negotiate", new NTLMSchemeFactory());


	    // Gzip compression is used only when enabled in the configuration
	    if (Boolean.parseBoolean(ConfigUtility.getProperty(CONFIG_PROP_GZIP_COMPRESSION_ENABLED))) {
			 GzipCompressionInterceptor interceptor = new GzipCompressionInterceptor();
			 httpClient.addRequestInterceptor(interceptor);
			 httpClient.addResponseInterceptor(interceptor);
	    }
	}
	
	/**
	 * Invokes the endpoint using HTTP method and the input headers and parameters provided in the configuration map.
	 * Sets the response received from the endpoint in the DataControllerResponse
	 *
	 * @param uriRequest
	 * @param configMap
	 * @param request
	 * @param response
	 * @param requestEncoding
	 * @throws IOException
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static void executeHttpMethod(HttpUriRequest uriRequest,
			Map configMap, DataControllerRequest request,
			DataControllerResponse response, String requestEncoding) throws IOException {

		uriRequest.getParams().setParameter(CoreProtocolPNames.USER_AGENT, getUserAgent(request));
		uriRequest.getParams().setParameter(ClientPNames.HANDLE_REDIRECTS, true);
		
		Session session = request.getSession();
		BasicCookieStore store = new BasicCookieStore();

		// Retrieve the cookies from the session and add it to the cookie store
		if(session != null){
			List<Cookie> cookies = (List<Cookie>)session.getAttribute("KCookie");
			for(int i=0; (cookies != null) && (i<cookies.size()); i++){
				Cookie cookie = cookies.get(i);
				store.addCookie(cookie);
				if(isDebug){
					logger.debug("Cookies returned: Name:" + cookie.getName() + " Value: " 
						+ (maskCookies ?  MiddlewareUtils.maskString(cookie.getValue()) : cookie.getValue()));
				}
			}
		}
		
		//Execute the method using the cookies retrieved from the session
		HttpResponse httpResponse = executeMethodAndRetrieveCookies(uriRequest, response, configMap, 
				store, requestEncoding, request);

		//Store the NTLM credentials of the request in the session, and add the cookies to it
		if(session != null){
			setSessionForNTLM(request);
			session.addEISCookies(response.getCookies());
		}
		request.setAttribute("responseEncoding", response.getCharsetEncoding());

                //Populate the NDC
		populateNDC(httpResponse);
	}

	/**
	 * Executes the HTTP method and retrieves the cookies from the response
	 *
	 * @param uriRequest
	 * @param response
	 * @param configMap
	 * @param cookieStore
	 * @param requestEncoding
	 * @param request
	 * @return
	 * @throws IOException
	 */
	@SuppressWarnings({"unchecked", "rawtypes" })
	public static HttpResponse executeMethodAndRetrieveCookies(HttpUriRequest uriRequest,
		DataControllerResponse response, Map configMap, CookieStore cookieStore, String requestEncoding,
		DataControllerRequest request) throws IOException {
 
		String authUser = (String)configMap.get(USERID_SVC);
		String authPwd = (String)configMap.get(P_SVC);
		String authMode = (String)configMap.get(SERVER_AUTH_MODE);		
		String ntlmHost = (String)configMap.get(SERVER_AUTH_HOST);
		String ntlmDomain = (String)configMap.get(SERVER_AUTH_NTLM_DOMAIN);
		
		boolean isNtlm = AUTHENTICATION_MODE_NTLM.equalsIgnoreCase(authMode);
		
		String connTimeOut = (String)configMap.get(SOCKET_TIMEOUT);
		// Default content encoding is UTF-8
		requestEncoding = (requestEncoding == null) ? ENCODING_UTF8 : requestEncoding;

		if (isDebug) {
		  logger.debug("Using: " + requestEncoding + " to encode the request.");
		}
		//Set the request encoding.
		uriRequest.getParams().setParameter(CoreProtocolPNames.HTTP_CONTENT_CHARSET, requestEncoding);

		HttpParams params = uriRequest.getParams();			
		if(connTimeOut != null && connTimeOut.length() != 0){
		   HttpConnectionParams.setConnectionTimeout(params, Integer.valueOf(connTimeOut));
		   HttpConnectionParams.setSoTimeout(params, Integer.valueOf(connTimeOut));
		}else{
		   HttpConnectionParams.setConnectionTimeout(params, 60000);
		   HttpConnectionParams.setSoTimeout(params, 60000);
		}
			
		// BEGIN Authentication
		HttpContext context= new BasicHttpContext();
		context.setAttribute(ClientContext.COOKIE_STORE, cookieStore);

		// Request parameters and session values override the configured credentials
		if(request != null) {
			Session session = request.getSession();
			//Use credentials from the request parameters (if any)
			if(request.getParameter(USERID_SVC) != null){
				authUser = request.getParameter(USERID_SVC);
			} 
			//Use credentials from the session (if any)
			else if(session != null && session.getAttribute(USERID_SVC) != null) {
				authUser = (String)session.getAttribute(USERID_SVC);
			}
		
			
			//Use credentials from the request parameters (if any) 
			if(request.getParameter(P_SVC) != null){
				authPwd = request.getParameter(P_SVC);
			} else if(session != null && session.getAttribute(P_SVC) != null) {
				authPwd = (String)session.getAttribute(P_SVC);
			}		

		
			if(request.getParameter(NT_DOMAIN) != null){
				ntlmDomain = request.getParameter(NT_DOMAIN);
			} else if(session != null && session.getAttribute(NT_DOMAIN) != null) {
				ntlmDomain = (String)session.getAttribute(NT_DOMAIN);
			}			 
		
		
			if(request.getParameter(NT_HOSTNAME) != null){
				ntlmHost = request.getParameter(NT_HOSTNAME);
			}  else if(session != null && session.getAttribute(NT_HOSTNAME) != null) {
				ntlmHost = (String)session.getAttribute(NT_HOSTNAME);
			}
		}
			
		//IF NTLM Auth
		if(isNtlm){
			CredentialsProvider cProvider = new CustomCredentialsProvider(authUser, authPwd,
					ntlmHost, ntlmDomain);
			context.setAttribute(ClientContext.CREDS_PROVIDER, cProvider);
		} else {
			//Basic
			if(!StringUtils.isEmpty(authUser) && !StringUtils.isEmpty(authPwd)) {
				//Send the basic authorization header preemptively
				Credentials defaultcreds = new UsernamePasswordCredentials(authUser, authPwd); 
		
				uriRequest.addHeader(BasicScheme.authenticate(defaultcreds, "utf-8", false));			
			}		
		}

		// END Authentication

		ProxyUtil.initProxy(uriRequest, context);			

		HttpResponse httpResponse = httpClient.execute(uriRequest, context);
		if(httpResponse != null){

			HttpEntity responseEntity = httpResponse.getEntity();
			String responseEncoding = null;
			if(responseEntity != null){
				responseEncoding = EntityUtils.getContentCharSet(responseEntity);
			}
			//Use response encoding from http response entity or configuration.
			responseEncoding = (responseEncoding != null) ? responseEncoding 
				: (configMap.get("responseEncoding") != null)? (String)configMap.get("responseEncoding")
						: ENCODING_UTF8;

			if(isDebug){
				logger.debug("Charset Encoding from response: " + responseEncoding + ". Using encoding: " + responseEncoding);
			}
			
			
			response.setResponse((responseEntity != null) ? stream2String(httpResponse, responseEncoding) : EMPTY_STRING);
			response.setCharsetEncoding(responseEncoding);
			response.setStatusCode(httpResponse.getStatusLine().getStatusCode());
		}

		//Add cookies to the response
		List<Cookie> cookies = retrieveCookies(context);
		response.setCookies(cookies);

		Header header = httpResponse.getFirstHeader(LOCATION);

		String location = (header != null) ? header.getValue() : EMPTY_STRING;
		response.setLocation(location);

		return httpResponse;

	}

	/**
	 * Get the cookie store from the context and retrieve the list of cookies from the cookie store 
	 *
	 * @param context
	 * @return
	 */
	private static List<Cookie> retrieveCookies(HttpContext context){
		CookieStore cookieStore = (CookieStore)context.getAttribute(ClientContext.COOKIE_STORE);		
		List<Cookie> cookies = (cookieStore != null)? cookieStore.getCookies() : null;
		
		//Log cookies for debug purpose.
		if(cookies != null && cookies.size() > 0 && isDebug){
			for(int i=0;i<cookies.size();i++){
				Cookie cookie = cookies.get(i);
				logger.debug("Cookies returned: Name:" + cookie.getName() + " Value: "
					+ (maskCookies ? MiddlewareUtils.maskString(cookie.getValue()) : cookie.getValue()));
			}
		}
		return cookies;
	}


	/**
	 * Reads the HTTP response body into a string using the given charset encoding
	 *
	 * @param httpResponse
	 * @param encoding
	 * @return
	 * @throws IOException
	 */
	public static String stream2String(HttpResponse httpResponse, String encoding) throws IOException {
		if (isDebug) {
		  logger.debug("Reading the response stream.");
		}

		StringBuilder buffer = new StringBuilder();
		String string = EMPTY_STRING;
		InputStream in = null;
		BufferedReader reader = null;
		try {            
		    in = httpResponse.getEntity().getContent();           
			reader = new BufferedReader(new InputStreamReader(in, encoding));
			char[] chunk = new char[1024];  // Read 1kb at a time
			int charsRead = -1;
			while ((charsRead = reader.read(chunk)) != -1) {
				buffer.append(chunk, 0, charsRead);
			}
			string = buffer.toString().trim();

		} catch (UnsupportedEncodingException ex) {

			logger.error("Unsupported encoding");

		} finally {

			//Ensure that buffers are closed
			buffer.delete(0, buffer.length());

			try {
				if (reader != null) {
					reader.close();
				}
			} catch (IOException e) {
				logger.error("Error closing the reader.");
			}


			try {
				if (in != null) {
					in.close();
				}
			} catch (IOException e) {
				logger.error("Error closing input stream.");
			}
		}

		// Trim leading/trailing space
		return  (string != null ) ? string.trim() : null;
	}
	
	/**
	 * Resolve the endpoint URL using the inputs received in the DataControllerRequest.
	 * The encoding used to resolve the URL can be obtained from the inputs as "responseEncoding"
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static String buildEndPointURL(String endpointUrlStr, DataControllerRequest request,
			Map<String, Object> inputMap, Map configMap) {

		if (endpointUrlStr == null) {
			return null;
		}
		String requestEncoding = (configMap.get("responseEncoding") != null) ? (String)configMap.get("responseEncoding")
				: ENCODING_UTF8;

		requestEncoding = (requestEncoding == null) ? ENCODING_UTF8 : requestEncoding;

		if (endpointUrlStr.indexOf(DOLLAR_SYMBOL) != -1 && inputMap != null && inputMap.size() > 0) {
			request.getSession();

			Iterator itr = inputMap.keySet().iterator();

			while (itr.hasNext()) {
				String key = (String)itr.next();
				Object value = inputMap.get(key);
				if(value instanceof String){
					if (value == null) {
						value = EMPTY_STRING;
					}

					try {
						// URL-encode each name=value pair of the value

						String actualValue=EMPTY_STRING;
						String pvalue=(String)value;
						String[] pairs = pvalue.split("&");
						if(pairs!=null && pairs.length>0){
							for(int i=0;i<pairs.length;i++){
								String[] vpairs = pairs[i].split("=");
								if(vpairs!=null && vpairs.length==2){
									actualValue = actualValue + URLEncoder.encode(vpairs[0], requestEncoding)+ "="+ URLEncoder.encode(vpairs[1], ENCODING_UTF8);
									actualValue = actualValue + "&";
								}else{
									actualValue = URLEncoder.encode(pvalue, requestEncoding);
									break;
								}

							}
						}

						if(actualValue.endsWith("&")){
							actualValue = actualValue.substring(0, actualValue.length() - 1);
						}
						
						
						endpointUrlStr = endpointUrlStr.replaceAll("\\" + DOLLAR_SYMBOL + key, actualValue);

					} catch (PatternSyntaxException ex) {
						MiddlewareUtils.maskTrace(ex.getMessage(), ex);
					} catch (UnsupportedEncodingException ex) {
						logger.error(ex.getMessage(), ex);
						endpointUrlStr = endpointUrlStr.replaceAll("\\" + DOLLAR_SYMBOL + key, URLEncoder.encode((String) value));
					} catch (Exception e) {
						MiddlewareUtils.maskTrace(e.getMessage(), e);
					}
					if (endpointUrlStr.indexOf(DOLLAR_SYMBOL) == -1) {
						break;
					}
				}
			}
		}

		// Replace the '+' produced by URL encoding of spaces with %20
		endpointUrlStr = endpointUrlStr.replaceAll(PLUS, PERCENTILE_TWENTY);
		return endpointUrlStr;
	}
	
	/**
	 * Use the header "user-agent" from the incoming request to use that "user-agent" as header when sending request to the endpoint 
	 * @param request
	 * @return
	 */
	private static String getUserAgent(DataControllerRequest request){
		String ua ="Mozilla/5.0 (Windows; U; Windows NT 5.1; en-US; rv:1.9.1.7) Gecko/20091221 Firefox/3.5.7 (.NET CLR 3.5.30729)";

		if (MiddlewareValidationListener.isSendDefaultUserAgent())
			return ua;

		HttpServletRequest req = (HttpServletRequest)request.getOriginalRequest();
		if(req != null) {

			ua = req.getHeader("user-agent");
		}
		if(isDebug ){
			logger.debug("User Agent that will sent by server is :"+ua);
		}
		return ua;
	}
	

	/**
	 * Pops the NDC and appends important details from the response and push it back
	 * @param response
	 */
	public static void populateNDC(HttpResponse response) {

		//Retrieve the specified header parameters from the HTTP response and append it to the NDC
		//First, get the NDC string
		//Second, append the specified header returned by the endpoint
		
		if(MiddlewareValidationListener.getLogSpecificParamResponse() != null && MiddlewareValidationListener.getLogSpecificParamResponse().length > 0){
			StringBuffer tailNDC = new StringBuffer();
			for (String s : MiddlewareValidationListener.getLogSpecificParamResponse()) {
				if(response.getHeaders(s) != null){
					Header[] headers = response.getHeaders(s);
					for (int i=0; (headers != null) && (i<headers.length);i++) {
						Header header = headers[i];
						if (header != null) {
							String value = (header.getValue() == null) ? EMPTY_STRING: header.getValue();
							tailNDC.append(s).append("=").append(value).append(MiddlewareValidationListener.getNDCdelimiter());
						}
					}
				}
			}
			if (tailNDC.length()!=0){

				String ndc = NDC.pop();
				ndc=ndc+"\n"+tailNDC;		
				NDC.push(ndc);
			}
		}
	}

	/**
	 * Escapes the XML special characters '<' ,'>',''','"','&'.
	 * Characters contained in the escape character list are kept as is.
	 * @param aText
	 * @return
	 */
	public static String forXML( String aText ) {
		//Characters listed in the dontEscapeXMLSpecialChars property are kept as is; without it the default escaping is used
		String escapeChars = ConfigUtility.getProperty("dontEscapeXMLSpecialChars");
		String[] chars = {};
		if( escapeChars!=null && escapeChars.length()>0){
			String[] split = escapeChars
					.trim().split(",");
			chars = split;

		}
		
		final StringBuilder result = new StringBuilder();
		
		if( aText!=null && aText.trim().length()>0){
			final StringCharacterIterator iterator =
					new StringCharacterIterator( aText );

			char character =  iterator.current();
			while (character != CharacterIterator.DONE ){
				if ( chars.length > 0){
					if( character == '<' ) {
						boolean checked = false;
						for(int i=0; i<chars.length; i++){
							if("<".equals(chars[i])){

								result.append(character);
								checked = true;
								break;
							}
						}
						if(!checked){
							result.append("&lt;");
						}
					}
					else if (character == '>') {
						boolean checked = false;
						for(int i=0; i<chars.length; i++){
							if(">".equals(chars[i])){
								result.append(character);
								checked = true;
								break;
							}
						}
						if(!checked){
							result.append("&gt;");
						}
					}
					else if (character == '\"') {
						boolean checked = false;
						for(int i=0; i<chars.length; i++){
							if("\"".equals(chars[i])){
								result.append(character);
								checked = true;
								break;
							}
						}
						if(!checked){
							result.append("&quot;");
						}	
					}

					else if (character == '\'') {
						boolean checked = false;
						for(int i=0; i<chars.length; i++){
							if("\'".equals(chars[i])){
								result.append(character);
								checked = true;
								break;
							}
						}
						if(!checked){
							result.append("&#039;");
						}
					}
					else if (character == '&') {
						boolean checked = false;
						for(int i=0; i<chars.length; i++){
							if("&".equals(chars[i])){
								result.append(character);
								checked = true;
								break;
							}
						}
						if(!checked){
							result.append("&amp;");
						}
					}

					else {
						result.append(character);
					}
				}
				else {
					//the default escape characters
					if( character == '<' ) {
						result.append("&lt;");
					}
					else if (character == '>') {
						result.append("&gt;");
					}
					else if (character == '\"') {
						result.append("&quot;");
					}
					else if (character == '\'') {
						result.append("&#039;");
					}
					else if (character == '&') {
						result.append("&amp;");
					}
					else {
						//the char is not a special one
						//add it to the result as is
						result.append(character);
					}
				}
				character = iterator.next();
			}
		}
		return result.toString();
	}

	/**
	 * Shutdown the HTTP connection pool and kills the thread that manages the expired connections 
	 */
	public static void shutdown() {
		if (httpClient != null) {
			ClientConnectionManager connectionManager = httpClient.getConnectionManager();
			connectionManager.shutdown();
		}
		IdleConnectionTimeoutThread timeoutThread = IdleConnectionTimeoutThread.getInstance(null, 0);
		if (timeoutThread != null)
			timeoutThread.shutdown();
	}

	

	private static class PreemptiveAuth implements HttpRequestInterceptor {

		/*
		 *(non-Javadoc)
		 *...@see org.apache.http.HttpRequestInterceptor#process(org.apache.http.HttpRequest, org.apache.http.protocol.HttpContext)
		 */
		public void process(final HttpRequest request, final HttpContext context)
				throws HttpException, IOException {

			AuthState authState = (AuthState) context.getAttribute(ClientContext.TARGET_AUTH_STATE);

			// If no auth scheme available yet, try to initialize it preemptively
			if (authState.getAuthScheme() == null) {
				AuthScheme authScheme = (AuthScheme) context.getAttribute(PREEMPTIVE_AUTH);
				CredentialsProvider credsProvider = (CredentialsProvider) context.getAttribute(ClientContext.CREDS_PROVIDER);
				HttpHost targetHost = (HttpHost) context.getAttribute(ExecutionContext.HTTP_TARGET_HOST);
				if (authScheme != null) {
					Credentials creds = credsProvider.getCredentials(new AuthScope(targetHost.getHostName(), targetHost.getPort()));
					if (creds == null) {
						throw new HttpException("No credentials for preemptive authentication");
					}
					authState.setAuthScheme(authScheme);
					authState.setCredentials(creds);
				}
			}

		}

	}

	/**
	 * Class to add compression request/response headers  
	 */
	private static class GzipCompressionInterceptor implements HttpRequestInterceptor, HttpResponseInterceptor {

		/*
		 * (non-Javadoc)
		 * @see org.apache.http.HttpRequestInterceptor#process(org.apache.http.HttpRequest, org.apache.http.protocol.HttpContext)
		 */
		public void process(final HttpRequest request, final HttpContext context)
				throws HttpException, IOException {
			if (!request.containsHeader("Accept-Encoding")) {
				request.addHeader("Accept-Encoding", "gzip");
				request.addHeader("Accept-Encoding", "deflate");
			} 
		}

		/*
		 *(non-Javadoc)
		 *...@see org.apache.http.HttpResponseInterceptor#process(org.apache.http.HttpResponse, org.apache.http.protocol.HttpContext)
		 */
		public void process(final HttpResponse response, final HttpContext hc)
				throws HttpException, IOException {
			HttpEntity entity = response.getEntity();
			Header ceheader = (entity != null) ? entity.getContentEncoding() : null;
			if (ceheader != null) {


				HeaderElement[] codecs = ceheader.getElements();
				for (int i = 0; i < codecs.length; i++) {

					if (codecs[i].getName().equalsIgnoreCase("gzip")) {
						response.setEntity(new GzipDecompressingEntity(response.getEntity()));
						return;
					} else if(codecs[i].getName().equalsIgnoreCase("deflate")) {
						response.setEntity(new DeflateDecompressingEntity(response.getEntity()));
						return;
					}
				}

			}
		}



	}

	/**
	 * Thread that provides a way to shut down, kill the IdleConnection Manager and close expired connections
	 */
	private static class IdleConnectionTimeoutThread extends Thread {

		private static IdleConnectionTimeoutThread _this=null;
		private final ClientConnectionManager connMgr;
		private volatile boolean shutdown;
		private long timeout;
		private final Object obj =  new Object(); //lock used to wait between the checks and to wake up on shutdown

		private IdleConnectionTimeoutThread(ClientConnectionManager connMgr, long timeout) {
			super("HttpClientIdleConnectionTimeoutThread");
			this.connMgr = connMgr;
			this.timeout = timeout;
		}



		/**
		 * Returns the instance of the singleton
		 *
		 * @param connMgr
		 * @param timeout
		 * @return
		 */
		static synchronized IdleConnectionTimeoutThread getInstance(ClientConnectionManager connMgr, long timeout) {

			if(_this==null){
				_this = new IdleConnectionTimeoutThread(connMgr, timeout);
			}

			return _this;
		}

		/**
		* Checks for Idle connection and closes connections which are expired 
		 */
		@Override
		public void run() {
			try {
				while (!shutdown) {
					synchronized (obj) {
						obj.wait(timeout);
					}
					//Close expired connections
					connMgr.closeExpiredConnections();
					//Close connections that have remained idle for more than 30 seconds.
					connMgr.closeIdleConnections(30, TimeUnit.SECONDS);
				}
			} catch (InterruptedException ex) {
				//terminate
			}
		}

		/**
		 *shutdown the idle connection manager
		 */
		public void shutdown() {
			shutdown = true;
			synchronized(obj){
				obj.notifyAll();
			}
		}

	}
	/**
	 * Returns hold Singleton HttpClient used by HTTP Connector
	 *
	 * @return
	 */
	public static DefaultHttpClient getHttpClient() {
		return httpClient;
	}

	
	/**
	 * Sets Singleton HttpClient used by HTTP Connector
	 *
	 * @param httpClient
	 */
	public static void setHttpClient(DefaultHttpClient httpClient) {
		ConnectorUtils.httpClient = httpClient;
	}
	
	/**
	 * Stores the user id, password and NTLM domain given in the request parameters in the session
	 * 
	 * @param request
	 */
	public static void setSessionForNTLM(DataControllerRequest request){

		Session session = request.getSession();
		//Set authentication details from request if provided
		if(request.getParameter(USERID_SVC) != null){
			session.setAttribute(USERID_SVC, request.getParameter(USERID_SVC));
		} 
		if(request.getParameter(P_SVC) != null){
			session.setAttribute(P_SVC, request.getParameter(P_SVC));
		}
		if(request.getParameter(NT_DOMAIN) != null){
			session.setAttribute(NT_DOMAIN, request.getParameter(NT_DOMAIN));
		} 
	}
}
