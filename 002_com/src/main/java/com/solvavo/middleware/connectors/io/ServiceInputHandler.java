/*
 * Builds backend input for template-based services. getInputMap gathers the values for the first
 * template's params, then for the service's own input params, into one map. getMessage then fills
 * the first template with that map, after choosing a content type. populateValues sends each
 * param, by its source, to the request, session, identity or constant handler. Values bound for a
 * $name placeholder in the endpoint URL are passed through EncodeUtils.encode.
 */
package com.solvavo.middleware.connectors.io;

import com.wellato.api.gateway.Gateway;
import com.wellato.mobilefabric.util.TypeConverter;
import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.exceptions.ConnectorException;
import com.solvavo.middleware.exceptions.Opstatus;
import com.solvavo.middleware.mbaas.MiddlewareMBaasUtils;
import com.solvavo.middleware.registry.vo.Param;
import com.solvavo.middleware.registry.vo.Service;
import com.solvavo.middleware.registry.vo.TemplateParam;
import com.solvavo.middleware.session.Session;
import com.solvavo.middleware.utilities.EncodeUtils;
import com.solvavo.middleware.utilities.MaskUtils;
import com.solvavo.middleware.utilities.MiddlewareUtils;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ServiceInputHandler extends AbstractServiceInputHandler {

	private static final Logger LOGGER = LogManager
			.getLogger(ServiceInputHandler.class);

	public String getMessage(DataControllerRequest request, Map<String, Object> inputMap,
			Map<String, Object> configMap, Service service) throws ConnectorException {
		
		List<TemplateParam> tempParams = service.getServiceInput()
				.getTemplateParams();
		// With no template params, no message is built and null is returned.
		if (tempParams.size() > 0) {//NOSONAR
			String contentType = null;

			// The content type is looked up in order: the lowercase request parameter, the
			// capitalised one, the same two headers, and then the session attribute. The first
			// non-null value is put into configMap for fillMessage.
			contentType = (request.getParameter("content-type") != null)
					? request.getParameter("content-type") : request.getParameter("Content-Type"); //NOSONAR

			if (contentType == null) {

				contentType = (request.getHeader("content-type") != null) ? request.getHeader("content-type")
						: request.getHeader("Content-Type"); //NOSONAR
			}

			if (contentType != null) {

				configMap.put("content-type", contentType);

			} else {

				Session session = request.getSession();
				contentType = (String) session.getAttribute("content-type");
				// When no source has a content type, configMap is left without one.
				if (contentType != null) {
					configMap.put("content-type", contentType);
				}

			}
			
			// Only the first template is used, and any further templates are ignored.
			TemplateParam param = tempParams.get(0);
			return fillMessage(param, inputMap, configMap);
			
		}

		return null;
	}

	@Override
	public Map<String, Object> getInputMap(DataControllerRequest request,
			Map<String, Object> configMap, Service service, String endpointURL)
					throws ConnectorException {
		Map<String, Object> inputMap = new HashMap<>();
		List<TemplateParam> tempParams = service.getServiceInput().getTemplateParams();
		if (tempParams.size() > 0) { //NOSONAR
			// Template params go in first, so a service input param with the same name replaces
			// that value.
			populateValues(request, tempParams.get(0).getParam(), inputMap, endpointURL, service);
		}
		populateValues(request, service.getServiceInput().getParams(), 
						inputMap, endpointURL, service);
		return inputMap;
	}
	
	protected void populateValues(DataControllerRequest request, 
			List<Param> params, Map<String, Object> inputMap, 
			String endPointUrl, Service service) throws ConnectorException {
			// params must not be null, because the loop dereferences it directly.
			for (Param param : params) {
				String source = param.getSource();
				String paramName = param.getName();
				String dataType = param.getDataType();
				boolean encodeValue = (Boolean) TypeConverter
						.toType(param.getEncode(), Boolean.class, true);
				
				if (isBlankOrRequestSource(source)) {
					addFromRequest(request, param, paramName, dataType, encodeValue, endPointUrl, inputMap);
				} else if ("session".equals(source)) {
					addFromSession(request, param, paramName, encodeValue, endPointUrl, service, inputMap);
				} else if ("identity".equals(source)) {
					 addFromIdentity(request, param, paramName, encodeValue, endPointUrl, inputMap);
				} else if("constant".equals(source)) {
					// Constant params take their value from getDefaultValueFromParam only, without
					// reading the request or session.
					inputMap.put(paramName, super.getDefaultValueFromParam(param));
				} else {
					String serviceId = request
							.getParameter("serviceID");
					// An unknown source stops population, but params already added stay in
					// inputMap.
					throw new ConnectorException("BaseInput :",
							Opstatus.CONNECTOR_INVALID_SOURCE_PARAM,
							new Object[] { paramName + " for service "
									+ serviceId });
				}
			}
	}

	protected void addFromRequest(DataControllerRequest request,
			Param param,	String paramName, String dataType, boolean encodeValue,
			String endPointUrl, Map<String, Object> inputMap) {
		// Stays an empty string for an unrecognised dataType and for a file param with no upload,
		// so such params map to "".
		Object paramValue = "";
		
		if(StringUtils.isBlank(dataType) 
				|| ("string").equals(dataType) 
				|| ("date").equals(dataType)
                || ("number").equals(dataType)
                 || ("boolean").equals(dataType)) //NOSONAR
		{
		    paramValue = getDefaultValueFromParamIfGivenValueIsNull(param,
	                request.getParameter(paramName));
			// getParamValue returns its input unchanged, and subclasses can override it to
			// transform the value.
			paramValue = getParamValue(request, paramValue);
			// Encoding applies only when the endpoint URL holds $ followed by the name. For
			// example, param id with URL .../users/$id is encoded, while a param used only in the
			// body is not.
			if (encodeValue && (paramValue != null)
					&& StringUtils.isNotBlank(endPointUrl)
					&& endPointUrl.contains("$" + paramName)) {
				paramValue = EncodeUtils.encode((String) paramValue);
			}
		} else if (("file").equals(dataType)) {
			File file = request.getUploadedFile(paramName);
			if(file != null) {
				paramValue = file;
			}
			LOGGER.debug("Param Name: {} has a File Object", paramName);
		} else if (("collection").equals(dataType)) {
			paramValue = getDefaultValueFromParamIfGivenValueIsNull(param,
	                request.getParameter(paramName));
			// The JSON string, or the param's default when the request has none, is converted by
			// MiddlewareUtils.convertJSON2Dataset, and that result replaces the string.
			paramValue = MiddlewareUtils.convertJSON2Dataset((String)paramValue, paramName);
			LOGGER.debug("Param Name: {} Dataset : {}", paramName, paramValue);
		}
		
		MaskUtils.logDebugWithMasking("ParamValue :", paramName, String.valueOf(paramValue));
		inputMap.put(paramName, paramValue);
	}
	
	protected Object getParamValue(DataControllerRequest request, Object paramValue) {
		return paramValue;
	}

	protected void addFromSession(DataControllerRequest request,
			Param param, String paramName, boolean encodeValue,
			String endPointUrl, Service service, Map<String, Object> inputMap) throws ConnectorException {
		String serviceId = request
				.getParameter("serviceID");
		// Passing false asks for an existing session only, and without one the call fails.
		Session session = request
				.getSession(false);
		if (session == null) {
			throw new ConnectorException(service
					.getServiceType(),
					Opstatus.CONNECTOR_SESSION_NOT_EXIST,
					new Object[] { serviceId });
		}
		Object paramValue = getDefaultValueFromParamIfGivenValueIsNull(param,
                session.getAttribute(paramName));
		// A value that is still null after the default helper is an error here, so session params
		// are effectively required.
		if(paramValue == null) {
			throw new ConnectorException(
					"BaseInput :",
					Opstatus.CONNECTOR_VALUE_IN_SESSION_NOT_EXIST,
					new Object[] { paramName,
							serviceId });
		} else if ((paramValue instanceof String) && encodeValue
				&& StringUtils.isNotBlank(endPointUrl)
				&& endPointUrl.contains("$" + paramName)) {
			paramValue = EncodeUtils.encode((String) paramValue);
		}
		inputMap.put(paramName, paramValue);
	}
	
	protected void addFromIdentity(DataControllerRequest request,
	 Param param, String paramName, boolean encodeValue,
	 String endPointUrl, Map<String, Object> inputMap) throws ConnectorException {
		// The gateway taken from the request lets the parent's processIdentityParam resolve the
		// identity value.
		Gateway gateway = MiddlewareMBaasUtils.getGatewayFromDCR(request);
		Object paramValue = getDefaultValueFromParamIfGivenValueIsNull(param,
				super.processIdentityParam(param, gateway));
		// Only String values are encoded, and only when the endpoint URL holds $ followed by the
		// name.
		if ((paramValue instanceof String) && encodeValue
				&& StringUtils.isNotBlank(endPointUrl)
				&& endPointUrl.contains("$" + paramName)) {
			paramValue = EncodeUtils.encode((String) paramValue);
		}
		inputMap.put(paramName, paramValue);
	}
}
