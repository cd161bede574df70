/*
 * Decides whether a request passes gateway authorization, using only fields of the shared
 * RequestContext. When the gateway is disabled it returns null. A wrapper is built only for a
 * non-blank auth header. Public security levels pass with or without a wrapper; that wrapper is
 * returned unchecked. Other levels throw AuthorizationException, with the app id, unless a wrapper
 * exists and grants access to the resource URL, method and name.
 */
package com.solvavo.middleware.request.builder;

import com.wellato.api.gateway.GatewayConfig;
import com.wellato.api.gateway.GatewayException;
import com.solvavo.middleware.common.MWConstants;
import com.solvavo.middleware.mbaas.MBAASGateWayWrapper;
import com.solvavo.middleware.mbaas.MiddlewareMBaasUtils;
import com.solvavo.middleware.registry.vo.SecurityTypeEnum;
import com.solvavo.middleware.tenant.TenantBean;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class Authenticator {
    private static final Logger LOGGER = Logger.getLogger(Authenticator.class);
    private RequestContext requestContext;

    public Authenticator(RequestContext authContext) {
        this.requestContext = authContext;
    }

    public MBAASGateWayWrapper authorize() throws GatewayException,
            AuthorizationException {
        LOGGER.debug(" Inside authorize()");
        MBAASGateWayWrapper gatewayWrapper = null;
        boolean isAuthorized = false;
        if (!requestContext.isGatewayEnabled()) {
            return gatewayWrapper;
        }
        boolean isSecurityPublic = SecurityTypeEnum
                .isSecurityPublicApp(requestContext.getSecurityLevel());
        boolean hasAuthHeader = StringUtils.isNotBlank(requestContext
                .getAuthHeader());
        if (hasAuthHeader) {
            gatewayWrapper = this.getGatewayWrapperInstance();
        }
        // Cases: non-public with no header has no wrapper, so isAuthorized stays false and the
        // method throws. Non-public with a header throws only if the wrapper denies access.
        if (!isSecurityPublic) {
            String requestedMethod = this.getRequestedMethod();
            if (gatewayWrapper != null) {
                isAuthorized = gatewayWrapper.isAuthorized(
                        requestContext.getSecurityLevel(),
                        requestContext.getResourceUrl(),
                        requestedMethod, requestContext.getResourceName());
            }
            if (!isAuthorized) {
                this.throwAuthorizationException(AuthorizationException.MBAAS_AUTHORIZATION_ERROR);
            }
        }
        return gatewayWrapper;
    }

    public void throwAuthorizationException(String errorcode)
            throws AuthorizationException {
        String errorMessage = AuthorizationException.getErrorMessage(errorcode);
        throw new AuthorizationException(errorcode, errorMessage,
                this.requestContext.getAppId());
    }

    protected String getRequestedMethod() {
        String requestedMethod = this.getRequestContext().getRequestedMethod();
        // The authorization check treats an "upload" method as POST, so "upload" becomes "POST"
        // while "GET" passes unchanged. The match is case-sensitive.
        return "upload".equals(requestedMethod) ? MWConstants.HTTP_METHODS.POST
                .name() : requestedMethod;
    }

    protected RequestContext getRequestContext() {
        return this.requestContext;
    }

    protected MBAASGateWayWrapper getGatewayWrapperInstance()
            throws GatewayException {
        // A tenant bean must already be in the context, since the gateway config is chosen from it
        // by auth header and requested URL.
        TenantBean tenantBean = this.requestContext.getTenantBean();
        GatewayConfig gateWayConfig = tenantBean.getGatewayConfig(
                this.requestContext.getAuthHeader(),
                this.requestContext.getRequestedUrl());

        return MiddlewareMBaasUtils.getGatewayWrapper(
                this.requestContext.getAuthHeader(),
                this.requestContext.getRequestId(), gateWayConfig);
    }

}
