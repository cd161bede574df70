package com.solvavo.middleware.connectors.sap;

import com.wellato.adapter.sapjco.core.SapJcoDestinationProviderManagerFactory;
import com.solvavo.middleware.common.Base64Coder;
import com.solvavo.middleware.exceptions.ConnectorException;
import com.solvavo.middleware.exceptions.Opstatus;
import com.solvavo.middleware.utilities.EncodeUtils;
import com.sap.conn.jco.JCoDestination;
import com.sap.conn.jco.JCoDestinationManager;
import com.sap.conn.jco.JCoException;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Properties;
import java.util.StringTokenizer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class defines Vti identity service which is used to fetch SAP SSO Token for different audiences.
 **/
public final class VtiIdentityServiceForSapSsoToken {
	private static final Logger LOGGER = LogManager.getLogger(VtiIdentityServiceForSapSsoToken.class);
	private static final String IE6_USER_AGENT_STRING = "Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1; SV1)";

    /**
     * Connect to the SSO servlet and fetch the MYSAPSSO cookie.
     *
     * @param portalHost String containing the IP address of the portal
     * @param portalPort String containing the port number of the portal
     * @param userId SAP User ID
     * @param password Password for the user id
     * @return String containing decoded SSO token
     * @throws ConnectorException
     */
	public static String getSsoTokenFromPortal(String portalHost, String portalPort, String userId, String password)
	        throws ConnectorException {
		HttpURLConnection conn = getUrlString(portalHost, portalPort, userId, password);
		if (conn == null) {
			throw new ConnectorException("sapConnector", new IOException("No connection to the portal"),
			        Opstatus.CONNECTOR_SAP_CONNECTION_ERROR, new Object[] { portalHost });
		}
		int index = 0;
		String sso2Token = null;
		// Header indexes from 1 are scanned until getHeaderFieldKey returns null; a null
		// connection from getUrlString is reported as a connector error above.
		while (true) {
			index++;
			String headerKey = conn.getHeaderFieldKey(index);
			if (headerKey == null)
				break;

			if (headerKey.equalsIgnoreCase("Set-Cookie")) {
				String cookie = conn.getHeaderField(index);
				StringTokenizer strTok = new StringTokenizer(cookie, ";");
				while (strTok.hasMoreTokens()) {
					String token = strTok.nextToken();
					int equalsPos = token.indexOf('=');
					if (equalsPos < 0)
						continue;
					String cookieName = token.substring(0, equalsPos).trim();
					// Only the MYSAPSSO2 cookie is used; the first one found is returned.
					if (!cookieName.equals("MYSAPSSO2"))
						continue;

					final String cookieValue;

					// A value that ends right after the equals sign yields an empty token.
					if (equalsPos >= (token.length() - 1)) {
						cookieValue = "";
					} else {
						cookieValue = token.substring(equalsPos + 1).trim();
					}

					sso2Token = EncodeUtils.decode(cookieValue);
					return sso2Token;
				}
			}
		}
		// Null when no Set-Cookie header contains MYSAPSSO2.
		return sso2Token;
	}

    /**
     * Creates and returns the HttpURLConnection instance
     * @param portalHost String containing the IP address of the portal
     * @param portalPort String containing the port number of the portal
     * @param userId SAP User ID
     * @param password Password for the user id
     * @return Instance of HttpURLConnection
     * @throws ConnectorException
     */
	public static HttpURLConnection getUrlString(String portalHost, String portalPort, String userId, String password)
            throws ConnectorException {
		String ssoUrl = getSsoUrl(portalHost, portalPort);
		String urlString = ssoUrl;
		try {
			URL portalUrl = new URL(ssoUrl);
			// Redirects are followed by hand, so each hop can decide whether to send credentials;
			// there is no limit on the number of hops.
			while (true) {
				URL url = new URL(urlString);
				HttpURLConnection conn = (HttpURLConnection) url.openConnection();
				conn.setRequestProperty("User-Agent", IE6_USER_AGENT_STRING);
				if (isPortalLocation(portalUrl, url)) {
					conn.setRequestProperty("Authorization", "Basic " + getBasicString(userId, password));
				}
				// Automatic following is off so 301 and 302 reach the switch below.
				conn.setInstanceFollowRedirects(false);
				int responseCode = conn.getResponseCode();
				switch (responseCode) {
				default:
					// Unhandled
					LOGGER.error("!VTI_MSGFMT_PORTAL_HTTP_ERROR_RESPONSE {}", String.valueOf(responseCode));
					return null;
				case 200:
					return conn;
				case 401:
					// Unauthorized
					return null;

				case 301: // Moved Permanently
				case 302: // Moved Temporarily
					// A redirect without a target cannot be followed
					String redirectLocation = conn.getHeaderField("Location");
					if (redirectLocation == null || redirectLocation.length() == 0) {
						LOGGER.error("!VTI_MSGFMT_PORTAL_REDIRECT_TO_NOWHERE");
						return null;
					}
					// Spaces in the Location header are replaced with plus signs before the URL is
					// built.
					urlString = new URL(url, redirectLocation.replace(' ', '+')).toString();
					break;
				}
			}
		} catch (IOException ioe) {
			throw new ConnectorException("sapConnector", ioe, Opstatus.CONNECTOR_SAP_CONNECTION_NETWORK_ERROR,
			        new Object[] { portalHost });
		} catch (Exception ex) {
			throw new ConnectorException("sapConnector", ex, Opstatus.CONNECTOR_SAP_CONNECTION_ERROR,
			        new Object[] { portalHost });
		}
	}

