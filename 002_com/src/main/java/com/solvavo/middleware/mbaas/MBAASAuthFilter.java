/*
 * Authorization filter for service calls. OPTIONS requests pass straight through. Every other
 * request is wrapped, and the app and service ids are read from the URI and injected as request
 * parameters. Only service URLs that are not middleware-service URLs are looked up in the app
 * registry. When the gateway is enabled and the service is not public, they are also checked
 * against the X-Kony-Authorization header before reaching the chain. Lookup and authorization
 * failures are written back as a JSON error body through prepareResult. A successful gateway check
 * leaves its wrapper in KonyThreadContext for downstream code.
 */
package com.solvavo.middleware.mbaas;

import com.wellato.api.gateway.exception.GatewayException;
import com.solvavo.middleware.common.KHttpServletRequestWrapper;
import com.solvavo.middleware.common.KHttpServletResponseWrapper;
import com.solvavo.middleware.common.KonyThreadContext;
import com.solvavo.middleware.common.MWConstants;
import com.solvavo.middleware.common.MWProperties;
import com.solvavo.middleware.common.URLValidator;
import com.solvavo.middleware.controller.DataControllerResponse;
import com.solvavo.middleware.controller.impl.DataControllerResponseImpl;
import com.solvavo.middleware.convertions.ResultToJSON;
import com.solvavo.middleware.dataobject.Param;
import com.solvavo.middleware.dataobject.Result;
import com.solvavo.middleware.environment.EnvironmentFactory;
import com.solvavo.middleware.exceptions.MBaaSException;
import com.solvavo.middleware.registry.AppRegistryException;
import com.solvavo.middleware.registry.IKonyAppRegistryRead;
import com.solvavo.middleware.registry.vo.SecurityTypeEnum;
import com.solvavo.middleware.registry.vo.Service;
import com.solvavo.middleware.utilities.MiddlewareUtils;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.json.JSONException;

public class MBAASAuthFilter implements Filter{


	private static final Logger logger = Logger.getLogger(MBAASAuthFilter.class);
	/**
	 * Read once at class load, so log-level changes made later do not affect the blocks guarded by
	 * this flag.
	 */
	private static final boolean isDebug = logger.isDebugEnabled();
	
	
	public MBAASAuthFilter() {
	}

	/* (non-Javadoc)
	 * @see javax.servlet.Filter#destroy()
	 */
	public void destroy() {

	}

