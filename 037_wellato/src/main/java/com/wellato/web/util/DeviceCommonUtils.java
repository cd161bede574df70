/*
 * Reads device-related request headers into a DeviceIdentifierHeaderCapabilities object and
 * decides from them whether the client is mobile, and also picks which user-agent string to use
 * for a request. isMobileDevice works through its checks in a fixed order and returns on the first
 * one that decides: a user-agent regex, a three-character user-agent prefix table, WAP content
 * types in the Accept header, and finally whether any profile, pixel or Opera Mini header is
 * present. Any exception during these checks gives false.
 */
package com.wellato.web.util;

import com.wellato.web.WEBConstants;
import com.wellato.web.device.DeviceIdentifierHeaderCapabilities;

import java.util.regex.Matcher;

import javax.servlet.http.HttpServletRequest;

public final class DeviceCommonUtils {
	private static final int FIRST_THREE_CHARS = 3;
	private static final String X_WAP_PROFILE = "x-wap-profile";
	private static final String APPLICATION_VND_WAP_XHTML_XML_ACCEPT = "application/vnd.wap.xhtml+xml";
	private static final String TEXT_VND_WAP_WML_ACCEPT = "text/vnd.wap.wml";
	private static final String ACCEPT = "accept";
	private static final String PROFILE = "profile";
	private static final String UA_PIXELS = "ua-pixels";
	private static final String USER_AGENT = "user-agent";
	private static final String OPERA_MINI = "X-OperaMini-Phone";
	private static final String OPERA_MINI_UA = "X-OperaMini-Phone-UA";
	private static final String OPERA_MINI_IDENTIFIER = "opera mini";

	public static DeviceIdentifierHeaderCapabilities buildCapabilitesFromRequest(HttpServletRequest request) {
		DeviceIdentifierHeaderCapabilities capabilities = new DeviceIdentifierHeaderCapabilities();
		capabilities.setAcceptHeader(request.getHeader(ACCEPT));
		capabilities.setOperaMiniPhone(request.getHeader(OPERA_MINI));
		capabilities.setProfile(request.getHeader(PROFILE));
		capabilities.setUaPixels(request.getHeader(UA_PIXELS));
		capabilities.setUserAgent(request.getHeader(USER_AGENT));
		capabilities.setWapProfile(request.getHeader(X_WAP_PROFILE));
		return capabilities;
	}

	/**
	 * A null user agent makes the matcher call throw, and one shorter than three characters makes
	 * the substring call throw, so both return false before the Accept header is checked.
	 */
	public static boolean isMobileDevice(DeviceIdentifierHeaderCapabilities capabilities) {
		try {
			String userAgent = capabilities.getUserAgent();
			//Check for a regex matching known mobile clients
			Matcher matcher = WEBConstants.MOBILE_PATTERN.matcher(userAgent);
			if (matcher.find()) {
				return true;
			}
			// Example: "Nokia6300/2.0" becomes "nok", which must equal one of the USER_AGENTS
			// entries exactly.
			userAgent = userAgent.substring(0, FIRST_THREE_CHARS).toLowerCase();

			for (int i = 0; i < WEBConstants.USER_AGENTS.length; i++) {
				if (userAgent.equals(WEBConstants.USER_AGENTS[i])) {
					return true;
				}
			}

			String accept = capabilities.getAcceptHeader();
			if (accept != null) {
				return (accept.contains(TEXT_VND_WAP_WML_ACCEPT) || accept
						.contains(APPLICATION_VND_WAP_XHTML_XML_ACCEPT));
			} else {
				// When there is no Accept header, the client counts as mobile if at least one of
				// x-wap-profile, profile, X-OperaMini-Phone or ua-pixels is present.
				return !(capabilities.getWapProfile() == null && capabilities.getProfile() == null
						&& capabilities.getOperaMiniPhone() == null && capabilities.getUaPixels() == null);
			}

		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Returns the lowercased user agent, or an empty string when the header is absent.
	 */
	public static String getDeviceUserAgent(HttpServletRequest request) {
		String ua = request.getHeader(USER_AGENT);
		String userAgent = "";
		if (ua != null) {
			userAgent = ua.toLowerCase();
		}
		// When the user agent contains "opera mini", the X-OperaMini-Phone-UA header is returned
		// instead, unchanged in case and null if it was not sent.
		return userAgent.indexOf(OPERA_MINI_IDENTIFIER) > -1 ? request.getHeader(OPERA_MINI_UA) : userAgent;
	}

	private DeviceCommonUtils() {

	}

}
