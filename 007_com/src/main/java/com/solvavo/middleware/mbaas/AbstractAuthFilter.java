/*
 * Decides whether a request to a registered app service may go on, and writes the JSON error body
 * when it may not; subclasses supply the resource name and the servlet filter entry point. A
 * subclass parses the request into RequestData and calls isAuthorized. On success it calls
 * setParamsBeforeDoChain and passes the request on; on failure it builds a Result with
 * getErrorResult or getExceptionresult and writes it with prepareResult. Services are looked up in
 * the app registry by the app id of the request's app version plus its service id, and one
 * isAuthorized call may repeat that lookup several times. A successful check stores the gateway
 * wrapper in KonyThreadContext, which IntegrationServiceAuthFilter removes in its finally block.
 */
package com.solvavo.middleware.mbaas;

import com.wellato.api.gateway.GatewayException;
import com.solvavo.middleware.appservices.common.util.ObjectServiceUtil;
import com.solvavo.middleware.common.KHttpServletRequestWrapper;
import com.solvavo.middleware.common.KHttpServletResponseWrapper;
import com.solvavo.middleware.common.KonyThreadContext;
import com.solvavo.middleware.common.MWProperties;
import com.solvavo.middleware.controller.DataControllerResponse;
import com.solvavo.middleware.controller.impl.DataControllerResponseImpl;
import com.solvavo.middleware.convertions.ResultToJSON;
import com.solvavo.middleware.dataobject.Param;
import com.solvavo.middleware.dataobject.Result;
import com.solvavo.middleware.environment.EnvironmentFactory;
import com.solvavo.middleware.exceptions.MBaaSException;
import com.solvavo.middleware.factory.KonyAppFactory;
import com.solvavo.middleware.registry.AppRegistryException;
import com.solvavo.middleware.registry.IKonyAppRegistryRead;
import com.solvavo.middleware.registry.vo.SecurityTypeEnum;
import com.solvavo.middleware.registry.vo.Service;
import com.solvavo.middleware.request.parser.RequestData;
import com.solvavo.middleware.request.parser.RequestParser;
import com.solvavo.middleware.utilities.LoggerUtility;
import com.solvavo.middleware.utilities.MiddlewareUtils;
import com.solvavo.middleware.utilities.MobileFabricUtils;
import com.solvavo.middleware.utilities.TenantUtilities;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.Filter;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpStatus;
import org.apache.log4j.Logger;
import org.json.JSONException;

/**
 * 
 * The AbstractAuthFilter which is responsible to
 * find the resource type and perform the authorization 
 *
 */
public abstract class AbstractAuthFilter implements Filter{
    private static final Logger LOGGER = Logger.getLogger(AbstractAuthFilter.class);
    /**
     * Does nothing here; it is public and not final, so a subclass may override it to put ids on
     * the request wrapper.
     */
    public void setAppIdServiceId(KHttpServletRequestWrapper requestWrapper) {}

    /**
     * Expects the Result to carry an opstatus param. The status is the registry's custom code when
     * opstatus equals NO_APP_EXISTS_WITHID_VERSION, ignoring case, and 500 for every other value.
     */
    public void prepareResult(HttpServletResponse response, Result result) throws IOException, JSONException {
        LOGGER.debug("Inside prepareResult method.");
        response.setContentType("application/json");
        if (AppRegistryException.NO_APP_EXISTS_WITHID_VERSION.equalsIgnoreCase(result.getParamsMap().get("opstatus").getValue())) {
            // custom status code for opstatus 10107
            response.setStatus(AppRegistryException.HTTP_NO_VERSION_FOR_APP_ERROR);
        }
        else {
            response.setStatus(HttpStatus.SC_INTERNAL_SERVER_ERROR);
        }
        PrintWriter writer = response.getWriter();
        // dresponse is passed into the JSON conversion and its headers are read only afterwards.
        // They are added before flush, while the printed body may still be buffered and
        // uncommitted.
        DataControllerResponse dresponse = new DataControllerResponseImpl();
        writer.println(ResultToJSON.convert(result,dresponse));
        MiddlewareUtils.addResponseHeaders(response, dresponse.getHeaders());
        // Logged at error level whichever status was chosen above.
        LOGGER.error("Error while authorizing token for the protected Service");
        writer.flush();
    }

