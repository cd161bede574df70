package com.wellato.api.gateway;

/**
 * A gateway check failed, with the {@link Error} to report. The gateway throws it as the subclass
 * {@link com.wellato.api.gateway.exception.GatewayException}, so callers catching either type see it.
 */
public class GatewayException extends Exception {

    private static final long serialVersionUID = 1L;

    private final transient Error error;

    public GatewayException(Error error) {
        super(error.getMessage(), error.getCause());
        this.error = error;
    }

    public Error getError() {
        return error;
    }

    /**
     * The code sent to clients in the MFCode response header.
     */
    public String getMfCode() {
        return error.getMfCode();
    }

    public int getHttpStatusCode() {
        return error.getHttpStatusCode();
    }
}
