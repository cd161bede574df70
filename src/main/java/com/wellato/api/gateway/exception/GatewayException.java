package com.wellato.api.gateway.exception;

import com.wellato.api.gateway.Error;

/**
 * The exception the gateway throws (declared as {@link com.wellato.api.gateway.GatewayException}).
 */
public class GatewayException extends com.wellato.api.gateway.GatewayException {

    private static final long serialVersionUID = 1L;

    public GatewayException(Error error) {
        super(error);
    }
}
