package com.wellato.api.gateway;

/**
 * A gateway check failed, with the {@link Error} to report.
 */
public class GatewayException extends com.wellato.api.gateway.exception.GatewayException {

    private static final long serialVersionUID = 1L;

    private final transient Error error;

    public GatewayException(Error error) {
        super(error.getMessage(), error.getMfCode(), error.getCause());
        this.error = error;
    }

    public Error getError() {
        return error;
    }

    public int getHttpStatusCode() {
        return error.getHttpStatusCode();
    }
}
