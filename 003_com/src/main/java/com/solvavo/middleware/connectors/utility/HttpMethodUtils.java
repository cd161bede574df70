/*
 * Builds and holds one shared pooled Apache HttpClient whose HTTPS side uses an SSLContext built
 * from the standard javax.net.ssl key store and trust store system properties, and runs requests
 * through it. initialize wires the socket factories, the connection pool, an idle-connection
 * eviction thread and the default timeouts, and getHttpClient calls it on first use when no client
 * exists yet. executeHttpRequest adds an optional charset, cookie store and proxy setup to each
 * call, and executeHttpClient wraps it to return either the body or a JSON error string. shutdown
 * closes the client and stops the eviction thread.
 */
package com.solvavo.middleware.connectors.utility;

import com.wellato.middleware.common.Closer;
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
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CookieStore;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpRequestBase;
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
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;

public final class HttpMethodUtils {
	private static final Logger LOGGER = LogManager.getLogger(HttpMethodUtils.class);
	/**
	 * Pooled connections are discarded 30 seconds after creation whatever their activity, through
	 * the client builder below.
	 */
	private static final int CONNECTION_TIME_TO_LIVE_IN_MILLIS = 30000;
	/**
	 * Written only by initialize and read through getHttpClient, which builds it on the first
	 * request if it is still null.
	 */
	private static CloseableHttpClient httpClient;
	/**
	 * With 10 per route and 100 in total, up to ten hosts can each use their full per-route share
	 * at once.
	 */
	private static final int MAX_HTTP_CONNECTION_PER_HOST = 10;
	private static final int MAX_TOTAL_CONNECTION = 100;

	public static void initialize() {

		// Can be null, because createSSLContext logs any failure and returns null instead of
		// throwing.
		SSLContext sslContext = createSSLContext();

		SSLConnectionSocketFactory sslSocketFactory = new SSLConnectionSocketFactory(sslContext,
				SSLConnectionSocketFactory.getDefaultHostnameVerifier());

		RegistryBuilder<ConnectionSocketFactory> socketFactoryRegistry = RegistryBuilder.create();
		socketFactoryRegistry.register("http", PlainConnectionSocketFactory.getSocketFactory());
		// Only the "http" and "https" schemes are registered, so the pool has no socket factory
		// for any other scheme.
		Registry<ConnectionSocketFactory> registryBuilder = socketFactoryRegistry.register("https", sslSocketFactory)
				.build();

		// Every connection the manager opens uses UTF-8 as its charset.
		ConnectionConfig connectionConfig = ConnectionConfig.custom().setCharset(StandardCharsets.UTF_8).build();

		// Create a connection manager with custom configuration.
		PoolingHttpClientConnectionManager connMgr = new PoolingHttpClientConnectionManager(registryBuilder);
		connMgr.setDefaultMaxPerRoute(MAX_HTTP_CONNECTION_PER_HOST);
		connMgr.setMaxTotal(MAX_TOTAL_CONNECTION);
		connMgr.setDefaultConnectionConfig(connectionConfig);

		// start the eviction thread
		int idleTimeoutInMilliseconds = 15000;
		IdleConnectionTimeoutThread idleConnectionTimeoutThread = IdleConnectionTimeoutThread.getInstance(connMgr,
				idleTimeoutInMilliseconds);
		// Thread.start throws IllegalThreadStateException on a thread that was already started, so
		// a repeated initialize starts it only when it is not alive.
		if (!idleConnectionTimeoutThread.isAlive()) {
			idleConnectionTimeoutThread.start();
		}

		// Connects and reads give up after the middleware's default timeout, so a host that never
		// answers ends in a SocketTimeoutException instead of blocking.
		RequestConfig requestConfig = RequestConfig.custom().setConnectTimeout(MWConstants.DEFAULT_TIMEOUT_VALUE)
				.setSocketTimeout(MWConstants.DEFAULT_TIMEOUT_VALUE).build();
		
		// Each call replaces the static client, and any previous client is not closed here.
		httpClient = HttpClients.custom().setConnectionManager(connMgr)
				.setConnectionTimeToLive(CONNECTION_TIME_TO_LIVE_IN_MILLIS, TimeUnit.MILLISECONDS)
				.setDefaultRequestConfig(requestConfig).build();

	}

