package com.solvavo.middleware.environment;

import com.solvavo.middleware.environment.utilities.JsonToString;
import com.solvavo.middleware.environment.utilities.ResultToString;
import com.solvavo.middleware.utilities.ConfigUtility;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.commons.lang.StringUtils;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.CookieStore;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;
import org.json.JSONException;

public class HttpMethodUtils {
	private static final Logger logger = Logger.getLogger(HttpMethodUtils.class);
	private static final boolean isDebug = logger.isDebugEnabled();
	private static final String CONTENT_TYPE = "content-type";
	private static DefaultHttpClient httpClient = null;
	private static int maxHttpConnectionsPerHost = 10;
	private static int maxTotalHttpConnections = 100;
	
	private static final String ENCODING_UTF8 = "UTF-8";
	
	private static final String [] EXCLUDE_HEADERS = {"x-kony-authorization"};
	private static final List<String> EXCLUDE_HEADERS_LIST = Arrays.asList(EXCLUDE_HEADERS);


	public static void initialize() {
	    //
	    // First, create the SSL related defaults.
	    //
	    
	    EasySSLSocketFactory factory = new EasySSLSocketFactory();
	    SSLContext sc = factory.createEasySSLContext();
	    SSLSocketFactory socketFactory =
	      new SSLSocketFactory(sc, SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
	    
	    Scheme http = new Scheme("http", 80, PlainSocketFactory.getSocketFactory());
        Scheme https = new Scheme("https", 443, socketFactory);

	    SchemeRegistry sr = new SchemeRegistry();
	    sr.register(http);
	    sr.register(https);
	    
	    //
	    // Pooled connection manager shared by all requests
	    //
	   
	    ThreadSafeClientConnManager connectionManager = new ThreadSafeClientConnManager(sr, 30000, TimeUnit.MILLISECONDS);
	    // At most 10 connections per route and 100 overall; further requests wait for a free
	    // pooled connection.
	    connectionManager.setDefaultMaxPerRoute(maxHttpConnectionsPerHost);
	    connectionManager.setMaxTotal(maxTotalHttpConnections);
	    
	    // The thread is a singleton, so only the connection manager from the first initialize call
	    // is ever swept; a later initialize builds a new manager the thread never sees. It wakes
	    // every 15000 ms, half the 30 second idle limit.
	    IdleConnectionTimeoutThread idleConnectionTimeoutThread = IdleConnectionTimeoutThread.getInstance(connectionManager , 30000 / 2);
	    if (!idleConnectionTimeoutThread.isAlive()) {
	    	idleConnectionTimeoutThread.start();
	    }
	    
	    HttpParams clientParams = new BasicHttpParams();
	    clientParams.setParameter("http.protocol.content-charset", "UTF-8");
	    
	    httpClient = new DefaultHttpClient(connectionManager, clientParams );
	}

	/*
	 * Method which sends the HTTP Post request and returns the response
	 * */
	public static String getResponseByPost(String urlString , String message ,Map<String , String> headerMap , String requestEncoding , CookieStore cookieStore) throws IOException , JSONException {
		String response = "";
		try{
			// Build the POST request
			HttpPost post = new HttpPost(urlString);
			populateHeaders(post , headerMap);
			
			// Attach the message body, if any
			HttpEntity entity = buildMessageEntity(message , headerMap , requestEncoding);
			if (entity != null) {
				post.setEntity(entity);
			}
			
			// Get the response by executing the HTTP method
			response = executeHttpMethod(post , requestEncoding , cookieStore); 
		} catch (IOException ex) { 
			logger.error("MW9001 IOException occurred while obtaining post response ", ex);
			throw ex;
		}
		return response;
	}

	
	/**
	 * Executes HTTP Method and provides the response.
	 * @param uriRequest - valid instance of {@code org.apache.http.client.methods.HttpUriRequest}
	 * @return response from the HTTP method invocation call
	 */
	public static String executeHttpMethod(HttpUriRequest uriRequest, String requestEncoding , CookieStore cookieStore) throws IOException , JSONException{
		// The caller's encoding replaces the client-wide UTF-8 content charset for this request
		// only; a null requestEncoding is stored as is.
		uriRequest.getParams().setParameter("http.protocol.content-charset", requestEncoding);
		
		HttpParams httpParams = uriRequest.getParams();
		// Connect and read timeouts of 60 seconds apply per request and override nothing on the
		// shared client; executeHttpClient uses 30 seconds instead.
		HttpConnectionParams.setConnectionTimeout(httpParams, 60000);
		HttpConnectionParams.setSoTimeout(httpParams, 60000);
		HttpContext localContext = new BasicHttpContext();
	    // Bind custom cookie store to the local context
	    localContext.setAttribute(ClientContext.COOKIE_STORE, cookieStore);
	    
		HttpResponse httpResponse  = getHttpClient().execute(uriRequest, localContext);
		int statusCode = httpResponse.getStatusLine().getStatusCode();	
		
		// Headers in EXCLUDE_HEADERS are stripped only after execute, so they are still sent but
		// never reach debug logging or the returned result. Names are lower-cased before matching,
		// so any casing is removed.
		for (Header rh : uriRequest.getAllHeaders()) {
			if (EXCLUDE_HEADERS_LIST.contains(rh.getName().toLowerCase())) {
				uriRequest.removeHeader(rh);
			}
		}

		
		
		
		Header[] requestHeaders = uriRequest.getAllHeaders();
		Header[] responseHeaders = null;
		String httpStatus = "";
		String responseBody = "";
		debugHeader(requestHeaders);
		if(httpResponse != null) {
			responseHeaders = httpResponse.getAllHeaders();
			httpStatus = String.valueOf(httpResponse.getStatusLine().getStatusCode());
			HttpEntity resEntity = httpResponse.getEntity();
			String encoding = null;
			if (resEntity != null) {
				encoding = EntityUtils.getContentCharSet(resEntity);
			}
			
			// The response charset wins when declared; otherwise UTF-8 is used, not the request
			// encoding.
			encoding = (encoding != null) ? encoding : "UTF-8";
			if(isDebug) 
				logger.debug("Charset Encoding from response: " + encoding + ". Using encoding: " + encoding);
			
			responseBody = (resEntity != null) ? stream2String(httpResponse , encoding) : "";

			if(isDebug) logger.debug("json : " + responseBody);

			String json = JsonToString.convert(responseBody);
			if(isDebug) logger.debug(json);
	
			responseBody = json;
		}
				
		return ResultToString.convert(requestHeaders , responseHeaders, responseBody, httpStatus);
		
	}
	
	/**
	 * Converts the response data available in response to a valid String by honoring its content encoding.
	 * If no valid content encoding is found, default is UTF-8.
	 * @param response - valid instance of {@code org.apache.http.HttpResponse}
	 * @param encoding - encoding to use to convert response to String
	 * @return response as String
	 * @throws IOException in case of exception while reading response stream.
	 */
	public static String stream2String(HttpResponse response , String encoding) throws IOException {
		String returnVal = "";
		if(isDebug) logger.debug("Reading the response stream.");
		StringBuilder buffer = new StringBuilder();
		InputStream in = null;
		BufferedReader reader = null;
		int BUFFER_LEN = 1024;
		try {
			in = response.getEntity().getContent();
			reader = new BufferedReader(new InputStreamReader(in , encoding));
			char[] chrCbuf = new char[BUFFER_LEN];
			int read = -1;
			while( (read = reader.read(chrCbuf)) != -1 ) {
				buffer.append(chrCbuf, 0, read);
			}
			returnVal = buffer.toString();
			// toString never returns null, so the check only guards the trim; leading and trailing
			// whitespace in the body is dropped.
			returnVal = (returnVal != null) ? returnVal.trim() : returnVal;
			
		} catch (UnsupportedEncodingException e) {
			logger.error("Unsupported encoding");
		} finally {
			// Clearing the builder releases the copied characters early; the returned string is
			// separate.
			buffer.delete(0, buffer.length());
			try {
				if(reader != null)
					reader.close();
			} catch (IOException e) {
				logger.error("Error closing the reader.");
			}
			try {
				if(in != null)
					in.close();
			} catch (IOException e) {
				logger.error("Error closing input stream.");
			}
		}

		return returnVal;
	}

	public static void populateHeaders(HttpUriRequest request , Map<String , String> headerMap) {
		// headerMap must be non-null; an empty map adds nothing. Headers are added, not set, so
		// repeated calls duplicate them.
		if(headerMap.size() > 0) {
			Set keySet = headerMap.keySet();
			Iterator itr = keySet.iterator();
			String key;
			while(itr.hasNext()) {
				key = (String) itr.next();
				request.addHeader(key, headerMap.get(key));
			}
		}
	}
	
	
	/**
	 * Builds HTTP message entity based on message, header information and request encoding.
	 * Populates message entity only when a valid message is present. In other scenarios returns null.
	 * Content type defaults to <code>text/plain</code> if no valid header information is found.

	 * @param message - content to be sent part of the message body
	 * @param headerMap - request header information
	 * @param requestEncoding - charset encoding to be set on the message body
	 * @return the message entity, or null when there is no message
	 * @throws UnsupportedEncodingException
	 */
	public static HttpEntity buildMessageEntity(String message ,Map<String , String> headerMap , String requestEncoding) throws UnsupportedEncodingException {
		HttpEntity entity = null;
		// Null or empty messages yield no entity, so the POST is sent without a body.
		if(message != null && message.length() > 0) {
			String content_type = null;
			// The lookup is by the exact key "content-type"; a map holding "Content-Type" falls
			// back to text/plain.
			content_type = (headerMap.get(CONTENT_TYPE) != null) ? headerMap.get(CONTENT_TYPE) : "text/plain";
			
			entity = new StringEntity(message, content_type , requestEncoding);
		}
		return entity;
	}

	/**
	 * Method which closes all the open http connections (applies to connections made over any
	 * of the URls).
	 * 
	 * */
	public static void shutdown() {
		if (httpClient != null) {
			ClientConnectionManager connectionManager = httpClient
				.getConnectionManager();

			connectionManager.shutdown();
		}

		// Passing null and 0 is harmless only because getInstance ignores its arguments once the
		// instance exists; if shutdown runs before initialize, this creates a thread with a null
		// manager that is never started.
		IdleConnectionTimeoutThread idleConnectionTimeoutThread = IdleConnectionTimeoutThread.getInstance(null,
				0);
		if (idleConnectionTimeoutThread != null) {
			idleConnectionTimeoutThread.shutdown();
		}

		
	}
	
	private static class IdleConnectionTimeoutThread extends Thread {
		
		private final ClientConnectionManager connMgr;
		private volatile boolean shutdown;
		private long timeout;
		private final Object obj = new Object();
		private static IdleConnectionTimeoutThread _this = null;
		
		private IdleConnectionTimeoutThread(ClientConnectionManager connMgr , long timeout) {
			super("HttpClientIdleConnectionTimeoutThread");
			this.connMgr = connMgr;
			this.timeout = timeout;
		}
		
		static synchronized IdleConnectionTimeoutThread getInstance(ClientConnectionManager connMgr , long timeout) {
			if(_this == null)
				_this = new IdleConnectionTimeoutThread(connMgr , timeout);
			return _this;
		}
		
		@Override
		public void run() {
			try {
				// shutdown is volatile so the flag set from another thread is seen on the next
				// loop check.
				while (!shutdown) {
					
					// Waiting on obj rather than sleeping lets shutdown wake the thread at once
					// through notifyAll instead of after up to one full timeout.
					synchronized (obj) {
						obj.wait(timeout);
					}
					// Close expired connections
					connMgr.closeExpiredConnections();
					// Close connections that have been idle longer than 30 sec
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
		}
	}
	
	/**
	 * This Class creates {@code SSLContext} by using {@code KeyStore} and keystore password
	 * provided through system properties. By default, it creates SSLContext using default KeyStore 
	 * and default keystore password.
	 */		
	private static class EasySSLSocketFactory {
		
		/**
		 * We need to configure SSLContext using KeyStore.
		 */
		private SSLContext createEasySSLContext() {
			try {
				KeyStore trustKeyStore = null;
				String keyTrustPath = System.getProperty("javax.net.ssl.trustStore", "");
				String keyTrustType =
				  System.getProperty("javax.net.ssl.trustStoreType", KeyStore.getDefaultType());
				String keyTrustProvider = System.getProperty("javax.net.ssl.trustStoreProvider", "");
				String keyTrustPwd = System.getProperty("javax.net.ssl.trustStorePassword", "");
				String java_home = System.getProperty("java.home");
				// The trust store is loaded only when javax.net.ssl.trustStore is set; otherwise a
				// null KeyStore goes to the trust manager, whose factory then falls back to the
				// JVM default trust material.
				if(keyTrustPath != null && keyTrustPath.trim().length() > 0) {
					 trustKeyStore = getKeyStore(keyTrustProvider, keyTrustType, keyTrustPath, keyTrustPwd, java_home);
				}
				logger.debug("***** Removed https.protocols hard coding ******* ");
				
				//
				// The protocol comes from the https.protocols system property,
				// falling back to the ssl.algorithm setting (TLS by default).
				//
				String sslAlgo = ConfigUtility.getProperty("ssl.algorithm", "TLS");
				
				// https.protocols, when set, is passed whole to SSLContext.getInstance, so it must
				// name a single protocol; a comma list fails here. Any failure makes this method
				// fall back to the JVM default context.
				SSLContext sslcontext = SSLContext.getInstance(System.getProperty("https.protocols",sslAlgo));
				sslcontext.init(getKeyManagers(), new TrustManager[]{new EasyX509TrustManager(trustKeyStore)}, null);
				return sslcontext;
			} catch (Exception ex) {
				ex.printStackTrace(); 
			}
			try {
				return SSLContext.getDefault();
			} catch (NoSuchAlgorithmException ex) {
				ex.printStackTrace();
			}
			return null;
		}	
	}
	
	
	private static KeyStore getKeyStore(String keyStoreProvider, String keyStoreType, String keyStorePath, String keyStorePwd , String java_home) {
		KeyStore ks = null;
		if((StringUtils.isBlank(keyStorePath)) || (StringUtils.isBlank(keyStoreType))) {
			return ks;
		}
		
		// The password is never null here since the callers default it to an empty string; an
		// empty array still goes to load.
		char[] keyStorePwdChar = (keyStorePwd != null) ? keyStorePwd.toCharArray() : null;
		
		InputStream kis = null;
		try {
			if((StringUtils.isBlank(keyStoreProvider))) {
				ks = KeyStore.getInstance(keyStoreType);
			} else {
				ks = KeyStore.getInstance(keyStoreType, keyStoreProvider);
			}
			
			// "NONE" skips opening a file, so the store is loaded empty from a null stream, as
			// used for hardware tokens.
			if(!"NONE".equals(keyStorePath)) {
				// Load default JSSE cacerts 
				if(keyStorePath == null && java_home != null) {
					keyStorePath = java_home + File.separator + "lib" + File.separator + 
							"security" + File.separator + "cacerts";
				}
				if(keyStorePath != null) {
					File keyStoreFile = new File(keyStorePath);
					// A missing file is not an error: the stream stays null and load creates an
					// empty store.
					if(keyStoreFile.exists())
						kis = new FileInputStream(keyStorePath);
				}
			}
			
			ks.load(kis, keyStorePwdChar);
		} catch (FileNotFoundException ex) {
			ex.printStackTrace();
		} catch (IOException ex) {
			ex.printStackTrace();
		} catch (NoSuchAlgorithmException ex) {
			ex.printStackTrace();
		} catch (CertificateException ex) {
			ex.printStackTrace();
		} catch (KeyStoreException ex) {
			ex.printStackTrace();
		} catch (NoSuchProviderException ex) {
			ex.printStackTrace();
		} finally {
			if(kis != null)
				try {
					kis.close();
				} catch (IOException ex) {
					ex.printStackTrace();
				}
		}
		return ks;
	}
	
	private static KeyManager[] getKeyManagers() {
		String keyStorePath = System.getProperty("javax.net.ssl.keyStore", "");
		String keyStoreType = System.getProperty("javax.net.ssl.keyStoreType", KeyStore.getDefaultType());
		String keyStoreProvider = System.getProperty("javax.net.ssl.keyStoreProvider", "");
		String keyStorePwd = System.getProperty("javax.net.ssl.keyStorePassword", "");
		String java_home = System.getProperty("java.home");
		KeyManagerFactory kmf = null;
		try{
		KeyStore ks = getKeyStore(keyStoreProvider, keyStoreType, keyStorePath, keyStorePwd, java_home);
		if(ks != null) {
			kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			// The same password unlocks both the key store and its private keys.
			kmf.init(ks, keyStorePwd.toCharArray());
		}
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (KeyStoreException e) {
			e.printStackTrace();
		} catch (UnrecoverableKeyException e) {
			e.printStackTrace();
		}
		// Null key managers make SSLContext.init use its defaults.
		return (kmf != null) ? kmf.getKeyManagers() : null;
	}	

	/**
	 * This implementation enables the {@code org.apache.http.conn.ssl.SSLSocketFactory} 
	 * to use the <code>TrustManager</code> configured by {@link KeyStore} to find certificates.
	 *  <p>
	 *  {@link KeyStore} are used in JSSE (Java Secure Socket Extension) to provide
	 *  certificates to authenticate SSL servers. 
	 *  Host VM system properties are used to load certificates from KeyStore file.
	 */
	private static class EasyX509TrustManager implements X509TrustManager {
 
		private X509TrustManager standardTrustManager = null;
		
		/**
		 * Constructor for EasyX509TrustManager.
		 * Generates a standard <code>TrustManager</code> object configured  by {@link KeyStore}.
		 */

		EasyX509TrustManager(KeyStore keystore)
			throws NoSuchAlgorithmException, KeyStoreException 
		{
			TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			factory.init(keystore);
			
			TrustManager [] trustmanagers = factory.getTrustManagers();	 
			// Only the first trust manager is kept; the cast assumes the default algorithm returns
			// an X509 one first.
			if (trustmanagers.length == 0) {
				throw new NoSuchAlgorithmException("no trust manager found");
			}
			this.standardTrustManager = (X509TrustManager)trustmanagers[0];
		}

		// javax.net.ssl.X509TrustManager methods	
		
		/*
		 * @see javax.net.ssl.X509TrustManager#checkClientTrusted(X509Certificate[], String)
		 */
		
		public void checkClientTrusted(X509Certificate[] certificates, String authType)
			throws CertificateException 
		{
			standardTrustManager.checkClientTrusted(certificates, authType);
		}
		
		/*
		 * @see javax.net.ssl.X509TrustManager#checkServerTrusted(X509Certificate[], String)
		 */
		
		public void checkServerTrusted(X509Certificate[] certificates, String authType) 
			throws CertificateException 
		{
			standardTrustManager.checkServerTrusted(certificates, authType);
		}
	  
		/*
		 * @see javax.net.ssl.X509TrustManager#getAcceptedIssuers()
		 */
		
		public X509Certificate[] getAcceptedIssuers() {
			return this.standardTrustManager.getAcceptedIssuers();
		}
	}
            
	public static void debugHeader(Header[] hdrs) {
		if(isDebug) {
			for(Header hdr: hdrs) {
				logger.debug(hdr.getName()+" : "+hdr.getValue());
			}
		}
	}
	
	
	public static String executeHttpClient(HttpUriRequest uriRequest, String appId) {
		
		HttpResponse httpResponse = null;
		String resContent = "";
		try {
		HttpParams httpParams = uriRequest.getParams();
		HttpConnectionParams.setConnectionTimeout(httpParams, 30000);
		HttpConnectionParams.setSoTimeout(httpParams, 30000);
	    
		httpResponse  = getHttpClient().execute(uriRequest);
		StringBuilder buffer = new StringBuilder();
		InputStream in = null;
		BufferedReader reader = null;
		int BUFFER_LEN = 1024;
		try {
			
			
			// Only status 200 returns the body; any other status builds an error JSON holding the
			// status code. appId is inserted unquoted, so it must itself be valid JSON, e.g. a
			// number.
			if(httpResponse != null && httpResponse.getStatusLine().getStatusCode() == 200) {
				// getContent is called twice; for a streamed entity the second call may return the
				// same or an exhausted stream.
				if (httpResponse.getEntity() != null && httpResponse.getEntity().getContent() != null) {
					in = httpResponse.getEntity().getContent();
					reader = new BufferedReader(new InputStreamReader(in , ENCODING_UTF8));
					char[] chrCbuf = new char[BUFFER_LEN];
					int read = -1;
					while( (read = reader.read(chrCbuf)) != -1 ) {
						buffer.append(chrCbuf, 0, read);
					}
				} 
				resContent = buffer.toString().trim();
			} else {
				resContent = "{\"appId\":" + appId + ", \"ErrorMsg\": \"Server returned httpstatus code as "+httpResponse.getStatusLine().getStatusCode()+", Please check your app environment\"}";
				EntityUtils.consume(httpResponse.getEntity());
			}
			
			
		} catch (UnsupportedEncodingException ex) {
			logger.error("UnsupportedEncodingException while executing individual appId health check " ,ex);
		} finally {
			buffer.delete(0, buffer.length());
			try {
				if(reader != null)
					reader.close();
			} catch (IOException e) {
				logger.error("IOException while closing bufferred reader ", e);
			}
			try {
				if(in != null)
					in.close();
			} catch (IOException e) {
				logger.error("IOException while closing input stream " ,e);
			}
		}
		
		} catch(SocketTimeoutException se) {
			if(StringUtils.isNotBlank(appId)) {
				resContent = "{\"appId\":" + appId + ", \"ErrorMsg\": \"Read connection timeout, please check app environment\"}";
			} else {
				
				resContent = "{\"ErrorMsg\": \"Exception occurred, please check environment\"}";
			}
			
			logger.error("SocketTimeoutException while executing individual appid health check ",se);
		} catch(Exception ex) {
			
			if(StringUtils.isNotBlank(appId)) {
				resContent = "{\"appId\":" + appId + ", \"ErrorMsg\": \"Error in app health check, please check app environment\"}";
			} else {
				
				resContent = "{\"ErrorMsg\": \"Exception occurred, please check environment\"}";
			}
			logger.error("Exception while executing individual appid health check ",ex);
		}
		
		// resContent is never null here, so the result is always trimmed.
		return (resContent != null) ? resContent.trim() : resContent;
		
	}
	
	
	
	public static DefaultHttpClient getHttpClient() {
		// Lazy initialization without synchronization: two threads arriving together may each
		// build a client and connection manager, and the last assignment wins.
		if(httpClient == null)
			initialize();
		return httpClient;
	}
}
