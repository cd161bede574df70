/*
 * Builds RequestData for an integration service call. When app and service ids are known, it
 * resolves the service from the application cache and reads its pass-through flags. It then wraps
 * the servlet request and response, copies the app, service and version ids into request
 * parameters, and records everything on a new RequestData. When the context lacks the ids, they
 * are taken from the appID and serviceID request parameters and written back to the context.
 */
package com.solvavo.middleware.request.builder;

import com.wellato.adapter.DataAdapterFactory;
import com.solvavo.commons.vo.AppVersion;
import com.solvavo.middleware.common.KHttpServletRequestWrapper;
import com.solvavo.middleware.common.KHttpServletResponseWrapper;
import com.solvavo.middleware.registry.AppRegistryException;
import com.solvavo.middleware.registry.impl.ApplicationMetadata;
import com.solvavo.middleware.registry.vo.Service;
import com.solvavo.middleware.request.parser.RequestData;
import com.solvavo.middleware.utilities.MiddlewareUtils;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class IntegrationServicePayloadParser extends AbstractPayloadParser {

	private static final Logger LOGGER = Logger.getLogger(IntegrationServicePayloadParser.class);

	public IntegrationServicePayloadParser(final HttpServletRequest httpServletRequest, final RequestContext context,
			final HttpServletResponse httpServletResponse) {
		super(httpServletRequest, context, httpServletResponse);
	}

	/**
	 * The pass-through flags default to false and stay false when the ids are blank or the app
	 * metadata or service is missing.
	 */
	@Override
	public RequestData parse() throws AppRegistryException {

		LOGGER.debug(" Inside parse()");

		String appId = context.getAppId();
		String serviceId = context.getServiceId();
		boolean isRequestPassthrough = false;
		boolean isHeaderPassthrough = false;
		boolean isResponsePassthrough = false;
		if (StringUtils.isNotBlank(appId) && StringUtils.isNotBlank(serviceId)) {

			final ApplicationMetadata appMetadata = context.getAppCache()
					.getAppMetadata(new AppVersion(appId, context.getApiVersion()));
			if (appMetadata != null) {
				// Missing service metadata leaves service null, which skips the flag lookup.
				Service service = (appMetadata.getServiceMetadata(serviceId) != null)
						? appMetadata.getServiceMetadata(serviceId).getService()
						: null;
				if (service != null) {
					final String adapterType = service.getServiceConfig()
							.getConfigParamValue("adaptertype");

					// For this adapter type the service is replaced by one loaded through
					// getIntegrationServiceFromSDO before its pass-through flags are read.
					if (DataAdapterFactory.DataAdapterType.KONY_INTEGRATION_SERVICE.toString().equals(adapterType)) {
						service = MiddlewareUtils.getIntegrationServiceFromSDO(appId, serviceId,
								context.getApiVersion(), service);
					}

					isRequestPassthrough = MiddlewareUtils.isRequestPassThrough(service);
					isHeaderPassthrough = MiddlewareUtils.isHeadersPassThrough(service);
					isResponsePassthrough = MiddlewareUtils.isResponsePassThrough(service);
				}
			}
		}
		// The request wrapper is built from the request pass-through flag, so that flag must be
		// settled before this call.
		final KHttpServletRequestWrapper requestWrapper = MiddlewareUtils
				.getKHttpServletRequestWrapper(httpServletRequest, isRequestPassthrough);
		final KHttpServletResponseWrapper responseWrapper = MiddlewareUtils
				.getKHttpServletResponseWrapper(httpServletResponse);
		context.setRequestPassThrough(isRequestPassthrough);
		// Response pass-through also turns on when the request parameter type equals "bytes",
		// unless the service already enabled it.
		if (!isResponsePassthrough) {
			isResponsePassthrough = "bytes".equals(requestWrapper.getParameter("type"));
		}
		// Ids known from the context are pushed into the request. Otherwise the request parameters
		// supply them and the context is updated, so later steps see the same ids either way.
		if (StringUtils.isNotBlank(appId) && StringUtils.isNotBlank(serviceId)) {
			requestWrapper.setParameter("appID", appId);
			requestWrapper.setParameter("serviceID", serviceId);
		} else {
			appId = requestWrapper.getParameter("appID");
			serviceId = requestWrapper.getParameter("serviceID");
			context.setAppId(appId);
			context.setServiceId(serviceId);
		}
		// These three parameters are written under these exact names, and readers must use the
		// same names.
		requestWrapper.setParameter("current_appID", appId);
		requestWrapper.setParameter("curent_apiVersion", context.getApiVersion());
		requestWrapper.setParameter("current_serviceID", serviceId);
		final RequestData requestData = new RequestData(context.getAppMetadata());
		requestData.setAppVersion(context.getAppVersion());
		requestData.setServiceId(serviceId);
		requestData.setAppId(appId);

		requestData.setRequestPassThrough(isRequestPassthrough);
		requestData.setHeaderPassThrough(isHeaderPassthrough);
		requestData.setResponsePassThrough(isResponsePassthrough);

		requestData.setHttpServletRequest(requestWrapper);
		requestData.setHttpServletResponse(responseWrapper);

		setChannel(requestWrapper, responseWrapper);
		return requestData;
	}

	/**
	 * Sets a missing or blank channel parameter to "rc", then links the request and response
	 * wrappers to each other.
	 */
	private void setChannel(final KHttpServletRequestWrapper requestWrapper,
			final KHttpServletResponseWrapper responseWrapper) {
		LOGGER.debug("Converting the url query string to request parameters");
		final String channel = requestWrapper.getParameter("channel");
		requestWrapper.setParameter("channel",
				(channel == null || channel.trim().isEmpty()) ? "rc" : channel);
		responseWrapper.setRequest(requestWrapper);
		requestWrapper.setResponse(responseWrapper);
	}
}
