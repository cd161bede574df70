/*
 * Builds outbound header maps and fills message templates for service calls. getHeaders reads the
 * first header block of the service input. Unless headers pass through, each param is routed by
 * its source to a helper that reads the request, the session, an identity token, a constant or an
 * expression; otherwise request headers are copied, minus an exclude list. fillMessage and
 * fillMessageForParamsWithExpression build an evaluation context from input values and rewrite
 * dataset #foreach loops through fillMessageForDataSet. They encode or escape string inputs
 * through fillMessageForString, then run template substitution.
 */
package com.solvavo.middleware.connectors.io;

import com.wellato.api.gateway.Gateway;
import com.wellato.api.gateway.GatewayException;
import com.solvavo.middleware.common.MWConstants;
import com.solvavo.middleware.connectors.ConnectorUtils;
import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.dataobject.Dataset;
import com.solvavo.middleware.exceptions.ConnectorException;
import com.solvavo.middleware.exceptions.Opstatus;
import com.solvavo.middleware.identityproviders.MBaaSIdentityProviderUtil;
import com.solvavo.middleware.mbaas.MiddlewareMBaasUtils;
import com.solvavo.middleware.registry.vo.Header;
import com.solvavo.middleware.registry.vo.Param;
import com.solvavo.middleware.registry.vo.Service;
import com.solvavo.middleware.registry.vo.TemplateParam;
import com.solvavo.middleware.session.Session;
import com.solvavo.middleware.utilities.EncodeUtils;
import com.solvavo.middleware.utilities.Enumerations;
import com.solvavo.middleware.utilities.MaskUtils;
import com.solvavo.middleware.utilities.MiddlewareUtils;
import com.solvavo.middleware.utilities.TemplateUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class AbstractServiceInputHandler implements IServiceInputHandler {

    private static final Logger LOGGER = LogManager.getLogger(AbstractServiceInputHandler.class);

    /**
     * Source names matched against Param.getSource() in getHeaders; the TEMPLATE constant holds
     * the source name "expression".
     */
    protected static final String SESSION_CONST = "session";
    protected static final String IDENTITY_CONST = "identity";
    protected static final String CONSTANT = "constant";
    protected static final String TEMPLATE = "expression";
    protected static final String TEMPLATE_PARAM_CONST = "templateParam";
    protected static final String COLLECTION = "collection";
	/**
	 * Prefix passed as the first argument of every ConnectorException raised here.
	 */
	protected static final String BASEINPUT = "BaseInput :";
	protected static final String PARAMVALUE = "ParamValue :";
    
    @Override
	public Map<String, String> getHeaders(DataControllerRequest request, Map<String, Object> configMap, Service service) throws ConnectorException {
		Map<String, String> hMap = new HashMap<String, String>();
		List<Header> hParams = service.getServiceInput().getHeaders();
		// Only the first Header entry is used. With no header entries the result is an empty map,
		// even for pass-through services, because the pass-through check sits inside this test.
		if(hParams.size() > 0 ){
			Header header = hParams.get(0);
    		if(!MiddlewareUtils.isHeadersPassThrough(service)){
    			for (Param param : header.getParam()) {
    				String source = param.getSource();
    				String paramName = param.getName();
    				String value = param.getValue();
    				if(isBlankOrRequestSource(source)) {
    					addFromRequest(request, param, paramName, value, hMap);
    				} else if (SESSION_CONST.equals(source)) {
    					addFromSession(request, paramName, value, service, hMap);
    				} else if (IDENTITY_CONST.equals(source)) {
    					addFromIdentity(request, param, paramName, value, hMap);
    				} else if (CONSTANT.equals(source)) {
    					hMap.put(paramName, getDefaultValueFromParam(param));
    				} else if (TEMPLATE.equals(source)) {
    					addFromTemplate(request, param, paramName, hMap);
    				} else {
    					// Any other source, including "collection" or "templateParam", fails the
    					// call with CONNECTOR_INVALID_SOURCE, naming the source, the param and the
    					// service id.
    					throw new ConnectorException(BASEINPUT, Opstatus.CONNECTOR_INVALID_SOURCE, source, paramName, service.getId());
    				}
    			}
    		} else {
    			//Pass through all request headers
    			Map<String, Object> headerNames = request.getHeaderMap();
    			for(Map.Entry<String, Object> entry : headerNames.entrySet()){
    				// Null values and names on the exclude list are skipped; other values are
    				// stored through toString().
    				if(entry.getValue() != null && ! MWConstants.REQUEST_HEADERS_EXCLUDE_LIST.contains(entry.getKey())) {
                        hMap.put(entry.getKey(), entry.getValue().toString());
                    }
    			}
    		}
    	}
		return hMap;
	}

	protected void addFromRequest(DataControllerRequest request, Param param, String paramName, String value, Map<String, String> hMap) {
		// The request header wins; a request parameter of the same name is only a fallback, except
		// for Cookie, which is merged.
		String paramValue = request.getHeader(paramName);
		//handling code for cookie header
		if("Cookie".equalsIgnoreCase(paramName)){
			// Example: header "a=1", parameter "b=2" and configured value "c=3" give "c=3; a=1;
			// b=2". A header holding "cacheid" is replaced by the parameter instead of being
			// extended.
			if(StringUtils.isNotBlank(request.getParameter(paramName)))
				// Do not append service parameter if the actual cookie header contains cacheid.
				paramValue = StringUtils.isNotBlank(paramValue) && paramValue.contains("cacheid")
						? request.getParameter(paramName) : paramValue + "; " + request.getParameter(paramName);
			if(StringUtils.isNotBlank(value))
				paramValue = value + "; " + paramValue;
		}
		// For non-Cookie names, a blank header falls back to the query parameter, which may itself
		// be null.
		if(! "Cookie".equalsIgnoreCase(paramName) && StringUtils.isBlank(paramValue)){
			//if not found, look in query params
			paramValue = request.getParameter(paramName);
		}
		// Only a null result falls back, first to the configured value, then to the param's
		// default when that value is empty.
		String val = paramValue == null ? (StringUtils.isEmpty(value) ? param.getDefaultValue() : value) : paramValue;
		hMap.put(paramName, val);
		MaskUtils.logDebugWithMasking("Header param name", paramName, val);
	}

	protected void addFromSession(DataControllerRequest request, String paramName, String value, Service service,
			Map<String, String> hMap) throws ConnectorException {
		String serviceId = service.getId();
		Session session = request.getSession();
		if (session == null) {
			throw new ConnectorException(BASEINPUT, Opstatus.CONNECTOR_SESSION_NOT_EXIST, serviceId);
		}
		// The cast throws ClassCastException if the session attribute is not a String; a missing
		// attribute is an error, not a default.
		String paramValue = (String) session.getAttribute(paramName);
		if (paramValue == null) {
			throw new ConnectorException(BASEINPUT, Opstatus.CONNECTOR_VALUE_IN_SESSION_NOT_EXIST, paramName, serviceId);
		}
		hMap.put(paramName, paramValue);
		String val = paramValue == null ? value : paramValue;
		MaskUtils.logDebugWithMasking("Header param name", paramName, val);
	}


	protected void addFromIdentity(DataControllerRequest request, Param param, String paramName, String value, Map<String, String> hMap)
			throws ConnectorException {
		Gateway gateway = MiddlewareMBaasUtils.getGatewayFromDCR(request);
		// The token is fetched through the gateway taken from the request and may be null, which
		// triggers the same value-then-default fallback used for request headers.
		Object objectValue = processIdentityParam(param, gateway);
		String paramValue = objectValue == null ? null : objectValue.toString();
		String val = paramValue == null ? (StringUtils.isEmpty(value) ? param.getDefaultValue() : value) : paramValue;
		hMap.put(paramName, val);
	}

	protected String getDefaultValueFromParam(Param param) {
		// Constant headers use the param's source value, or its default when that is null.
		return getDefaultValueFromParamIfGivenValueIsNull(param, param.getSourcevalue());
	}

	/**
	 * Retrieve the given value if non-null... else get the default value from Param param
	 *
	 * @param param
	 * @param givenValue
	 * @param <T> The caller must know the actual type of T, since the default value is cast to it unchecked.
	 */
	protected <T> T getDefaultValueFromParamIfGivenValueIsNull(Param param, T givenValue) {
		T paramValue = givenValue;
		// A blank default is ignored, so a null given value stays null. The cast is unchecked, so
		// a wrong T only fails at the caller's use site.
		if (paramValue == null && StringUtils.isNotBlank(param.getDefaultValue())) {
			paramValue = (T) param.getDefaultValue();
		}
		return paramValue;
	}

	/**
	* Handle header values passed as expression templates
	*
	* @param request       - Data Controller Request
	* @param param         - The current parameter
	* @param paramName     - The name of the current param
	* @param hMap          - The current state of the headers for this operation
	* @throws ConnectorException
	*/
   protected void addFromTemplate(DataControllerRequest request, Param param, String paramName, Map<String, String> hMap) throws ConnectorException {
       String paramValue = param.getSourcevalue();
       // A param with no source value adds no header at all.
       if(paramValue != null) {
           Map<String, Object> context = new HashMap<String, Object>();

           // Request headers are lower-cased so expressions can refer to them without case
           // concerns; a missing session is reported as a connector error.
           Map<String, Object> lowerCaseMap = MiddlewareUtils.convertToLowerCaseMap(request.getHeaderMap());
           context.put("Request", lowerCaseMap);
           Session session = request.getSession();
           if (session == null) {
               throw new ConnectorException(BASEINPUT, Opstatus.CONNECTOR_SESSION_NOT_EXIST, paramName);
           }
           // Session attributes are copied into a plain map so the expression can reference them
           // as Session.
           Map<String, Object> sessionAttributeMap = Enumerations.toMap(session.getAttributeNames(), session::getAttribute);
           context.put("Session", sessionAttributeMap);

           // The expression is evaluated with "Request" and "Session" as the only context entries.
           String templateHeaderValue = TemplateUtils.substituteTemplate(paramName, paramValue, TEMPLATE_PARAM_CONST, context);
           hMap.put(paramName, templateHeaderValue);
       }
   }

    public Object processIdentityParam(Param param, Gateway gateway) throws ConnectorException {
        // The source value names the token to fetch, falling back to the param's value when the
        // source value is null.
        String paramValue = param.getSourcevalue() == null ? param.getValue() : param.getSourcevalue();
        try {
            return MBaaSIdentityProviderUtil.fetchIdentityToken(paramValue, gateway);
        } catch (GatewayException e) {
            // Gateway failures become CONNECTOR_ENHANCED_IDENTITY_ERROR, naming the param.
            throw new ConnectorException(BASEINPUT, e, Opstatus.CONNECTOR_ENHANCED_IDENTITY_ERROR, param.getName());
        }
    }
    
    /**
	 * fill up the template parameters 
	 * @param tparam
	 * @param inputMap
	 * @param configMap
	 * @throws ConnectorException 
	 */
	protected String fillMessage(TemplateParam tparam, Map<String, Object> inputMap, Map<String, Object> configMap)
			throws ConnectorException {
		Map<String, Object> evalContext = new HashMap<String, Object>();
		String tvalue = tparam.getValue();
        List<Param> paramList = tparam.getParam();
		Map<String, Boolean> encodeMap = new HashMap<String, Boolean>();
		Map<String, Boolean> escapeMap = new HashMap<String, Boolean>();
		// Params with a null name are skipped. Encoding is on unless encode is "false" and
		// escaping is off unless escape is "true", both compared case-insensitively after
		// trimming. Each declared name is seeded as "" in the context, so a name with no input
		// resolves to an empty string.
		for(Param param : paramList) {	
		    String paramName = param.getName();
	        boolean paramEncoding = true;
	        boolean paramEscape = false;
	        if (paramName != null) {
	        	//Default Encode => true, Default Escape => false.
	        	if (param.getEncode() != null) {
	                if(Boolean.FALSE.toString().equalsIgnoreCase(param.getEncode().trim())) {                
	                    paramEncoding = false;
	                }
	            }
	        	if (param.getEscape() != null) {
	                if(Boolean.TRUE.toString().equalsIgnoreCase(param.getEscape().trim())) {                
	                	paramEscape = true;
	                }
	            }
	            encodeMap.put(paramName, paramEncoding);
	            escapeMap.put(paramName, paramEscape);
	            evalContext.put(paramName, "");
	        }
		}
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("Template: {}", tvalue);
			LOGGER.debug("Template Param Encoding Map: {}", encodeMap);
			LOGGER.debug("Template Param Escaping Map: {}", escapeMap);
		}
		// With null or empty input the template is returned untouched: no dataset rewrite, no
		// missing-dataset replacement and no substitution.
		if(inputMap != null && inputMap.size() > 0) {
			Iterator<?> itr = inputMap.keySet().iterator();
			while (itr.hasNext()) {
				String key = (String) itr.next();
				Object value = inputMap.get(key);
				// Datasets rewrite the template and go into the context as objects, and strings
				// are encoded or escaped first. Values of any other type are ignored, leaving the
				// "" seed in place for declared params.
				if(value instanceof Dataset) {
					tvalue = fillMessageForDataSet(tvalue, (Dataset)value);
					evalContext.put(key, value);
				} else if(value instanceof String) {
					// Input keys not declared as template params get false for both flags, so
					// their strings pass through unchanged.
					value = fillMessageForString(tvalue, key, (String)value, configMap, 
							encodeMap.get(key) == null ? false : encodeMap.get(key), 
							escapeMap.get(key) == null ? false : escapeMap.get(key));
					evalContext.put(key, value);
				}
			}
			// Runs after all dataset loops are rewritten, before substitution.
			tvalue = MiddlewareUtils.replaceMissingDatasets(tvalue);
			LOGGER.debug("Template Param: {}", tvalue);
			return TemplateUtils.substituteTemplate(tparam.getName(), tvalue, TEMPLATE_PARAM_CONST, evalContext);
		} else {
			return tvalue;
		}
	}
	
	protected String fillMessageForDataSet(String template, Dataset dataset) {
		String tvalue = template;
		// Matches "#foreach", whitespace and "$" plus the dataset id, followed by whitespace, "|"
		// or "<". Group 1 excludes that trailing character. Only the first match is rewritten.
		String didPattern = "(#foreach[\\s]+\\$"+dataset.getId()+")[\\s|<]";
		String dID = "";
		int startIdx = -1;
		int didEndIdx = -1;
		
		Pattern pattern = Pattern.compile(didPattern);
		Matcher matcher = pattern.matcher(tvalue);
		if(matcher.find()) {
			startIdx = matcher.start(); 
			didEndIdx = matcher.end();
			dID = matcher.group(1);
		}
		
		// Example: id "accts" whose first record has params "num" and "bal". "#foreach $accts <x>"
		// becomes "#foreach ($rec in $accts.records)" with a #set per field reading
		// $rec.getParam("num").getEscapeXMLValue() and so on, and the text after "#foreach $accts"
		// is kept.
		if (startIdx != -1 && didEndIdx != -1) {
			StringBuilder foreachBuilder = new StringBuilder("($rec in $").append(dataset.getId()).append(".records) ");
			// The first record serves as the field sample, so fields present only in later records
			// get no #set. An empty dataset gets the loop header with no #set lines.
			if (dataset.getAllRecords().size() > 0) {
				//take the first records fields as sample
				for (com.solvavo.middleware.dataobject.Param param : dataset.getRecord(0).getAllParams()) {
					foreachBuilder.append(" #set( $").append(param.getName()).append(" = $rec.getParam(\"").append(param.getName()).append("\").getEscapeXMLValue()) ");
				}

				List<Dataset> subDsList = dataset.getRecord(0).getAllDatasets();
				// Each nested dataset of the first record is bound by id from the current record
				// and gets its own #foreach rewrite through recursion.
				for (Dataset nestedDataset : subDsList) {
					foreachBuilder.append(" #set( $").append(nestedDataset.getId()).append(" = $rec.getDatasetById(\"")
							.append(nestedDataset.getId()).append("\")) ");
					tvalue = fillMessageForDataSet(tvalue, nestedDataset);
				}
			}
			tvalue = tvalue.substring(0, startIdx) + "#foreach " + foreachBuilder.toString()
					+ tvalue.substring(startIdx+dID.length());
			foreachBuilder.delete(0, foreachBuilder.length());
		}
		return tvalue;
	}
	
	protected String fillMessageForString(String tvalue, String key, String value, Map<String, Object> configMap, boolean encode, boolean escape) {
		String contentType;
		LOGGER.debug("encode value for fillMessage String {}", encode);
		// Form-urlencoded content is URL-encoded when encode is set, XML content is XML-escaped
		// when escape is set; the content type defaults to text/xml.
		contentType = MiddlewareUtils.getContentType(configMap, "text/xml");
		// URL encoding applies only when the content type contains the form type, matched
		// case-sensitively. XML escaping applies only when the lower-cased type contains "xml".
		// Encoding is checked first.
		if (encode && contentType != null && contentType.contains("application/x-www-form-urlencoded")) {
			value = EncodeUtils.encode(value);
		} else if (escape && value != null && contentType != null && contentType.toLowerCase().contains("xml")) {
			value = ConnectorUtils.forXML(value);
		}
		return value;
	}

	/**
	 * Same flow as fillMessage, but the template is this single param's value. Only this param's
	 * name gets encoding flags, so other string inputs stay unencoded.
	 */
	protected String fillMessageForParamsWithExpression(Param param, Map<String, Object> inputMap, Map<String, Object> configMap) throws ConnectorException {
		Map<String, Object> evalContext = new HashMap<String, Object>();
		String tvalue = param.getValue();

		Map<String, Boolean> encodeMap = new HashMap<String, Boolean>();
		Map<String, Boolean> escapeMap = new HashMap<String, Boolean>();

		String paramName = param.getName();
		boolean paramEncoding = true;
		boolean paramEscape = false;

		// Default Encode => true, Default Escape => false.
		if (param.getEncode() != null && Boolean.FALSE.toString().equalsIgnoreCase(param.getEncode().trim())) {
			paramEncoding = false;
		}

		if (param.getEscape() != null && Boolean.TRUE.toString().equalsIgnoreCase(param.getEscape().trim())) {
			paramEscape = true;
		}

		encodeMap.put(paramName, paramEncoding);
		escapeMap.put(paramName, paramEscape);
		evalContext.put(paramName, StringUtils.EMPTY);

		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("Template: " + tvalue);
			LOGGER.debug("Template Param Encoding Map: {}", encodeMap);
			LOGGER.debug("Template Param Escaping Map: {}", escapeMap);
		}
		if (inputMap != null && inputMap.size() > 0) {
			Iterator<?> itr = inputMap.keySet().iterator();
			while (itr.hasNext()) {
				String key = (String) itr.next();
				Object value = inputMap.get(key);
				if (value instanceof Dataset) {
					tvalue = fillMessageForDataSet(tvalue, (Dataset) value);
					evalContext.put(key, value);
				} else if (value instanceof String) {
					// For expression-source params, string inputs go into the context raw, without
					// encoding or escaping.
					if(!TEMPLATE.equals(param.getSource())) {
						value = fillMessageForString(tvalue, key, (String) value, configMap,
								encodeMap.get(key) == null ? false : encodeMap.get(key),
								escapeMap.get(key) == null ? false : escapeMap.get(key));
					}
					evalContext.put(key, value);
				}
			}
			tvalue = MiddlewareUtils.replaceMissingDatasets(tvalue);
			LOGGER.debug("Template Param: {}", tvalue);
			return  TemplateUtils.substituteTemplate(param.getName(), tvalue, TEMPLATE_PARAM_CONST, evalContext);
		} else {
			return tvalue;
		}
	}
    
    /**
     * Delegates to ConnectorUtils; getHeaders calls it through this method, so subclasses can
     * widen what counts as a request source.
     */
    protected boolean isBlankOrRequestSource(String source) {
        return ConnectorUtils.isBlankOrRequestSource(source);
    }

}
