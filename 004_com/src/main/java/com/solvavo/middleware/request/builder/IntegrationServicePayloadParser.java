/*
 * Turns an integration-service HTTP call into a RequestData. First it reads the request, header
 * and response passthrough flags from the service registered for the context's app id and service
 * id. It then wraps the servlet request and response, reconciles the app and service ids between
 * the context and the request parameters, adds version and current-id parameters, and copies
 * everything into the RequestData. setChannel runs last: it fills a default channel and links the
 * two wrappers to each other.
 */
package com.solvavo.middleware.request.builder;

import com.wellato.adapter.DataAdapterFactory;
import com.wellato.mobilefabric.temenos.Logger;
import com.solvavo.commons.vo.AppVersion;
import com.solvavo.middleware.common.KHttpServletRequestWrapper;
import com.solvavo.middleware.common.KHttpServletResponseWrapper;
import com.solvavo.middleware.registry.AppRegistryException;
import com.solvavo.middleware.registry.impl.ApplicationMetadata;
import com.solvavo.middleware.registry.vo.Service;
import com.solvavo.middleware.request.parser.RequestData;
import com.solvavo.middleware.utilities.ServiceUtils;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;

public class IntegrationServicePayloadParser extends AbstractPayloadParser {

	private static final Logger LOGGER = Logger.getLogger(IntegrationServicePayloadParser.class);

	public IntegrationServicePayloadParser(HttpServletRequest httpServletRequest, RequestContext requestContext,
			HttpServletResponse httpServletResponse) {
		super(httpServletRequest, requestContext, httpServletResponse);
	}

	@Override
	public RequestData parse() throws AppRegistryException {
		LOGGER.D().debugLog(Logger.T, " Inside parse()");
		RequestContext context = getRequestContext();
		String appId = context.getAppId();
		String serviceId = context.getServiceId();
		// All three flags stay false when either id is blank, when no app metadata is cached for
		// the app version, or when the service is not found.
		boolean isRequestPassthrough = false;
		boolean isHeaderPassthrough = false;
		boolean isResponsePassthrough = false;
		if (StringUtils.isNotBlank(appId) && StringUtils.isNotBlank(serviceId)) {
			ApplicationMetadata appMetadata = (ApplicationMetadata) context.getAppCache()
					.getAppMetadata(new AppVersion(appId, context.getApiVersion()));
			if (appMetadata != null) {
				Service service = appMetadata.getService(serviceId);
				if (service != null) {
					String adapterType = service.getServiceConfig().getConfigParamValue("adaptertype");
					// For this adapter type, the registered service is replaced by the one
					// ServiceUtils resolves, so the three flags below are read from that resolved
					// service.
					if (DataAdapterFactory.DataAdapterType.KONY_INTEGRATION_SERVICE.nameEquals(adapterType)) {
						service = ServiceUtils.getIntegrationServiceFromSDO(appId, serviceId, context.getApiVersion(),
								service);
					}
					isRequestPassthrough = ServiceUtils.isRequestPassThrough(service);
					isHeaderPassthrough = ServiceUtils.isHeadersPassThrough(service);
					isResponsePassthrough = ServiceUtils.isResponsePassThrough(service);
				}
			}
		}

		// The request wrapper receives the request-passthrough flag, which is also recorded on the
		// context right after.
		KHttpServletRequestWrapper request = KHttpServletRequestWrapper
				.getKHttpServletRequestWrapper(getHttpServletRequest(), isRequestPassthrough);
		KHttpServletResponseWrapper response = KHttpServletResponseWrapper
				.getKHttpServletResponseWrapper(getHttpServletResponse());
		context.setRequestPassThrough(isRequestPassthrough);

		// A client can still ask for a raw response with type=bytes when the service does not
		// enable response passthrough. The parameter is read only while the flag is false, so it
		// can switch the flag on but never off.
		if (!isResponsePassthrough) {
			String responseType = request.getParameter("type");
			isResponsePassthrough = "bytes".equals(responseType);
		}

		// When the context already holds both ids, they are pushed into the request parameters.
		// Otherwise the ids are read from the appID and serviceID parameters and written back to
		// the context. Either way, the two sources agree from here on, and the parameters below
		// use those ids.
		if (StringUtils.isNotBlank(appId) && StringUtils.isNotBlank(serviceId)) {
			request.setParameter("appID", appId);
			request.setParameter("serviceID", serviceId);
		} else {
			appId = request.getParameter("appID");
			serviceId = request.getParameter("serviceID");
			context.setAppId(appId);
			context.setServiceId(serviceId);
		}
		request.setHeader("X-Kony-API-Version", context.getApiVersion());
		request.setParameter("current_appID", appId);
		request.setParameter("curent_apiVersion", context.getApiVersion());
		request.setParameter("current_serviceID", serviceId);

		// This uses the context's app metadata, not the appMetadata looked up above, which exists
		// only inside the flag check.
		RequestData requestData = new RequestData(context.getAppMetadata());
		requestData.setAppVersion(context.getAppVersion());
		requestData.setServiceId(serviceId);
		requestData.setAppId(appId);
		requestData.setRequestPassThrough(isRequestPassthrough);
		requestData.setHeaderPassThrough(isHeaderPassthrough);
		requestData.setResponsePassThrough(isResponsePassthrough);
		requestData.setHttpServletRequest(request);
		requestData.setHttpServletResponse(response);
		setChannel(request, response);
		return requestData;
	}

	/**
	 * Uses "rc" as the channel when the parameter is absent, empty or only whitespace. It then
	 * cross-links the wrappers so each can reach the other.
	 */
	private void setChannel(KHttpServletRequestWrapper request, KHttpServletResponseWrapper response) {
		LOGGER.D().debugLog(Logger.T, "Converting the url query string to request parameters");
		String channel = request.getParameter("channel");
		if (channel == null || channel.trim().isEmpty()) {
			channel = "rc";
		}
		request.setParameter("channel", channel);
		response.setRequest(request);
		request.setResponse(response);
	}
}
