/*
 * Screens HTTP requests and single strings for cross-site scripting payloads and throws
 * XssException when any input is rejected. A static factory builds the AntiSamy scanner from a
 * policy file, or returns null when filtering is off, and passing that null to the constructor
 * makes the request check a no-op. The request check first rejects angle brackets in the URI and
 * server name, then scans every parameter and header name and each of its values with AntiSamy. A
 * fixed, case-insensitive set of parameter names also gets an angle-bracket check, and AntiSamy
 * scan and policy errors are wrapped in XssException.
 */
package com.solvavo.commons.xss;

import com.solvavo.middleware.exceptions.XssException;

import java.io.File;
import java.util.Enumeration;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.owasp.validator.html.AntiSamy;
import org.owasp.validator.html.CleanResults;
import org.owasp.validator.html.Policy;
import org.owasp.validator.html.PolicyException;
import org.owasp.validator.html.ScanException;

public class XSSValidator {

	/**
	 * Kony Server Logger
	 */
	private static final Logger LOGGER = LogManager.getLogger(XSSValidator.class);

	// List of Params for Extra Validation
	private static final Set<String> PARAMS_FOR_EXTRA_CHECK = initParamsForExtraCheck();

	/**
	 * Null means filtering is disabled; it is the only instance state and is set once in the
	 * constructor.
	 */
	private final AntiSamy antiSamy;

	public XSSValidator(final AntiSamy antiSamy) {
		this.antiSamy = antiSamy;
	}

	/**
	 * The path is plain concatenation, so bootConfigDir must end with a separator: "conf/" +
	 * "rules.xml" gives "conf/rules.xml", but "conf" gives "confrules.xml".
	 */
	public static AntiSamy loadAntiSamyFile(boolean xssfilterConfig, String bootConfigDir,
            String xssRulesFileName) throws XssException {
		if (!xssfilterConfig) {
        	return null;
		}
        // Locating the XSS Rules Policy file
        if (StringUtils.isBlank(xssRulesFileName)) {
            LOGGER.error("XSS Rules file name is missing in XSS Filter");
            throw new XssException("XSS Rules File Configuration is missing in XSS Filter");
        }
        String xssRulesFileWithLocation = bootConfigDir + xssRulesFileName;
        try {
			// A missing or unreadable file is only logged here; any exception from loading the
			// policy or building the scanner is caught below and rethrown as XssException.
			validateXssRulesConfigFile(xssRulesFileWithLocation);
			Policy policy = Policy.getInstance(xssRulesFileWithLocation);
			return new AntiSamy(policy);
		}
        catch (Exception ex) {
        	LOGGER.error(ex.getMessage(), ex);
            throw new XssException("XSS error occurred.", ex);
        }
	}
	
    /**
     * Static so it needs no scanner; a null URI or server name contains no bracket and passes.
     */
    public static void validateUriAndServerName(String uri, String serverName) throws XssException {
        // Check for payload in URL
        if (containsAngleBracket(uri)) {
            LOGGER.error("invalid characters like '<' or '>' filtered out for security reasons for URI ");
            throw new XssException("XSS Error occurred while scanning request. Invalid input !!");
        }

        // Check for payload in servername
        if (containsAngleBracket(serverName)) {
            LOGGER.error("invalid characters like '<' or '>' in the value of serverName - filtered out for security reasons");
            throw new XssException("XSS Error occurred while scanning request. Invalid input !!");
        }
    }
	
