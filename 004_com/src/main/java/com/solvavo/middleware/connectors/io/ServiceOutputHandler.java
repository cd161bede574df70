package com.solvavo.middleware.connectors.io;

import com.wellato.mobilefabric.temenos.Logger;
import com.solvavo.middleware.common.ServerProperties;
import com.solvavo.middleware.connectors.XPathEngine;
import com.solvavo.middleware.connectors.XPathEngineImpl;
import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.controller.DataControllerResponse;
import com.solvavo.middleware.dataobject.Result;
import com.solvavo.middleware.exceptions.ConnectorException;
import com.solvavo.middleware.exceptions.ExceptionUtil;
import com.solvavo.middleware.exceptions.Opstatus;
import com.solvavo.middleware.registry.vo.Dataset;
import com.solvavo.middleware.registry.vo.Param;
import com.solvavo.middleware.registry.vo.Record;
import com.solvavo.middleware.registry.vo.Service;
import com.solvavo.middleware.utilities.MaskUtils;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringEscapeUtils;

public class ServiceOutputHandler extends BaseOutputHandler {

	private static final Logger LOGGER = Logger.getLogger(ServiceOutputHandler.class);

	@Override
	public void processOutput(Service service, DataControllerRequest request, DataControllerResponse response, Result result) throws ConnectorException {
		LOGGER.D().debugLog(Logger.T, "WSOutput - START TIME (ms): {}", System.currentTimeMillis());
		super.processOutput(service, request, response, result);
		String responseStr = response.getResponse();

		// When response logging is configured, the masked response is also kept in the request
		// attribute, even if debug logging is off.
		boolean logRes =(Boolean)ServerProperties.LOG_RESPONSE.getFromConfig();
		if(LOGGER.D().isDebugEnabled() || logRes){
			String respStr = MaskUtils.maskResponse(responseStr);
			LOGGER.D().debugLog(Logger.T, "Response Message is {}", respStr);
			//put the masked response msg into the request so it can be read later
			if(logRes)
				request.setAttribute("RESPONSE_MSG", respStr);
		}

		if (StringUtils.isBlank(responseStr)) {
			// A 204 No Content reply with an empty body counts as success (opstatus 0), yet the
			// empty-response error message is still added.
			result.addOpstatusParam(response.getStatusCode()==204 ? 0 :Opstatus.MW_EMPTY_RESPONSE.getCode());
			result.addHttpStatusCodeParam(response.getStatusCode());
			result.addErrMsgParam(Opstatus.MW_EMPTY_RESPONSE.getMessage());
			return;
		}

		try {
			responseStr = unescapeXML(responseStr, service);
			XPathEngine entity = new XPathEngineImpl(responseStr, response.getCharsetEncoding());
			buildResult(service, entity, result, request, response);
		} catch (ConnectorException pe) {
			// Parse and mapping failures are not rethrown; the result carries an invalid-content
			// error and the HTTP status is still added below.
			ExceptionUtil.addErrorAttributes(result, Opstatus.MW_INVALID_CONTENT, new Object[] { "XML", service.getId() });
		}

		result.addHttpStatusCodeParam(response.getStatusCode());
		LOGGER.D().debugLog(Logger.T, "WSOutput - END TIME (ms): {}", System.currentTimeMillis());
	}

	protected void buildResult(Service service, XPathEngine entity, Result result, DataControllerRequest request, DataControllerResponse response)
			throws ConnectorException {
		try {
			processParams(service, entity, result, request);
			processRecords(service, entity, result);
			processDatasets(service, entity, result);
			addOpstatus(result, request);
			addErrorMessage(result, request);

		} catch (ConnectorException ex) {
			// ConnectorExceptions are rethrown unchanged so that only other exceptions are wrapped
			// as malformed XML.
			throw ex;
		} catch (Exception ex) {
			throw new ConnectorException("plainxmlserviceConnector", ex, Opstatus.CONNECTOR_MALFORMED_XML_SERVICE,
					new Object[] { service.getId(), ex.getMessage() });
		}
	}

