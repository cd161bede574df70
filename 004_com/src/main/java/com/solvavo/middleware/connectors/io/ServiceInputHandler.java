/*
 * Builds a connector service's input map and its outgoing request message. getInputMap walks the
 * parameters of the first template param, then the service's own params, and takes each value from
 * the request, session, identity or a constant, according to its source. Because both passes write
 * to one map, a later param overwrites an earlier one of the same name. getMessage resolves a
 * content type into configMap and then renders the first template param from that map. A String
 * value is passed through EncodeUtils.encode only when encoding is on and the endpoint URL
 * contains "$" plus the param name.
 */
package com.solvavo.middleware.connectors.io;

import com.wellato.api.gateway.Gateway;
import com.wellato.mobilefabric.temenos.Logger;
import com.wellato.mobilefabric.util.TypeConverter;
import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.exceptions.ConnectorException;
import com.solvavo.middleware.exceptions.Opstatus;
import com.solvavo.middleware.js.JSONToResult;
import com.solvavo.middleware.registry.vo.Param;
import com.solvavo.middleware.registry.vo.Service;
import com.solvavo.middleware.registry.vo.TemplateParam;
import com.solvavo.middleware.session.Session;
import com.solvavo.middleware.utilities.EncodeUtils;
import com.solvavo.middleware.utilities.IdentityUtils;
import com.solvavo.middleware.utilities.MaskUtils;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Base class to prepare the request message.
 * This class also prepares the inputMap, based on the input from the user.
 */
public class ServiceInputHandler extends AbstractServiceInputHandler {

	private static final Logger LOGGER = Logger.getLogger(ServiceInputHandler.class);

	/**
	 * Returns null when the service has no template params. The content type is looked up as a
	 * request parameter under "content-type" and then "Content-Type", then as a header in the same
	 * order, then as a session attribute. If none is found, configMap is left unchanged. Only the
	 * first template param is rendered.
	 */
	@Override
	public String getMessage(DataControllerRequest request, Map<String,Object> inputMap, Map<String,Object> configMap,Service service) throws ConnectorException {
		List<TemplateParam> tempParams = service.getServiceInput().getTemplateParams();
		if(tempParams.size()>0){
			String contentType = (request.getParameter("content-type") != null) ? request.getParameter("content-type") : request.getParameter("Content-Type");
			if(contentType == null) {
				contentType = (request.getHeader("content-type") != null) ? request.getHeader("content-type") : request.getHeader("Content-Type");
			}
			if(contentType != null){
				configMap.put("content-type", contentType);
			}else{
				Session session = request.getSession();
				contentType = (String)session.getAttribute("content-type");
				if(contentType != null){
					configMap.put("content-type", contentType);
				}

			}
			TemplateParam param = tempParams.get(0);

			return fillMessage(param, inputMap, configMap);

		}
		return null;
	}

	@Override
	public Map<String, Object> getInputMap(DataControllerRequest request, Map<String, Object> configMap, Service service, String endpointURL) throws ConnectorException {

		// A new map is built on each call. Service params are added after the template params, so
		// they win on a name clash.
		Map<String, Object> inputMap = new HashMap<String, Object>();

		List<TemplateParam> tempParams = service.getServiceInput().getTemplateParams();
		if(tempParams.size()>0){
			populateValues(request, tempParams.get(0).getParam(), inputMap, endpointURL, service);
		}
		populateValues(request, service.getServiceInput().getParams(), inputMap, endpointURL, service);

		return inputMap;
	}

	/**
	 * The first param with an unknown source throws. Params not yet reached are skipped, and
	 * entries already put stay in inputMap.
	 */
	protected void populateValues(DataControllerRequest request, List<Param> params, Map<String, Object> inputMap, String endPointUrl, Service service) throws ConnectorException {
		for (Param param : params) {
			String source = param.getSource();
			String paramName = param.getName();
			String dataType = param.getDataType();
			boolean encodeValue = TypeConverter.toType(param.getEncode(), Boolean.class, true);

			//if blank, the source defaults to request
			if (isBlankOrRequestSource(source)) {
				addFromRequest(request, param, paramName, dataType, encodeValue, endPointUrl, inputMap);
			} else if ("session".equals(source)) {
				addFromSession(request, param, paramName, encodeValue, endPointUrl, service, inputMap);
			} else if ("identity".equals(source)) {
				addFromIdentity(request, param, paramName, encodeValue, endPointUrl, inputMap);
			} else if ("constant".equals(source)) {
				// A constant param ignores the request and always uses the param's configured
				// default value.
				inputMap.put(paramName, super.getDefaultValueFromParam(param));
			} else {
				String serviceId = request.getParameter("serviceID");
				throw new ConnectorException("BaseInput :", Opstatus.CONNECTOR_INVALID_SOURCE_PARAM,
						new Object[] { paramName + " for service " + serviceId });
			}
		}
	}

