/*
 * Specialises the object-service URI context for metadata requests. It supplies
 * MetadataRequestBuilder, reports itself as metadata, and resolves to the metadata logical
 * resource path.
 */
package com.solvavo.middleware.request.builder;

import com.wellato.mobilefabric.temenos.Logger;
import com.solvavo.middleware.mbaas.MBAASLogicalUrlEnum;

import javax.servlet.http.HttpServletRequest;

public class MetadataUriContext extends ObjectServiceUriContext {
	private static final Logger LOGGER = Logger.getLogger(MetadataUriContext.class);

	public MetadataUriContext(String[] uriParams) {
		super(uriParams);
	}

	@Override
	public RequestBuilder getBuilder() {
		return new MetadataRequestBuilder();
	}

	@Override
	public void prepareRequestContext(HttpServletRequest httpServletRequest, RequestContext requestContext) {
		LOGGER.D().debugLog(Logger.T, "Inside prepareRequestContext method of MetadataUriContext class");
		super.prepareRequestContext(httpServletRequest, requestContext);
		// The object id is replaced only when a second segment exists, so a one-segment URI keeps
		// whatever the superclass set.
		if (getUriParams().length > 1) {
			requestContext.setObjectId(getUriParams()[1]);
		}
	}

	@Override
	public String getLogicalResourceUrl() {
		return MBAASLogicalUrlEnum.METADATA_LOGICAL_USER_URL.getResourcePath();
	}

	@Override
	public boolean isMetadata() {
		return true;
	}
}
