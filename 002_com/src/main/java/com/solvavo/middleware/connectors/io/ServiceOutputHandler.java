/*
 * Turns a textual backend response into a Result, after the inherited status-code check. An empty
 * body becomes a status-only result. Any other body may be unescaped, is parsed with
 * XPathEngineImpl, and is mapped onto the params, records and datasets declared in the service
 * output. Values for opstatus and errmsg found on the request attributes are copied into the
 * result. The HTTP status code is added on every path that does not throw.
 */
package com.solvavo.middleware.connectors.io;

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
import com.solvavo.middleware.utilities.MiddlewareUtils;

import java.util.List;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Base Implementation of Outputhandler.
 *
 *
 */
public class ServiceOutputHandler extends BaseOutputHandler
		 {

	private static final Logger LOGGER = LogManager
			.getLogger(ServiceOutputHandler.class);

	public void processOutput(Service service, DataControllerRequest request,
			DataControllerResponse response, Result result)
			throws ConnectorException {

		LOGGER.debug("WSOutput - START TIME (ms): {}",System.currentTimeMillis());
		// Throws before any parsing when the status code fails the configured pattern.
		super.processOutput(service, request, response, result);
		String responseStr = response.getResponse();
		// When LOG_RESPONSE is set, the masked response is also stored on the request as
		// RESPONSE_MSG, even with debug logging off.
		boolean logRes = (Boolean) ServerProperties.LOG_RESPONSE.getFromConfig();
		if(LOGGER.isDebugEnabled() || logRes) {
			String respStr = MiddlewareUtils.maskResponse(responseStr);
			
			LOGGER.debug("Response Message is {}", respStr);
			if(logRes){
				request.setAttribute("RESPONSE_MSG",respStr);
			}
		}
		if (StringUtils.isBlank(responseStr)) {
			// A blank body counts as success only for 204, which gives opstatus 0. A 500 with an
			// empty body, for example, gets MW_EMPTY_RESPONSE's code. The empty-response message
			// is added as errmsg in both cases.
			result.addOpstatusParam((response.getStatusCode() == 204) ? 0 : Opstatus.MW_EMPTY_RESPONSE.getCode());
			result.addHttpStatusCodeParam(response.getStatusCode());
			result.addErrMsgParam(
					Opstatus.MW_EMPTY_RESPONSE.getMessage());
			// Returns early because the status code has just been added.
			return;
		} else {
			try {
				// Creating the entity raises an error if the content is
				// not parsable
				responseStr = unescapeXML(responseStr, service);
				XPathEngine entity = new XPathEngineImpl(responseStr, response.getCharsetEncoding());
				buildResult(service, entity, result, request, response);
			} catch (ConnectorException pe) {
				// Parse or mapping failures are recorded on the result as MW_INVALID_CONTENT
				// instead of being propagated, and the status code is still added below.
				ExceptionUtil.addErrorAttributes(result,
						Opstatus.MW_INVALID_CONTENT, "XML", service.getId());
			}
		}
		
		result.addHttpStatusCodeParam(response.getStatusCode());
		LOGGER.debug("WSOutput - END TIME (ms): {}",System.currentTimeMillis());
	}

	protected void buildResult(Service service, XPathEngine entity,
			Result result, DataControllerRequest request,
			DataControllerResponse response) throws ConnectorException {
		try {
			// Get Params
			List<Param> params;
			params = service.getServiceOutput().getParams();
			LOGGER.debug("params - {}", params.size());
			// Each section is filled only when the output definition declares at least one entry
			// for it.
			if (params.size() > 0) {
				entity.fillParams(service, request, result);
			}
			// Get Records
			List<Record> records = service.getServiceOutput().getRecords();
			LOGGER.debug("records - {}",records.size());
			if (records.size() > 0) {
				List<com.solvavo.middleware.dataobject.Record> recordsList = entity
						.fillRecords(records);
				// A null list from the engine adds nothing to the result.
				if(recordsList != null) {
					result.addAllRecords(recordsList);
				}
			}
			List<Dataset> datasets = service.getServiceOutput().getDatasets();
			LOGGER.debug("datasets - {}",datasets.size());
			if (datasets.size() > 0) {
				List<com.solvavo.middleware.dataobject.Dataset> datasetList = entity
						.fillDatasets(datasets);
				if(datasetList != null) {
					result.addAllDatasets(datasetList);
				}
			}
			// A request attribute named opstatus, when present, is used instead of the default
			// "0".
			String opstatus = (String) request.getAttribute("opstatus");
			result.addOpstatusParam(opstatus != null ? opstatus : "0");
			com.solvavo.middleware.dataobject.Param errmsgParam = result.getParamByName("errmsg");
			// An empty errmsg param is removed. A request errmsg attribute is then added only if
			// no non-empty errmsg was already in the result.
			if (errmsgParam != null && "".equals(errmsgParam.getValue())) {
				result.removeParam(errmsgParam);
			}
			String errmsg = (String) request.getAttribute("errmsg");
			if (errmsg != null && (errmsgParam == null || 
					"".equals(errmsgParam.getValue()))) {
				result.addErrMsgParam(errmsg);
			}
		
		} catch (ConnectorException ex) {
			throw ex;
		} catch (Exception ex) {
			// Any other failure is wrapped as CONNECTOR_MALFORMED_XML_SERVICE, and processOutput's
			// catch turns that into MW_INVALID_CONTENT.
			throw new ConnectorException("plainxmlserviceConnector", ex,
					Opstatus.CONNECTOR_MALFORMED_XML_SERVICE, service.getId(),
					ex.getMessage());
		}

	}

	// Unescapes XML content embedded in the response
	protected String unescapeXML(String responseStr, Service service) {
		// Runs only for services whose configuration sets isembedxmlpresent, and only for a
		// non-blank body.
		if (StringUtils.isNotBlank(responseStr) && isEmbeddedXMLPresent(service)) {
			// Drops the escaped XML declaration, from "&lt;?xml" through its closing "&gt;" (4
			// characters), which could not appear inside the outer document.
			int begin = responseStr.indexOf("&lt;?xml");
			if (begin != -1) {
				int end = responseStr.indexOf("&gt;", begin);

				String beforePI = responseStr.substring(0, begin);
				String afterPI = responseStr.substring(end + 4,
						responseStr.length());

				responseStr = beforePI + afterPI;
			}

			// After unescaping, the embedded markup becomes part of the document that
			// XPathEngineImpl parses.
			responseStr = StringEscapeUtils.unescapeXml((String) responseStr);
			// Removes character references such as &#x9;, &#xA; and &#xD;
			responseStr = responseStr.replaceAll("&#[X|x][A|a|D|d|9](0)?;", "");
			// Every & left after unescaping, such as in "a & b", is written back as &amp; so the
			// text still parses as XML.
			return responseStr.replaceAll("&", "&amp;");
		}
		return responseStr;
	}

	private boolean isEmbeddedXMLPresent(Service service) {
		String value = service.getServiceConfig().getConfigParamValue("isembedxmlpresent");
		// The comparison is case-sensitive, so null, "TRUE" or any other value disables
		// unescaping.
		return "true".equals(value);
		
	}
}
