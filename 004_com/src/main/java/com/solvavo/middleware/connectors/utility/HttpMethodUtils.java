/*
 * Builds one pooled Apache HttpClient, created lazily and shared by every caller, and runs
 * requests through it. Its HTTPS sockets use an SSLContext built from the JVM key-store and
 * trust-store system properties and the configured TLS protocol. executeHttpRequest adds an
 * optional charset, cookie store and proxy settings to a request. It then executes the request
 * through getHttpClient, which calls initialize the first time the static client is still null.
 * executeHttpClient wraps that call for callers that want the response body as text or a JSON
 * error string. shutdown closes the static client and stops the idle-connection thread that
 * initialize started.
 */
package com.solvavo.middleware.connectors.utility;

import com.wellato.middleware.common.Closer;
import com.wellato.mobilefabric.temenos.Logger;
import com.solvavo.middleware.common.MWConstants;
import com.solvavo.middleware.config.ProxyServerProperties;
import com.solvavo.middleware.connectors.SSLProperties;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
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
import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CookieStore;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.config.ConnectionConfig;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * Utility for creating the shared Apache HttpClient and executing requests with it.
 *
 */
public final class HttpMethodUtils {

	private static final Logger LOGGER = Logger.getLogger(HttpMethodUtils.class);

	/**
	 * Pooled connections are not reused once they are older than 30 seconds, whatever their idle
	 * state.
	 */
	private static final int CONNECTION_TIME_TO_LIVE_IN_MILLIS = 30_000;
	/**
	 * This field is shared by all threads; initialize assigns it, getHttpClient fills it on first
	 * use and shutdown closes it.
	 */
	private static CloseableHttpClient httpClient;
	private static final int MAX_HTTP_CONNECTION_PER_HOST = 10;
	/**
	 * With 10 per route and 100 in total, at most ten routes can each hold their full share of
	 * connections at the same time.
	 */
	private static final int MAX_TOTAL_CONNECTION = 100;

	public static void initialize() {
		// When createSSLContext fails, the JVM default context is used.
		SSLContext easySSLContext = createSSLContext();
		SSLConnectionSocketFactory sslFactory = new SSLConnectionSocketFactory(easySSLContext, SSLConnectionSocketFactory.getDefaultHostnameVerifier());
		RegistryBuilder<ConnectionSocketFactory> builder = RegistryBuilder.create();
		// HttpHost.DEFAULT_SCHEME_NAME is "http", so plain URLs use ordinary sockets and "https"
		// URLs use the TLS factory above; no other scheme has a socket factory.
		Registry<ConnectionSocketFactory> socketFactoryRegistry = builder
				.register(HttpHost.DEFAULT_SCHEME_NAME, PlainConnectionSocketFactory.getSocketFactory())
				.register("https", sslFactory).build();
		ConnectionConfig connectionConfig = ConnectionConfig.custom()
				.setCharset(StandardCharsets.UTF_8).build();
		PoolingHttpClientConnectionManager connectionManager = new PoolingHttpClientConnectionManager(socketFactoryRegistry);
		connectionManager.setDefaultMaxPerRoute(MAX_HTTP_CONNECTION_PER_HOST); // This will allow 10 connections per route
		connectionManager.setMaxTotal(MAX_TOTAL_CONNECTION);
		connectionManager.setDefaultConnectionConfig(connectionConfig);
		// Connections idle for 15 seconds are handed to the idle-connection thread with the
		// manager, which is half the 30-second time to live.
		int idleTimeoutInMilliseconds = 15_000;
		IdleConnectionTimeoutThread idleConnectionTimeoutThread = IdleConnectionTimeoutThread.getInstance(connectionManager,
				idleTimeoutInMilliseconds);
		// A Java thread can be started only once and a second start throws
		// IllegalThreadStateException, so the check lets initialize run again without failing
		// here.
		if (!idleConnectionTimeoutThread.isAlive()) {
			idleConnectionTimeoutThread.start();
		}

		// Connects and reads give up after the middleware's default timeout unless the request sets
		// its own config.
		RequestConfig requestConfig = RequestConfig.custom().setConnectTimeout(MWConstants.DEFAULT_TIMEOUT_VALUE)
				.setSocketTimeout(MWConstants.DEFAULT_TIMEOUT_VALUE).build();
		httpClient = HttpClients.custom().setConnectionManager(connectionManager).setConnectionTimeToLive(CONNECTION_TIME_TO_LIVE_IN_MILLIS, TimeUnit.MILLISECONDS)
				.setDefaultRequestConfig(requestConfig).build();
	}