	protected String unescapeXML(String responseStr, Service service) {

		if (StringUtils.isNotBlank(responseStr)) {
			if (isEmbeddedXMLPresent(service)) {
				int begin, end;
				String beforePI, afterPI;
				// The first escaped XML declaration, e.g. "&lt;?xml version=...?&gt;", is cut out
				// before unescaping so the inner document does not contain a second prolog.
				begin = responseStr.indexOf("&lt;?xml");
				if (begin != -1) {
					end = responseStr.indexOf("&gt;", begin);
					beforePI = responseStr.substring(0, begin);
					// The 4 skips the length of "&gt;". If no "&gt;" follows, end is -1 and
					// substring will throw.
					afterPI = responseStr.substring(end + 4, responseStr.length());
					responseStr = beforePI + afterPI;
				}
				responseStr = StringEscapeUtils.unescapeXml(responseStr);
				// Removes character references such as "&#xA;", "&#xD;", "&#x9;" and "&#xA0;" that
				// remain after unescaping.
				responseStr = responseStr.replaceAll("&#[X|x][A|a|D|d|9](0)?;", ""); // Hex values, converted to char values, are not valid and will be replaced with blank
																						// values.
				return responseStr.replaceAll("&", "&amp;"); // there can be invalid & symbols.
			}
		}
		return responseStr;

	}

	private boolean isEmbeddedXMLPresent(Service service) {

		// Embedded-XML handling is on only when the config value is exactly "true".
		return "true".equals(service.getServiceConfig().getConfigParamValue("isembedxmlpresent"));

	}

	private void processParams(Service service, XPathEngine entity, Result result, DataControllerRequest request) throws ConnectorException {
		List<Param> params = service.getServiceOutput().getParams();
		LOGGER.D().debugLog(Logger.T, "params - {}", params.size());
		if (params.size() > 0) {
			entity.fillParams(service, request, result);
		}
	}

	private void processRecords(Service service, XPathEngine entity, Result result) throws Exception {

		List<Record> records = service.getServiceOutput().getRecords();
		LOGGER.D().debugLog(Logger.T, "records - {}", records.size());
		if (records.size() > 0) {
			// Each section is filled only when the output definition declares entries of that
			// kind.
			result.addAllRecords(entity.fillRecords(records));
		}

	}

	private void processDatasets(Service service, XPathEngine entity, Result result) throws Exception {
		List<Dataset> datasets = service.getServiceOutput().getDatasets();
		LOGGER.D().debugLog(Logger.T, "datasets - {}", datasets.size());
		if (datasets.size() > 0) {
			result.addAllDatasets(entity.fillDatasets(datasets));
		}
	}

	private void addOpstatus(Result result, DataControllerRequest request) {

		String opstatus = (String) request.getAttribute("opstatus");
		// Opstatus defaults to "0" unless an earlier step stored one in the request attribute.
		result.addOpstatusParam(opstatus != null ? opstatus : "0");

	}

	private void addErrorMessage(Result result, DataControllerRequest request) {
	  com.solvavo.middleware.dataobject.Param errmsgParam = result.getParamByName("errmsg");
	  //If errmsg param value is empty, remove the param from the result.
	  if(errmsgParam != null && "".equals(errmsgParam.getValue())) {
	      result.removeParam(errmsgParam);

  	  }
	  /*
	   * If result has an errmsg param with an empty value, or has no errmsg param,
	   * add errmsg param to result, with value from DCR.
	   */
	  String errmsg = (String) request.getAttribute("errmsg");
	  // errmsgParam still refers to the removed param, so its empty value lets the request's
	  // errmsg replace it.
	  if(errmsg != null && (errmsgParam == null || "".equals(errmsgParam.getValue()))) {
      result.addErrMsgParam(errmsg);
	  }

	}

}
