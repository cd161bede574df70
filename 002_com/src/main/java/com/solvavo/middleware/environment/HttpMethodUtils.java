/*
 * Provides one shared pooled Apache HttpClient, built by initialize or lazily on first request.
 * Its HTTPS sockets use an SSLContext assembled from the standard javax.net.ssl key and trust
 * store system properties, falling back to the JVM default context, while one background thread
 * prunes stale pooled connections. executeHttpRequest sends a request with an optional cookie
 * store, executeHttpClient wraps it to return a body or JSON-style error text, and shutdown closes
 * the client and stops the thread.
 */
package com.solvavo.middleware.environment;

import com.solvavo.middleware.common.Closer;
import com.solvavo.middleware.connectors.ProxyUtil;
import com.solvavo.middleware.connectors.SSLProperties;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.http.Consts;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CookieStore;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.config.ConnectionConfig;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class HttpMethodUtils {

	private static final Logger LOGGER = LogManager.getLogger(HttpMethodUtils.class);

	/**
	 * Shared by all callers; created by initialize, either explicitly or on the first
	 * getHttpClient call while it is null.
	 */
	private static CloseableHttpClient httpClient = null;

	/**
	 * At most 10 leased connections per route and 100 in total; a request beyond either limit
	 * waits for a release.
	 */
	private static int maxHttpConnectionsPerHost = 10; 
	private static int maxTotalHttpConnections = 100;

	/**
	 * Wires the TLS socket factory into a connection pool, hands the pool to the cleanup thread,
	 * then builds the client over that pool.
	 */
	public static void initialize() {

		// If building the context fails, the JVM default context is used.
		SSLContext easySSLContext = new EasySSLSocketFactory().createEasySSLContext();
		// Hostname verification stays on with the custom context, so the server certificate must
		// match the requested host.
		SSLConnectionSocketFactory sslFactory = new SSLConnectionSocketFactory(easySSLContext, SSLConnectionSocketFactory.getDefaultHostnameVerifier());
		Registry<ConnectionSocketFactory> socketFactoryRegistry = RegistryBuilder.<ConnectionSocketFactory> create()
				.register("http", PlainConnectionSocketFactory.getSocketFactory())
				.register("https", sslFactory)
				.build(); 
		ConnectionConfig connectionConfig = ConnectionConfig.custom().setCharset(Consts.UTF_8).build();
		PoolingHttpClientConnectionManager connectionManager = new PoolingHttpClientConnectionManager(socketFactoryRegistry);
		connectionManager.setDefaultMaxPerRoute(maxHttpConnectionsPerHost); 
		connectionManager.setMaxTotal(maxTotalHttpConnections);
		connectionManager.setDefaultConnectionConfig(connectionConfig);
		// getInstance returns the singleton thread; the pool and the 15000 ms wake interval take
		// effect only on the call that creates it.
		IdleConnectionTimeoutThread idleConnectionTimeoutThread = IdleConnectionTimeoutThread.getInstance(connectionManager, 15000);
		// Keeps a repeated initialize from starting the running thread again, which Thread.start
		// would reject.
		if (!idleConnectionTimeoutThread.isAlive()) {
			idleConnectionTimeoutThread.start();
		}
		RequestConfig requestConfig = RequestConfig.custom()
				.setConnectTimeout(0) 
				.setSocketTimeout(0) 
				.build();

		// Pooled connections are not reused more than 30000 ms after creation, on top of the idle
		// pruning done by the cleanup thread.
		httpClient = HttpClients.custom().setConnectionManager(connectionManager).setConnectionTimeToLive(30000, TimeUnit.MILLISECONDS).setDefaultRequestConfig(requestConfig).build();
	}

	/**
	 * Each call gets a fresh context, so cookies carry over between requests only through the
	 * caller's store; the caller must consume the response entity to return the connection to the
	 * pool.
	 */
	public static HttpResponse executeHttpRequest(HttpRequestBase uriRequest, String requestEncoding, CookieStore cookieStore) throws IOException, ClientProtocolException {
		HttpResponse httpResponse;
		if (requestEncoding != null) {
			uriRequest.getParams().setParameter(CoreProtocolPNames.HTTP_CONTENT_CHARSET, requestEncoding);
		}
		HttpContext context = new BasicHttpContext();
		if (cookieStore != null) {
			context.setAttribute(ClientContext.COOKIE_STORE,cookieStore);
		}
		ProxyUtil.initProxy(uriRequest, context, false);
		httpResponse = getHttpClient().execute(uriRequest, context);
		return httpResponse;
	}

	/**
	 * Closes the client first, then signals the cleanup thread, which exits after one last pruning
	 * pass.
	 */
	public static void shutdown() {
		Closer.closeQuietly(httpClient);
		IdleConnectionTimeoutThread timeoutThread = IdleConnectionTimeoutThread.getInstance(null, 0);
		if (timeoutThread != null) {
			timeoutThread.shutdown();
		}
	}

	private HttpMethodUtils() {}

	/**
	 * Single background thread, held in a static field, that periodically prunes one pool.
	 */
	private static class IdleConnectionTimeoutThread extends Thread 
	{
		private static IdleConnectionTimeoutThread _this = null;

		private final PoolingHttpClientConnectionManager connMgr;
		/**
		 * Volatile so the run loop sees the flag set by shutdown on another thread.
		 */
		private volatile boolean shutdown;
		private final long timeout;
		private final Object obj = new Object();

		private IdleConnectionTimeoutThread(PoolingHttpClientConnectionManager connMgr, long timeout) {
			super("HttpClientIdleConnectionTimeoutThread");
			this.connMgr = connMgr;
			this.timeout = timeout;
		}

		static synchronized IdleConnectionTimeoutThread getInstance(PoolingHttpClientConnectionManager connMgr, long timeout) {
			if (_this == null) {
				_this = new IdleConnectionTimeoutThread(connMgr, timeout);
			} 
			return _this;
		}

		/**
		 * Waits up to timeout ms (15000 from initialize) or until notified, then closes
		 * connections past their time to live and those idle over 30 seconds; an interrupt ends
		 * the loop.
		 */
		@Override
		public void run() {
			try {
				while (!shutdown) {
					synchronized (obj) {
						obj.wait(timeout);
					}
					connMgr.closeExpiredConnections();
					// With checks every 15 seconds and a 30 second threshold, an idle connection
					// survives at most about 45 seconds.
					connMgr.closeIdleConnections(30, TimeUnit.SECONDS);
				}
			} catch (InterruptedException ex) {
				//No need to handle interrupted exception
			}
		}

		/**
		 * The flag is set before notifying so the woken thread leaves the loop after its current
		 * pass.
		 */
		public void shutdown() {
			shutdown = true;
			synchronized (obj) {
				obj.notifyAll();
			}
		}
	}

	private static class EasySSLSocketFactory {

		/**
		 * Trust store from the javax.net.ssl.trustStore properties, client keys from
		 * getKeyManagers, protocol name from SSLProperties.TLS_ALGO; any exception, such as an
		 * unknown protocol name, drops to the default context.
		 */
		private SSLContext createEasySSLContext() {
			try {

				// Trust Store
				KeyStore trustKeyStore = null;
				String trustStorePath = System.getProperty("javax.net.ssl.trustStore", "");
				String trustStoreType = System.getProperty("javax.net.ssl.trustStoreType", KeyStore.getDefaultType());
				String trustStoreProvider = System.getProperty("javax.net.ssl.trustStoreProvider", "");
				String trustStorePwd = System.getProperty("javax.net.ssl.trustStorePassword", "");
				String java_home = System.getProperty("java.home");

				// With no trust store path the store stays null, which the trust manager factory
				// treats as the JVM default trust store.
				if (trustStorePath != null && trustStorePath.trim().length() > 0) {
					trustKeyStore = getKeyStore(trustStoreProvider, trustStoreType, trustStorePath, trustStorePwd, java_home);
				}

				LOGGER.debug("***** Fetching ssl algorithm from properties to get the SSLContext ******* ");
				String sslAlgorithm = SSLProperties.TLS_ALGO.getFromConfig();
				LOGGER.info("configured ssl sslAlgorithm: {}",sslAlgorithm);
				SSLContext context = SSLContext.getInstance(sslAlgorithm);
				// A null key manager array, returned when no client key store is set or loading
				// fails, is accepted by init.
				context.init(getKeyManagers(), new TrustManager[]{new EasyX509TrustManager(trustKeyStore)}, null);
				return context;
			} catch (Exception ex) {
				LOGGER.error("Exception occurred", ex);
			}
			try {
				return SSLContext.getDefault();
			} catch (NoSuchAlgorithmException ex) {
				LOGGER.error("Exception occurred", ex);
				return null;
			}
		}
	}

	/**
	 * Returns null when path or type is blank or the type or provider is unknown; checked
	 * exceptions are logged, not thrown.
	 */
	private static KeyStore getKeyStore(String keyStoreProvider, String keyStoreType, String keyStorePath, String keyStorePwd, String javaHome) {

		if (StringUtils.isBlank(keyStorePath) || StringUtils.isBlank(keyStoreType)) {
			return null;
		}

		char[] pwdChars = (keyStorePwd != null) ? keyStorePwd.toCharArray() : null;

		KeyStore ks = null;
		InputStream kis = null;
		try {
			// A blank provider lets the JCA pick the first provider supporting the type.
			if (StringUtils.isBlank(keyStoreProvider)) {
				ks = KeyStore.getInstance(keyStoreType);
			} else {
				ks = KeyStore.getInstance(keyStoreType, keyStoreProvider);
			}

			// The path "NONE" loads with a null stream, which gives an empty store, as does a path
			// naming no existing file.
			if (!"NONE".equals(keyStorePath)) {
				if (keyStorePath == null && javaHome != null) { // looking for a cacerts in the java home by default...
					keyStorePath = new StringBuilder(javaHome).append(File.separator).append("lib").append(File.separator)
							.append("security").append(File.separator).append("cacerts").toString();
				}
				if ((keyStorePath != null) && (new File(keyStorePath).exists())) {
					kis = new FileInputStream(keyStorePath);
				}
			}
			ks.load(kis, pwdChars);

		} catch (FileNotFoundException ex) {
			LOGGER.error("FileNotFoundException occurred while getting keystore", ex);
		} catch (IOException ex) {
			LOGGER.error("IOException occurred while getting keystore", ex);
		} catch (NoSuchAlgorithmException ex) {
			LOGGER.error("NoSuchAlgorithmException occurred while getting keystore", ex);
		} catch (CertificateException ex) {
			LOGGER.error("CertificateException occurred while getting keystore", ex);
		} catch (KeyStoreException ex) {
			LOGGER.error("KeyStoreException occurred while getting keystore", ex);
		} catch (NoSuchProviderException ex) {
			LOGGER.error("NoSuchProviderException occurred while getting keystore", ex);
		} finally {
			Closer.closeQuietly(kis);
		}
		return ks;
	}

	/**
	 * Reads the javax.net.ssl.keyStore properties; returns null when no store is configured or it
	 * cannot be loaded.
	 */
	private static KeyManager[] getKeyManagers() {

		String keyStorePath = System.getProperty("javax.net.ssl.keyStore", "");
		String keyStoreType = System.getProperty("javax.net.ssl.keyStoreType", KeyStore.getDefaultType());
		String keyStoreProvider = System.getProperty("javax.net.ssl.keyStoreProvider", "");
		String keyStorePwd = System.getProperty("javax.net.ssl.keyStorePassword", "");
		String java_home = System.getProperty("java.home");

		KeyManagerFactory kmf = null;

		try {
			KeyStore ks = getKeyStore(keyStoreProvider, keyStoreType, keyStorePath, keyStorePwd, java_home);
			if (ks != null) {
				kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
				// The store password also unlocks the private keys, so every key entry must share
				// it.
				kmf.init(ks, keyStorePwd.toCharArray());
			}
		} catch (NoSuchAlgorithmException ex) {
			LOGGER.error("NoSuchAlgorithmException occurred while getting keystore", ex);
		} catch (KeyStoreException ex) {
			LOGGER.error("KeyStoreException occurred while getting keystore", ex);
		} catch (UnrecoverableKeyException ex) {
			LOGGER.error("UnrecoverableKeyException occurred while getting keystore", ex);
		}

		return (kmf != null) ? kmf.getKeyManagers() : null;

	}

	/**
	 * Delegates every check to the first trust manager the default TrustManagerFactory builds for
	 * the given store.
	 */
	private static class EasyX509TrustManager implements X509TrustManager {

		private X509TrustManager standardTrustManager = null;

		EasyX509TrustManager(KeyStore keystore) throws NoSuchAlgorithmException, KeyStoreException {

			final TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());

			factory.init(keystore);

			final TrustManager[] trustmanagers = factory.getTrustManagers();

			if (trustmanagers.length == 0) {

				throw new NoSuchAlgorithmException("no trust manager found");

			}

			this.standardTrustManager = (X509TrustManager) trustmanagers[0];
		}

		@Override
		public void checkClientTrusted(X509Certificate[] certificates, String authType) throws CertificateException {
			this.standardTrustManager.checkClientTrusted(certificates, authType);
		}

		@Override
		public void checkServerTrusted(X509Certificate[] certificates, String authType) throws CertificateException {
			this.standardTrustManager.checkServerTrusted(certificates, authType);
		}

		@Override
		public X509Certificate[] getAcceptedIssuers() {
			return this.standardTrustManager.getAcceptedIssuers();
		}

	}

	/**
	 * Returns the trimmed body for status 200, "" when a 200 has no entity, and JSON-style error
	 * text otherwise; exceptions are logged and turned into error text, never thrown.
	 */
	public static String executeHttpClient(HttpRequestBase uriRequest, String appId) {
		String resContent = "";
		try {
			HttpResponse response = executeHttpRequest(uriRequest, null, null);
			InputStream in = null;
			// Only 200 counts as success; a 404, for instance, goes to the error branch with 404
			// in the message.
			if (response != null && response.getStatusLine().getStatusCode() == 200) {

				if (response.getEntity() != null && response.getEntity().getContent() != null) {
					try {
						in = response.getEntity().getContent();
						resContent = IOUtils.toString(in);
					} finally {
						// Closing the content stream after reading releases the pooled connection.
						Closer.closeQuietly(in);
					}
				}
			} else {
				resContent =  "{\"appId\":" + appId + ", \"ErrorMsg\": \"Server returned httpstatus code as " + response.getStatusLine().getStatusCode() + ", Please check your app environment\"}";
				// Drains the error entity so its connection goes back to the pool.
				EntityUtils.consumeQuietly(response.getEntity());
			}
		} catch (SocketTimeoutException s) {
			if (StringUtils.isNotBlank(appId)) {
				resContent =  "{\"appId\":" + appId + ", \"" + "ErrorMsg\":" + " \"Read connection timeout, please check app environment\"" + "}";
			} else {
				resContent =  "{\"ErrorMsg\": \"Exception occurred, please check environment\"}";
			}
			LOGGER.error("SocketTimeoutException while executing individual appid health check ",s);
		} catch (Exception ex) {
			if (StringUtils.isNotBlank(appId)) {
				resContent =  "{\"appId\":" + appId + ", \"" + "ErrorMsg\":" + " \"Error in app health check, please check app environment\"" + "}";
			} else {
				resContent =  "{\"ErrorMsg\": \"Exception occurred, please check environment\"}";
			}
			LOGGER.error("Exception while executing individual appid health check ",ex);
		}
		return resContent!=null ? resContent.trim() : null;
	}

	private static CloseableHttpClient getHttpClient() {
		if (httpClient == null) {
			initialize();
		}
		return httpClient;
	}

}