	/**
	 * paramValue starts as "". Because of this, a data type outside the handled set, or a file
	 * param with no upload, stores an empty string rather than null.
	 */
	protected void addFromRequest(DataControllerRequest request, Param param, String paramName, String dataType, boolean encodeValue, String endPointUrl,
			Map<String, Object> inputMap) {
		Object paramValue = "";
		if (StringUtils.isBlank(dataType) || "string".equals(dataType) || "date".equals(dataType) || "number".equals(dataType)
				|| "boolean".equals(dataType) || "enum".equalsIgnoreCase(dataType)) {
			// The param's default applies only when the request has no value for this name.
			paramValue = getDefaultValueFromParamIfGivenValueIsNull(param, request.getParameter(paramName));
			// This is a hook for subclasses. The base version returns the value unchanged.
			paramValue = getParamValue(request, paramValue);

			// For example, param "id" with endpoint ".../users/$id" is encoded, while the same
			// param with endpoint ".../users" is stored as given.
			if (encodeValue && paramValue != null && StringUtils.isNotBlank(endPointUrl)) {
				if (endPointUrl.contains("$" + paramName)) { // FIXME - Fix this check.For the time being, if the endpoin has the param name...then encode it.
					paramValue = EncodeUtils.encode((String) paramValue);
				}

			}
		} else if ("file".equals(dataType)) {
			//check if the uploaded file is available

			File file = request.getUploadedFile(paramName);
			if (file != null) {
				paramValue = file;
			}

			LOGGER.D().debugLog(Logger.T, "Param Name: {} has a File Object", paramName);
		} else if ("collection".equals(dataType)) {
			paramValue = getDefaultValueFromParamIfGivenValueIsNull(param, request.getParameter(paramName));
			// A collection value is expected as a JSON string and is converted into a dataset
			// keyed by the param name.
			paramValue = JSONToResult.convertJSON2Dataset((String) paramValue, paramName);

			LOGGER.D().debugLog(Logger.T, "Param Name: {} Dataset : {}", paramName, paramValue);
		}

		// String.valueOf turns a null value into "null" for the log only. The map itself still
		// receives the real value.
		MaskUtils.logDebugWithMasking("ParamValue :", paramName, String.valueOf(paramValue));
		inputMap.put(paramName, paramValue);

	}

	/**
	 * Override this method to set the parameter values separately
	 */
	protected Object getParamValue(DataControllerRequest request, Object paramValue) {
		return paramValue;
	}

	protected void addFromSession(DataControllerRequest request, Param param, String paramName, boolean encodeValue, String endPointUrl, Service service,
			Map<String, Object> inputMap) throws ConnectorException {
		String serviceId = request.getParameter("serviceID");
		// Passing false means no new session is created, so a missing session fails the call
		// instead of yielding empty values.
		Session session = request.getSession(false);
		if (session == null) {
			throw new ConnectorException(service.getServiceType(), Opstatus.CONNECTOR_SESSION_NOT_EXIST, new Object[] { serviceId });
		}

		// A null attribute falls back to the param default. If both are null, the call throws, so
		// a session param is never stored as null.
		Object paramValue = getDefaultValueFromParamIfGivenValueIsNull(param, session.getAttribute(paramName));
		if (paramValue == null) {
			throw new ConnectorException("BaseInput :", Opstatus.CONNECTOR_VALUE_IN_SESSION_NOT_EXIST, new Object[] { paramName, serviceId });
		}

		// Only String values are encoded. Other session objects are stored as they are.
		if (paramValue instanceof String && encodeValue && StringUtils.isNotBlank(endPointUrl)) {

			if (endPointUrl.contains("$" + paramName)) { // FIXME - Fix this check.For the time being, if the endpoin has the param name...then encode it.
				paramValue = EncodeUtils.encode((String) paramValue);
			}

		}

		inputMap.put(paramName, paramValue);

	}

	protected void addFromIdentity(DataControllerRequest request, Param param, String paramName, boolean encodeValue, String endPointUrl,
			Map<String, Object> inputMap) throws ConnectorException {
		Gateway gateway = IdentityUtils.getGatewayFromDCR(request);
		// The identity value comes from the request's gateway, and the default applies when it is
		// null. Unlike a session param, a null result is stored without an error.
		Object paramValue = getDefaultValueFromParamIfGivenValueIsNull(param, super.processIdentityParam(param, gateway));

		if (paramValue instanceof String && encodeValue && StringUtils.isNotBlank(endPointUrl)) {
			if (endPointUrl.contains("$" + paramName)) { // FIXME - Fix this check.For the time being, if the endpoin has the param name...then encode it.
				paramValue = EncodeUtils.encode((String) paramValue);
			}

		}

		inputMap.put(paramName, paramValue);

	}

}
