/*
 * Builds an ObjectServiceRequestData for metadata requests. It attaches the servlet request and
 * response and copies the app version and object id from the context. It then maps the
 * service-version header through MetadataUtils into a custom parameter and lets ObjectServiceUtil
 * copy the query parameters in.
 */
package com.solvavo.middleware.request.builder;

import com.wellato.mobilefabric.temenos.Logger;
import com.solvavo.middleware.appservices.common.util.ObjectServiceUtil;
import com.solvavo.middleware.exceptions.MiddlewareException;
import com.solvavo.middleware.objservices.metadata.MetadataUtils;
import com.solvavo.middleware.registry.AppRegistryException;
import com.solvavo.middleware.request.parser.RequestData;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class MetadataPayloadParser extends AbstractPayloadParser {

	private static final Logger LOGGER = Logger.getLogger(MetadataPayloadParser.class);

	public MetadataPayloadParser(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse,
			RequestContext requestContext) {
		super(httpServletRequest, requestContext, httpServletResponse);
	}

	@Override
	public RequestData parse() throws AppRegistryException, MiddlewareException, Exception {
		LOGGER.D().debugLog(Logger.T, "Inside parse()");
		getHttpServletRequest().getInputStream();
		ObjectServiceRequestData objectServiceRequestData = new ObjectServiceRequestData(getRequestContext().getAppMetadata());
		objectServiceRequestData.setHttpServletRequest(getHttpServletRequest());
		objectServiceRequestData.setHttpServletResponse(getHttpServletResponse());
		objectServiceRequestData.setAppVersion(getRequestContext().getAppVersion());
		// The object id is stored as a custom param, not a dedicated field, so later code reads it
		// under the "objectID" key.
		objectServiceRequestData.putCustomParam("objectID", getRequestContext().getObjectId());
		
		String xKonyServiceVersion = getHttpServletRequest().getHeader("X-Kony-Service-Version");
		// The raw header, which is null when the client does not send it, is not stored. Only the
		// value MetadataUtils returns for it is put under the same header name.
		objectServiceRequestData.putCustomParam("X-Kony-Service-Version", MetadataUtils.getServiceVersionForMetadata(xKonyServiceVersion));
		ObjectServiceUtil.setQueryParams(getHttpServletRequest(), objectServiceRequestData);

		return objectServiceRequestData;
	}
}
