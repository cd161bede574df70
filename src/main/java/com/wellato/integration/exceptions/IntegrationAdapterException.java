package com.wellato.integration.exceptions;

import org.apache.commons.lang3.math.NumberUtils;

import com.wellato.adapter.exception.DataAdapterException;

/**
 * Failure of the integration (service-backed) adapter: reading the app archive, building its
 * metadata or running one of its integration services.
 */
public class IntegrationAdapterException extends DataAdapterException {

    private static final long serialVersionUID = 1L;

    public IntegrationAdapterException(String message, Throwable cause) {
        super(message, cause);
    }

    public IntegrationAdapterException(String message, Throwable cause, int httpStatusCode, int errorCode) {
        super(message, cause, httpStatusCode, errorCode);
    }

    /**
     * For failures that come with the opstatus of the failed service as text; a code that is not a
     * number is kept as 0.
     */
    public IntegrationAdapterException(String errorCode, String message, int httpStatusCode) {
        super(message, null, httpStatusCode, NumberUtils.toInt(errorCode, 0));
    }
}