	/* (non-Javadoc)
	 * @see javax.servlet.Filter#doFilter(javax.servlet.ServletRequest, javax.servlet.ServletResponse, javax.servlet.FilterChain)
	 */
	public void doFilter(ServletRequest request, ServletResponse response,
				FilterChain filterchain) throws IOException, ServletException {
		URLValidator urlValidator = null;
		HttpServletRequest req = (HttpServletRequest) request;
		HttpServletResponse resp = (HttpServletResponse) response;

		try{
			if(isDebug){
				MiddlewareUtils.logDebug(logger,"MultiTenantFilter Entry point");
			}
			
			// OPTIONS requests skip wrapping, the UTF-8 default and all authorization, and reach
			// the chain as the original objects.
			if (req.getMethod().equals(MWConstants.HTTP_METHODS.OPTIONS.name())){
				// This is an Options request just pass in the request
				filterchain.doFilter(req, resp);
				return; 
			}
			
			
			// UTF-8 is applied only when the client sent no charset. It must happen before any
			// parameter is read, because the servlet API ignores setCharacterEncoding after that.
			if (request.getCharacterEncoding() == null) {
				request.setCharacterEncoding("UTF-8");
			}
			
			KHttpServletRequestWrapper requestWrapper;
			
			// An existing wrapper is reused rather than wrapped again, so the parameters set below
			// land on the same object earlier filters already hold.
			if (req instanceof KHttpServletRequestWrapper)
				requestWrapper = (KHttpServletRequestWrapper) req;
			else
				requestWrapper = new KHttpServletRequestWrapper(req);
			
			KHttpServletResponseWrapper responseWrapper;
			if (response instanceof KHttpServletResponseWrapper)
				responseWrapper = (KHttpServletResponseWrapper) response;
			else
				responseWrapper = new KHttpServletResponseWrapper((HttpServletResponse) response);
			
			String uri = req.getRequestURI();
			MiddlewareUtils.logDebug(logger,"Trying to find the request origin");
			// appId and serviceId come from the URI relative to the context path and may be blank
			// for URLs that do not follow the services pattern.
			urlValidator = new URLValidator(uri,req.getContextPath());
			String appId = urlValidator.getAppId();
			String serviceId = urlValidator.getServiceId();
			
			// The origin parameters and the request/response cross-link are set only when both ids
			// are present.
			if (StringUtils.isNotBlank(appId) && StringUtils.isNotBlank(serviceId)){
				// Set the Origin
				requestWrapper.setParameter("appID", appId);
				requestWrapper.setParameter("serviceID", serviceId);
				requestWrapper.setParameter("channel", "rc");
				
				
				responseWrapper.setRequest(requestWrapper);
				requestWrapper.setResponse(responseWrapper);
			}
			
			// Middleware-service URLs and anything outside the services pattern skip the registry
			// lookup and authorization. They still travel as wrappers.
			if(urlValidator.isMwServiceRequest() || !urlValidator.isServicesRequest()){
				logger.debug("The url pattern is not required to have authorization");
				filterchain.doFilter(requestWrapper, responseWrapper);
				return;
			}
			
			if(isDebug){
				logger.debug("The URL pattern is /services/{appId}/{serviceID}");
				MiddlewareUtils.logDebug(logger,"serviceId : " + serviceId);
				MiddlewareUtils.logDebug(logger,"appId : " + appId);
				MiddlewareUtils.logDebug(logger,"Remote Address : " + requestWrapper.getRemoteAddr());
				MiddlewareUtils.logDebug(logger,"getLocalAddr  : " + requestWrapper.getLocalAddr());
				MiddlewareUtils.logDebug(logger,"getParameterMap  : " + requestWrapper.getParameterMap());
				MiddlewareUtils.logDebug(logger,"getRemoteHost  : " + requestWrapper.getRemoteHost());
				MiddlewareUtils.logDebug(logger,"getServerName  : " + requestWrapper.getServerName());
				MiddlewareUtils.logDebug(logger,"getRequestURL  : " + requestWrapper.getRequestURL());
				MiddlewareUtils.logDebug(logger,"getRequestURI  : " + requestWrapper.getRequestURI());
				MiddlewareUtils.logDebug(logger,"getPathInfo  : " + requestWrapper.getPathInfo());
				MiddlewareUtils.logDebug(logger,"getServletPath  : " + requestWrapper.getServletPath());
			}
	
			// This stays true when the gateway check is skipped (gateway disabled or public
			// service), which lets the final block run the chain.
			boolean continueProcessing = true;
			Result errorResult = new Result();
			
			// A null return means errorResult now holds opstatus, service and errmsg, either from
			// a plain miss or from a registry exception.
			Service service = isServiceExists(appId,serviceId,errorResult);
			if(service == null){
				logger.debug("Service with the specified ServiceID doesn't exist");
				prepareResult(response, resp, errorResult);
				return;
			}

			if(EnvironmentFactory.getEnvironment().isGatewayEnabled() && !SecurityTypeEnum.isSecurityPublicApp(service.getSecurity())){
				logger.debug("Gateway is enabled and need to check for the Authorization Header");
				// The admin logical URL is used when the server-console header is present,
				// otherwise the user one. appId is appended, with null turned into an empty
				// string.
				String logicalURL = MBAASLogicalUrlEnum.INTEGRATION_LOGICAL_USER_URL.getResourcePath();
				if(requestWrapper.getHeader("x-kony-server-console") != null){
					logicalURL = MBAASLogicalUrlEnum.INTEGRATION_LOGICAL_ADMIN_URL.getResourcePath();
				}
				MBAASGateWayWrapper gatewayWrapper = null;
				try {
					gatewayWrapper = new MBAASGateWayWrapper(requestWrapper.getHeader("X-Kony-Authorization"),requestWrapper.getRequestURL().toString());
					// The check always passes POST as the method, whatever the actual HTTP method
					// of the request was.
					continueProcessing = gatewayWrapper.isAuthorized(service.getSecurity(), logicalURL + StringUtils.defaultString(appId),
							MWConstants.HTTP_METHODS.POST.name(), service.getId());	
				
				} catch (GatewayException e) {
					// On a gateway error, the MF code and request id go out both as headers and
					// inside the JSON body.
					resp.addHeader("X-Kony-MFCode", e.getMfCode());
					resp.addHeader("X-Kony-RequestId", KonyThreadContext.getInstance().getRequestId());			
					continueProcessing = false;
					logger.error("Gateway Exception Occurred",e);
					// A fresh Result replaces errorResult, so nothing left over from the registry
					// lookup leaks into this response.
					errorResult = new Result();
					errorResult.setParam(new Param("opstatus", MBaaSException.MBAAS_AUTHORIZATION_ERROR,"int"));
					errorResult.setParam(new Param("errmsg",MBaaSException.getErrorCodeMessage(MBaaSException.MBAAS_AUTHORIZATION_ERROR),"string"));
					errorResult.setParam(new Param("mferrmsg",e.getMessage(),"string"));
					errorResult.setParam(new Param("service",urlValidator.getServiceId(),"string"));
					errorResult.setParam(new Param("mfcode",e.getMfCode(),"string"));
					errorResult.setParam(new Param("requestid",KonyThreadContext.getInstance().getRequestId(),"string"));
					prepareResult(response, resp, errorResult);
					return;
				}
				
				if(!continueProcessing){
					logger.debug("Authorization check failed and response is being returned without processing ");
					errorResult = new Result();
					// A plain denial reports the authorization error code as both errcode and
					// opstatus, with the message taken from MWProperties.
					errorResult.setParam(new Param("errcode", MBaaSException.MBAAS_AUTHORIZATION_ERROR,"int"));
					errorResult.setParam(new Param("opstatus", MBaaSException.MBAAS_AUTHORIZATION_ERROR,"int"));
					errorResult.setParam(new Param("errmsg",MWProperties.getInstance().getErrorMessage("mbaas_authorization_error"),"string"));
					errorResult.setParam(new Param("service",urlValidator.getServiceId(),"string"));
					prepareResult(response, resp, errorResult);
					return;
				}else{
					logger.debug("Authorization check is successful");
					// The authorized wrapper is handed to KonyThreadContext so later processing of
					// this request can reuse it.
					KonyThreadContext.getInstance().setMbaasGateWayWrapper(gatewayWrapper);
					resp.addHeader("X-Kony-RequestId", KonyThreadContext.getInstance().getRequestId());
				}
			}
			
			
			// URL format is /services/{appId}/{serviceID} convert to request parameter
			if(continueProcessing){
				logger.debug("Converting the url query string to request parameters");
				// This repeats the origin setup, so it holds even when the earlier block was
				// skipped. appID is always set, while serviceID is set only when non-blank.
				requestWrapper.setParameter("appID",appId);
				if(StringUtils.isNotBlank(serviceId)){
					requestWrapper.setParameter("serviceID", serviceId);
				}
				requestWrapper.setParameter("channel", "rc");
				
				responseWrapper.setRequest(requestWrapper);
				requestWrapper.setResponse(responseWrapper);
				
				filterchain.doFilter(requestWrapper, responseWrapper);
			}
			
		}catch(Exception e){
			// Any exception, including one thrown further down the chain, ends here as a bare 500
			// with no body. If the response is already committed, the status change has no effect.
			logger.error("Failed to process request",e);
			resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
	}


	/**
	 * Every error path uses this method, so a missing service and a failed authorization both
	 * answer with status 500. Headers gathered in dresponse during JSON conversion are added after
	 * the body is printed, so they apply only while the output is still buffered and uncommitted.
	 */
	private void prepareResult(ServletResponse response,
			HttpServletResponse resp, Result result) throws IOException,
			JSONException {
		resp.setContentType("application/json");
		resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		PrintWriter writer = resp.getWriter();
		DataControllerResponse dresponse = new DataControllerResponseImpl();
	    writer.println(ResultToJSON.convert(result, dresponse));
	    MiddlewareUtils.addResponseHeaders((HttpServletResponse) response, dresponse.getHeaders());
	    MiddlewareUtils.logError(logger,"Error while authorizing token for the Protected Service");
	    writer.flush();
	}

	
	
	/**
	 * Returns the registry's Service, or null. On null, the caller's result has been filled with
	 * an error. The opstatus is NO_SERVICE_EXISTS_WITHID for a plain miss, or the exception's own
	 * code when the registry throws.
	 */
	private Service isServiceExists(String appId, String serviceId, Result result) {
		IKonyAppRegistryRead readRegistry = IKonyAppRegistryRead.InstanceManager.getInstance();
		Service service  = null;
		
	    try {
			service = readRegistry.getService(appId, serviceId);
			if (service == null) {
				String errorCode = AppRegistryException.NO_SERVICE_EXISTS_WITHID;
	            result.setParam(new Param("opstatus", errorCode, "int"));
	            result.setParam(new Param("service", serviceId, "string"));
	            result.setParam(new Param("errmsg", AppRegistryException.getErrorMessage(errorCode), "string"));
	        }
		} catch (AppRegistryException ce) {
			MiddlewareUtils.logError(logger,"Service Object doesn't exist with this AppId and ServiceId", ce);
			result.setParam(new Param("opstatus", ce.getErrorCode(), "int"));
            result.setParam(new Param("service", serviceId, "string"));
            result.setParam(new Param("errmsg", ce.getMessage(), "string"));
		}
	    return service;
	}



	/* (non-Javadoc)
	 * @see javax.servlet.Filter#init(javax.servlet.FilterConfig)
	 */
	public void init(FilterConfig filterconfig) throws ServletException {

	}

}
