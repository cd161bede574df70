package com.wellato.api.gateway.exception;

/**
 * A gateway check failed; carries the code sent to clients (X-Kony-MFCode).
 */
public class GatewayException extends Exception {

    private static final long serialVersionUID = 1L;

    private final String mfCode;

    public GatewayException(String message, String mfCode, Throwable cause) {
        super(message, cause);
        this.mfCode = mfCode;
    }

    public String getMfCode() {
        return mfCode;
    }
}
