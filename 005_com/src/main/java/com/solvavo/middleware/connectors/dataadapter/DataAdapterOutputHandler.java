/*
 * Converts an operation's Result to a JSON string, stores it as the response body and then adds
 * opstatus and httpStatusCode params to the Result. If the conversion fails, the error is logged
 * through maskTrace and the Result is marked with opstatus 777777 and HTTP 500. The method then
 * returns without calling the base handler. Otherwise the base class processOutput runs, and
 * opstatus is taken from a response header (default 0). If the JSON text is empty or only
 * whitespace, opstatus is 8005 with an error message instead.
 */
package com.solvavo.middleware.connectors.dataadapter;

import com.solvavo.middleware.common.MiddlewareValidationListener;
import com.solvavo.middleware.connectors.io.BaseOutputHandler;
import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.controller.DataControllerResponse;
import com.solvavo.middleware.convertions.ResultToJSON;
import com.solvavo.middleware.dataobject.Param;
import com.solvavo.middleware.dataobject.Result;
import com.solvavo.middleware.exceptions.ConnectorException;
import com.solvavo.middleware.registry.vo.Service;
import com.solvavo.middleware.utilities.MiddlewareUtils;

import org.apache.log4j.Logger;
import org.json.JSONException;

public class DataAdapterOutputHandler extends BaseOutputHandler {
	
	private static final Logger logger = Logger.getLogger(DataAdapterOutputHandler.class);
	/**
	 * Read once, when the handler is constructed, so a later change to the log level does not
	 * affect this instance.
	 */
	private boolean isDebug = logger.isDebugEnabled();
	
	
	
	@Override
	public void processOutput(Service service,DataControllerRequest requestInstance,DataControllerResponse responseInstance,Result result)throws ConnectorException 
	{
		String responseStr = null;
		String opstatusCode = null;
		
		/*
		 * A result that cannot be converted to JSON is reported as an error response
		 */
		
		try {
			// Conversion comes before setResponse, so a JSONException means setResponse is never
			// reached for this call.
			responseStr = ResultToJSON.convert(result, responseInstance);

			if (isDebug) {
				logger.debug("Response message: " + responseStr);
				logger.debug("Processing the output for the DataAdapter");
			}
			responseInstance.setResponse(responseStr);
		} catch (JSONException e) {
				MiddlewareUtils.maskTrace(MiddlewareValidationListener.getNDCdelimiter() + "5007" + MiddlewareValidationListener.getNDCdelimiter()
					+ "Error parsing the JSON response.", e);
			result.setParam(new Param("opstatus","777777","int"));
			result.setParam(new Param("httpStatusCode","500","int"));
			// The errmsg naming the service id is added only when isLogDescError returns true;
			// opstatus and httpStatusCode are set either way.
			if(MiddlewareValidationListener.isLogDescError()) {
				result.setParam(new Param("errmsg","Cannot parse. Invalid Json for "+service.getId(),"string"));
			}
			return;
		}
		// Read before super.processOutput runs, so if the base handler changes the status code,
		// the param still carries this earlier value.
		String httpStatusCode = String.valueOf(responseInstance.getStatusCode());
		super.processOutput(service, requestInstance, responseInstance, result);
		// Whitespace-only output counts as empty: "  " trims to length 0 and gives opstatus 8005.
		if(responseStr!= null && responseStr.trim().length()!= 0){
			opstatusCode = (String)responseInstance.getHeaders().get("X-Kony-Service-Opstatus");
			// The opstatus header value is used as it is; when the header is absent, opstatus is
			// "0".
			result.setParam(new Param("opstatus",opstatusCode==null?"0":opstatusCode,"int"));
			result.setParam(new Param("httpStatusCode",httpStatusCode,"int"));
		} else {
			result.setParam(new Param("opstatus","8005","int"));
			result.setParam(new Param("httpStatusCode",httpStatusCode,"int"));
			result.setParam(new Param("errmsg","empty response received","string"));
		}
	}
}
