/*
 * Defines the parser contract: turn a request's URI and payload into RequestData, either fresh or
 * added to an existing one, and supply a matching validator. The nested enum classifies a request
 * by its URI. A metadata URL prefix gives objectMetadata, and anything outside the data URL prefix
 * gives integration. Otherwise the path segment at OBJECT_TYPE_KEY_INDEX names the type, matched
 * case-insensitively, and an unknown type raises AppRegistryException.
 */
package com.solvavo.middleware.request.parser;

import com.solvavo.middleware.appservices.common.dataaccess.exception.DataAccessException;
import com.solvavo.middleware.appservices.common.util.ObjectServiceUtil;
import com.solvavo.middleware.registry.AppRegistryException;
import com.solvavo.middleware.request.validator.RequestValidator;

import javax.servlet.http.HttpServletRequest;

public interface RequestParser {
	
    public enum RequestFormatType{
        objects,binary,operations,objectMetadata,integration;
        //To convert from string to ENUM
        public static RequestFormatType getObjectTypeByString(String objectType){
            // Linear scan ignoring case; null or unmatched input returns null instead of throwing.
            for(RequestFormatType objectTypeEnum : RequestFormatType.values()){
                if(objectTypeEnum.name().equalsIgnoreCase(objectType)){
                    return objectTypeEnum;
                }
            }
            return null;
        }
        
        public static RequestFormatType getObjectTypeByUri(String requestURI,String contextPath) throws AppRegistryException {
        	
        	// Both strings go through the same normalization, so the prefixes built from
        	// contextPath compare like with like.
        	contextPath = ObjectServiceUtil.removeSlashAtFirst(contextPath);
        	requestURI = ObjectServiceUtil.removeSlashAtFirst(requestURI);
        	String metadataUrl = new StringBuilder(contextPath).append(ObjectServiceUtil.getAppservicesMetadataUrl()).toString();
    		String dataUrl = new StringBuilder(contextPath).append(ObjectServiceUtil.getAppservicesDataUrl()).toString();
        	// The metadata check runs before the data check, so metadata URLs never reach segment
        	// parsing.
        	if(requestURI.startsWith(metadataUrl)){
            	return RequestFormatType.objectMetadata;
            }
            else if(!requestURI.startsWith(dataUrl)){
            	return RequestFormatType.integration;
            }
            // For example, "ctx/a/b/c/objects/x" splits into six parts, and index 4 gives
            // "objects". With fewer than five parts, objectType stays "" and the URL is rejected
            // below.
            String[] splitParams = requestURI.split("/");
            String objectType = "";
    		if(splitParams.length>OBJECT_TYPE_KEY_INDEX){
    			objectType=splitParams[OBJECT_TYPE_KEY_INDEX];
    		}
            RequestFormatType requestFormatType = getObjectTypeByString(objectType);
            if(requestFormatType==null){
            	String errorCode = AppRegistryException.IN_VALID_URL;
            	String errorMessage = AppRegistryException.getErrorMessageForKey("invalid_url");
            	throw new AppRegistryException(errorCode, errorMessage);
            }
            return requestFormatType;
        }
    }
	
	/**
	 * Zero-based index of the object-type segment once the leading slash is gone.
	 */
	public static final Integer OBJECT_TYPE_KEY_INDEX = 4;
	
    
    public RequestData parseUri(RequestData requestData,HttpServletRequest request);

    public RequestData parseUri(HttpServletRequest request);
    
    public RequestData parseRequestPayload(RequestData requestData,HttpServletRequest request) throws DataAccessException;
    
    public RequestData parseRequestPayload(HttpServletRequest request) throws DataAccessException;
    
    public RequestValidator getValidator();

}
