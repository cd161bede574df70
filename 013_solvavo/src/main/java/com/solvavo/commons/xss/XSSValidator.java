/*
 * Rejects an HTTP request when its URI, server name, any parameter name or value, or any header
 * name or value looks like markup. doXSSCheck walks the request and passes each name and value
 * pair to validateKeyAndValue. For listed parameter names, that method first rejects any value
 * containing '<' or '>'; it then scans both strings with the injected AntiSamy scanner in
 * validateValue. Every rejection is an XssException, and AntiSamy policy or scan failures raised
 * during doXSSCheck are wrapped into one too. The only state is the scanner and the fixed name
 * list.
 */
package com.solvavo.commons.xss;

import com.solvavo.middleware.exceptions.XssException;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.collections.CollectionUtils;
import org.apache.log4j.Logger;
import org.owasp.validator.html.AntiSamy;
import org.owasp.validator.html.CleanResults;
import org.owasp.validator.html.PolicyException;
import org.owasp.validator.html.ScanException;

/**
 * Validation for XSS
 *
 */
public class XSSValidator {
	private static final Logger LOGGER = Logger.getLogger(XSSValidator.class);
	/**
	 * Names here are matched case-insensitively in validateKeyAndValue, and a value under one of
	 * them may not contain '<' or '>' at all. For example, cat=<b> is rejected before AntiSamy
	 * runs, while the same value under any other name goes straight to the scan.
	 */
	private static final List<String> PARAMS_TO_BE_IGNORED = new ArrayList<>();
	static {
		PARAMS_TO_BE_IGNORED.add("cacheid");
		PARAMS_TO_BE_IGNORED.add("formid");
		PARAMS_TO_BE_IGNORED.add("cat");
		PARAMS_TO_BE_IGNORED.add("pfi");
		PARAMS_TO_BE_IGNORED.add("serviceID");
		PARAMS_TO_BE_IGNORED.add("appID");
		PARAMS_TO_BE_IGNORED.add("channel");
	}

	private AntiSamy antiSamy;

	/**
	 * Constructs the validator with the given AntiSamy scanner
	 *
	 * @param antiSamy
	 */
	public XSSValidator(AntiSamy antiSamy) {
		this.antiSamy = antiSamy;
	}

	public void doXSSCheck(HttpServletRequest httpServeltRequest, ServletResponse response)
			throws XssException {

		// The URI and server name are checked first, then every parameter value, then every
		// header, and the first failure ends the walk with an exception.
		try {
			// Validate the raw URI and the server name for <>
			validateUriAndServerName(httpServeltRequest.getRequestURI(), httpServeltRequest.getServerName());

			// Validate parameters
			Enumeration<?> en = httpServeltRequest.getParameterNames();
			while (en.hasMoreElements()) {
				String key = (String) en.nextElement();
				// Every value of a repeated parameter is validated.
				String[] values = httpServeltRequest.getParameterValues(key);
				if (values != null) {
					for (String value : values) {
						validateKeyAndValue(key, value);
					}
				}
			}

			// Validate headers
			en = httpServeltRequest.getHeaderNames();
			while (en.hasMoreElements()) {
				String key = (String) en.nextElement();
				// Only the first value of a header sent more than once is checked, since getHeader
				// returns that one.
				String value = httpServeltRequest.getHeader(key);
				validateKeyAndValue(key, value);
			}
		} catch (PolicyException ex) {

			// AntiSamy's checked exceptions are logged and rethrown as XssException so callers
			// handle a single exception type.
			LOGGER.error(ex.getMessage(), ex);
			throw new XssException("XSS error occurred.", ex);
		} catch (ScanException sx) {
			LOGGER.error(sx.getMessage(), sx);
			throw new XssException("XSS error occurred.", sx);
		}
	}


	/**
	 * A null value skips every check, including the scan of the key. Otherwise the key is scanned
	 * as well as the value, so markup in a parameter or header name is rejected too.
	 */
	public void validateKeyAndValue(String key, String value) throws XssException, ScanException, PolicyException {
		if (value != null) {
			if(PARAMS_TO_BE_IGNORED.stream().parallel().anyMatch(key::equalsIgnoreCase) && (value.indexOf("<") != -1 || value.indexOf(">") != -1)) {
				LOGGER.error("invalid characters like '<' or '>' in the value of " + key + " input param - filtered out for security reasons");
				throw new XssException("XSS Error occurred while scanning request. Invalid input !!");
			}
			validateValue(key);
			validateValue(value);
		}
	}

	public void validateValue(String value) throws XssException, ScanException, PolicyException {
		// The value is rejected only when AntiSamy reports error messages, and a null result
		// passes. The cleaned output is never used or returned, so a value that AntiSamy would
		// alter without reporting an error is accepted unchanged.
		CleanResults cleanResults = antiSamy.scan(value);
		// If antisamy reports any error messages, log them and reject the value
		if (cleanResults != null) {
			logIfDebugIsEnabled("Invalid input params - filtered out for security reasons");
			List<?> errors = cleanResults.getErrorMessages();
			if (CollectionUtils.isNotEmpty(errors)) {
				for (int i = 0; i < errors.size(); i++) {
					logIfDebugIsEnabled("XSS error message - "+ i +":"+errors.get(i));
				}
				LOGGER.error("XSS Error occurred while serving request. Invalid input !! "+value);
				throw new XssException("XSS Error occurred while serving request. Invalid input !!");
			} else {
				logIfDebugIsEnabled("There are no erros from anti samy");
			}
		}
	}
	
	public void validateUriAndServerName(String requestUri, String serverName) throws XssException {
		// URI should not contain <>
		if (requestUri.indexOf("<") != -1 || requestUri.indexOf(">") != -1) {
			LOGGER.error("invalid characters like '<' or '>' filtered out for security reasons for URI ");
			throw new XssException("XSS Error occurred while scanning request. Invalid input !!");
		}
		// ServerName should not contain <>
		if (serverName != null && (serverName.indexOf("<") != -1 || serverName.indexOf(">") != -1)) {
			LOGGER.error("invalid characters like '<' or '>' in the value of serverName - filtered out for security reasons");
			throw new XssException("XSS Error occurred while scanning request. Invalid input !!");
		}
	}

	private void logIfDebugIsEnabled(String messageToLog) {
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(messageToLog);
		}
	}
}
