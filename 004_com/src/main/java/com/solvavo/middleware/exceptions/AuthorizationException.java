/*
 * Signals that an app failed the authorization check, and builds the error Result for it. The
 * Result carries the authorization opstatus code twice, once as "errcode" and once as the
 * opstatus, along with its message and the rejected appId.
 */
package com.solvavo.middleware.exceptions;

import com.wellato.mobilefabric.temenos.Logger;
import com.solvavo.middleware.dataobject.Result;
import com.solvavo.middleware.registry.AppRegistryException;

public class AuthorizationException extends MiddlewareException {
    private static final long serialVersionUID = 1L;
    private final static Logger LOGGER = Logger.getLogger(AppRegistryException.class);
    private final String appId;

    public AuthorizationException(String appId) {
        // prepareErrorResult reads the same opstatus constant, so the code given to the parent and
        // the one in the response match.
        super(Opstatus.MBAAS_AUTHORIZATION_ERROR);
        this.appId = appId;
    }

    @Override
    public Result prepareErrorResult() {
        LOGGER.D().debugLog(Logger.T, "Authorization check failed and response is being returned without processing ");
        Result errorResult = new Result();
        errorResult.addIntParam("errcode", Opstatus.MBAAS_AUTHORIZATION_ERROR.getCode());
        errorResult.addOpstatusParam(Opstatus.MBAAS_AUTHORIZATION_ERROR.getCode());
        errorResult.addErrMsgParam(Opstatus.MBAAS_AUTHORIZATION_ERROR.getMessage());
        errorResult.addStringParam("appId", appId);
        return errorResult;
    }
}
