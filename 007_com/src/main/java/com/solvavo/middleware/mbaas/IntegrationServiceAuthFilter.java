/*
 * Servlet filter for integration service calls: it works out a request's app and service ids,
 * decides whether a gateway permission check is needed, and then forwards the request or answers
 * with an error. OPTIONS requests go straight down the chain. Others are parsed into RequestData,
 * which is stored as the requestdata request attribute. The ids are taken from the URI or else
 * from the appID and serviceID parameters. Middleware-service and redirected requests skip
 * authorization; the rest are validated and checked through the inherited isAuthorized. Each
 * request that enters the outer try, OPTIONS included, ends with the dynamic log level reset and
 * KonyThreadContext removed.
 */
package com.solvavo.middleware.mbaas;

import com.wellato.api.gateway.GatewayException;
import com.solvavo.middleware.appservices.common.util.ObjectServiceUtil;
import com.solvavo.commons.vo.AppVersion;
import com.solvavo.middleware.common.KHttpServletRequestWrapper;
import com.solvavo.middleware.common.KHttpServletResponseWrapper;
import com.solvavo.middleware.common.KonyThreadContext;
import com.solvavo.middleware.common.MWConstants;
import com.solvavo.middleware.dataobject.Result;
import com.solvavo.middleware.registry.AppRegistryException;
import com.solvavo.middleware.request.parser.RequestData;
import com.solvavo.middleware.request.parser.RequestParser;
import com.solvavo.middleware.utilities.MiddlewareUtils;
import com.solvavo.middleware.utilities.MobileFabricUtils;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpStatus;
import org.apache.log4j.Logger;

public class IntegrationServiceAuthFilter extends AbstractAuthFilter{
    private static final Logger LOGGER = Logger.getLogger(IntegrationServiceAuthFilter.class);

    public IntegrationServiceAuthFilter() {
    }