	/**
	 * Runs the request on the shared client with a fresh per-call context. The caller owns the
	 * returned response and must consume or close its entity so that the pooled connection is
	 * released.
	 */
	public static HttpResponse executeHttpRequest(final HttpRequestBase uriRequest, String requestEncoding,
			CookieStore cookieStore) throws IOException, ClientProtocolException {

		if (requestEncoding != null) {
			// The charset goes into the request's own parameter set only when an encoding is
			// given, so null leaves the client defaults in place.
			uriRequest.getParams().setParameter("http.protocol.content-charset", requestEncoding);
		}

		// A new context for each call keeps cookie stores and proxy attributes from passing
		// between requests that share the client.
		HttpContext context = new BasicHttpContext();
		if (cookieStore != null) {
			// "http.cookie-store" is the context key HttpClient reads for cookies, so the caller's
			// store both supplies cookies to this call and receives the ones it sets.
			context.setAttribute("http.cookie-store", cookieStore);
		}

		// The configured value is unboxed from Boolean, and ProxyUtil receives its negation.
		boolean isProxyServerEnabled = (Boolean) ProxyServerProperties.FORCE_ENABLE_PROXY.getFromConfig();
		ProxyUtil.initProxy(uriRequest, context, !isProxyServerEnabled);

		HttpResponse httpResponse = getHttpClient().execute(uriRequest, context);
		return httpResponse;
	}

	/**
	 * Closes the client quietly, then fetches the eviction thread instance and shuts it down when
	 * one is returned.
	 */
	public static void shutdown() {
		Closer.closeQuietly(httpClient);
		
		IdleConnectionTimeoutThread timeoutThread = IdleConnectionTimeoutThread.getInstance(null, 0);
		if (timeoutThread != null) {
			timeoutThread.shutdown();
		}
	}

	/**
	 * Builds the TLS context from the trust store properties, the key managers and the configured
	 * protocol name. Any failure is logged and null is returned.
	 */
	private static SSLContext createSSLContext() {
		try {
			KeyStore trustStore = null;
			String trustKey = System.getProperty("javax.net.ssl.trustStore", "");
			String trustKeyType = System.getProperty("javax.net.ssl.trustStoreType", KeyStore.getDefaultType());
			String trustKeyprovider = System.getProperty("javax.net.ssl.trustStoreProvider", "");
			String trustKeyPassword = System.getProperty("javax.net.ssl.trustStorePassword", "");

			// A blank path leaves trustStore null, and TrustManagerFactory.init(null) then falls
			// back to the JVM's default trust material.
			if (trustKey != null && trustKey.trim().length() > 0) {
				trustStore = getKeyStore(trustKeyprovider, trustKeyType, trustKey, trustKeyPassword);
			}

			LOGGER.debug(
					"***** Fetching ssl algorithm from properties to get the SSLContext ******* ");

			// The protocol name, for example "TLSv1.2", comes from configuration and is passed
			// unchanged to SSLContext.getInstance, which throws for an unknown name.
			String sslAlgorithm = (String) SSLProperties.TLS_ALGO.getFromConfig();

			LOGGER.info("configured ssl sslAlgorithm: {}", sslAlgorithm);

			SSLContext sslContext = SSLContext.getInstance(sslAlgorithm);
			// SSLContext.init accepts null key managers, and the null SecureRandom selects the
			// default source.
			sslContext.init(getKeyManagers(), new TrustManager[] { new EasyX509TrustManager(trustStore) }, null);

			return sslContext;
		} catch (Exception ex) {
			LOGGER.error("Exception occurred", ex);
		}

		return null;
	}

	/**
	 * Returns null when the path or the type is blank. Otherwise it returns the instance, which
	 * can be null if getInstance threw, and a blank provider means the default provider lookup.
	 */
	private static KeyStore getKeyStore(String keyStoreProtoColType, String keyStoreFormat, String keystore,
			String password) {

		if (!StringUtils.isBlank(keystore) && !StringUtils.isBlank(keyStoreFormat)) {

			KeyStore ks = null;
			try {

				if (StringUtils.isBlank(keyStoreProtoColType)) {
					ks = KeyStore.getInstance(keyStoreFormat);
				} else {
					ks = KeyStore.getInstance(keyStoreFormat, keyStoreProtoColType);
				}

				// For "NONE" or a missing file, the store is returned without load being called.
				if (!"NONE".equals(keystore) && (new File(keystore)).exists()) {
					try (InputStream kis = new FileInputStream(keystore)) {
						// The default empty password becomes an empty char array, not null.
						ks.load(kis, password != null ? password.toCharArray() : null);
					}
				}

			} catch (Exception ex) {
				LOGGER.error("Exception occurred while getting keystore", ex);
			}
			return ks;
		}
		return null;

	}

	/**
	 * Repeats the trust store lookup for the keyStore properties. Returns null when no key store
	 * was created or when setting up the factory failed.
	 */
	private static KeyManager[] getKeyManagers() {

		String trustKey = System.getProperty("javax.net.ssl.keyStore", "");
		String trustKeyType = System.getProperty("javax.net.ssl.keyStoreType", KeyStore.getDefaultType());
		String trustKeyprovider = System.getProperty("javax.net.ssl.keyStoreProvider", "");
		String trustKeyPassword = System.getProperty("javax.net.ssl.keyStorePassword", "");

		KeyManagerFactory keyManagerFactory = null;
		try {
			KeyStore keyStore = getKeyStore(trustKeyprovider, trustKeyType, trustKey, trustKeyPassword);
			if (keyStore != null) {
				keyManagerFactory = KeyManagerFactory
						.getInstance(KeyManagerFactory.getDefaultAlgorithm());
				// The store password is also used as the key password, so every private key in the
				// store must share it.
				keyManagerFactory.init(keyStore, trustKeyPassword.toCharArray());
			}
		} catch (Exception e) {
			LOGGER.error("Exception occurred while getting keystore", e);
		}

		return keyManagerFactory != null ? keyManagerFactory.getKeyManagers() : null;

	}

