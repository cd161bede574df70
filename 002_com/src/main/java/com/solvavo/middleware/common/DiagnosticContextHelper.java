package com.solvavo.middleware.common;

import com.wellato.mobilefabric.logger.DiagnosticContext;
import com.solvavo.middleware.utilities.ConfigUtility;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Function;
import java.util.function.Supplier;

import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Static helper for filling the diagnostic context from configured key lists.
 */
@SuppressWarnings("squid:S1149")
public final class DiagnosticContextHelper {

    private DiagnosticContextHelper() {}

    private static final Logger LOGGER = LogManager.getLogger(DiagnosticContextHelper.class);

    private static final String DO_NOT_LOG = "do.not.log";
    private static final String LOG_SPECIFIC_PARAMETER_REQUEST = "log.specific.request.header.parameter";
    private static final String LOG_SPECIFIC_PARAMETER_RESPONSE = "log.specific.response.header";
    private static final String LOG_SPECIFIC_PARAMETER_SESSION = "log.specific.session.attribute";

    private static final Set<String> DO_NOT_LOG_LIST = new HashSet<>();
    private static final Set<String> LOG_SPECIFIC_PARAM_REQUEST = new HashSet<>();
    private static final Set<String> LOG_SPECIFIC_PARAM_RESPONSE = new HashSet<>();
    private static final Set<String> LOG_SPECIFIC_PARAM_SESSION = new HashSet<>();

    //Initialize the different lists
    static {
        DO_NOT_LOG_LIST.addAll(splitAndRemoveBlank(DO_NOT_LOG));
        LOG_SPECIFIC_PARAM_SESSION.addAll(splitAndRemoveBlank(LOG_SPECIFIC_PARAMETER_SESSION));
        LOG_SPECIFIC_PARAM_REQUEST.addAll(splitAndRemoveBlank(LOG_SPECIFIC_PARAMETER_REQUEST));
        LOG_SPECIFIC_PARAM_RESPONSE.addAll(splitAndRemoveBlank(LOG_SPECIFIC_PARAMETER_RESPONSE));
    }

    /**
     * Adds a custom field to the diagnostic context unless the key is
     * configured as not to be logged.
     *
     * @param key the field name
     * @param valueGetter supplies the value; blank values are skipped
     */
    public static void logCustomDiagnosticContext(final String key, final Supplier<String> valueGetter) {
        //Check if logging this key is not mentioned as restricted
        if (!DO_NOT_LOG_LIST.contains(key)) {
            // The supplier is called only for keys not excluded, so excluded values are never
            // computed.
            final String value = valueGetter.get();
            if (StringUtils.isNotBlank(value)) {
                DiagnosticContext.addCustomFields(key,value);
            }
        }
    }

    public static void logRequestParams(final Function<String,Object> keyToValue) {
        logValueIfNotNull(LOG_SPECIFIC_PARAM_REQUEST, keyToValue);
    }

    public static void logResponseParams(final Function<String,Object> keyToValue) {
        logValueIfNotNull(LOG_SPECIFIC_PARAM_RESPONSE, keyToValue);
    }

    public static void logSessionParams(final Function<String,Object> keyToValue) {
        logValueIfNotNull(LOG_SPECIFIC_PARAM_SESSION, keyToValue);
    }

    /**
     * Iterates only the configured keys; values that map to null are skipped, and other values go
     * through toString.
     */
    static void logValueIfNotNull(final Set<String> specifiedList, final Function<String,Object> keyToValue) {
        for (final String key : specifiedList) {
            final Object value = keyToValue.apply(key);
            if (null != value) {
                DiagnosticContext.addCustomFields(key, value.toString());
            }
        }
    }

    static Set<String> splitAndRemoveBlank(final String propertyName) {
        final String propertyValue = ConfigUtility.getProperty(propertyName, "");
        // Case-insensitive set, so "User-Agent" and "user-agent" match the same key.
        final Set<String> splittedValues = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);

        if(StringUtils.isNotBlank(propertyValue)) {
            LOGGER.debug("Successfully found property {} with value {}", propertyName, propertyValue);
            // StringUtils.split drops empty tokens, so "a,,b" gives two keys; tokens are not
            // trimmed, so "a, b" stores " b" with its space.
            Arrays.stream(StringUtils.split(propertyValue, ',')).forEach(splittedValues::add);
        }

        return Collections.unmodifiableSet(splittedValues);
    }
}
