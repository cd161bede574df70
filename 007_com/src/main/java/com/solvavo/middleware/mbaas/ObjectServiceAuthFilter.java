/*
 * Authorizes object-service requests before they reach the rest of the filter chain. doFilter lets
 * OPTIONS requests straight through, parses every other request into RequestData, and runs the
 * inherited isAuthorized check; when that check fails or the gateway throws, it writes an error
 * result and stops. The protected overrides give metadata requests their own rules: a fixed
 * resource name, a security level read from the application's metadataSecurity config parameter, a
 * dedicated logical URL, and never counting as a runtime request. Every non-OPTIONS path ends by
 * resetting the dynamic log level and clearing the thread context.
 */
package com.solvavo.middleware.mbaas;

import com.wellato.api.gateway.GatewayException;
import com.solvavo.middleware.appservices.common.dataaccess.exception.DataAccessException;
import com.solvavo.middleware.appservices.common.util.ObjectServiceUtil;
import com.solvavo.middleware.common.KonyThreadContext;
import com.solvavo.middleware.common.MWConstants;
import com.solvavo.middleware.dataobject.Result;
import com.solvavo.middleware.registry.AppRegistryException;
import com.solvavo.middleware.registry.IKonyAppRegistryRead;
import com.solvavo.middleware.registry.impl.ApplicationHelper;
import com.solvavo.middleware.registry.impl.ApplicationMetadata;
import com.solvavo.middleware.registry.vo.Application;
import com.solvavo.middleware.registry.vo.ConfigParam;
import com.solvavo.middleware.registry.vo.SecurityTypeEnum;
import com.solvavo.middleware.request.parser.RequestData;
import com.solvavo.middleware.utilities.MiddlewareUtils;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class ObjectServiceAuthFilter extends AbstractAuthFilter {

    private static final Logger LOGGER = Logger.getLogger(ObjectServiceAuthFilter.class);

    @Override
    public void destroy() {

    }

    @Override
    public void doFilter(final ServletRequest request, final ServletResponse response, final FilterChain chain)
            throws IOException, ServletException {

        // These casts assume an HTTP container; a non-HTTP request would throw ClassCastException
        // here, before the try block.
        HttpServletRequest req = (HttpServletRequest) request;
        HttpServletResponse resp = (HttpServletResponse) response;
        // Allow any request with OPTIONS http method to allow the
        // browsers to check for CORS FILTERS
        if (req.getMethod().equals(MWConstants.HTTP_METHODS.OPTIONS.name())) {
            LOGGER.debug("Request method is OPTIONS.");
            // The OPTIONS branch returns before the try, so the finally block that resets the log
            // level and removes the thread context does not run for these requests.
            chain.doFilter(req, resp);
            return;
        }
        try {
            RequestData requestData = null;
            try {
                // If parsing fails, the error is written with sendErrorMessage and the chain is
                // never called; the finally block still cleans up.
                requestData = ObjectServiceUtil.getRequestDataByParser(req);
            } catch (AppRegistryException e1) {
                LOGGER.error("AppRegistryException occured", e1);
                sendErrorMessage(response, e1);
                return;
            }
            String appId = requestData.getAppId();
            // The per-app log level set here is undone by resetDynamicLogLevel in the finally
            // block.
            matchAndSetDynamicLogLevel(req, appId);
            String requestId = MiddlewareUtils.getRequestId(req);

            com.solvavo.middleware.dataobject.Result errorResult = new Result();
            try {
                // isAuthorized receives the parsed RequestData, so the overrides below decide
                // protection, security level and logical URL for metadata requests.
                if (isAuthorized(req, requestId, resp, requestData)) {
                    LOGGER.debug("Authorization is successful.");
                } else {
                    LOGGER.error("Authorization check failed and response is being returned without processing ");
                    // The response is built from the service and app ids and written by
                    // prepareResult, and the downstream chain is skipped.
                    errorResult = getErrorResult(requestData.getServiceId(), resp , appId);
                    prepareResult(resp, errorResult);
                    return;
                }

            } catch (GatewayException ex) {
                LOGGER.error("GatewayException occured", ex);
                // GatewayException is handled here rather than by the outer Throwable catch, so
                // the client gets an error result instead of a ServletException.
                errorResult = getExceptionresult(requestData.getServiceId(), resp, requestId, ex, null);
                prepareResult(resp, errorResult);
                return;
            }
            chain.doFilter(req, resp);
        } catch (ServletException se) {
            LOGGER.error("ServletException occured", se);
            throw se;
        } catch (Throwable t) {
            DataAccessException dae = new DataAccessException(t);
            ServletException servletException = new ServletException(dae);
            LOGGER.error("Exception occured", t);
            throw servletException;
        } finally {
            resetDynamicLogLevel();
            // Clearing the thread context drops per-request state, such as the gateway wrapper, so
            // a pooled thread does not carry it into its next request.
            KonyThreadContext.remove();
        }
    }

    @Override
    public void init(final FilterConfig arg0) throws ServletException {
    }

    @Override
    protected String getResourceName(RequestData requestData) {
        // For example, object "Account" with operation "get" gives "objects.Account.get", while a
        // metadata request gives just "objects".
        StringBuilder sb = new StringBuilder("objects");
        if (requestData.isMetadataRequest()) {
            return sb.toString();
        }
        return sb.append(".").append(requestData.getObjectId()).append(".").append(requestData.getOperationId())
                .toString();
    }

    protected boolean isServiceProtected(RequestData requestData) throws AppRegistryException {
        // A metadata request is protected unless its security level counts as a public app.
        if (requestData.isMetadataRequest()) {
            // Service will be protected depending on 'metadataSecurity' config param value
            return !SecurityTypeEnum.isSecurityPublicApp(getSecurityLevel(requestData));
        }
        return super.isServiceProtected(requestData);
    }

    protected boolean isRuntimeRequest(RequestData requestData) throws AppRegistryException {
        if (requestData.isMetadataRequest()) {
            // Metadata requests are never treated as runtime requests
            return false;
        }
        return super.isRuntimeRequest(requestData);
    }

    protected String getSecurityLevel(RequestData requestData) throws AppRegistryException {
        // For metadata requests, the level comes from the application's metadataSecurity
        // parameter, looked up by app id; when that parameter is absent, the level falls back to
        // AUTHORIZED_APP_USER.
        if (requestData.isMetadataRequest()) {
            Application application = IKonyAppRegistryRead.InstanceManager.getInstance()
                    .getApplication(requestData.getAppVersion().getAppId());
            ApplicationMetadata appMetadata = ApplicationHelper.getAppMetadata(application);
            ConfigParam configParam = appMetadata.getConfigParamByParamName("metadataSecurity");
            if (configParam != null) {
                return configParam.getValue();
            }
            return SecurityTypeEnum.AUTHORIZED_APP_USER.getSecurityType();
        }
        return super.getSecurityLevel(requestData);
    }
    
    protected String getLogicalUrl(HttpServletRequest request, RequestData requestData) {
        // Metadata requests map to the fixed metadata logical URL; all other requests use the
        // inherited mapping.
        if (requestData.isMetadataRequest()) {
            return MBAASLogicalUrlEnum.METADATA_LOGICAL_USER_URL.getResourcePath();
        }
        return super.getLogicalUrl(request, requestData);
    }
}
