/*
 * Converts exceptions raised while an adapter runs into DataAdapterException or
 * IntegrationAdapterException, carrying over the HTTP status and the error or opstatus code when
 * the source type provides them. Generic and mapper exceptions, and data adapter exceptions
 * converted for integration, are first passed to MaskUtils.maskTrace with a description.
 * Middleware exceptions are converted without that step. All members are static.
 */
package com.solvavo.middleware.connectors.dataadapter;

import com.wellato.adapter.exception.DataAdapterException;
import com.wellato.integration.exceptions.IntegrationAdapterException;
import com.wellato.mapper.exception.MapperException;
import com.wellato.mobilefabric.temenos.Logger;
import com.solvavo.middleware.exceptions.MiddlewareException;
import com.solvavo.middleware.utilities.MaskUtils;

public final class DataAdapterExceptionHelper {

	private static final Logger LOGGER = Logger.getLogger(DataAdapterExceptionHelper.class);

	/**
	 * Dispatches on the runtime type because overloads are chosen at compile time: without these
	 * checks, an argument declared as Exception would always reach the generic converter and lose
	 * its codes.
	 */
	public static DataAdapterException getDataAdapterException(Exception ex) {

		// An existing DataAdapterException is returned unchanged, so it is never wrapped twice.
		if (ex instanceof DataAdapterException) {
			return (DataAdapterException) ex;
		} else if (ex instanceof MapperException) {
			return getDataAdapterExceptionCore((MapperException) ex);
		} else if (ex instanceof MiddlewareException) {
			return getDataAdapterExceptionCore((MiddlewareException) ex);
		}
		return getDataAdapterExceptionCore(ex);
	}

	public static DataAdapterException getDataAdapterException(String message, int opstatusCode) {
		// Uses -1 as the HTTP status, the same value the mapper conversion uses.
		return getDataAdapterException(message, opstatusCode, -1);
	}

	public static DataAdapterException getDataAdapterException(String message, int opstatusCode, int httpStatusCode) {

		LOGGER.E().errorLog(Logger.T, "Error: {}: {}", opstatusCode, message);
		// Built with a null cause, so only the message and the two codes describe the failure.
		return new DataAdapterException(message, null, httpStatusCode, opstatusCode);
	}

	public static IntegrationAdapterException getIntegrationAdapterException(Exception ex) {

		MaskUtils.maskTrace("Generic Exception occurred while executing the integration adapter", ex);
		return new IntegrationAdapterException(ex.getMessage(), ex);
	}

	/**
	 * Chosen only when the argument's declared type is DataAdapterException; the same object
	 * passed as Exception goes to the generic overload and loses its HTTP status and error code.
	 */
	public static IntegrationAdapterException getIntegrationAdapterException(DataAdapterException ex) {

		MaskUtils.maskTrace("Data Adapter Exception occurred while executing the integration adapter", ex);
		return new IntegrationAdapterException(ex.getMessage(), ex, ex.getHttpStatusCode(), ex.getErrorCode());
	}

	public static IntegrationAdapterException getIntegrationAdapterException(MiddlewareException ex) {

		// Both codes are copied from the middleware exception.
		return new IntegrationAdapterException(ex.getMessage(), ex, ex.getHttpStatusCode(), ex.getOpstatusCode());
	}

	private static DataAdapterException getDataAdapterExceptionCore(Exception ex) {

		MaskUtils.maskTrace("Generic Exception occurred while executing the data adapter async connector", ex);
		return new DataAdapterException(ex.getMessage(), ex);
	}

	private static DataAdapterException getDataAdapterExceptionCore(MapperException ex) {

		MaskUtils.maskTrace("Mapper Exception occurred while executing the data adapter async connector", ex);
		return new DataAdapterException(ex.getMessage(), ex, -1, ex.getErrorCode());
	}

	private static DataAdapterException getDataAdapterExceptionCore(MiddlewareException ex) {

		return new DataAdapterException(ex.getMessage(), ex, ex.getHttpStatusCode(), ex.getOpstatusCode());
	}

	private DataAdapterExceptionHelper() {
		// Prevent instantiation
	}
}
