/*
 * Turns the raw body held on the DataControllerResponse into a Result. After the base handler
 * runs, a non-blank body is optionally unescaped, wrapped in an XMLEntity and mapped through the
 * service's declared output params, records and datasets. A blank body instead yields fixed status
 * params. buildResult reads opstatus and errmsg from request attributes, so it sees whatever
 * earlier steps left there. A ConnectorException from parsing is caught in processOutput and
 * turned into opstatus 777777 rather than rethrown.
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
import com.solvavo.middleware.utilities.ConfigUtility;
import com.solvavo.middleware.utilities.MiddlewareUtils;

import java.util.ArrayList;
import java.util.Iterator;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.log4j.Logger;

public class ServiceOutputHandler extends BaseOutputHandler
{
    private static final Logger LOGGER = Logger.getLogger(ServiceOutputHandler.class);
    /**
     * Type tags passed as the third Param argument: INT_CONST for numeric status values,
     * STRING_CONST for messages.
     */
    private static final String INT_CONST = "int";
    private static final String OPSTATUS = "opstatus";
    private static final String HTTP_STATUS_CODE = "httpStatusCode";
    private static final String STRING_CONST = "string";
    private static final String ERR_MSG = "errmsg";

    /**
     * The base handler runs first so that its work on the response is done before the body is
     * read. The masked copy respStr is the only form logged or stored, while the unmasked
     * responseStr is what gets parsed.
     */
    @Override
    public void processOutput(Service service, DataControllerRequest request, DataControllerResponse response, Result result) throws ConnectorException
    {
        LOGGER.debug("WSOutput - START TIME (ms): " + System.currentTimeMillis());
        super.processOutput(service, request, response, result);
        String responseStr = response.getResponse();
        String respStr = MiddlewareUtils.maskResponse(responseStr);
        
        // Only the values true or yes, in any case, store the masked response in the RESPONSE_MSG
        // request attribute; a missing property leaves it unset.
        String logRes = ConfigUtility.getProperty("logResponse");
        if( (logRes!=null) && (logRes.equalsIgnoreCase("true") || logRes.equalsIgnoreCase("yes")))
        {
            request.setAttribute("RESPONSE_MSG", respStr);
        }
        
        if (responseStr != null && responseStr.trim().length() != 0)
        {
            LOGGER.debug("Response Message is " + respStr);
            try
            {
                // Unescaping runs before the XMLEntity is built and changes nothing unless the
                // service config enables isembedxmlpresent.
                responseStr = unescapeXML(responseStr, service);
                XMLEntity entity = new XMLEntity(responseStr, response.getCharsetEncoding());
                buildResult(service, entity, result, request, response);
            } 
            catch (ConnectorException pe)
            {
                MiddlewareUtils.maskTrace(MiddlewareValidationListener.getNDCdelimiter() + pe.getErrorCode() + MiddlewareValidationListener.getNDCdelimiter()
                        + pe.getMessage() + " for service " + service.getId(),pe);
                // A failed parse still returns normally: opstatus becomes 777777, and errmsg is
                // added only when descriptive error logging is enabled.
                result.setParam(new Param(OPSTATUS, "777777", INT_CONST));
                if (MiddlewareValidationListener.isLogDescError()){
                    result.setParam(new Param(ERR_MSG,"Cannot parse. Invalid xml of service "+service.getId(), STRING_CONST));
                }
            }
            // Placed after the try so the HTTP status is reported whether or not parsing
            // succeeded.
            result.setParam(new Param(HTTP_STATUS_CODE, String.valueOf(response.getStatusCode()), INT_CONST));
            LOGGER.debug("WSOutput - END TIME (ms): " + System.currentTimeMillis());
            return;
        }
            // Blank or missing body: status 204 counts as success with opstatus 0, and any other
            // status gives 8005; errmsg is set in both cases. For example, a 200 whose body is
            // only spaces yields opstatus 8005 and httpStatusCode 200.
            result.setParam(new Param(OPSTATUS, (response.getStatusCode()==204) ? "0" : "8005", INT_CONST));
            result.setParam(new Param(HTTP_STATUS_CODE, String.valueOf(response.getStatusCode()), INT_CONST));
            result.setParam(new Param(ERR_MSG,"empty response received",STRING_CONST));
    }

    /**
     * This method builds result from the XMLEntity objec
     * 
     * @param service
     * @param entity
     */
    protected void buildResult(Service service, XMLEntity entity, Result result, DataControllerRequest request, DataControllerResponse response) throws ConnectorException
    {
        // Fills the result in a fixed order: params, then records, then datasets, each only when
        // the service output declares some. Null or empty lists from the entity leave the result's
        // records and datasets untouched.
        try {
            ArrayList<com.solvavo.middleware.registry.vo.Param> params = service.getServiceOutput().getParams();
            LOGGER.debug(" params - " + params.size());
            
            if (params.size() > 0) {
                entity.fillParams(result, params, request);
            }
            
            ArrayList<Record> records = service.getServiceOutput().getRecords();
            LOGGER.debug(" records - " + records.size());
            if (records.size() > 0) {
                ArrayList<com.solvavo.middleware.dataobject.Record> recordsList = entity.fillRecords(records);
                if (recordsList != null && recordsList.size() > 0) {
                    result.setRecords(recordsList);
                }
            }
            
            ArrayList<Dataset> datasets = service.getServiceOutput().getDatasets();
            LOGGER.debug(" datasets - " + datasets.size());
            if (datasets.size() > 0) {
                ArrayList<com.solvavo.middleware.dataobject.Dataset> datasetList = entity.fillDatasets(datasets);
                if (datasetList != null && datasetList.size() > 0) {
                    result.setDataSets(datasetList);
                }
            }
            
            // Set opstatus from the request attribute, defaulting to 0
            result.setParam(new Param(OPSTATUS, (request.getAttribute(OPSTATUS) != null ? (String)request.getAttribute(OPSTATUS) : "0"), INT_CONST));
            
            //Drop an empty errmsg param and take errmsg from the request attribute if present
            Param errmsgParam = result.findParam(ERR_MSG);
            
            // An empty errmsg produced by fillParams is removed, so it never reaches the caller.
            // errmsgParam still refers to it afterwards, which is why the next test also accepts
            // an empty value.
            if (errmsgParam != null && "".equals(errmsgParam.getValue()))
            {
                result.removeParam(errmsgParam);
            }
            
            // A request errmsg replaces only a missing or empty one, so a non-empty errmsg from
            // the response wins. E.g. response errmsg "" and request errmsg "timeout" give errmsg
            // "timeout".
            if (request.getAttribute(ERR_MSG) != null && (errmsgParam == null || "".equals(errmsgParam.getValue())))
            {
                result.setParam(new Param(ERR_MSG, (String)request.getAttribute(ERR_MSG), STRING_CONST));
            }
        } 
        catch (ConnectorException ex)
        {
            // ConnectorExceptions pass through unchanged so their own error codes survive. Any
            // other failure is logged and rewrapped with code 8006 and the service id.
            throw ex;
        } 
        catch (Exception ex)
        {
            MiddlewareUtils.maskTrace(ex.getMessage(),ex);
            throw new ConnectorException("plainxmlserviceConnector", "8006", "Invalid XML Response of service "+service.getId()+" " + ex.getMessage(),ex);
        }
    }

    /**
     * This method allow us to check if the response contains the tags 
     * which have been escaped. If yes, unescape the xml
     * @param responseStr
     * @param service
     */
    private String unescapeXML(String responseStr,Service service)
    {
        // Does work only when the response is non-empty and the service enables isembedxmlpresent;
        // otherwise the string is returned exactly as given.
        if(responseStr != null && responseStr.length() != 0 && isEmbeddedXMLPresent(service)){           

            //this block is to remove the PI after all the escaping by the paser.
            
            int begin=responseStr.indexOf("&lt;?xml");
            // Only the first escaped XML declaration is cut out. For example, "a&lt;?xml v?&gt;b"
            // becomes "ab", where end+4 skips the four characters of "&gt;".
            if(begin != -1){
                int end=responseStr.indexOf("&gt;",begin);
                String beforePI=responseStr.substring(0,begin);
                String afterPI=responseStr.substring((end+4),responseStr.length());
                responseStr=beforePI+afterPI;
            }                                          
            // unescapeXml turns escaped markup back into real tags. The following regex then
            // strips hex references it matches, such as &#xA; or &#xd0;.
            responseStr = StringEscapeUtils.unescapeXml(responseStr);
            
            //this code is to handle die in case if the value is &#x0A;
            
            responseStr = responseStr.replaceAll("&#[X|x][A|a|D|d|9](0)?;","");
            
            //re-escape ampersands
            return responseStr.replaceAll("&","&amp;");
        }
     
        return responseStr;
    }
    
    /**
     * To check whether the flag is enabled or not for the service.tag key isembedxmlpresent is mapped with the flag.
     * @param service
     */
    
    private boolean isEmbeddedXMLPresent(Service service){
        
        // Only the first config param named isembedxmlpresent is consulted, and its value must be
        // exactly lowercase true. TRUE, any other value or a missing entry all give false.
        boolean isPresent=false;
        ArrayList<ConfigParam> cparams = service.getServiceConfig().getServiceConfig();   
        Iterator<?> itr=cparams.iterator();
        while(itr.hasNext()){
            ConfigParam param=(ConfigParam) itr.next();          
            if(param.getName().equals("isembedxmlpresent")){              
                String value = param.getValue();              
                if("true".equals(value)){              
                    isPresent=true;
                }
                break;
            }
        }
        return isPresent;
    }
}
