/*
 * Signals a failed authorization for an application and can turn itself into an error Result
 * carrying the authorization opstatus code, its message and the app id.
 */
package com.solvavo.middleware.exceptions;

import com.solvavo.middleware.dataobject.Result;
import com.solvavo.middleware.registry.AppRegistryException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AuthorizationException extends MiddlewareException {

    private static final long serialVersionUID = 1L;
    private static final Logger LOGGER = LogManager.getLogger(AppRegistryException.class);
    private final String appId;
    
    /**
     * The app id is kept only so it can be echoed back in the error result.
     */
    public AuthorizationException(String appId) {
        super(Opstatus.MBAAS_AUTHORIZATION_ERROR);
        this.appId=appId;
    }

    public Result prepareErrorResult() {
        LOGGER.debug("Authorization check failed and response is being returned without processing ");
        Result errorResult = new Result();
        // The same code goes into both errcode and the opstatus parameter, so a caller reading
        // either one sees the authorization error.
        errorResult.addIntParam("errcode", Opstatus.MBAAS_AUTHORIZATION_ERROR.getCode());
        errorResult.addOpstatusParam(Opstatus.MBAAS_AUTHORIZATION_ERROR.getCode());
        errorResult.addErrMsgParam(Opstatus.MBAAS_AUTHORIZATION_ERROR.getMessage());
        errorResult.addStringParam("appId", appId);
        return errorResult;
    }

}