	/**
	 * Wraps the first trust manager that the default TrustManagerFactory produces for the given
	 * store and forwards every check to it, so it accepts exactly what that manager accepts.
	 */
	private static class EasyX509TrustManager implements X509TrustManager {

		private X509TrustManager standardTrustManager = null;

		/**
		 * Constructor for EasyX509TrustManager.
		 * 
		 * @param keystore
		 * 
		 * @throws NoSuchAlgorithmException
		 * @throws KeyStoreException
		 */
		EasyX509TrustManager(KeyStore keystore) throws NoSuchAlgorithmException, KeyStoreException {
			super();

			TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			factory.init(keystore);
			TrustManager[] trustmanagers = factory.getTrustManagers();
			// An empty array becomes NoSuchAlgorithmException, which createSSLContext catches and
			// turns into a null context.
			if (trustmanagers.length == 0) {
				throw new NoSuchAlgorithmException("no trust manager found");
			}
			// Only the first manager is used, and it is cast to X509TrustManager.
			this.standardTrustManager = (X509TrustManager) trustmanagers[0];

		}

		/**
		 * @see javax.net.ssl.X509TrustManager#checkClientTrusted(X509Certificate[],
		 *      String authType)
		 */
		@Override
		public void checkClientTrusted(X509Certificate[] certificates, String authType) throws CertificateException {
			standardTrustManager.checkClientTrusted(certificates, authType);

		}

		/**
		 * @see javax.net.ssl.X509TrustManager#checkServerTrusted(X509Certificate[],
		 *      String authType)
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
	 * Returns the body on status 200, otherwise a JSON error string; the appId is inserted as a
	 * quoted JSON string.
	 */
	public static String executeHttpClient(HttpRequestBase uriRequest, String appId) {
		// Stays "" when the status is 200 but the entity or its stream is null.
		String resContent = "";
		try {

			HttpResponse response = executeHttpRequest(uriRequest, null, null);

			InputStream in = null;
			// Only exactly 200 counts as success, so 201 or 204 take the error branch.
			if (response != null && response.getStatusLine().getStatusCode() == 200) {
				if (response.getEntity() != null && response.getEntity().getContent() != null) {
					try {
						in = response.getEntity().getContent();
						// IOUtils.toString(InputStream) without a charset decodes with the
						// platform default charset.
						resContent = IOUtils.toString(in);
					} finally {
						Closer.closeQuietly(in);
					}
				}
			} else {
				// For example, appId "a1" with status 503 gives {"appId":"a1", "ErrorMsg": "Server
				// returned httpstatus code as 503, Please check your app environment"}.
				// valueToString quotes and escapes the id.
				resContent = "{\"appId\":" + JSONObject.valueToString(appId) + ", \"ErrorMsg\": \"Server returned httpstatus code as "
						+ response.getStatusLine().getStatusCode() + ", Please check your app environment\"}";
				// Consuming the entity releases the pooled connection back to the manager.
				EntityUtils.consumeQuietly(response.getEntity());
			}
		} catch (SocketTimeoutException se) {
			// A blank appId drops the appId field and uses a generic message instead.
			if (StringUtils.isNotBlank(appId)) {
				resContent = "{\"appId\":" + JSONObject.valueToString(appId)
						+ ", \"ErrorMsg\": \"Read connection timeout, please check app environment\"}";
			} else {
				resContent = "{\"ErrorMsg\": \"Exception occurred, please check environment\"}";

			}
			LOGGER.error("SocketTimeoutException while executing individual appid health check ", se);

		} catch (Exception ex) {
			if (StringUtils.isNotBlank(appId)) {
				resContent = "{\"appId\":" + JSONObject.valueToString(appId)
						+ ", \"ErrorMsg\": \"Error in app health check, please check app environment\"}";
			} else {
				resContent = "{\"ErrorMsg\": \"Exception occurred, please check environment\"}";
			}
			LOGGER.error("Exception while executing individual appid health check ", ex);
		}

		// Strips leading and trailing whitespace from a successful body.
		return resContent != null ? resContent.trim() : null;
	}

	private HttpMethodUtils() {

	}

	private static CloseableHttpClient getHttpClient() {
		if (httpClient == null) {
			initialize();
		}
		return httpClient;
	}
}
