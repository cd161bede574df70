/*
 * Holds four sets of names read from configuration: what not to log, and which session attributes,
 * request headers or parameters, and response headers to log. Each set is filled by
 * MiddlewareUtils.splitAndRemoveBlank with a configuration key and a comma separator. This happens
 * once, in the private constructor of a lazily created singleton, so property changes after the
 * first getInstance call are not picked up.
 */
package com.solvavo.middleware.common;

import com.solvavo.middleware.utilities.MiddlewareUtils;

import java.util.HashSet;
import java.util.Set;

public class NDCLogMaps {

    /**
     * The references are final, but the sets are mutable and the getters return them directly.
     */
    protected final Set<String> DO_NOT_LOG_LIST = new HashSet<String>();
    protected final Set<String> LOG_SPECIFIC_PARAM_REQUEST = new HashSet<String>();
    protected final Set<String> LOG_SPECIFIC_PARAM_RESPONSE = new HashSet<String>();
    protected final Set<String> LOG_SPECIFIC_PARAM_SESSION
            = new HashSet<String>();

    private static NDCLogMaps instance = null;

    public static NDCLogMaps getInstance() {
        // The instance is built on the first call, and later calls return the same instance.
        if (instance == null) {
            instance = new NDCLogMaps();
        }
        return instance;
    }

    private NDCLogMaps() {
        DO_NOT_LOG_LIST.addAll(MiddlewareUtils.splitAndRemoveBlank("do.not.log", ","));
        LOG_SPECIFIC_PARAM_SESSION.addAll(MiddlewareUtils.splitAndRemoveBlank("log.specific.session.attribute", ","));
        LOG_SPECIFIC_PARAM_REQUEST.addAll(
                MiddlewareUtils.splitAndRemoveBlank(
                "log.specific.request.header.parameter", ","));
        LOG_SPECIFIC_PARAM_RESPONSE.addAll(MiddlewareUtils
                .splitAndRemoveBlank("log.specific.response.header", ","));
    }

    protected Set<String> getDO_NOT_LOG_LIST() {
        return DO_NOT_LOG_LIST;
    }

    protected Set<String> getLOG_SPECIFIC_PARAM_SESSION() {
        return LOG_SPECIFIC_PARAM_SESSION;
    }

    protected Set<String> getLOG_SPECIFIC_PARAM_REQUEST() {
        return LOG_SPECIFIC_PARAM_REQUEST;
    }

    protected Set<String> getLOG_SPECIFIC_PARAM_RESPONSE() {
        return LOG_SPECIFIC_PARAM_RESPONSE;
    }
}