    /**
     * Passes null as the middle argument to LoggerUtility. The level set here stays on until
     * resetDynamicLogLevel runs, which the subclass does in its finally block.
     */
    protected void matchAndSetDynamicLogLevel(HttpServletRequest request, String appId){
        LoggerUtility.matchAndSetDynamicLogLevel(request, null, appId);
    }

    protected void resetDynamicLogLevel(){
        LoggerUtility.DYNAMIC_LOG_MANAGER.resetLevel();
    }

    /**
     * 
     * Do the authorization if the service is protected
     * @param request
     * @param requestId
     * @param resp
     * @param requestData
     * @return true if it is authorized 
     * false if it is not authorized
     * @throws GatewayException
     * @throws AppRegistryException 
     */
    public boolean isAuthorized(HttpServletRequest request, String requestId, HttpServletResponse resp,
            RequestData requestData) throws GatewayException, AppRegistryException {

        // The gateway is consulted only when it is enabled and either the service is protected or
        // a registered service's request carries a non-blank X-Kony-Authorization header; every
        // other case returns true. Examples: gateway disabled gives true whatever the header;
        // gateway enabled with a public service and a header is checked; the same without a header
        // gives true.
        boolean isServiceProtected = isServiceProtected(requestData);

        boolean isGatewayEnabled = EnvironmentFactory.getEnvironment().isGatewayEnabled();
        String xKonyAuthHeader = request.getHeader("X-Kony-Authorization");
        boolean isRuntimeReq = isRuntimeRequest(requestData);
        // The header only counts when the registry knows the service, so an unregistered service
        // with a header does not force a check through this flag.
        boolean isAuthHeaderFound = isRuntimeReq && StringUtils.isNotBlank(xKonyAuthHeader);

        if (isGatewayEnabled && (isServiceProtected || isAuthHeaderFound)) {
            LOGGER.debug("Gateway is enabled and need to check for the Authorization Header");
            String logicalURL = getLogicalUrl(request, requestData);
            MBAASGateWayWrapper gatewayWrapper = getGatewayWrapper(request, requestId, xKonyAuthHeader);
            String resourceName = getResourceName(requestData);
            String security = getSecurityLevel(requestData);
            boolean authorized = gatewayWrapper.isAuthorized(logicalURL, requestData, security, resourceName, requestData.getRequestedMethod());
            if(authorized) {
                LOGGER.debug("Authorization check is successful");
                // Once the check passes, the user id from the gateway's claims token can switch on
                // a matching per-user log level for the rest of the request.
                LoggerUtility.DYNAMIC_LOG_MANAGER.matchAndSetLevel("KONY_SERVER_LOGFILTER_USER_ID", gatewayWrapper.getClaimsToken().getUserId());
                KonyThreadContext.getInstance().setMbaasGateWayWrapper(gatewayWrapper);
                // CR and LF become spaces before the id is echoed into a response header, so the
                // id cannot begin a new header line.
                requestId = requestId != null ? requestId.replace('\r', ' ').replace('\n', ' ') : requestId;
                resp.addHeader("X-Kony-RequestId", requestId);
            }
            return authorized;
        }

        return true;
    }

