/*
 * Turns an incoming integration-service request into a RequestData. It looks up the service's
 * metadata to decide request, header and response pass-through, then wraps the servlet request and
 * response. It makes sure the app and service ids exist both as request parameters and on the
 * context, and links the two wrappers. The pass-through lookup uses the ids already on the
 * context, so when the ids are found only in request parameters, all three flags stay false.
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

/*
 * This class will parse the input payload for Integration service call.
 */
public class IntegrationServicePayloadParser extends AbstractPayloadParser {

	private static final Logger LOGGER = Logger.getLogger(IntegrationServicePayloadParser.class);

	public IntegrationServicePayloadParser(HttpServletRequest httpServletRequest, RequestContext context,
			HttpServletResponse httpServletResponse) {
		super(httpServletRequest, context, httpServletResponse);
	}

	/**
	 * Extract the input payload and create the object of request wrapper from
	 * the httpServletRequest.
	 * 
	 * @return
	 * @throws AppRegistryException
	 * 
	 * @see com.solvavo.middleware.request.builder.PayloadParser#parse()
	 */
	@Override
	public RequestData parse() throws AppRegistryException {
		LOGGER.debug(" Inside parse()");
		KHttpServletRequestWrapper requestWrapper = null;
		KHttpServletResponseWrapper responseWrapper = null;
		String appId = context.getAppId(), serviceId = context.getServiceId();

		/*
		 * Get the metadata of the service and read its configuration to
		 * determine the request, header and response passthrough settings
		 */
		boolean isRequestPassthrough = false, isHeaderPassthrough = false, isResponsePassthrough = false;

		// All three flags stay false unless both ids are non-blank, app metadata for this app id
		// and API version is found, and the service id is registered in it.
		if (StringUtils.isNotBlank(appId) && StringUtils.isNotBlank(serviceId)) {
			ApplicationMetadata appMetadata = context
					.getAppCache().getAppMetadata(new AppVersion(appId, context.getApiVersion()));
			if (null != appMetadata) {
				Service service = appMetadata.getServiceMetadata(serviceId) != null
						? appMetadata.getServiceMetadata(serviceId).getService() : null;

				if (null != service) {
					String adapterType = service.getServiceConfig().getConfigParamValue("adaptertype");

					// For the integration-service adapter type, the pass-through settings come
					// from the service returned by getIntegrationServiceFromSDO instead of the
					// registered entry.
					if (DataAdapterFactory.DataAdapterType.KONY_INTEGRATION_SERVICE.toString().equals(adapterType)) {
						service = MiddlewareUtils.getIntegrationServiceFromSDO(appId, serviceId,
								context.getApiVersion(), service);
					}
					isRequestPassthrough = MiddlewareUtils.isRequestPassThrough(service);
					isHeaderPassthrough = MiddlewareUtils.isHeadersPassThrough(service);
					// A type=bytes parameter on the original request forces response pass-through
					// even when the service configuration does not ask for it.
					isResponsePassthrough = MiddlewareUtils.isResponsePassThrough(service)
							|| "bytes".equals(httpServletRequest.getParameter("type"));
				}
			}
		}

		// The wrapper is built only after the flags are known, because the request pass-through
		// flag is handed to it.
		requestWrapper = MiddlewareUtils.getKHttpServletRequestWrapper(httpServletRequest, isRequestPassthrough);
		responseWrapper = MiddlewareUtils.getKHttpServletResponseWrapper(httpServletResponse);

		//Set the appId and serviceId as request parameters
		if (StringUtils.isNotBlank(appId) && StringUtils.isNotBlank(serviceId)) {
			requestWrapper.setParameter("appID", appId);
			requestWrapper.setParameter("serviceID", serviceId);
		} else {
			// When the context had no ids, they are read from the wrapper's parameters and written
			// back to the context so later steps see them; either value may still be null.
			appId = requestWrapper.getParameter("appID");
			serviceId = requestWrapper.getParameter("serviceID");
			context.setAppId(appId);
			context.setServiceId(serviceId);
		}

		// Uses the app metadata already held on the context; nothing in this method loads it.
		RequestData requestData = new RequestData(context.getAppMetadata());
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
	
	
	private void setChannel(KHttpServletRequestWrapper requestWrapper,
                                  KHttpServletResponseWrapper responseWrapper)
             {
             LOGGER.debug("Converting the url query string to request parameters");

             String channel = requestWrapper.getParameter("channel"); 
             // A missing or whitespace-only channel parameter becomes "rc"; any other value is
             // kept as sent.
             requestWrapper.setParameter("channel", (channel != null && !channel.trim()
                            .isEmpty()) ? channel : "rc");


             // Links each wrapper to the other so either one can reach its counterpart.
             responseWrapper.setRequest(requestWrapper);
             requestWrapper.setResponse(responseWrapper);
}

}
