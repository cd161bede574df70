/*
 * Turns a raw service response into a Result. After the base handler runs, an empty body yields a
 * status-only result: success for HTTP 204 and an error otherwise. Any other body is optionally
 * unescaped, parsed as XML and mapped onto the params, records and datasets declared in the
 * service output. Parse and mapping failures end as opstatus 777777 instead of an exception, and
 * httpStatusCode is added on both the empty and the parsed path.
 */
package com.solvavo.middleware.connectors.io;

import com.solvavo.middleware.common.MiddlewareValidationListener;
import com.solvavo.middleware.connectors.XMLEntity;
import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.controller.DataControllerResponse;
import com.solvavo.middleware.dataobject.Param;
import com.solvavo.middleware.dataobject.Result;
import com.solvavo.middleware.exceptions.ConnectorException;
import com.solvavo.middleware.registry.vo.ConfigParam;
import com.solvavo.middleware.registry.vo.Dataset;
import com.solvavo.middleware.registry.vo.Record;
import com.solvavo.middleware.registry.vo.Service;
import com.solvavo.middleware.utilities.MiddlewareUtils;

import java.util.ArrayList;
import java.util.Iterator;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.log4j.Logger;

public class ServiceOutputHandler extends BaseOutputHandler {
    private static final Logger logger = Logger.getLogger(ServiceOutputHandler.class);
    private static final boolean isDebug = logger.isDebugEnabled();
    private static final String INT_CONST								= "int";
    private static final String OPSTATUS								= "opstatus";
    private static final String HTTP_STATUS_CODE						= "httpStatusCode";
    
    public void processOutput(Service service,  DataControllerRequest request, DataControllerResponse response, Result result) throws ConnectorException {
    	if(isDebug) {
    		logger.debug("WSOutput - START TIME (ms): "+ System.currentTimeMillis());
    	}
		super.processOutput(service, request, response, result);
    	String responseStr = response.getResponse();
    	if(responseStr==null||responseStr.trim().length()==0) {
    		// 204 No Content counts as success with opstatus 0; an empty or whitespace body with
    		// any other status gets 8005.
    		result.setParam(new Param(OPSTATUS,(response.getStatusCode()==204 ? "0" : "8005") ,INT_CONST));
    		result.setParam(new Param(HTTP_STATUS_CODE,(String.valueOf(response.getStatusCode())) ,INT_CONST));
    		result.setParam(new Param("errmsg","empty response received","string"));
    		return;
    	}
    	if(isDebug) {
    		logger.debug("Response Message is "+MiddlewareUtils.maskResponse(responseStr));
    	}

    	try {
			// Runs before XMLEntity parsing so that an escaped embedded document becomes real
			// markup first.
			responseStr = unescapeXML(responseStr, service);

			XMLEntity entity = new XMLEntity(responseStr, response.getCharsetEncoding());
    		buildResult(service, entity, result, request, response);
         }
			catch(ConnectorException pe)
			{
				// A ConnectorException from parsing or from buildResult, including its wrapped
				// 8006, ends here as opstatus 777777; the error text is added only when
				// MiddlewareValidationListener.isLogDescError() is true.
				MiddlewareUtils.maskTrace(MiddlewareValidationListener.getNDCdelimiter()+pe.getErrorCode()+MiddlewareValidationListener.getNDCdelimiter()+pe.getMessage(), pe);
				result.setParam(new Param(OPSTATUS,"777777","int"));
				if (MiddlewareValidationListener.isLogDescError()) {
					result.setParam(new Param("errmsg", "Cannot parse. Invalid xml", "string"));
				}

			}
    	
		result.setParam(new Param(HTTP_STATUS_CODE, (String.valueOf(response.getStatusCode())), INT_CONST));
    	if(isDebug) {
    		logger.debug("WSOutput - END TIME (ms): "+ System.currentTimeMillis());
    	}
    }
    