    /**
     * 
     * Get the logical Url based on the server console header
     * @param request
     * @param requestData
     * @return
     */
    protected String getLogicalUrl(HttpServletRequest request, RequestData requestData) {
        // Only the presence of x-kony-server-console is tested, so even an empty value selects the
        // admin logical URL instead of the user one.
        String logicalURL = MBAASLogicalUrlEnum.INTEGRATION_LOGICAL_USER_URL.getResourcePath();
        if (request.getHeader("x-kony-server-console") != null) {
            logicalURL = MBAASLogicalUrlEnum.INTEGRATION_LOGICAL_ADMIN_URL.getResourcePath();
        }
        return logicalURL;
    }

    /**
     * Get security level based on the service protection mentioned in the service document
     * @param requestData
     * @return
     * @throws AppRegistryException
     */
    protected String getSecurityLevel(RequestData requestData) throws AppRegistryException {
        // An unregistered service, or one with a blank security value, is treated as
        // AUTHORIZED_APP_USER.
        Service service = getServiceByRequestData(requestData);
        if (service != null && !StringUtils.isBlank(service.getSecurity())) {
            return service.getSecurity();
        }
        return SecurityTypeEnum.AUTHORIZED_APP_USER.getSecurityType();
    }

    /**
     * Get MBaaSGateway Wrapper
     * @param request
     * @param requestId
     * @param xKonyAuthHeader
     * @return
     * @throws GatewayException
     */
    protected MBAASGateWayWrapper getGatewayWrapper(HttpServletRequest request, String requestId, String xKonyAuthHeader)
            throws GatewayException {
        // The gateway config comes from the tenant bean of this request and is keyed by the auth
        // header and the full request URL.
        return MiddlewareMBaasUtils.getGatewayWrapper(xKonyAuthHeader, requestId, TenantUtilities.getTenantBeanFromRequest(request)
                .getGatewayConfig(xKonyAuthHeader, request.getRequestURL().toString()));
    }

    /**
     * Check whether it is mobile fabric service request or not 
     * @param requestData
     * @return
     * @throws AppRegistryException
     */
    protected boolean isRuntimeRequest(RequestData requestData) throws AppRegistryException {
        // Runtime here means only that the registry has a service for this app id and service id.
        Service service = getServiceByRequestData(requestData);
        return service != null;
    }

    /**
     * 
     * Check if service is protected
     * @param requestData
     * @return
     * @throws AppRegistryException 
     */
    protected boolean isServiceProtected(RequestData requestData) throws AppRegistryException {
        // Only mobile fabric app versions can be protected. Among those, an unregistered service
        // counts as protected, and a registered one is protected unless its security is public.
        if(MobileFabricUtils.isMobileFabricService(requestData.getAppVersion())) {
            Service service = getServiceByRequestData(requestData);
            if (service != null) {
                return !SecurityTypeEnum.isSecurityPublicApp(service.getSecurity());
            } else {
                return true;
            }
        }
        return false;
    }

    /**
     * 
     * Get the resource name for the request 
     * @param requestData
     * @return resource name
     */
    protected abstract String getResourceName(RequestData requestData);

    /**
     * 
     * Gets the error result
     * @param serviceId
     * @param response
     * @param appId
     * @return
     */
    public Result getErrorResult(String serviceId, HttpServletResponse response, String appId) {
        LOGGER.debug("Authorization check failed and response is being returned without processing ");
        // errcode and opstatus both carry 17005, and the message text is read from the
        // mbaas_authorization_error property.
        Result errorResult = new Result();
        errorResult.setParam(new Param("errcode", "17005", "int"));
        errorResult.setParam(new Param("opstatus", "17005", "int"));
        errorResult.setParam(new Param("errmsg", MWProperties.getInstance().getErrorMessage("mbaas_authorization_error"), "string"));
        errorResult.setParam(new Param("appId", appId, "string"));
        errorResult.setParam(new Param("service", serviceId, "string"));

        return errorResult;
    }