	/**
	 * Each call gets its own HttpContext, so a cookie store or proxy route set for one request
	 * does not carry over to another; the caller owns the returned response and its entity.
	 */
	public static HttpResponse executeHttpRequest(HttpRequestBase uriRequest,
                                                  String requestEncoding, CookieStore cookieStore) throws IOException, ClientProtocolException {
		// Passing null keeps the client's default charset for this request.
		if (requestEncoding != null) {
			uriRequest.getParams().setParameter("http.protocol.content-charset",
					requestEncoding);
		}

		HttpContext context = new BasicHttpContext();
		if (cookieStore != null) {
			context.setAttribute(HttpClientContext.COOKIE_STORE, cookieStore);
		}

		Object isProxyServerEnabled = ProxyServerProperties.KONY_SERVER_FORCE_ENABLE_PROXY.getFromConfig();
		// The negated config flag is the third argument, so a true "force enable proxy" setting
		// passes false to initProxy.
		ProxyUtil.initProxy(uriRequest, context, !(Boolean) isProxyServerEnabled);
		// If no request has run before, this first call builds the shared client.
		return getHttpClient().execute(uriRequest, context);
	}

	public static void shutdown() {
		Closer.closeQuietly(httpClient);
		// getInstance is called with a null manager and a zero timeout only to get the thread,
		// which is stopped only if one is returned.
		IdleConnectionTimeoutThread timeoutThread = IdleConnectionTimeoutThread.getInstance(null, 0L);
		if(timeoutThread != null) {
			timeoutThread.shutdown();
		}
	}

	/**
	 * Trust comes from the JVM trust-store system properties when a path is set; otherwise a null
	 * key store is passed, which selects the factory's default trust material. Any failure is
	 * logged and yields the JVM default context.
	 */
	private static SSLContext createSSLContext() {

		try {
			KeyStore trustKeyStore = null;
			String trustStorePath = System.getProperty("javax.net.ssl.trustStore", "");
			String trustStoreType = System.getProperty("javax.net.ssl.trustStoreType", KeyStore.getDefaultType());
			String trustStoreProvider = System.getProperty("javax.net.ssl.trustStoreProvider", "");
			String trustStorePwd = System.getProperty("javax.net.ssl.trustStorePassword", "");
			// A path made only of spaces counts as unset, and the trust key store stays null.
			if (trustStorePath != null && trustStorePath.trim().length() > 0) {
				trustKeyStore = getKeyStore(trustStoreProvider, trustStoreType, trustStorePath, trustStorePwd);
			}
			LOGGER.D().debugLog(Logger.T, "***** Fetching ssl algorithm from properties to get the SSLContext ******* ");
			String sslAlgorithm = SSLProperties.TLS_ALGO.getFromConfig();
			LOGGER.I().infoLog(Logger.T, "configured ssl sslAlgorithm: {}", sslAlgorithm);
			SSLContext context = SSLContext.getInstance(sslAlgorithm);

			// When getKeyManagers returns null, SSLContext.init uses the provider's default key
			// managers, and the null SecureRandom selects the default source of randomness.
			context.init(getKeyManagers(), new TrustManager[]{new EasyX509TrustManager(trustKeyStore)}, null);
			return context;
		} catch (Exception ex) {
			LOGGER.E().errorLog(Logger.T, "Exception occurred", ex);
		}
		try {
			return SSLContext.getDefault();
		} catch (NoSuchAlgorithmException ex) {
			LOGGER.E().errorLog(Logger.T, "Exception occurred", ex);
			return null;
		}
	}

	/**
	 * Returns null when the path or the type is blank. Otherwise it returns the KeyStore instance,
	 * which is never loaded when the path is "NONE" or names no existing file. The instance is
	 * null if getInstance itself threw, and any exception is only logged.
	 */
	private static KeyStore getKeyStore(String keyStoreProvider, String keyStoreType, String keyStorePath, String keyStorePwd) {
		if (!StringUtils.isBlank(keyStorePath) && !StringUtils.isBlank(keyStoreType)) {
			KeyStore ks = null;

			try {
				ks = StringUtils.isBlank(keyStoreProvider) ? KeyStore.getInstance(keyStoreType) : KeyStore.getInstance(keyStoreType, keyStoreProvider);
				if (!"NONE".equals(keyStorePath) && new File(keyStorePath).exists()) {
					try (InputStream kis = new FileInputStream(keyStorePath)) {
						// A null password loads the store with no integrity check password;
						// callers here pass the property value, which defaults to an empty string.
						ks.load(kis, keyStorePwd != null ? keyStorePwd.toCharArray() : null);
					}
				}
			} catch (Exception ex) {
				LOGGER.E().errorLog(Logger.T, "Exception occurred while getting keystore", ex);
			}
			return ks;
		} else {
			return null;
		}
	}

	/**
	 * Reads the same kind of system properties as the trust store, but with the keyStore names. It
	 * returns null when no key store can be built or the factory fails. The store password also
	 * unlocks the private key entries.
	 */
	private static KeyManager[] getKeyManagers() {
		String keyStorePath = System.getProperty("javax.net.ssl.keyStore", "");
		String keyStoreType = System.getProperty("javax.net.ssl.keyStoreType", KeyStore.getDefaultType());
		String keyStoreProvider = System.getProperty("javax.net.ssl.keyStoreProvider", "");
		String keyStorePwd = System.getProperty("javax.net.ssl.keyStorePassword", "");
		KeyManagerFactory kmf = null;
		try {
			KeyStore ks  = getKeyStore(keyStoreProvider, keyStoreType, keyStorePath, keyStorePwd);
			if (ks != null) {
				kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
				kmf.init(ks, keyStorePwd.toCharArray());
			}
		}
		catch (Exception e) {
			LOGGER.E().errorLog(Logger.T, "Exception occurred while getting keystore", e);
		}
		return kmf != null ? kmf.getKeyManagers() : null;
	}

