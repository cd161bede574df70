package com.solvavo.middleware.request.parser;

import com.solvavo.middleware.appservices.common.util.ObjectServiceUtil;
import com.solvavo.middleware.registry.AppRegistryException;
import com.solvavo.middleware.request.builder.IntegrationServiceUriContext;
import com.solvavo.middleware.request.builder.MetadataUriContext;
import com.solvavo.middleware.request.builder.ObjectServiceUriContext;
import com.solvavo.middleware.request.builder.UriContext;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.ArrayUtils;

/**
 * Class for understanding the uri info sent in the http request and to create
 * the uri context
 * 
 */
public class UriParser {

	private static UriParser uriParser = new UriParser();

	public static UriParser getInstance() {
		return uriParser;
	}

	/**
	 * Parses the http servlet request and determines the Uri Context. Following
	 * are the possible contexts of Uri. 1) IntegrationServiceUriContext - decided
	 * as integration service request 2) MetadataUriContext - decided as metadata
	 * request 3) ObjectServiceUriContext or a context chosen by type - decided as
	 * object services request
	 * 
	 * @param httpServletRequest
	 * @return - created UriContext
	 * @throws AppRegistryException
	 */
	public UriContext parse(HttpServletRequest httpServletRequest) throws AppRegistryException {
		return parseUri(httpServletRequest.getRequestURI(),httpServletRequest.getContextPath());
	}
	
	public UriContext parseUri(String requestURI,String contextPath) throws AppRegistryException {
		// Both sides lose a leading slash first so the prefix tests below compare like with like.
		requestURI = ObjectServiceUtil.removeSlashAtFirst(requestURI);
		contextPath = ObjectServiceUtil.removeSlashAtFirst(contextPath);
		String metadataUri = new StringBuilder(contextPath).append(ObjectServiceUtil.getAppservicesMetadataUrl()).toString();
		String dataUri = new StringBuilder(contextPath).append(ObjectServiceUtil.getAppservicesDataUrl()).toString();
		
		String[] uriParams = null;
		UriContext uriContext = null;
		
		// The data prefix is checked before the metadata prefix, so a URI matching both is treated
		// as a data request.
		if(requestURI.startsWith(dataUri)){
			// replaceFirst treats dataUri as a regex, so regex characters in the context path or
			// configured URLs change the match. Anything left after the prefix is split on "/".
			uriParams = requestURI.replaceFirst(dataUri, "").split("/");
			// A single segment, including the empty string when nothing follows the prefix, gives
			// a plain object-service context.
			if (uriParams.length == 1) {
				uriContext = new ObjectServiceUriContext(uriParams);
			} else if (uriParams.length > 1) {
				// the second segment selects the context type and is dropped from the params
				uriContext = UriContext.getUriContextByType(uriParams[1], (String[])ArrayUtils.removeElement(uriParams, uriParams[1]));
			}
		}else if(requestURI.startsWith(metadataUri)){
			uriParams = requestURI.replaceFirst(metadataUri, "").split("/");
			uriContext = new MetadataUriContext(uriParams);
		}else{
			// Any URI under neither prefix is taken as an integration-service call. Only the first
			// occurrence of the context path is stripped, and again as a regex.
			String uriWithoutContext = requestURI.replaceFirst(contextPath, "");
			uriWithoutContext = ObjectServiceUtil.removeSlashAtFirst(uriWithoutContext);
			uriParams = uriWithoutContext.split("/");
			uriContext = new IntegrationServiceUriContext(uriParams);
		}
		return uriContext;
	}
}