    /**
     * Fills output params, records and datasets from the XML in that order, and does not set empty
     * record or dataset lists on the result. opstatus 0 is written last, so it appears only when
     * every step succeeded; any other exception is rethrown as code 8006.
     */
    protected void buildResult(Service service, XMLEntity entity, Result result, DataControllerRequest request, DataControllerResponse response) throws ConnectorException {
        ArrayList<com.solvavo.middleware.registry.vo.Param> params;
        ArrayList<Record> records;
        ArrayList<Dataset> datasets;
        ArrayList<com.solvavo.middleware.dataobject.Record> recordsList;
    	ArrayList<com.solvavo.middleware.dataobject.Dataset> datasetList;
    	try {
			params = service.getServiceOutput().getParams();
    		if (isDebug) {
				logger.debug(" params - " + params.size());
    		}


    		if(params.size()>0) {
    	    	entity.fillParams(result, params, request);
			}

			records = service.getServiceOutput().getRecords();
    		if (isDebug) {
				logger.debug(" records - " + records.size());
    		}
    	    if(records.size()>0){
        		recordsList = entity.fillRecords(records);
                if(recordsList!=null && recordsList.size()>0){
    				result.setRecords(recordsList);
    			}
                
                
    	    }
    	    
			datasets = service.getServiceOutput().getDatasets();
    		if (isDebug) {
				logger.debug(" datasets - " + datasets.size());
    		}

    	    if(datasets.size()>0){
    	    	datasetList = entity.fillDatasets(datasets);
    	    	if(datasetList!=null && datasetList.size()>0) {
    	    		result.setDataSets(datasetList);
    	    	}
    	    }
			result.setParam(new Param(OPSTATUS, "0", INT_CONST));	    
    	}
		catch(ConnectorException ex) {
			// Rethrown as it is so its code is not replaced by 8006.
			throw ex;
		}
		catch (Exception ex) {
			MiddlewareUtils.maskTrace(ex.getMessage(), ex);
    		throw new ConnectorException("plainxmlserviceConnector","8006","Invalid XML Response "+ex.getMessage());
    	}
    }
    
    private String unescapeXML(String responseStr, Service service) {
		// The response is left untouched unless the service config enables embedded XML.
		if (responseStr == null || responseStr.length() == 0 || (!isEmbeddedXMLPresent(service)))
			return responseStr;

		int begin = responseStr.indexOf("&lt;?xml");
		// When an escaped declaration has no closing "&gt;", end is -1 and the cut starts at begin
		// + 3.
		if (begin != -1) { // drop the escaped XML declaration of the embedded document
			// The declaration runs from "&lt;?xml" to the first "&gt;" after it, and the 4 skips
			// that "&gt;", so "a&lt;?xml version="1.0"?&gt;b" becomes "ab"; only the first
			// declaration is removed.
			int end = responseStr.indexOf("&gt;", begin);
			String beforePI = responseStr.substring(0, begin);
			String afterPI = responseStr.substring(end + 4, responseStr.length());
			responseStr = beforePI + afterPI;
        }
		responseStr = StringEscapeUtils.unescapeHtml(responseStr);
		// Drops references that unescaping exposed from doubly escaped text: "&amp;#xA;" becomes
		// "&#xA;" on the line above and is removed here.
		responseStr = responseStr.replaceAll("&#[X|x][A|a|D|d|9](0)?;", "");
		// Every remaining ampersand is escaped again so that the unescaped text can still be
		// parsed as XML.
		return responseStr.replaceAll("&", "&amp;");
		
	}

    /**
     * Only the first config param named isembedxmlpresent counts, and only the exact lowercase
     * string "true" enables it; a missing entry means false.
     */
    private boolean isEmbeddedXMLPresent(Service service) {
		boolean isPresent = false;
    	ArrayList<ConfigParam> cparams = service.getServiceConfig().getServiceConfig();
    	ConfigParam param;
    	for(Iterator itr = cparams.iterator();itr.hasNext();) {
    		param = (ConfigParam)itr.next();
    		if (param.getName().equals("isembedxmlpresent")){
    		String value = (String)param.getValue();
    		if ("true".equals(value)) {
    			isPresent = true;
    		} 
    		break;
    		}
    	}
    	return isPresent;
	}
}