    /**
     * Gets the Exception result
     * @param serviceId
     * @param resp
     * @param requestId
     * @param e
     * @param appId
     * @return
     */
    public Result getExceptionresult(String serviceId, HttpServletResponse resp, String requestId, GatewayException e,
            String appId) {
        LOGGER.error("Gateway exception occurred", e);
        Result errorResult = new Result();
        // The exception must carry an error object, because its MF code goes into both this header
        // and the mfcode field.
        resp.addHeader("X-Kony-MFCode", e.getError().getMfCode());
        // The CR/LF-cleaned copy is used only for the header; the requestid field in the body
        // keeps the value as passed.
        String safeRequestId = requestId != null ? requestId.replace('\r', ' ').replace('\n', ' ') : requestId;
        resp.addHeader("X-Kony-RequestId", safeRequestId);
        errorResult.setParam(new Param("opstatus", "17005", "int"));
        errorResult.setParam(new Param("errmsg", MBaaSException.getErrorCodeMessage("17005"), "string"));
        errorResult.setParam(new Param("mferrmsg", e.getMessage(), "string"));
        errorResult.setParam(new Param("service", serviceId, "string"));
        errorResult.setParam(new Param("appId", appId, "string"));
        errorResult.setParam(new Param("mfcode", e.getError().getMfCode(), "string"));
        errorResult.setParam(new Param("requestid", requestId, "string"));

        return errorResult;
    }
    /**
     * 
     * Set the wrapper before doChain
     * @param requestWrapper
     * @param serviceId
     * @param appId
     * @param responseWrapper
     */
    public void setParamsBeforeDoChain(KHttpServletRequestWrapper requestWrapper, String serviceId, String appId, KHttpServletResponseWrapper responseWrapper) {
        LOGGER.debug("Converting the url query string to request parameters");
        // appID is always overwritten. serviceID is set only when non-blank, so an existing
        // parameter survives a blank id. channel defaults to rc when it is missing or only
        // whitespace.
        requestWrapper.setParameter("appID", appId);
        if(StringUtils.isNotBlank(serviceId)) {
            requestWrapper.setParameter("serviceID", serviceId);
        }
        String channel = requestWrapper.getParameter("channel");
        requestWrapper.setParameter("channel", (channel == null || channel.trim().isEmpty()) ? "rc" : channel);
        // Links the two wrappers to each other so each can reach its partner further down the
        // chain.
        responseWrapper.setRequest(requestWrapper);
        requestWrapper.setResponse(responseWrapper);
    }

    /**
     * Send error message
     * @param response
     * @param e
     * @throws IOException
     */
    protected void sendErrorMessage(ServletResponse response, AppRegistryException e) throws IOException {
        // Writes the plain message derived from the exception and closes the writer, so nothing
        // more can be written to this response afterwards. The status code is left as it is.
        String errorMsg = ObjectServiceUtil.getErrorMsgByMiddlewareException(e);
        LOGGER.error(errorMsg, e);
        PrintWriter writer = response.getWriter();
        writer.println(errorMsg);
        writer.flush();
        writer.close();
    }

    /**
     * 
     * Parse the query URI and get 
     * the request parser instance
     * @param req
     * @return RequestParser instance based on request
     * @throws AppRegistryException 
     */
    protected RequestParser getRequestParser(HttpServletRequest req) throws AppRegistryException {
        // The factory picks the parser from the request URI and context path; a registry failure
        // propagates to the caller.
        String requestURI = req.getRequestURI();
        String contextPath = req.getContextPath();
        return KonyAppFactory.getRequestParser(requestURI, contextPath);
    }

    /**
     * 
     * Lookup the service using request data
     * @param requestData
     * @return service
     * @throws AppRegistryException
     */
    protected Service getServiceByRequestData(RequestData requestData) throws AppRegistryException {
        // getAppVersion() must be non-null. The app id comes from the app version, not from
        // requestData.getAppId(), so the two must agree for the lookup to find the right service.
        return IKonyAppRegistryRead.InstanceManager.getInstance().getService(requestData.getAppVersion().getAppId(), requestData.getServiceId());
    }
}
