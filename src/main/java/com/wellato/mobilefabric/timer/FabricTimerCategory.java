package com.wellato.mobilefabric.timer;

/**
 * What a {@link FabricTimer} measures: a whole service call or one of its stages.
 */
public enum FabricTimerCategory {
    /** A whole service call. */
    SERVICE,
    /** The call to the backend. */
    BACKEND_REQUEST,
    /** A preprocessor run. */
    PRE_PROCESSOR,
    /** A postprocessor run. */
    POST_PROCESSOR,
    /** Request mapping. */
    REQUEST_MAPPER,
    /** Response mapping. */
    RESPONSE_MAPPER,
    /** Parsing of the backend response. */
    PARSING,
    /** Resolution of the backend URL by a URL provider. */
    URL_PROVIDER_PROCESSING,
    /** Time spent in the middleware itself (service time less backend time). */
    INTERNAL_DURATION
}