	/**
	 * Wraps the first trust manager of the default TrustManagerFactory and forwards every check to
	 * it unchanged. With a null key store the factory uses its default trust material.
	 */
	private static class EasyX509TrustManager implements X509TrustManager {

		private X509TrustManager standardTrustManager = null;

		/**
		 * Constructor for EasyX509TrustManager.
		 */
		EasyX509TrustManager(KeyStore keystore)
				throws NoSuchAlgorithmException, KeyStoreException {
			TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			factory.init(keystore);
			TrustManager[] trustmanagers = factory.getTrustManagers();
			// This exception reaches the catch in createSSLContext, which then falls back to the
			// JVM default context.
			if (trustmanagers.length == 0) {
				throw new NoSuchAlgorithmException("no trust manager found");
			}
			// The cast assumes the first manager from the default algorithm is an
			// X509TrustManager.
			this.standardTrustManager = (X509TrustManager) trustmanagers[0];
		}

		/**
		 * @see javax.net.ssl.X509TrustManager#checkClientTrusted(X509Certificate[],String authType)
		 */
		@Override
		public void checkClientTrusted(X509Certificate[] certificates, String authType)
				throws CertificateException {
			standardTrustManager.checkClientTrusted(certificates, authType);
		}

		/**
		 * @see javax.net.ssl.X509TrustManager#checkServerTrusted(X509Certificate[],String authType)
		 */
		@Override
		public void checkServerTrusted(X509Certificate[] certificates, String authType) throws CertificateException {
			standardTrustManager.checkServerTrusted(certificates, authType);
		}

		/**
		 * @see javax.net.ssl.X509TrustManager#getAcceptedIssuers()
		 */
		@Override
		public X509Certificate[] getAcceptedIssuers() {
			return this.standardTrustManager.getAcceptedIssuers();
		}

	}

	/**
	 * This method is used to execute Http call with provided request parameters
	 */
	public static String executeHttpClient(HttpRequestBase uriRequest,
			String appId) {
		// The result is always a string: the body on status 200, or a small JSON error message
		// otherwise. appId is inserted as a quoted and escaped JSON string.
		String resContent = "";
		try {
			HttpResponse response = executeHttpRequest(uriRequest, null, null);
			InputStream in = null;
			// Only status 200 counts as success; 201 or 204, for example, goes to the error
			// branch. A 200 with no entity or content returns the empty string.
			if (response != null && response.getStatusLine().getStatusCode() == 200) {
				if (response.getEntity() != null) {
					if (response.getEntity().getContent() != null) {
						try {
							in = response.getEntity().getContent();
							resContent = IOUtils.toString(in, StandardCharsets.UTF_8);
						} finally {
							// Closing the content stream after reading it releases the pooled
							// connection.
							Closer.closeQuietly(in);
						}
					}
				}
			} else {
				// For status 503 and appId "app1", the result is {"appId":"app1", "ErrorMsg":
				// "Server returned httpstatus code as 503, Please check your app environment"}.
				resContent = "{\"appId\":" + JSONObject.valueToString(appId) + ", \"ErrorMsg\": \"Server returned httpstatus code as " + response.getStatusLine().getStatusCode()
						+ ", Please check your app environment\"" + "}";
				// Draining the unused error body lets the connection go back to the pool and not
				// stay leased.
				EntityUtils.consumeQuietly(response.getEntity());
			}
		} catch (SocketTimeoutException se) {
			// A blank appId gives the generic message with no appId field.
			if (StringUtils.isNotBlank(appId)) {
				resContent = "{\"appId\":" + JSONObject.valueToString(appId) + ", \"ErrorMsg\": \"Read connection timeout, please check app environment\"" + "}";
			} else {
				resContent = "{" + "\"ErrorMsg\": \"Exception occurred, please check environment\"" + "}";
			}
			LOGGER.E().errorLog(Logger.T, "SocketTimeoutException while executing individual appid health check ", se);
		} catch (Exception ex) {
			if (StringUtils.isNotBlank(appId)) {
				resContent = "{\"appId\":" + JSONObject.valueToString(appId) + ", \"ErrorMsg\": \"Error in app health check, please check app environment\"" + "}";
			} else {
				resContent = "{" + "\"ErrorMsg\": \"Exception occurred, please check environment\"" + "}";
			}
			LOGGER.E().errorLog(Logger.T, "Exception while executing individual appid health check ", ex);
		}
		// Leading and trailing whitespace of the body or message is removed before it is returned.
		return resContent != null ? resContent.trim() : null;
	}

	/**
	 * The null check is not synchronized.
	 */
	private static CloseableHttpClient getHttpClient() {
		if (httpClient == null) {
			initialize();
		}
		return httpClient;
	}

	/**
	 * The private constructor stops instances being made, since every member is static.
	 */
	private HttpMethodUtils() {
	}
}
