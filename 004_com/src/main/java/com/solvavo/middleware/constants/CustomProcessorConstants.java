/*
 * String key constants whose values equal their field names, kept in a final class that cannot be
 * instantiated.
 */
package com.solvavo.middleware.constants;

public final class CustomProcessorConstants {

    public static final String REQUEST_PAYLOAD = "REQUEST_PAYLOAD";
    public static final String REQUEST_MANAGER = "REQUEST_MANAGER";
    public static final String RESPONSE_MANAGER = "RESPONSE_MANAGER";
    public static final String REQUEST_RESPONSE_MANAGERS = "REQUEST_RESPONSE_MANAGERS";

    /**
     * Private so the class serves only as a holder of constants.
     */
    private CustomProcessorConstants() {

    }
}
