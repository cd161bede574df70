/*
 * Parses integration-service requests. It records whether the context path starts with
 * "/services", and marks the request as an MW-service request if the URI contains any configured
 * MW action URL; in that case it stops there. Otherwise it reads appID and serviceID from the URL,
 * unless the URI targets the middleware servlet. setPassthrough fills a missing serviceID or appID
 * from query parameters, then looks the service up in the app registry and applies its passthrough
 * settings. Operation naming and payload parsing do nothing here, and validation uses
 * IntegrationRequestValidator.
 */
package com.solvavo.middleware.request.parser;

import com.solvavo.commons.vo.AppVersion;
import com.solvavo.middleware.appservices.common.dataaccess.exception.DataAccessException;
import com.solvavo.middleware.common.MWProperties;
import com.solvavo.middleware.registry.IKonyAppRegistryRead;
import com.solvavo.middleware.registry.vo.Service;
import com.solvavo.middleware.request.validator.IntegrationRequestValidator;
import com.solvavo.middleware.request.validator.RequestValidator;

import java.util.Arrays;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class IntegrationRequestParser extends AbstractRequestParser{
	
	private static final Logger logger = Logger.getLogger(IntegrationRequestParser.class);
	
	@Override
	public List<String> getUrlKeysInorder() {
		// Positions in this list matter: the empty first entry is a placeholder, so appID and
		// serviceID take the second and third positions.
		return Arrays.asList("","appID","serviceID");
	}
	@Override
	protected void setServletsPathAndUrlParams(RequestData requestData,String requestURI,String contextPath){
		logger.debug("inside setServletsPathAndUrlParams(RequestData requestData,String requestURI,String contextPath)");
		// This is a plain prefix test, so "/services" and "/servicesX" both give true.
		boolean isServices = contextPath.startsWith("/services");
		requestData.setIsServiceReq(isServices);
		logger.debug("isService req: "+isServices);
		
		// Each configured entry is appended to the context path and matched anywhere in the URI.
		// For example, context "/services" and entry "/act" match any URI containing
		// "/services/act". The early return means URL params are never parsed for such requests.
		for(String servletPath:getMwActionUrls()){
			String url = new StringBuilder(contextPath).append(servletPath).toString();
			if(requestURI.contains(url)){
				logger.debug("isMWServiceReq req: true");
				requestData.setIsMwService(true);
				return;
			}
		}
		
		String middlwareReq = new StringBuilder("/middleware").append("/").append("MWServlet").toString();
		// URIs that contain "/middleware/MWServlet" keep no URL-derived appID or serviceID.
		if(!requestURI.contains(middlwareReq)){
			setUrlParams(requestURI, requestData);
		}
	}
	
	private String[] getMwActionUrls(){
		// The property value is split on commas with no trimming, so any spaces stay part of each
		// entry.
		return MWProperties.getInstance().getUrl("mw.action.urls").split(",");
	}
	@Override
	protected void setOperationName(RequestData requestData,HttpServletRequest httpServletRequest) {
		
	}
	@Override
	public RequestData parseRequestPayload(RequestData requestData,HttpServletRequest request) throws DataAccessException{
		return null;
	}
	
	@Override
	public RequestValidator getValidator(){
		logger.debug("instatiating IntegrationRequestValidator");
		return new IntegrationRequestValidator();
	}
	
	@Override
	protected void setPassthrough(RequestData requestData,HttpServletRequest request){
		String serviceId = requestData.getServiceId();
		AppVersion appVersion = requestData.getAppVersion();
		// A serviceID already taken from the URL wins; the query parameter is used only when none
		// was set.
		if(serviceId == null){
			serviceId = request.getParameter("serviceID");
			requestData.setServiceId(serviceId);
		}
		// The query-parameter appID is written into both the AppVersion and the separate "appID"
		// entry, so getAppId and getAppVersion agree.
		if(appVersion.getAppId() == null){
			String appId = request.getParameter("appID");
			appVersion.setAppId(appId);
			requestData.setAppId(appId);
			requestData.setAppVersion(appVersion);
		}
		// A blank or null serviceID skips the registry lookup, so the passthrough flags keep their
		// false defaults.
		if(StringUtils.isNotBlank(serviceId)){
			try{
				Service service = IKonyAppRegistryRead.InstanceManager.getInstance().getService(appVersion.getAppId(), serviceId);
				if(service!=null){
					setPassthrough(request, requestData, service);
				}
			}
			catch (Exception ex) {
				logger.error("exception occured in setPaasthrough",ex);
			}
			
		}
	}
}
