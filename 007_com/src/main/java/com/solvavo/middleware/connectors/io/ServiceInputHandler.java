package com.solvavo.middleware.connectors.io;

import com.solvavo.middleware.common.MiddlewareValidationListener;
import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.exceptions.ConnectorException;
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

/**
 * 
 * ServiceInputHandler class implements the IServiceInputHandler interface. This
 * class contains all the methods related to preparing the request with
 * specified input.
 *
 * This class specifies about how to get the Message and InputMap which is used
 * for any request usually across all type of connectors.
 * 
 */
public class ServiceInputHandler extends 
	AbstractServiceInputHandler {

	private static final Logger logger = Logger
			.getLogger(ServiceInputHandler.class);
	private static final boolean isDebug = logger.isDebugEnabled();

	/**
	 * This method is responsible for building the message given the message
	 * templates or any other configuration for the service.
	 * 
	 * This method is responsible for building the message given the template
	 * like XML template or any other type of objects from service registry and
	 * through dcp during runtime.
	 * 
	 * @param request
	 * @param inputMap
	 * @param configMap
	 * @param service
	 * @return String(message/request)
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public String getMessage(DataControllerRequest request,
			Map<String, Object> inputMap, Map configMap, Service service)
			throws ConnectorException {
		String contentType = null;
		ArrayList<TemplateParam> tempParams = service.getServiceInput()
				.getTemplateParams();
		if (tempParams.size() > 0) {
			contentType = request.getParameter("content-type") != null ? request
					.getParameter("content-type")
					: request.getParameter("Content-Type");
			if (contentType == null)
				contentType = request.getHeader("content-type") != null ? request
						.getHeader("content-type")
						: request.getHeader("Content-Type");
			if (contentType != null)
				configMap.put("content-type", contentType);
			else {
				Session session = request.getSession();
				contentType = (String) session
						.getAttribute("content-type");
				if (contentType != null)
					configMap.put("content-type", contentType);
			}

			TemplateParam param = tempParams.get(0);

			return fillMessage(param, inputMap, service, configMap);
		}
		return null;
	}

	/**
	 * This method is mainly responsible for preparing and building the input to
	 * the service.
	 * 
	 * @param request
	 * @param configMap
	 * @param service
	 * @param endpointURl
	 * @return Map<String, Object> inputMap.
	 */
	@Override
	public Map<String, Object> getInputMap(DataControllerRequest request,
			Map configMap, Service service, String endpointURl)
			throws ConnectorException {
		HashMap<String, Object> inputMap = new HashMap<String, Object>();
		TemplateParam tparam = null;
		ArrayList<TemplateParam> tempParams = service.getServiceInput()
				.getTemplateParams();
		if (tempParams.size() > 0) {
			tparam = tempParams.get(0);
			ArrayList<Param> params = tparam.getParam();
			populateValues(request, params, inputMap, endpointURl, service);
		}
		ArrayList<Param> indParams = service.getServiceInput().getParams();
		populateValues(request, indParams, inputMap, endpointURl, service);

		return inputMap;
	}

	/**
	 * This method populates the value (which is used as input while handling
	 * request) for the parameters in a service from different sources like
	 * request parameters, uploaded files, session, identity and constants
	 * 
	 * @param request
	 * @param params
	 * @param inputMap
	 * @param endPointUrl
	 * @param service
	 * @throws ConnectorException
	 */
	void populateValues(DataControllerRequest request, ArrayList<Param> params,
			HashMap<String, Object> inputMap, String endPointUrl, Service service)
			throws ConnectorException {

		int psize = params.size();
		Param param = null;
		String serviceId = request.getParameter("serviceID");
		String source = "";
		String paramName = "";
		Object paramValue = "";
		String strEncode = "";
		String dataType = "";
		boolean encodeValue = true;
		Map<String, Map<String, Object>> provideSecurityAttributes = new HashMap<String, Map<String, Object>>();
		Map<String, Map<String, Object>> provideUserAttributes = new HashMap<String, Map<String, Object>>();
		Session session = request.getSession(false);

		for (int j = 0; j < psize; j++) {
			param = params.get(j);
			source = param.getSource();
			paramName = param.getName();
			paramValue = "";
			dataType = param.getDataType();
			strEncode = param.getEncode();
			encodeValue = true;

			if (strEncode != null && strEncode.length() != 0) {
				encodeValue = Boolean.parseBoolean(strEncode);
			}

			if (source == null || source.trim().length() == 0
					|| source.equals(REQUEST_CONST)) {

				if ("".equals(dataType) || "string".equals(dataType)
						|| "date".equals(dataType)
						|| "number".equals(dataType)
						|| "boolean".equals(dataType)) {
					paramValue = request.getParameter(paramName);
					if (paramValue == null
							&& StringUtils.isNotBlank(param.getDefaultValue())) {
						paramValue = param.getDefaultValue();
					}
					if ((paramValue != null) && (encodeValue == true)
							&& StringUtils.isNotBlank(endPointUrl)
							&& endPointUrl.contains("$" + paramName)) {
						paramValue = EncodeUtils.encode((String) paramValue);
					}
				} else if ("file".equals(dataType)) {
					File file = request.getUploadedFile(paramName);
					if (file != null) {
						paramValue = file;
					}
					logger.debug("Param Name: " + paramName
							+ " has a File Object");
				} else if ("collection".equals(dataType)) {
					paramValue = request.getParameter(paramName);
					if (paramValue == null
							&& StringUtils.isNotBlank(param.getDefaultValue())) {
						paramValue = param.getDefaultValue();
					}
					paramValue = MiddlewareUtils.convertJSON2Dataset(
							(String) paramValue, paramName);
					logger.debug("Param Name: " + paramName + " Dataset : "
							+ paramValue);
				}

			} else {

				if (source.equals(SESSION_CONST)) {
					if (session == null) {
						logger.error("Error MW6000: Session doesn't exist where as source is mentioned as session for the param "
								+ paramName);
						throw new ConnectorException(
								"BaseInput",
								"6000",
								"Session doesn't exist where as  source is mentioned as session for service "
										+ serviceId);
					}
					paramValue = session.getAttribute(paramName);
					if (paramValue == null
							&& StringUtils.isNotBlank(param.getDefaultValue())) {
						paramValue = param.getDefaultValue();
					}
					if (paramValue == null) {
						logger.error("Error MW6001: Value in session doesn't exist where as  source is mentioned as session "
								+ " or defaultvalue is null in service def "
								+ paramName);
						throw new ConnectorException(
								"BaseInput",
								"6001",
								"Value in session doesn't exist where as  source is mentioned as session"
										+ " for service or defaultvalue is null in service def "
										+ serviceId);
					}
					if ((paramValue instanceof String) && (encodeValue == true)
							&& StringUtils.isNotBlank(endPointUrl)
							&& endPointUrl.contains("$" + paramName)) {
						paramValue = EncodeUtils.encode((String) paramValue);
					}

				} else if (source.equals(IDENTITY_CONST)) {
					paramValue = super.processIdentityParam(provideSecurityAttributes, provideUserAttributes, param, paramName);
					if (paramValue == null
							&& StringUtils.isNotBlank(param.getDefaultValue())) {
						paramValue = param.getDefaultValue();
					}
					if ((paramValue instanceof String) && (encodeValue == true)
							&& StringUtils.isNotBlank(endPointUrl)
							&& endPointUrl.contains("$" + paramName)) {
						paramValue = EncodeUtils.encode((String) paramValue);
					}
				} else if (source.equals(CONSTANT)) {
					paramValue = param.getSourcevalue();
					if (paramValue == null
							&& StringUtils.isNotBlank(param.getDefaultValue())) {
						paramValue = param.getDefaultValue();
					}
				} else {
					logger.error("Invalid source type " + source
							+ " while preparing request for soap service");
					throw new ConnectorException("BaseInput", "9103",
							"Invalid source to the param for  " + paramName
									+ " for service " + serviceId);
				}

			}
			if (isDebug) {
				if (!com.solvavo.middleware.common.MiddlewareValidationListener.getKeyList().contains(paramName) || !(paramValue instanceof String)) {
					logger.debug(paramName + "=" + paramValue);
				} else {
					logger.debug(paramName + " = "
							+ MiddlewareUtils.maskString((String) paramValue));
				}
			}
			inputMap.put(paramName, paramValue);
		}

		provideSecurityAttributes.clear();
		provideUserAttributes.clear();
	}

}
