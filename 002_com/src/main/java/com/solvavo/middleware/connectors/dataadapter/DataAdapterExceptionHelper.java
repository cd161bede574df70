/*
 * Converts generic, mapper, middleware and data-adapter exceptions into DataAdapterException or
 * IntegrationAdapterException. Each conversion carries over the message and cause, plus the HTTP
 * status and error or opstatus code where the source exposes them. Generic, mapper and
 * data-adapter sources are first logged through MaskUtils.maskTrace, while middleware sources are
 * wrapped without logging. Message-only variants log the opstatus code and message at error level
 * and have no cause.
 */
package com.solvavo.middleware.connectors.dataadapter;

import com.wellato.adapter.exception.DataAdapterException;
import com.wellato.integration.exceptions.IntegrationAdapterException;
import com.wellato.mapper.exception.MapperException;
import com.solvavo.middleware.exceptions.MiddlewareException;
import com.solvavo.middleware.utilities.MaskUtils;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class DataAdapterExceptionHelper {

    private static final Logger LOGGER = LogManager.getLogger(DataAdapterExceptionHelper.class);

    public static DataAdapterException getDataAdapterException(Exception ex) {
        MaskUtils.maskTrace("Generic Exception occurred while executing the data adapter async connector", ex, LOGGER);
        return new DataAdapterException(ex.getMessage(), ex);
    }

    public static DataAdapterException getDataAdapterException(MapperException ex) {
        MaskUtils.maskTrace("Mapper Exception occurred while executing the data adapter async connector", ex, LOGGER);
        // MapperException supplies an error code but no HTTP status, so -1 stands in for the
        // status, the same default the two-argument message overload passes.
        return new DataAdapterException(ex.getMessage(), ex, -1, ex.getErrorCode());
    }

    public static DataAdapterException getDataAdapterException(MiddlewareException ex) {
        return new DataAdapterException(ex.getMessage(), ex, ex.getHttpStatusCode(), ex.getOpstatusCode());
    }

    public static DataAdapterException getDataAdapterException(String message, int opstatusCode) {
        return getDataAdapterException(message, opstatusCode, -1);
    }

    /**
     * There is no underlying exception, so the cause is null and only the codes and message
     * describe the failure.
     */
    public static DataAdapterException getDataAdapterException(String message, int opstatusCode, int httpStatusCode) {
        LOGGER.error("Error: {}: {}", opstatusCode, message);
        return new DataAdapterException(message, null, httpStatusCode, opstatusCode);
    }

    public static IntegrationAdapterException getIntegrationAdapterException(Exception ex) {
        MaskUtils.maskTrace("Generic Exception occurred while executing the integration adapter", ex, LOGGER);
        return new IntegrationAdapterException(ex.getMessage(), ex);
    }

    public static IntegrationAdapterException getIntegrationAdapterException(DataAdapterException ex) {
        MaskUtils.maskTrace("Data Adapter Exception occurred while executing the integration adapter", ex, LOGGER);
        // Both the HTTP status and the error code of the data adapter exception are passed through
        // unchanged.
        return new IntegrationAdapterException(ex.getMessage(), ex, ex.getHttpStatusCode(), ex.getErrorCode());
    }

    public static IntegrationAdapterException getIntegrationAdapterException(MiddlewareException ex) {
        return new IntegrationAdapterException(ex.getMessage(), ex, ex.getHttpStatusCode(), ex.getOpstatusCode());
    }

    /**
     * A private constructor makes the class usable only through its static methods.
     */
    private DataAdapterExceptionHelper() {}
}
