package com.solvavo.middleware.utilities;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Provides the conditional masking of data apis for both request and response
 * parameters.
 * 
 */
public final class MaskUtils {

    private MaskUtils() {
    }

    private final static Logger LOGGER = Logger.getLogger(MaskUtils.class);

    /**
     * If the name exists in the key list, then the parameter value
     * is masked(ie, always shown as ****). This helps to enforce the masking
     * of confidential parameters, such as passwords.
     * 
     * @param name
     *        The name of the parameter to be checked.
     * @param value
     *        The parameter value.
     * @return If the name exists in the key list, then the value returned
     *         is "****". Otherwise, the original value is returned.
     */
    public static String maskParamValue(String name, String value) {
        // Names are matched case sensitively against the configured key list.
        if (getKeyList().contains(name)) {
            // A single value is always masked as "****", whatever its length, including null.
            value = maskString(value);
        }

        return value;
    }

    /**
     * The headers as text, one "name: value" line per header, with the values of names in the
     * key list masked; null for null headers.
     */
    public static String getMaskedStringFromHeaders(Map<String, String> headers) {
        if (headers == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        headers.forEach((name, value) -> sb.append(name).append(": ").append(maskParamValue(name, value)).append('\n'));
        return sb.toString().trim();
    }

    /**
     * @return the response element mask list
     */
    public static Set<String> getResponseElementMaskList() {
        return MaskProperties.getInstance().responseElementMaskList;
    }

    /**
     * @return the key list
     */
    public static Set<String> getKeyList() {
        return MaskProperties.getInstance().keyList;
    }

    /**
     * Masks the given values.
     * 
     * @param strArr
     *        The parameter values to mask
     * @return The masked String, one "****" per value, separated by commas
     */
    public static String maskString(String... strArr) {
        StringBuilder buffer = new StringBuilder();
        String maskedStr = null;
        try {
            // For example, three values give "****,****,****" and no values give an empty string.
            // Passing a null array throws.
            for (int i = 0; i < strArr.length; i++) {
                buffer.append("****");
                if (i < strArr.length - 1) {
                    buffer.append(",");
                }
            }
            maskedStr = buffer.toString();
        } finally {
            buffer.delete(0, buffer.length());
        }

        return maskedStr;
    }

    /**
     * Logs the message as an error; the stacktrace is included only if
     * mask.trace is not set to true.
     * 
     * @param str
     *        The debuging string to print out if needed
     * @param e
     *        The exception to print out if included
     * @param log
     *        The logger to use
     * 
     */
    public static void maskTrace(String str, Throwable e, Logger log) {
        // True means the trace is hidden: only the message is logged, without the exception.
        if (!ConfigUtility.getBoolean("mask.trace", false)) {
            log.error(str, e);
        } else {
            log.error(str);
        }
    }

    /**
     * Logs the message as an error; the stacktrace is included only if
     * mask.trace is not set to true.
     * 
     * @param str
     *        The debuging string to print out if needed
     * @param e
     *        The exception to print out if included
     * 
     */
    public static void maskTrace(String str, Throwable e) {
        maskTrace(str, e, LOGGER);
    }

    /**
     * The method is to be used to print out the parameters for debugging. If
     * the passed name exists in the key list, then the parameter value
     * is masked(ie, always shown as ****).
     * 
     * @param key The key whose corresponding value has to be logged
     * @param message The message that is to be logged
     * @param value The value to be logged
     * 
     */
    public static void logDebugWithMasking(String message, String key, String value) {
        if (LOGGER.isDebugEnabled())
            LOGGER.debug(String.format("%s- key: %s, value: %s", message, key, MaskUtils
                    .maskParamValue(key, value)));
    }

    /**
     * Singleton to hold and populate the mask lists from the configuration.
     * 
     */
    private static final class MaskProperties {

        private final static Logger LOGGER = Logger.getLogger(MaskProperties.class);

        private final Set<String> keyList;

        private final Set<String> responseElementMaskList;

        private static MaskProperties maskProperties;

        private static MaskProperties getInstance() {
            // Lazy and unsynchronized, so concurrent first calls may build separate instances. The
            // lists are read once: p.exclude changes after first use are not seen.
            if (maskProperties == null) {
                maskProperties = new MaskProperties();
            }
            return maskProperties;
        }

        private MaskProperties() {
            keyList = new HashSet<String>();
            responseElementMaskList = new HashSet<String>();
            
            // Built-in keys that are always masked. p.exclude can only add to them.
            String constantKeyStr = "pwd,password,jsessionid,cookie,passwrd,pword";
            LOGGER.debug("pExclude property from constant : " + constantKeyStr);
            populateExcludeList(constantKeyStr);

            String keyStr = ConfigUtility.getProperty("p.exclude", "");
            LOGGER.debug("p.exclude property value : " + keyStr);
            populateExcludeList(keyStr);

            LOGGER.debug("Final list of keys excluded from the request: " + keyList);
            LOGGER.debug("Final list of elements excluded from the response: " + responseElementMaskList);
        }

        private void populateExcludeList(String keyStr) {
            if (keyStr != null) {
                // Entries are not trimmed, so " pwd" with a leading space is stored as a separate
                // key.
                String[] keyArray = keyStr.split(",");
                if (ArrayUtils.isNotEmpty(keyArray)) {
                    for (String key : keyArray) {
                        if (StringUtils.isNotBlank(key)) {
                            // An entry like "<token>" goes to the response element list as
                            // "token", with the brackets removed. Entries containing "/" fall
                            // through to the key list.
                            if (key.matches("<[^/]*>")) {
                                // This checks the bracketed form while the stored form has no
                                // brackets, so the check never prevents an add; the Set removes
                                // duplicates anyway.
                                if (!responseElementMaskList.contains(key)) {
                                    responseElementMaskList.add(key.substring(1, key.length() - 1));
                                }
                            } else if (!keyList.contains(key)) {
                                keyList.add(key);
                            }
                        }
                    }
                }
            }
        }
    }
}
