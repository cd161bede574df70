/*
 * Rejects an HTTP request whose URI, server name, parameter or header looks like injected markup,
 * by throwing XssException. doXSSCheck drives the check. It tests the URI and server name for
 * angle brackets first, then sends every parameter value and every header value through
 * validateKeyAndValue. For a fixed set of identifier keys, that method applies a strict bracket
 * test. It then runs both the name and the value through the AntiSamy instance held by the object.
 * PolicyException and ScanException from the scan are logged and wrapped in XssException by
 * doXSSCheck.
 */
package com.solvavo.middleware.common;

import com.solvavo.middleware.exceptions.XssException;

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

public class XSSValidator {

    private static final Logger LOGGER = Logger.getLogger(XSSValidator.class);

    /**
     * Keys matching these seven names, compared case-insensitively, may not carry '<' or '>' at
     * all, even where AntiSamy would accept the text.
     */
    private final String PARAM_CACHE_ID = "cacheid";
    private final String PARAM_FORM_ID = "formid";
    private final String PARAM_CAT = "cat";
    private final String PARAM_PFI = "pfi";

    private final String SERVICE_ID = "serviceID";
    private final String APP_ID = "appID";
    private final String CHANNEL = "channel";

    /**
     * Set only by the package-private constructor; its policy decides what validateValue accepts.
     */
    private AntiSamy antiSamy;

    XSSValidator(AntiSamy antiSamy) {
        this.antiSamy = antiSamy;
    }

    /**
     * This method is used to do the XSS check for each request
     *
     * @param httpServeltRequest
     * @param response
     * @throws XssException
     */
    public void doXSSCheck(HttpServletRequest httpServeltRequest, ServletResponse response) throws XssException {

        try {
            String key;
            String value;
            // The URI and server name are checked before any parameter, so a bad URI fails without
            // scanning anything else.
            validateUriAndServerName(httpServeltRequest.getRequestURI(), httpServeltRequest.getServerName());
            for (Enumeration<?> en = httpServeltRequest.getParameterNames(); en.hasMoreElements(); ) {
                // Validate each request parameter
                key = (String) en.nextElement();
                // Every value of a repeated parameter is scanned.
                String[] values = httpServeltRequest.getParameterValues(key);
                // getParameterValues can return null, so the loop is skipped in that case.
                if (values != null) {
                    for (String paramValue : values) {
                        validateKeyAndValue(key, paramValue);
                    }
                }
            }

            for (Enumeration<?> en = httpServeltRequest.getHeaderNames(); en.hasMoreElements(); ) {
                // Validate each HTTP header
                key = (String) en.nextElement();
                // Every value of a repeated header is scanned as well.
                Enumeration<?> headerValues = httpServeltRequest.getHeaders(key);
                while (headerValues != null && headerValues.hasMoreElements()) {
                    value = (String) headerValues.nextElement();
                    validateKeyAndValue(key, value);
                }
            }
        } catch (PolicyException ex) {
            LOGGER.error(ex.getMessage(), ex);
            throw new XssException("XSS error occurred.", ex);

        } catch (ScanException sx) {
            LOGGER.error(sx.getMessage(), sx);
            throw new XssException("XSS error occurred.", sx);
        }

    }

    public void validateKeyAndValue(String key, String value)
            throws XssException, ScanException, PolicyException {
        if (value == null) {
            // Ignore param/header with null value
            return;
        }

        // For example, key "FormID" with value "a<b" fails the bracket test here, while key "name"
        // with the same value is judged only by AntiSamy.
        if(PARAM_CACHE_ID.equalsIgnoreCase(key) || PARAM_FORM_ID.equalsIgnoreCase(key) ||
                PARAM_CAT.equalsIgnoreCase(key) || PARAM_PFI.equalsIgnoreCase(key) ||
                SERVICE_ID.equalsIgnoreCase(key) || APP_ID.equalsIgnoreCase(key) || CHANNEL.equalsIgnoreCase(key)) {
            if (value.indexOf("<") != -1 || value.indexOf(">") != -1) {
                LOGGER.error("invalid characters like '<' or '>' in the value of " + key + " input param - filtered out for security reasons");
                throw new XssException("XSS Error occured while scanning request. Invalid input !!");
            }
        }

        // The name is scanned as well as the value, so a parameter or header whose name contains
        // markup is rejected too.
        validateValue(key);
        validateValue(value);
    }

    public void validateValue(String value) throws XssException, ScanException, PolicyException {
        // Use the policy to clean the param/header
        CleanResults cleanResults = antiSamy.scan(value);

        // Any error message reported by the scan rejects the input
        if (cleanResults != null) {
            // This debug line is written whenever scan returns results, even if no errors follow.
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Invalid input params - filtered out for security reasons");
            }
            List<?> errors = cleanResults.getErrorMessages();
            // CollectionUtils.isNotEmpty treats a null list and an empty list alike, so either
            // lets the input pass. The cleaned output of the scan is not used, so the request
            // itself is never altered.
            if (CollectionUtils.isNotEmpty(errors)) {
                for (int i = 0; i < errors.size(); i++) {
                    logIfDebugIsEnabled("XSS error message - " + i + ":" + errors.get(i));
                }
                LOGGER.error("XSS Error occured while serving request. Invalid input !! " + value);
                throw new XssException("XSS Error occured while serving request. Invalid input !!");

            } else {
                logIfDebugIsEnabled("There are no erros from anti samy");
            }
        }
    }

    public void validateUriAndServerName(String requestUri, String serverName)
            throws XssException {

        // requestUri is read without a null check, so it must be non-null. serverName may be null
        // and is then skipped.
        if (requestUri.indexOf("<") != -1 || requestUri.indexOf(">") != -1) {
            LOGGER.error("invalid characters like '<' or '>' filtered out for security reasons for URI ");
            throw new XssException("XSS Error occured while scanning request. Invalid input !!");
        }

        if(serverName != null){
            if (serverName.indexOf("<") != -1 || serverName.indexOf(">") != -1) {
                LOGGER.error("invalid characters like '<' or '>' in the value of serverName - filtered out for security reasons");
                throw new XssException("XSS Error occured while scanning request. Invalid input !!");
            }
        }
    }

    /**
     * Checks if Debug is enabled before logging the message.
     * @param messageToLog
     */
    private void logIfDebugIsEnabled(String messageToLog){
        if (LOGGER.isDebugEnabled()){
            LOGGER.debug(messageToLog);
        }
    }
}
