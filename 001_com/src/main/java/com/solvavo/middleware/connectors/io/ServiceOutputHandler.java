/*
 * Turns a raw XML response from a backend service into a Result. processOutput runs the base
 * processing, can store a masked copy of the body for logging, and for a blank body adds only
 * status params. Otherwise unescapeXML rewrites embedded escaped XML when the service config asks
 * for it, an XPath engine is built over the text, and buildResult fills params, records and
 * datasets as the service's output definition lists them, then sets opstatus and errmsg. Any
 * ConnectorException from parsing becomes opstatus 777777, and httpStatusCode is added on every
 * path.
 */
package com.solvavo.middleware.connectors.io;

import com.solvavo.middleware.connectors.XPathEngine;
import com.solvavo.middleware.connectors.XPathEngineImpl;
import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.controller.DataControllerResponse;
import com.solvavo.middleware.dataobject.Param;
import com.solvavo.middleware.dataobject.Result;
import com.solvavo.middleware.exceptions.ConnectorException;
import com.solvavo.middleware.registry.vo.ConfigParam;
import com.solvavo.middleware.registry.vo.Dataset;
import com.solvavo.middleware.registry.vo.Record;
import com.solvavo.middleware.registry.vo.Service;
import com.solvavo.middleware.utilities.ConfigUtility;
import com.solvavo.middleware.utilities.MiddlewareUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.log4j.Logger;

public class ServiceOutputHandler extends BaseOutputHandler   {
	private static final Logger LOGGER = Logger.getLogger(ServiceOutputHandler.class);

	private static final String INT_CONST = "int";
	private static final String OPSTATUS = "opstatus";
	private static final String HTTP_STATUS_CODE = "httpStatusCode";
	private static final String STRING_CONST = "string";
	private static final String ERR_MSG = "errmsg";

	@Override
	public void processOutput(Service service, DataControllerRequest request,
			DataControllerResponse response, Result result) throws ConnectorException {

		LOGGER.debug("WSOutput - START TIME (ms): " + System.currentTimeMillis());
		
		super.processOutput(service, request, response, result);
	   
		String responseStr = response.getResponse();
		//check for masking of response
        String respStr = MiddlewareUtils.maskResponse(responseStr);
        
        //set the response msg into request in case of logging is required 
        String logRes = ConfigUtility.getProperty("logResponse");
        // The property is matched case-insensitively against "true" or "yes"; the stored copy is
        // masked, while the raw body is what gets parsed.
        if(logRes != null && (logRes.equalsIgnoreCase("true") || logRes.equalsIgnoreCase("yes")))
        	request.setAttribute("RESPONSE_MSG", respStr);
	    
        if (responseStr == null || responseStr.trim().length() == 0) 
		{
			// A 204 counts as success with opstatus 0; any other status with a blank body, e.g.
			// 200, gives 8005, and errmsg is added in both cases.
			result.addParam(new Param(OPSTATUS,
					(response.getStatusCode()==204 ? "0" : "8005"), INT_CONST));
			result.addParam(new Param(HTTP_STATUS_CODE,
					                             String.valueOf(response.getStatusCode()), INT_CONST));
			result.addParam(new Param(ERR_MSG, "empty response received",STRING_CONST));			 
			return;
		}
		
		LOGGER.debug("Response Message is " + respStr);
		try {
			// Unescaping must come before the engine is built, since the engine reads the text as
			// XML.
			responseStr = unescapeXML(responseStr, service);
			XPathEngine entity = new XPathEngineImpl(responseStr,response.getCharsetEncoding());
			buildResult(service, entity, result, request, response);
		} catch (ConnectorException pe) {
			MiddlewareUtils.maskTrace(pe.getErrorCode(), pe.getMessage() + " for service " + service.getId(), pe);
			result.addParam(new Param(OPSTATUS,"777777", INT_CONST));
			// The error text is added unless "log.description.error" is configured false.
			if (ConfigUtility.getBoolean("log.description.error", true)) {
				result
				.addParam(new Param(ERR_MSG,
						"Cannot parse. Invalid xml of service " + service.getId(),
						STRING_CONST));
			}

		}
		result.addParam(new Param(HTTP_STATUS_CODE,
				String.valueOf(response.getStatusCode()), INT_CONST));

		LOGGER.debug("WSOutput - END TIME (ms): " + System.currentTimeMillis());
	}
	protected void buildResult(Service service, XPathEngine entity,
			Result result, DataControllerRequest request,
			DataControllerResponse response) throws ConnectorException {

		try {

			ArrayList<com.solvavo.middleware.registry.vo.Param> params = service.getServiceOutput()
					.getParams();
			LOGGER.debug(" params - " + params.size());
			if (params.size() > 0) {
				// fillParams writes into the result itself, while records and datasets come back
				// as lists that are added here.
				entity.fillParams(service, request, result);
			}
			//buildRecords
			ArrayList<Record> records = service.getServiceOutput().getRecords();
			LOGGER.debug(" records - " + records.size());
			if (records.size() > 0) {
				List<com.solvavo.middleware.dataobject.Record> recordsList = entity.fillRecords(records);
				if(recordsList != null) {
					result.addAllRecords(recordsList);
				}
			}
			//build datasets
			ArrayList<Dataset> datasets = service.getServiceOutput().getDatasets();
			LOGGER.debug(" datasets - " + datasets.size());
			if (datasets.size() > 0) {
				List<com.solvavo.middleware.dataobject.Dataset> datasetList = entity.fillDatasets(datasets);
				if(datasetList != null) {
					result.addAllDatasets(datasetList);
				}
				
			}
			
			// A value left under "opstatus" in the request attributes replaces the default of 0.
			result.addParam(new Param(OPSTATUS, (request.getAttribute(OPSTATUS) != null) ? (String)request.getAttribute(OPSTATUS) : "0", INT_CONST));
			
			Param errmsgParam = result.getParamByName(ERR_MSG);
			// An empty errmsg is dropped; the request attribute then replaces it. For example, an
			// empty result errmsg with attribute "timeout" ends as "timeout", while a result
			// errmsg "bad" is kept and the attribute ignored.
			if (errmsgParam != null && "".equals(errmsgParam.getValue()))
				result.removeParam(errmsgParam);
			
			//If manually the errmsg set in request attributes - then add the same to result param
			if(request.getAttribute(ERR_MSG) != null && (errmsgParam == null || "".equals(errmsgParam.getValue()))) {
				result.addParam(new Param(ERR_MSG, (String)request.getAttribute(ERR_MSG), STRING_CONST));
			}
			

		} 
		catch (ConnectorException ex) {
			// Rethrown as is so its own error code survives; other exceptions are wrapped with
			// code 8006.
			throw ex;
		}catch (Exception ex) {
			MiddlewareUtils.maskTrace(ex.getMessage(), ex);
			throw new ConnectorException("plainxmlserviceConnector", "8006",
					"Invalid XML Response of service " + service.getId() + " "
							+ ex.getMessage(), ex);
		}

	}

