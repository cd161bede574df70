/*
 * Builds the input for a service call from the service's definition and the incoming request.
 * getInputMap resolves the first template's params and then the service's own params into one map
 * through populateValues, which sends each param to a request, session, identity or constant
 * lookup by its source. getMessage takes such a map, picks a content type from request parameters,
 * headers or the session, stores it in the config map and fills the first template. With no
 * template params, getMessage returns null and getInputMap uses only the individual params.
 */
package com.solvavo.middleware.connectors.io;

import com.wellato.api.gateway.Gateway;
import com.solvavo.middleware.common.MiddlewareValidationListener;
import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.exceptions.ConnectorException;
import com.solvavo.middleware.mbaas.MiddlewareMBaasUtils;
import com.solvavo.middleware.registry.vo.Param;
import com.solvavo.middleware.registry.vo.Service;
import com.solvavo.middleware.registry.vo.TemplateParam;
import com.solvavo.middleware.session.Session;
import com.solvavo.middleware.utilities.EncodeUtils;
import com.solvavo.middleware.utilities.MiddlewareUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class ServiceInputHandler extends AbstractServiceInputHandler {

	private static final Logger logger = Logger.getLogger(ServiceInputHandler.class);
	/**
	 * Read once when the class loads, so changing the logger level later does not turn these debug
	 * lines on or off.
	 */
	private static final boolean isDebug = logger.isDebugEnabled();

	@Override
	public String getMessage(DataControllerRequest request, Map<String, Object> inputMap, Map configMap, Service service)
			throws ConnectorException {

		ArrayList<TemplateParam> tempParams = service.getServiceInput().getTemplateParams();

		if (tempParams.size() > 0) {
			String contentType = null;

			// A request parameter wins over a header: parameter "content-type=application/json"
			// with header "text/xml" gives application/json. The lower-case name is tried before
			// "Content-Type" in both places.
			contentType = request.getParameter("content-type") != null ? request.getParameter("content-type") : request.getParameter("Content-Type");

			if (contentType == null) {
				contentType = request.getHeader("content-type") != null ? request.getHeader("content-type") : request.getHeader("Content-Type");
			}
			if (contentType != null) {
				configMap.put("content-type", contentType);
			} else {
				// The session value is only a fallback; when it is null too, configMap gets no
				// "content-type" entry and keeps whatever it held.
				Session session = request.getSession();
				contentType = (String)session.getAttribute("content-type");
				if (contentType != null) {
					configMap.put("content-type", contentType);
				}
			}
			// Only the first template is filled; any further entries in the list are not used.
			TemplateParam param =tempParams.get(0);
			return this.fillMessage(param, inputMap, configMap);
		}
		return null;
	}

	@Override
	public Map<String, Object> getInputMap(DataControllerRequest request, Map configMap, Service service,
			String endpointURL) throws ConnectorException {

		Map<String, Object> inputMap = new HashMap<>();
		TemplateParam tparam = null;
		ArrayList<TemplateParam> tempParams = service.getServiceInput().getTemplateParams();

		// Template params go in first, so the individual params resolved below replace any entry
		// with the same name.
		if (tempParams.size() > 0) {
			tparam = tempParams.get(0);
			ArrayList<Param> params = tparam.getParam();
			this.populateValues(request, params, inputMap, endpointURL, service);
		}
		/**
		 * get parameters individually & add it to inputmap
		 */
		ArrayList<Param> indParams = service.getServiceInput().getParams();
		this.populateValues(request, indParams, inputMap, endpointURL, service);

		return inputMap;
	}

	protected void populateValues(DataControllerRequest request, ArrayList<Param> params,
			Map<String, Object> inputMap, String endPointUrl, Service service) throws ConnectorException {

		int psize = params.size();
		Param param = null;
		String source = "";
		String paramName = "";
		Object paramValue = "";
		String strEncode = "";
		String dataType = "";

		boolean encodeValue = true;

		for (int j = 0; j < psize; j++) {

			param = params.get(j);
			source = param.getSource();
			paramName = param.getName();
			paramValue = "";
			dataType = param.getDataType();
			// Encoding is on unless the attribute has text; any text other than "true" in any case
			// turns it off, so "yes" gives false.
			strEncode = param.getEncode();
			encodeValue = true;

			if (strEncode != null && strEncode.length() != 0) {
				encodeValue = Boolean.parseBoolean(strEncode);
			}

			// Source names are compared case-sensitively, so "Session" falls through to the error
			// branch.
			if (StringUtils.isBlank(source) || ("request".equals(source))) {
				/**
				 * Scenario when source is not mentioned explicitly. Picking up from Request/HTTP
				 * Scenario when source is mentioned explicitly as Request Picking up from Request/HTTP
				 */
				this.addFromRequest(request, param, paramName, dataType, encodeValue, endPointUrl, inputMap);
			} else if ("session".equals(source)) {
				/**
				 * Scenario when source is mentioned explicitly as session.
				 */
				this.addFromSession(request, param, paramName, encodeValue, endPointUrl, service, inputMap);
			} else if ("identity".equals(source)) {
				this.addFromIdentity(request, param, paramName, encodeValue, endPointUrl, inputMap);
			} else if ("constant".equals(source)) {
				// Constants are stored as the default value with no encoding step.
				inputMap.put(paramName, super.getDefaultValueFromParam(param));
			} else {
				// An unknown source stops the loop; entries already put into inputMap for earlier
				// params stay there.
				String serviceId = request.getParameter("serviceID");
				logger.error("Invalid source type "+ source +" while preparing request for soap service");
				throw new ConnectorException("BaseInput :", "9103", "Invalid source to the param for  " + paramName
						+ " for service " + serviceId);
			}
			
			if (isDebug) {
				// Names in the validation key list are masked before they reach the debug log.
				if (MiddlewareValidationListener.getKeyList().contains(paramName) && (paramValue instanceof String))
					logger.debug(paramName + " = " + MiddlewareUtils.maskString((String) paramValue));
				else
					logger.debug(paramName + "=" + paramValue);
			}
		}
	}

	/**
	 * Reads a param from the request according to its data type and stores it under its name,
	 * replacing any earlier value.
	 */
	protected void addFromRequest(DataControllerRequest request, Param param, String paramName, String dataType,
			boolean encodeValue, String endPointUrl, Map<String, Object> inputMap) {

		Object paramValue = "";
		// An empty data type is treated like string; a null or unknown type matches no branch and
		// leaves the empty string as the stored value.
		if ("".equals(dataType) || "string".equals(dataType) || "date".equals(dataType)
				|| "number".equals(dataType) || "boolean".equals(dataType)) {

			paramValue = request.getParameter(paramName);
			// The default applies only when the parameter is absent, not when it was sent as an
			// empty string.
			if (paramValue == null && StringUtils.isNotBlank(param.getDefaultValue()))
				paramValue = param.getDefaultValue();
			// Encoding applies only when the endpoint URL holds a placeholder for this param, e.g.
			// endpoint ".../accounts/$acctId" with param acctId.
			if (encodeValue && paramValue != null && StringUtils.isNotBlank(endPointUrl)
					&& endPointUrl.contains("$" + paramName)) {
				paramValue = EncodeUtils.encode((String) paramValue);
			}

		} else if ("file".equals(dataType)) {
			File file = request.getUploadedFile(paramName);
			if (file != null) {
				// When no file was uploaded, the empty string stays as the value.
				paramValue = file;
			}
			logger.debug("Param Name: " + paramName + " has a File Object");
		} else if ("collection".equals(dataType)) {

			paramValue = request.getParameter(paramName);
			if (paramValue == null && StringUtils.isNotBlank(param.getDefaultValue()))
				paramValue = param.getDefaultValue();

			// The JSON text, or the default when none was sent, is turned into a dataset under the
			// param's name.
			paramValue = MiddlewareUtils.convertJSON2Dataset((String) paramValue, paramName);
			logger.debug("Param Name: " + paramName + " Dataset : " + paramValue);
		}
		if (isDebug) {
			if (MiddlewareValidationListener.getKeyList().contains(paramName))
				logger.debug("ParamValue :" + MiddlewareUtils.maskString((String) paramValue));
			else
				logger.debug("ParamValue :" + paramValue);
		}
		inputMap.put(paramName, paramValue);

	}

	/**
	 * Unlike the request source, a missing session or a missing value with no default is an error
	 * here.
	 */
	protected void addFromSession(DataControllerRequest request, Param param, String paramName, boolean encodeValue,
			String endPointUrl, Service service, Map<String, Object> inputMap) throws ConnectorException {

		String serviceId = request.getParameter("serviceID");
		Object paramValue;
		Session session = request.getSession(false);

		if (session == null) {
			logger.error(
					"Error Code: MW6000: Session expired or doesnt exist where as source is mentioned as session for the param - "
							+ paramName);
			throw new ConnectorException(service.getServiceType(), "6000",
					"Session expired or doesnt exist where as source is mentioned as session " + paramName
							+ "  for service " + serviceId);
		}
		paramValue = session.getAttribute(paramName);
		// A non-blank default stands in for a missing attribute; only when both are missing is
		// error 6001 raised.
		if (paramValue == null && StringUtils.isNotBlank(param.getDefaultValue()))
			paramValue = param.getDefaultValue();

		if (paramValue == null) {
			logger.error(
					"Error MW6001: Value in session doesn't exist where as  source is mentioned as session  or defaultvalue is null in service def "
							+ paramName);
			throw new ConnectorException("BaseInput :", "6001",
					"Value in session doesn't exist where as  source is mentioned as session for service or defaultvalue is null in service def "
							+ serviceId);
		}
		// Only string values are encoded; other session objects are stored as they are.
		if (paramValue instanceof String && encodeValue && StringUtils.isNotBlank(endPointUrl)
				&& endPointUrl.contains("$" + paramName))
			paramValue = EncodeUtils.encode((String) paramValue);
		inputMap.put(paramName, paramValue);
	}

	/**
	 * Takes the value from the base class's identity processing, using the gateway that belongs to
	 * the request.
	 */
	protected void addFromIdentity(DataControllerRequest request, Param param, String paramName, boolean encodeValue,
			String endPointUrl, Map<String, Object> inputMap) throws ConnectorException {

		Gateway gateway = MiddlewareMBaasUtils.getGatewayFromDCR(request);
		Object paramValue =  super.processIdentityParam(param, gateway);
		if(paramValue == null && StringUtils.isNotBlank(param.getDefaultValue()))
			paramValue = param.getDefaultValue();
		if(paramValue instanceof String && encodeValue && StringUtils.isNotBlank(endPointUrl) && endPointUrl.contains("$"+paramName))
				paramValue = EncodeUtils.encode((String)paramValue);
		// When neither identity nor default gives a value, null is stored under the name rather
		// than the entry being skipped.
		inputMap.put(paramName,paramValue);
	
	}

}
