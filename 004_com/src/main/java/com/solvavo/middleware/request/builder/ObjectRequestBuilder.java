/*
 * Object-service request builder that reads passthrough from the request context and tags the
 * metrics bean with the object name and service id.
 */
package com.solvavo.middleware.request.builder;

import com.wellato.mobilefabric.temenos.Logger;
import com.solvavo.middleware.metrics.MetricsUtils;

import javax.servlet.http.HttpServletRequest;

public class ObjectRequestBuilder extends ObjectServiceRequestBuilder {
	private static final Logger LOGGER = Logger.getLogger(ObjectRequestBuilder.class);

	@Override
	protected boolean isRequestPassthrough() {
		return getRequestContext().isRequestpassthrough();
	}

	@Override
	protected void addServiceInfoToMetricsBean() {
		LOGGER.D().debugLog(Logger.T, "Inside addServiceInfoToMetricsBean()");
		addObjectServicesInfoToMetricsBean();
		MetricsUtils.addParamToMetricsBean(getHttpServletRequest(), "oname",
			getRequestContext().getObjectId());
	}

	@Override
	protected void setServiceIdForObjectServiceUpload(HttpServletRequest request) {
		// For a bulk request on object "Order", svcid is recorded as "Order-upload". For any other
		// request it is the context's service id.
		MetricsUtils.addParamToMetricsBean(request, "svcid", getRequestContext().isBulkRequest()
				? getServiceIdForObjectUpload(getRequestContext().getObjectId()) : getRequestContext().getServiceId());
	}

	private String getServiceIdForObjectUpload(String objectName) {
		return new StringBuilder().append(objectName).append("-").append("upload").toString();
	}
}
