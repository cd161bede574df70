package com.solvavo.middleware.utilities;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import com.solvavo.middleware.exceptions.Opstatus;
import com.wellato.mobilefabric.exceptions.MobileFabricRuntimeException;

/**
 * Raises an {@link Opstatus} as the platform's unchecked runtime exception: the message is the
 * opstatus message filled with the parameters, the error code is the opstatus code.
 */
public final class FabricRuntimeExceptionUtil {

    private static final Logger LOGGER = LogManager.getLogger(FabricRuntimeExceptionUtil.class);

    private FabricRuntimeExceptionUtil() {
    }

    /**
     * Always throws.
     *
     * @param opstatus the error
     * @param cause    the underlying exception, or null
     * @param params   values for the opstatus message placeholders
     */
    public static void throwFabricRuntimeException(Opstatus opstatus, Throwable cause, Object... params) {
        String message = opstatus.getMessage(params);
        LOGGER.debug("Raising opstatus {}: {}", opstatus.getCode(), message, cause);
        throw new MobileFabricRuntimeException(message, opstatus.getCodeAsString(), cause);
    }
}