    @Override
    public void destroy() {
    }

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
    }
    /**
     * The gateway resource name is the service id; the wrapper appends it after the app id only
     * for the authorized-app-user security level.
     */
    @Override
    protected String getResourceName(RequestData requestData)
    {
        return requestData.getServiceId();
    }
    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException,
            ServletException {
        HttpServletRequest req = (HttpServletRequest) request;
        HttpServletResponse resp = (HttpServletResponse) response;
    try{    
        LOGGER.debug("Integration service entry point.");

        // OPTIONS is passed on unwrapped, before any charset default or authorization, so it needs
        // no authorization header. The finally block still runs after the return.
        if (req.getMethod().equals(MWConstants.HTTP_METHODS.OPTIONS.name())) {
            LOGGER.debug("Request is OPTIONS call.");
            chain.doFilter(req, resp);
            return;
        }
        // UTF-8 is applied only when the client sent no charset. It has to be set before any
        // parameter is read, because the servlet API ignores it after that.
        if (request.getCharacterEncoding() == null) {
            request.setCharacterEncoding("UTF-8");
        }
        // A request or response that is already a K wrapper is reused, so it is not wrapped a
        // second time.
        KHttpServletRequestWrapper requestWrapper = getKHttpServletRequestWrapper(req);
        KHttpServletResponseWrapper responseWrapper = getKHttpServletResponseWrapper(resp);

        LOGGER.debug("Trying to find the request origin");
        RequestParser requestParser = null;
        try{
            requestParser = getRequestParser(req); 
        } catch(AppRegistryException e) {
            // Registry failure here writes the plain error text and never calls the chain.
            sendErrorMessage(response, e);
            return;
        }

        RequestData requestData = requestParser.parseUri(req);
        req.setAttribute("requestdata", requestData);

        String appId = requestData.getAppId();
        String serviceId = requestData.getServiceId();
        AppVersion appVersion = requestData.getAppVersion();

        // Ids found in the URI are copied into request parameters. Otherwise the appID and
        // serviceID parameters are tried; if those are blank as well, the blank values are carried
        // on.
        if(StringUtils.isNotBlank(appId) && StringUtils.isNotBlank(serviceId)) {
        	//app Id and service Id are part of the request Uri.
            LOGGER.debug("Found app Id and service Id in request Uri.");
            requestWrapper.setParameter("appID", appId);
            requestWrapper.setParameter("serviceID", serviceId);
            String channel = requestWrapper.getParameter("channel");
            requestWrapper.setParameter("channel", (channel == null || channel.trim().isEmpty()) ? "rc" : channel);
            responseWrapper.setRequest(requestWrapper);
            requestWrapper.setResponse(responseWrapper);
        } else {
        	//fall back to the app Id and service Id from the request parameters.
            LOGGER.debug("App Id and service Id not found in request Uri.");
            appId = requestWrapper.getParameter("appID");
            serviceId = requestWrapper.getParameter("serviceID");
            if(StringUtils.isNotBlank(appId) && StringUtils.isNotBlank(serviceId)) {
                LOGGER.debug("Found app Id and service Id request body.");
                // The app version must receive the app id too, because registry lookups read the
                // id from getAppVersion() rather than from requestData.
                appVersion.setAppId(appId);
                requestData.setAppId(appId);
                requestData.setServiceId(serviceId);
            }
        }
        matchAndSetDynamicLogLevel(requestWrapper, appId);
        LOGGER.debug("serviceId : "  + serviceId);
        LOGGER.debug("appId : "  + appId);
        LOGGER.debug("Request URL  : "  + requestWrapper.getRequestURL());
        LOGGER.debug("Request URI  : "  + requestWrapper.getRequestURI());
        LOGGER.debug("Remote Address : " + requestWrapper.getRemoteAddr());
        LOGGER.debug("Local Address  : " + requestWrapper.getLocalAddr());
        LOGGER.debug("Parameter Map  : " + requestWrapper.getParameterMap());
        LOGGER.debug("Remote Host  : " + requestWrapper.getRemoteHost());
        LOGGER.debug("Server Name  : " + requestWrapper.getServerName());
        LOGGER.debug("Path Info  : " + requestWrapper.getPathInfo());
        LOGGER.debug("Servlet Path  : " + requestWrapper.getServletPath());

        boolean isRedirectionEnabled = MobileFabricUtils.isRequestRedirectionEnabled(appId, serviceId);  

        LOGGER.debug("Request redirection enabled :"  + isRedirectionEnabled);
        // Middleware-service requests and apps with request redirection go down the chain with no
        // validation or gateway check.
        if (requestData.isMwServiceRequest() || isRedirectionEnabled) {
            LOGGER.debug("The url pattern is not required to have authorization");
            chain.doFilter(requestWrapper, responseWrapper);
            return;
        }

        Result errorResult = new Result();
        try{
            // Later steps read the service id back from requestData rather than from the local
            // serviceId, so any change made to requestData during this validation is what gets
            // authorized and reported.
            ObjectServiceUtil.validateRequestAndSetServiceId(req, requestData);
        }catch(AppRegistryException e){
            LOGGER.error("Exception occured while validating request.", e);
            sendErrorMessage(response, e);
            return;
        }
        LOGGER.debug("Service is not public verifying gateway is enabled");
        String requestId = MiddlewareUtils.getRequestId(requestWrapper);
        try {
            // The unwrapped resp is passed in, so a request-id header added on success goes onto
            // the underlying response.
            if(isAuthorized(requestWrapper, requestId, resp, requestData)) {
                LOGGER.debug("Authorization check is successful.");
                setParamsBeforeDoChain(requestWrapper, requestData.getServiceId(), appId, responseWrapper);
                chain.doFilter(requestWrapper, responseWrapper);
            } else {
                LOGGER.error("Authorization check failed and response is being returned without processing ");
                errorResult = getErrorResult(requestData.getServiceId(), resp, appId);
                prepareResult(resp, errorResult);
            }
        } catch (GatewayException e) {
            LOGGER.error("Gateway exception occured", e);
            // The app id is passed as null here, so the appId field of this error body is null.
            errorResult = getExceptionresult(requestData.getServiceId(), resp, requestId, e, null);
            prepareResult(resp, errorResult);
        }
    }catch(Exception e){
        LOGGER.error("Failed to process request", e);
        // Any other failure only sets status 500, with no body. If the response was already
        // committed, the status change has no effect.
        resp.setStatus(HttpStatus.SC_INTERNAL_SERVER_ERROR);
    } finally {
        // Both cleanups run on every exit from the try, including early returns, so per-thread
        // state does not carry over to the next request on this thread.
        resetDynamicLogLevel();
        KonyThreadContext.remove();
    }
    }
    /**
     * 
     * Get the KHttpServletRequest Wrapper
     * @param req
     * @return wrapper
     */
    protected KHttpServletRequestWrapper getKHttpServletRequestWrapper(HttpServletRequest req) {
        return req instanceof KHttpServletRequestWrapper ? (KHttpServletRequestWrapper) req : new KHttpServletRequestWrapper(req);
    }
    /**
     * 
     * Get the KHttpServletResponse Wrapper
     * @param response
     * @return
     */
    protected KHttpServletResponseWrapper getKHttpServletResponseWrapper(HttpServletResponse response) {
        return response instanceof KHttpServletResponseWrapper ? (KHttpServletResponseWrapper) response : new KHttpServletResponseWrapper(response);
    }
}