	public void doXSSCheck(final HttpServletRequest req) throws XssException {

		//If Anti Samy instance is null, no need to check.
		if (isDisabled()) {
			return;
		}

		Enumeration<?> en = null;
        try {
    		// Scan the URI and Servername
			validateUriAndServerName(req.getRequestURI(), req.getServerName());

        	// Scan all Params
			en = req.getParameterNames();
			while (en.hasMoreElements()) {
				String key = (String) en.nextElement();
				// getParameter yields the first value, so the loop below starts at index 1 to
				// avoid scanning it twice.
				String value = req.getParameter(key);
				validateKeyAndValue(key, value);
				// The later values of a repeated parameter are checked as well.
				String[] values = req.getParameterValues(key);
				for (int i = 1; values != null && i < values.length; i++) {
					validateKeyAndValue(key, values[i]);
				}
			}
        	
    		// Scan all Headers
			en = req.getHeaderNames();
			while (en.hasMoreElements()) {
				String key = (String) en.nextElement();
				String value = req.getHeader(key);
				validateKeyAndValue(key, value);
				// The later values of a repeated header are checked as well.
				Enumeration<?> values = req.getHeaders(key);
				// The first header value was already scanned through getHeader, so it is skipped
				// before the remaining values are scanned.
				if (values != null && values.hasMoreElements()) {
					values.nextElement();
				}
				while (values != null && values.hasMoreElements()) {
					validateKeyAndValue(key, (String) values.nextElement());
				}
			}
		}
		catch (PolicyException | ScanException ex) {
			LOGGER.error(ex.getMessage(), ex);
			throw new XssException("XSS error occurred.", ex);
		}
	}

	public void doXSSCheck(String value) throws XssException {
		try {
			validateValue(value);
		} catch (PolicyException | ScanException ex) {
			LOGGER.error(ex.getMessage(), ex);
			throw new XssException("XSS error occurred.", ex);
		}
	}

	private void validateKeyAndValue(String key, String value) throws XssException, ScanException, PolicyException {

		// If the value is null, no need to validate both key and value
		if (value == null) {
			return;
		}

		// The cheap bracket check runs before the AntiSamy scans, and the key itself is scanned as
		// well as its value.
		if (PARAMS_FOR_EXTRA_CHECK.contains(key) && containsAngleBracket(value)) {
			LOGGER.error("invalid characters like '<' or '>' in the value of {} input param - filtered out for security reasons", key);
			throw new XssException("XSS Error occurred while scanning request. Invalid input !!");
		}
		validateValue(key);
		validateValue(value);
	}

	private void validateValue(String value) throws XssException, ScanException, PolicyException {
		// Input is rejected only when the scan returns results with at least one error message;
		// null results or an empty error list pass.
		CleanResults cr = antiSamy.scan(value);
		if (cr != null) {
			LOGGER.debug("Invalid input params - filtered out for security reasons");
			List<?> errors = cr.getErrorMessages();
			if (CollectionUtils.isNotEmpty(errors)) {
				for (int i = 0; i < errors.size(); i++)
					LOGGER.debug("XSS error message - {}:{}", i, errors.get(i));
				LOGGER.error("XSS Error occurred while serving request. Invalid input !! {}", value);
				throw new XssException("XSS Error occurred while serving request. Invalid input !!");
			} else {
				LOGGER.debug("There are no erros from anti samy");
			}
		}
	}

	private boolean isDisabled() {
		return (antiSamy == null);
	}

	/**
	 * This check never throws, so it serves only as an early, clearer log entry.
	 */
	private static void validateXssRulesConfigFile(String xssRulesFileWithLocation) {
		File cprops = new File(xssRulesFileWithLocation);
		if (!cprops.exists() || !cprops.canRead()) {
			LOGGER.error("FATAL ERROR: Unable to locate the XSS Rules Policy file. {}. XSS filter will not work.",
					cprops.getAbsolutePath());
		}
	}

	/**
	 * StringUtils.containsAny returns false for null or empty input, so such values pass.
	 */
	private static boolean containsAngleBracket(String strToCheck) {		
		char[] angleBrackets = new char[] { '<', '>' };
		// Basic anti payload check for single characters
		return StringUtils.containsAny(strToCheck, angleBrackets);
	}

	private static Set<String> initParamsForExtraCheck() {
		// The case-insensitive comparator makes lookups ignore case, so "APPID" and "FormId" match
		// the entries added below.
		Set<String> extraCheckParams = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
		extraCheckParams.add("cacheid");
		extraCheckParams.add("formid");
		extraCheckParams.add("cat");
		extraCheckParams.add("pfi");
		extraCheckParams.add("serviceID");
		extraCheckParams.add("appID");
		extraCheckParams.add("channel");
		return extraCheckParams;
	}
}