	/**
	 * Only services flagged for embedded XML are changed; other bodies are returned untouched.
	 */
	protected String unescapeXML(String responseStr, Service service) {
		if (responseStr == null || responseStr.length() == 0)
			return responseStr;

		if (isEmbeddedXMLPresent(service)) {
			// For example, "<a>&lt;?xml version="1.0"?&gt;&lt;b&gt;x&lt;/b&gt;</a>" loses its
			// declaration, unescapes to "<a><b>x</b></a>", and only the first declaration is cut.
			int begin = responseStr.indexOf("&lt;?xml");
			if(begin!=-1)
			{
				// The escaped XML declaration is cut out up to its closing "&gt;" (4 characters),
				// so that after unescaping no second declaration is left inside the document.
				int end = responseStr.indexOf("&gt;", begin);
				String beforePI = responseStr.substring(0, begin);
				String afterPI = responseStr.substring(end+4, responseStr.length());
				responseStr = beforePI + afterPI;
			}

			responseStr = StringEscapeUtils.unescapeXml(responseStr);
			// Numeric references such as "&#xA;" and "&#xD;" left after unescaping are removed.
			responseStr = responseStr.replaceAll("&#[X|x][A|a|D|d|9](0)?;", "");
			// Any ampersand left after unescaping is written back as "&amp;" so the parser does
			// not meet a bare "&".
			responseStr = responseStr.replaceAll("&","&amp;");
		} 
		return responseStr;
	}

	/**
	 * The first config param named exactly "isembedxmlpresent" decides; only the value "true" in
	 * lower case counts, and later params with that name are ignored.
	 */
	private boolean isEmbeddedXMLPresent(Service service) {

		boolean isPresent = false;

		ArrayList<ConfigParam> cparams = service.getServiceConfig().getServiceConfig();
		Iterator<?> itr = cparams.iterator();

		while (itr.hasNext()) {
			ConfigParam param = (ConfigParam) itr.next();
			if (param.getName().equals("isembedxmlpresent")) {
				String value = param.getValue();
				if ("true".equals(value)) {

					isPresent = true;
				}
				break;
			}
		}
		return isPresent;

	}
}
