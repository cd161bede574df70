/*
 * Turns the raw text of a backend JSON response into Result params, records and datasets,
 * following the output the service declares. processOutput reads the response string and lets the
 * base handler run. It then parses text that starts with "{" as an object or "[" as an array, and
 * passes that one parsed document to JsonParseUtils for params, records and datasets in turn. The
 * outcome is reported through an opstatus param: 0 on success, 5008 or 777777 for XPath or JSON
 * mapping errors, and 0 or 8005 for an empty body. Text that cannot be parsed, and other failures,
 * are thrown as ConnectorException.
 */
package com.solvavo.middleware.connectors.json;

import com.solvavo.middleware.common.MiddlewareValidationListener;
import com.solvavo.middleware.connectors.io.BaseOutputHandler;
import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.controller.DataControllerResponse;
import com.solvavo.middleware.dataobject.Result;
import com.solvavo.middleware.exceptions.ConnectorException;
import com.solvavo.middleware.registry.vo.Dataset;
import com.solvavo.middleware.registry.vo.Param;
import com.solvavo.middleware.registry.vo.Record;
import com.solvavo.middleware.registry.vo.Service;
import com.solvavo.middleware.utilities.MiddlewareUtils;

import java.util.ArrayList;
import java.util.List;

import javax.xml.xpath.XPathExpressionException;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONOutputHandler extends BaseOutputHandler {

	private static final Logger logger = Logger.getLogger(JSONOutputHandler.class);
	/**
	 * Captured once when the class loads, so later changes to the logger level do not switch the
	 * debug branches below on or off.
	 */
	private static final boolean IS_DEBUG = JSONOutputHandler.logger.isDebugEnabled();

	private static final String INT_CONST = "int";
	private static final String OPSTATUS = "opstatus";
	private static final String HTTP_STATUS_CODE = "httpStatusCode";
	
	public void processOutput(Service service,
			DataControllerRequest request,
			DataControllerResponse response,
			Result result) throws ConnectorException{
		
		String responseStr = response.getResponse();
		super.processOutput(service, request, response, result);
		// A null body or one of only whitespace skips parsing and goes to the empty-response
		// branch at the end.
		if(responseStr != null && responseStr.trim().length() != 0){
			String serviceId = service.getId();
			// The brace test runs on the untrimmed text. A body such as "  {}" passes the
			// emptiness check above but lands in the 5001 branch.
			if (responseStr.startsWith("{") || responseStr.startsWith("[")){
				boolean secureDataPresent = MiddlewareUtils.isSecureParamsPresent(service);
				// The raw body is logged only when the service has no secure params; otherwise a
				// masked copy of the parsed document is logged after parsing.
				if(IS_DEBUG && ! secureDataPresent)
					logger.debug("Response message: " + responseStr);

				Object jsonDocument = null;
				try{
					if(responseStr.startsWith("{")){
						jsonDocument = new JSONObject(responseStr);
					}else{
						jsonDocument = new JSONArray(responseStr);
					}
					if (IS_DEBUG && secureDataPresent){
						logger.debug("Response message is: " + MiddlewareUtils.maskJSONResponse(jsonDocument) );
					} 
				}catch(JSONException e){
					logger.error("Malformed Json Response from Server");
					// A body that starts with a brace but does not parse, e.g. "{abc", ends here
					// with code 5002 before any param is put into the result.
					throw new ConnectorException("JsonConnector","5002","Malformed Json Response for "+serviceId);
				}

				try{
					List<Param> params = service.getServiceOutput().getParams();
					List<Record> records =service.getServiceOutput().getRecords();

					// Params are mapped only when some are declared, but fillRecords is called
					// even for an empty record list.
					if(params.size() > 0)
						JsonParseUtils.fillParams(params, jsonDocument, result);

					JsonParseUtils.fillRecords(records, jsonDocument, result);

					List<Dataset> datasets = service.getServiceOutput().getDatasets();
					if(IS_DEBUG)
						logger.debug("datasets - "+datasets.size());
					if (datasets.size() > 0) {
						ArrayList<com.solvavo.middleware.dataobject.Dataset> datasetList = null;

						datasetList = JsonParseUtils.constructResult(datasets, jsonDocument);
						// Datasets reach the result only when mapping produced at least one; a
						// null or empty list leaves the result's datasets untouched.
						if (datasetList != null && datasetList.size() > 0)
							result.setDataSets(datasetList);
					}
					// Reached only when every mapping step above returned normally; an exception
					// from any of them skips this success status.
					result.setParam(new com.solvavo.middleware.dataobject.Param(OPSTATUS, "0", INT_CONST));

				} catch (XPathExpressionException xe) {
					MiddlewareUtils.maskTrace(MiddlewareValidationListener.getNDCdelimiter()+"5008"+MiddlewareValidationListener.getNDCdelimiter()+"Error parsing the Xpath.",xe);
					result.setParam(new com.solvavo.middleware.dataobject.Param(OPSTATUS, "5008", INT_CONST));
					if(MiddlewareValidationListener.isLogDescError()){
						result.setParam(new com.solvavo.middleware.dataobject.Param("errmsg", "Invalid Xpath Expression Specified of "+serviceId, "string"));
					}
				} catch (JSONException jsonError) {
					MiddlewareUtils.maskTrace(MiddlewareValidationListener.getNDCdelimiter()+"5007"+MiddlewareValidationListener.getNDCdelimiter()+"Error parsing the JSON response.",jsonError);
					// Mapping errors thrown by JsonParseUtils are recorded in the result rather
					// than thrown, so the caller still receives a Result with this opstatus.
					result.setParam(new com.solvavo.middleware.dataobject.Param(OPSTATUS, "777777", INT_CONST));
					if(MiddlewareValidationListener.isLogDescError()){
						result.setParam(new com.solvavo.middleware.dataobject.Param("errmsg", "Cannot parse. Invalid Json for "+serviceId, "string"));
					}
				}catch (Exception ex) {
					// Any other failure is not recorded in the result. It is rethrown as 5006,
					// with the exception message joined straight onto the service id.
					MiddlewareUtils.maskTrace(ex.getMessage(), ex);
					throw new ConnectorException("JsonConnector","5006","InValid JSON Response for "+serviceId+ex.getMessage()); 
				}
				// Runs after success and after the two caught mapping errors, so those results
				// carry both opstatus and httpStatusCode.
				result.setParam(new com.solvavo.middleware.dataobject.Param(HTTP_STATUS_CODE, String.valueOf(response.getStatusCode()), INT_CONST));

			} else{
				logger.error("Invalid JSON Response from Service: " +serviceId+ (MiddlewareUtils.isSecureParamsPresent(service) ? "" : " "+responseStr));
				throw new ConnectorException("JsonConnector","5001", response.getStatusCode(),"Invalid JSON Response: response is not starting with { or [" +
						" for "+serviceId);
			}
		}else{
			// A 204 counts as success (opstatus 0), and any other status with an empty body gets
			// 8005. errmsg is set in both cases.
			result.setParam(new com.solvavo.middleware.dataobject.Param(OPSTATUS, response.getStatusCode() == 204 ? "0" : "8005" , INT_CONST));
			result.setParam(new com.solvavo.middleware.dataobject.Param(HTTP_STATUS_CODE, String.valueOf(response.getStatusCode()), INT_CONST));
			result.setParam(new com.solvavo.middleware.dataobject.Param("errmsg", "empty response received", "string"));

		}
	}
}
