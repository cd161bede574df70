/*
 * Lists the gateway's failure outcomes. Each pairs an internal numeric code with the MFCode sent
 * to clients and a default message, which Error.create uses when it is given no message.
 */
package com.wellato.api.auth.common;

/**
 * Outcomes of the gateway's checks: a numeric code, the code sent to clients (the MFCode response header) and a
 * message.
 */
public enum ResultCode {

    /**
     * Codes run in step: 1015 pairs with Auth-5, and each later constant adds one to both, up to
     * 1021 and Auth-11.
     */
    FAILURE_SESSION_INVALID(1015, "Auth-5", "Invalid session: the authorization token is missing, malformed or"
            + " expired"),
    FAILURE_TOKEN_SIGNATURE(1016, "Auth-6", "The authorization token signature could not be verified"),
    FAILURE_PERMISSION_DENIED(1017, "Auth-7", "The user has no security attributes for this identity provider"),
    FAILURE_INTEGRITY_CHECK(1018, "Auth-8", "Request integrity check failed"),
    FAILURE_GENERATE_INTEGRITY_HEADER(1019, "Auth-9", "Unable to generate the integrity header"),
    FAILURE_CONFIGURATION(1020, "Auth-10", "Invalid gateway configuration"),
    FAILURE_TOKEN_GENERATION(1021, "Auth-11", "Unable to generate a token");

    /**
     * Internal number, separate from the client-facing mfCode.
     */
    private final int code;
    private final String mfCode;
    private final String message;

    ResultCode(int code, String mfCode, String message) {
        this.code = code;
        this.mfCode = mfCode;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMfCode() {
        return mfCode;
    }

    public String getMessage() {
        return message;
    }
}