	/**
	 * Credentials are only sent to the portal host itself, over the same scheme and port or over https.
	 */
	private static boolean isPortalLocation(URL portalUrl, URL target) {
		if (!portalUrl.getHost().equalsIgnoreCase(target.getHost())) {
			return false;
		}
		// Any https target on the portal host counts, whatever its port.
		if ("https".equalsIgnoreCase(target.getProtocol())) {
			return true;
		}
		int portalPort = portalUrl.getPort() == -1 ? portalUrl.getDefaultPort() : portalUrl.getPort();
		int targetPort = target.getPort() == -1 ? target.getDefaultPort() : target.getPort();
		return portalUrl.getProtocol().equalsIgnoreCase(target.getProtocol()) && portalPort == targetPort;
	}

	/**
	 *
	 * @param userId SAP User ID
	 * @param password Password for the user id
	 * @return String containing the basic string by encoding input parameters
	 */
	static String getBasicString(String userId, String password) {
		String uUid = userId;
		String pPwd = password;
		String basicString = uUid + ":" + pPwd;
		return Base64Coder.encodeString(basicString);
	}

	/**
	 *
	 * @param portalHost String containing the IP address of the portal
	 * @param portalPort String containing the port number of the portal
	 * @return the SSO login URL of the portal
	 */
	static String getSsoUrl(String portalHost, String portalPort) {
		// The portal host and port are inserted without encoding and always over http.
		StringBuilder url = new StringBuilder(1024);
		url.append("http://");
		url.append(portalHost);
		url.append(':');
		url.append(portalPort);
		url.append("/nwa");

		// New EP-User servlet specific query parameters
		url.append("?login_submit=on");
		url.append("&login_do_redirect=1");
		url.append("&no_cert_storing=on");
		url.append("&j_authscheme=default");
		url.append("&uidPasswordLogon=Log+on");
		return url.toString();
	}

    /**
     * Creates properties Object and populate it with parameters.
     * @param userId SAP User ID
     * @param ssoToken SSO Token of the user
     * @param password Password for the user id
     * @param host server host
     * @param sysNr SAP system numer
     * @param client SAP system client
     * @param language Language key
     * @return properties object populated with parameter values
     */
	public static Properties createProperties(String userId, String ssoToken, String password, String host,
            String sysNr, String client, String language) {
		// A missing token is stored as an empty string, because Properties rejects null values.
		if (ssoToken == null) {
			ssoToken = "";
		}
		Properties props = new Properties();
		props.put("jco.client.ashost", host);
		props.put("jco.client.sysnr", sysNr);
		props.put("jco.client.client", client);
		props.put("jco.client.mysapsso2", ssoToken);
		props.put("jco.destination.user_id", userId);
		props.put("jco.client.lang", language);
		return props;
	}

    /**
     * Creates JcoDestination and register it to the JcoDestinationManager so that can be used for JCO calls.
     * @param ssoToken SSO Token of the user
     * @param host server host
     * @param sysNr SAP system numer
     * @param client SAP system client
     * @param userId SAP User ID
     * @param language Language key
     * @return instance of JCoDestination
     * @throws IOException
     * @throws JCoException
     */
	public static JCoDestination createJcoDestination(String ssoToken, String host, String sysNr, String client,
            String userId, String language) throws IOException, JCoException {
		JCoDestination destination = null;
		try {
			// The password is not used by createProperties, so no password is set on the
			// destination.
			Properties connectProperties = createProperties(userId, ssoToken, null, host, sysNr, client, language);
			// Register the SapJco destination provider first to create the
			// destination.
			SapJcoDestinationProviderManagerFactory.getDestinationManager().registerDestinationProvider();
			// The destination is added under its content key, then looked up by that same key.
			Provider.changeProperties(connectProperties);
			String key = Provider.prepareDestKey(connectProperties);
			destination = JCoDestinationManager.getDestination(key);
		} catch (JCoException e) {
			LOGGER.error("Exception while calling createJcoDestination() with the given parameters ", e);
			throw e;
		}
		return destination;
	}

	private VtiIdentityServiceForSapSsoToken() {
	}
}
