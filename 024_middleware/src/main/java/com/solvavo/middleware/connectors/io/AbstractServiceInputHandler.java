/*
 * Builds what is sent to a backend service: a header map resolved from the service's header
 * parameter definitions, and message bodies rendered from templates. getHeaders either copies the
 * incoming request headers or resolves each configured param by its source through the addFrom*
 * helpers, which all write into the one map it passes them. fillMessage and
 * fillMessageForParamsWithExpression collect encode and escape flags per param, rewrite dataset
 * loops in the template with fillMessageForDataSet, and encode string inputs with
 * fillMessageForString. They then hand the template and an evaluation context to TemplateUtils for
 * substitution.
 */
package com.solvavo.middleware.connectors.io;

import com.wellato.adapter.commons.utils.EncodeUtils;
import com.solvavo.middleware.common.MWConstants;
import com.solvavo.middleware.common.MiddlewareValidationListener;
import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.dataobject.Dataset;
import com.solvavo.middleware.exceptions.ConnectorException;
import com.solvavo.middleware.registry.vo.Header;
import com.solvavo.middleware.registry.vo.Param;
import com.solvavo.middleware.registry.vo.Service;
import com.solvavo.middleware.registry.vo.TemplateParam;
import com.solvavo.middleware.session.Session;
import com.solvavo.middleware.utilities.MiddlewareUtils;
import com.solvavo.middleware.utilities.TemplateUtils;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Declares no instance fields: every method works only on its arguments and the static constants
 * below.
 */
public abstract class AbstractServiceInputHandler implements IServiceInputHandler {
	private static final Logger logger = Logger
			.getLogger(AbstractServiceInputHandler.class);
	/**
	 * Read once when the class loads, so a later change of log level does not switch the masked
	 * header logging on or off; the logger.debug calls in the template methods are not gated by
	 * it.
	 */
	private static final boolean isDebug = logger.isDebugEnabled(); 
	/**
	 * These source names are matched with case-sensitive equals against Param.getSource in
	 * getHeaders; a blank source is handled like REQUEST_CONST.
	 */
	protected static final String REQUEST_CONST = "request";
	protected static final String SESSION_CONST = "session";
	protected static final String IDENTITY_CONST = "identity";
	protected static final String CONSTANT = "constant";
	/**
	 * The source value "expression" selects addFromTemplate in getHeaders.
	 */
	protected static final String TEMPLATE = "expression";
	/**
	 * Passed as the third argument of TemplateUtils.substituteTemplate by every templating path
	 * here.
	 */
	protected static final String TEMPLATE_PARAM_CONST = "templateParam";	
	public static final String COLLECTION = "collection";
    
    /**
     * First argument of every ConnectorException thrown in this class; the codes used are 9103,
     * 6000 and 6001.
     */
    protected static final String BASEINPUT = "BaseInput :";
    protected static final String PARAMVALUE = "ParamValue :";

	@Override
    public Map<String, String> getHeaders(DataControllerRequest dataControllerRequest, Map configMap, Service service)
	throws ConnectorException {
        // Returned empty when the service defines no header entries.
        Map<String, String> hMap = new HashMap<>();
        List<Header> hParams = service.getServiceInput().getHeaders();
        if (hParams.size() > 0) {
            // Only the first Header element is read; any further Header entries are ignored.
            Header header = hParams.get(0);
            if (!MiddlewareUtils.isHeadersPassThrough(service)) {
                for (Param param : header.getParam()) {
                    String source = param.getSource();
                    String paramName = param.getName();
                    String value = param.getValue();
                    // Each param is resolved by its source and written into hMap by the matching
                    // helper, so a later param with the same name overwrites an earlier one.
                    if (StringUtils.isBlank(source) || REQUEST_CONST.equals(source)) {
                        addFromRequest(dataControllerRequest, param, paramName, value, hMap);
                    } else if(SESSION_CONST.equals(source)){
                        addFromSession(dataControllerRequest, paramName, value, service, hMap);
                    } else if (IDENTITY_CONST.equals(source)) {
                        addFromIdentity(dataControllerRequest, param, paramName, value, hMap);
                    } else if (CONSTANT.equals(source)) {
                        hMap.put(paramName, getDefaultValueFromParam(param));
                    } else if (TEMPLATE.equals(source)) {
                        addFromTemplate(dataControllerRequest, param, paramName, hMap);
                    } else {
                        String serviceId = service.getId();
                        logger.error("Invalid source type " + source + " for the param "
                                + paramName + "while preparing request for soap service");
                        // An unknown source aborts the whole header build; entries already
                        // resolved are dropped because hMap is never returned.
                        throw new ConnectorException(BASEINPUT, "9103","Invalid source to the param for service "+ serviceId);
                    }
                }
            } else {
                // Pass-through copies every incoming header whose lower-cased name is not in the
                // exclude list, keeps the original name casing, skips null values and converts the
                // rest with toString.
                Map<String, Object> headerNames = dataControllerRequest.getHeaderMap();
                for (Map.Entry<String, Object> entry : headerNames.entrySet()) {
                    if (!MWConstants.REQUEST_HEADERS_EXCLUDE_LIST.contains(entry.getKey().toLowerCase())) {
                        if (entry.getValue() != null) {
                            hMap.put(entry.getKey(), entry.getValue().toString());
                        }
                    }
                }
            }
        }
		return hMap;
	}
	
    /**
     * Resolves a header from the incoming request: header first, then request parameter, then the
     * configured value, then the param default. Cookie is treated specially by merging several
     * sources.
     */
    protected void addFromRequest(DataControllerRequest request, Param param, String paramName, String value,
                    Map<String, String> hMap) {
        String paramValue = request.getHeader(paramName);
        if ("Cookie".equalsIgnoreCase(paramName)) {
            if (StringUtils.isNotBlank(request.getParameter(paramName))) {
                // Example: header "cacheid=x" and parameter "b=2" give "b=2"; header "a=1" and
                // parameter "b=2" give "a=1; b=2".
                paramValue = (StringUtils.isNotBlank(paramValue) && paramValue.contains("cacheid")) ? request
                        .getParameter(paramName) : paramValue + "; " + request.getParameter(paramName);
            }
            if (StringUtils.isNotBlank(value)) {
                // A configured value is put in front, so value "c=3" with the merged "a=1; b=2"
                // yields "c=3; a=1; b=2".
                paramValue = value + "; " + paramValue;
            }
        }
        if (!"Cookie".equalsIgnoreCase(paramName)) {
            // For other headers, a blank header value falls back to the request parameter of the
            // same name, which may itself be null.
            if (StringUtils.isBlank(paramValue)) {
                paramValue = request.getParameter(paramName);
	}
        }
        // Only a null result falls back, so an empty Cookie header is kept; with no header or
        // parameter, value "x" wins over the default, and an empty value selects
        // param.getDefaultValue().
        String val = (paramValue == null) ? (StringUtils.isEmpty(value) ? param.getDefaultValue() : value) : paramValue;
                hMap.put(paramName, val);
                if (isDebug) {
					// Names in the validation listener key list are logged masked, all others in
					// clear text.
					if(MiddlewareValidationListener.getKeyList().contains(paramName)){
						logger.debug("Header param name: " + paramName + PARAMVALUE + MiddlewareUtils.maskString(val));
					}else{
                logger.debug("Header param name: " + paramName + PARAMVALUE + val);
    }
				
			}
    		}
	
    /**
     * Copies a session attribute into hMap and fails if there is no session (6000) or no attribute
     * of that name (6001); unlike the request and identity sources, there is no default fallback.
     */
    protected void addFromSession(DataControllerRequest request, String paramName, String value, Service service,
                    Map<String, String> hMap) throws ConnectorException {
        String serviceId = service.getId();
        Session session = request.getSession();
        if (session == null) {
            logger.error("Error MW6000: Session doesn't exist where as source is mentioned as session for the param "
                            + paramName);
            throw new ConnectorException(BASEINPUT, "6000",
                            "Session doesnt exist where as source is mentioned as session for service " + serviceId);
        }
        // The cast throws ClassCastException if the attribute is not a String.
        String paramValue = (String) session.getAttribute(paramName);
        if (paramValue == null) {
            logger.error("Error MW6001: Value in session doesn't exist where as  source is mentioned as session  "
                            + paramName);
            throw new ConnectorException(BASEINPUT, "6001",
                            "Value in session doesn't exist where as source is mentioned as session for service "
                                            + serviceId);
        } else {
            hMap.put(paramName, paramValue);
            if (isDebug) {
			// paramValue is non-null on this branch, so the logged value is always the session
			// value.
			String val = (paramValue == null) ? value : paramValue;
				if(MiddlewareValidationListener.getKeyList().contains(paramName)){
					logger.debug("Header param name: " + paramName + PARAMVALUE + MiddlewareUtils.maskString(val));
				}else{
			logger.debug("Header param name: " + paramName + PARAMVALUE + val);
			}
        }
		}
    }

    protected void addFromIdentity(DataControllerRequest request, Param param, String paramName, String value,
                    Map<String, String> hMap) throws ConnectorException {
        // The gateway comes from the request and is handed to processIdentityParam for the lookup.
        com.wellato.api.gateway.Gateway gateway = com.solvavo.middleware.mbaas.MiddlewareMBaasUtils.getGatewayFromDCR(request);
        Object objectValue;
        objectValue = processIdentityParam(param, gateway);
        String paramValue = (objectValue == null) ? null : objectValue.toString();
        // Same fallback as for request headers: a null identity result uses value if it is
        // non-empty, otherwise the param default.
        String val = (paramValue == null) ? (StringUtils.isEmpty(value) ? param.getDefaultValue() : value) : paramValue;
        hMap.put(paramName, val);
	}
	
	/**
	 * Returns the source value even when it is an empty string; a blank default leaves the result
	 * null, and getHeaders stores that null under the header name.
	 */
	protected String getDefaultValueFromParam(Param param) {
        // The source value takes precedence; the default value is used only when no source value
        // is present.
        String paramValue = param.getSourcevalue();
        if (paramValue == null && StringUtils.isNotBlank(param.getDefaultValue())) {
            paramValue = param.getDefaultValue();
        }
        return paramValue;
    }
	
	protected void addFromTemplate(DataControllerRequest request, Param param, String paramName, Map<String, String> hMap)
                    throws ConnectorException {
        // With no source value the method adds nothing, so the header is simply absent from the
        // map.
        String paramValue = param.getSourcevalue();
        if (paramValue != null) {
        	Map<String, Object> context = new HashMap<>();
            Map<String, Object> sessionAttributeMap = new HashMap<>();
            // The template context exposes request headers under "Request" and a snapshot of all
            // session attributes under "Session".
            Map<String, Object> lowerCaseMap = com.solvavo.middleware.utilities.MiddlewareUtils.convertToLowerCaseMap(request.getHeaderMap());
            context.put("Request", lowerCaseMap);
            Session session = request.getSession();
            // Template headers need a session.
            if (session == null) {
                logger.error("Error MW6000: Session doesn't exist where as source is mentioned as expression for the param "
                                + paramName);
                throw new ConnectorException(BASEINPUT, "6000",
                                "Session doesnt exist where as source is mentioned as expression for the param " + paramName);
            }
            // Copies every attribute at this moment; a null enumeration leaves "Session" as an
            // empty map.
            Enumeration<?> attrNames = session.getAttributeNames();
            if (attrNames != null) {
                while (attrNames.hasMoreElements()) {
                    String key = (String) attrNames.nextElement();
                sessionAttributeMap.put(key, session.getAttribute(key));
            }
            }
        context.put("Session", sessionAttributeMap);
        // The header name is passed alongside the template text, and the rendered string becomes
        // the header value.
        String templateHeaderValue = TemplateUtils.substituteTemplate(paramName, paramValue, TEMPLATE_PARAM_CONST,
                                context);
        hMap.put(paramName, templateHeaderValue);

    }
    }
 

	/**
	 * Takes the source value set on the param (or its value when no source value
	 * is set) and fetches the identity attribute for it through the gateway.
	 * @param param
	 * @param gateway
	 * @return
	 * @throws ConnectorException 
	 */
	public Object processIdentityParam(Param param, com.wellato.api.gateway.Gateway gateway) throws ConnectorException {
		// The source value is preferred; the plain value is used only when no source value is set.
		String paramValue = param.getSourcevalue() == null ? param.getValue()
				: param.getSourcevalue();
        try {
            return com.solvavo.middleware.identityproviders.MBaaSIdentityProviderUtil
					.fetchIdentityToken(paramValue, gateway);
		} catch (com.wellato.api.gateway.GatewayException e) {
			logger.error("Error in evaluating security filters while loading identity attribute for "
							+ param.getName());
			// A GatewayException is wrapped with code 9103, the same code used for an invalid
			// header source.
			throw new ConnectorException(BASEINPUT, "9103",
	                        "Error in evaluating security filters while loading identity attribute for "
								+ param.getName(), e);
		}
	}
	
	/**
	 * Fills the template of the given template param with the values from the input map.
	 * @param tparam
	 * @param inputMap
	 * @param configMap
	 */
    protected String fillMessage(TemplateParam tparam, Map<String, Object> inputMap, Map configMap)
	throws ConnectorException {
		
        // Maps each template param name, and later each input key, to the object the template
        // sees.
        Map<String, Object> evalContext = new HashMap<>();
		String tvalue = tparam.getValue();
		logger.debug("Template: " + tvalue);
		List<com.solvavo.middleware.registry.vo.Param> paramList = tparam.getParam();
        Map<String, Boolean> encodeMap = new HashMap<>();
        Map<String, Boolean> escapeMap = new HashMap<>();
		for (Param param : paramList) {
		    String paramName = param.getName();
		    // Encoding defaults to on and escaping to off; only the text "false" (or "true" for
		    // escape), trimmed and in any case, changes them, so encode=" FALSE " disables
		    // encoding and any other text keeps the default.
		    boolean paramEncoding = Boolean.TRUE;
		    boolean paramEscape = Boolean.FALSE;
			if (paramName == null) {
				continue;
			}
			if (param.getEncode() != null && Boolean.FALSE.toString().equalsIgnoreCase(param.getEncode().trim())) {
				paramEncoding = Boolean.FALSE;
			}
			if (param.getEscape() != null && Boolean.TRUE.toString().equalsIgnoreCase(param.getEscape().trim())) {
				paramEscape = Boolean.TRUE;
			}
			encodeMap.put(paramName, paramEncoding);			
			escapeMap.put(paramName, paramEscape);
			// Seeded with "" so declared params without input render as empty text in the
			// template.
			evalContext.put(paramName, "");
		}
		logger.debug("Template Param Encdoing Map===" + encodeMap);
		logger.debug("Template Param Escaping Map===" + escapeMap);
		
		// With null or empty input the template is returned as is: no dataset rewriting and no
		// substitution.
		if (inputMap != null && inputMap.size() > 0){
			Iterator<?> itr = inputMap.keySet().iterator();
			while (itr.hasNext()){
				String key = (String)itr.next();
				Object value =  inputMap.get(key);
				if (value instanceof Dataset){
					// Each dataset first rewrites its loop directive in the template, then is put
					// in the context so the rewritten loop can read its records.
					tvalue = this.fillMessageForDataSet(tvalue,(Dataset)value);
					evalContext.put(key, value);
				} else if (value instanceof String){
					// Keys not declared as template params get encode=false and pass through raw;
					// values that are neither Dataset nor String are skipped, so a declared key
					// keeps "".
					value = this.fillMessageForString(tvalue,key,(String)value,configMap,encodeMap.get(key) == null ? false : encodeMap.get(key), escapeMap.get(key) == null ? false : escapeMap.get(key));
					evalContext.put(key, value);
					
				}
			}
			// Runs after every input has been applied, so it sees the template with all loops
			// already rewritten.
			tvalue = MiddlewareUtils.replaceMissingDatasets(tvalue);
			logger.debug("Template Param: " + tvalue);
        return TemplateUtils.substituteTemplate(tparam.getName(), tvalue, TEMPLATE_PARAM_CONST, evalContext);
		} else {
			return tvalue;
		}
	}
	
        /**
         * Rewrites the first "#foreach $id" for this dataset into a loop over its records, with
         * #set lines that bind each field and child dataset of the current record by name.
         */
        protected String fillMessageForDataSet(String template, Dataset dataset) {
            String tvalue = template;
		
            String did = dataset.getId();
		// The character class after the id requires whitespace, '|' or '<', so for id "orders" the
		// text "#foreach $orders2" does not match.
		String didPattern = "(#foreach[\\s]+\\$" + did + ")[\\s|<]"; String did_expn = "";
		int startIdx = -1; int did_endIdx = -1; 
		Pattern pattern = Pattern.compile(didPattern);
		Matcher matcher = pattern.matcher(tvalue);
		// Only the first match is rewritten; a second loop over the same dataset stays unchanged.
		if(matcher.find()){
			startIdx = matcher.start();
			did_endIdx = matcher.end();
			did_expn = matcher.group(1);
		}
		if (startIdx != -1 && did_endIdx !=-1){
			StringBuilder builder = new StringBuilder();
			builder.append("($rec in $" + did + ".records) ");
			// Field and child names come from record 0 alone; with no records the loop header gets
			// no #set lines.
			if(dataset.getAllRecords().size() > 0){
			List<com.solvavo.middleware.dataobject.Param> all_params  = dataset.getRecord(0).getAllParams();
			for (com.solvavo.middleware.dataobject.Param param  : all_params){
					// Every field is bound through getEscapeXMLValue, so record values enter the
					// template XML-escaped whatever the content type.
					builder.append(" #set( $" +  param.getName() + " = $rec.getParam(\"" + param.getName() +"\").getEscapeXMLValue()) ");
			}
			List<Dataset> all_ds = dataset.getRecord(0).getAllDatasets();
			for(Dataset ds : all_ds){
					builder.append(" #set( $" + ds.getId() + " = $rec.getDatasetById(\"" + ds.getId() + "\")) ");
					// Child datasets are rewritten recursively in the same template string,
					// binding each child from the current $rec.
					tvalue = fillMessageForDataSet(tvalue,ds);
			}
			}
				// Example: "#foreach $orders <x>$amt</x>#end" with field amt becomes "#foreach
				// ($rec in $orders.records)  #set( $amt =
				// $rec.getParam("amt").getEscapeXMLValue())  <x>$amt</x>#end".
				tvalue = tvalue.substring(0,startIdx) + "#foreach " + builder.toString() + tvalue.substring(startIdx+did_expn.length());
				builder.delete(0, builder.length());
		}
        return tvalue;
	}

    protected String fillMessageForString(String tvalue, String key, String value, Map<String, String> configMap,
            boolean encode, boolean escape) {
        logger.debug("encode value for fillMessage String " + encode);
        // The content type is looked up from the connector config, with "text/xml" passed as the
        // second argument.
        String contentType = com.solvavo.middleware.utilities.MiddlewareUtils.getContentType(configMap,
                "text/xml");
        // Form encoding and XML escaping both apply only when encode is true. The escape flag is
        // not read here.
        if (encode && contentType != null && contentType.contains("application/x-www-form-urlencoded")) {
                        // The form check is case-sensitive and does not test value for null, while
                        // the xml check below lower-cases the content type and skips null values.
                        value = EncodeUtils.encode(value);
        } else if (encode && value != null && contentType != null && contentType.toLowerCase().contains("xml")) {
                        // Example: "a<b & c" becomes "a&lt;b &amp; c".
                        value = StringEscapeUtils.escapeXml(value);
        }
        return value;
	 
	}

	/**
	 * Fill the message and encode the values which are specified in the metadata
	 * @param param
	 * @param inputMap
	 * @param configMap
	 * @return
	 * @throws ConnectorException
	 */
    protected String fillMessageForParamsWithExpression(Param param, Map<String, Object> inputMap, Map configMap)
	throws ConnectorException {

        // Works like fillMessage, but the template is the param's own value and only that param
        // gets flags, so every other input key is passed unencoded.
        Map<String, Object> evalContext = new HashMap<>();
		String tvalue = param.getValue();
		logger.debug("Template: " + tvalue);
        Map<String, Boolean> encodeMap = new HashMap<>();
        Map<String, Boolean> escapeMap = new HashMap<>();
		String paramName = param.getName();
		boolean paramEncoding = Boolean.TRUE;
		boolean paramEscape = Boolean.FALSE;
		if (param.getEncode() != null && Boolean.FALSE.toString().equalsIgnoreCase(param.getEncode().trim())) {
			paramEncoding = Boolean.FALSE;
		}
		if (param.getEscape() != null && Boolean.TRUE.toString().equalsIgnoreCase(param.getEscape().trim())) {
			paramEscape = Boolean.TRUE;
		}
		encodeMap.put(paramName, paramEncoding);
		escapeMap.put(paramName, paramEscape);
		// Seeded with "" so the param's own placeholder renders empty when the input lacks it.
		evalContext.put(paramName, "");
		
		logger.debug("Template Param Encoding Map===" + encodeMap);
		logger.debug("Template Param Escaping Map===" + escapeMap);
		if (inputMap != null && inputMap.size() > 0) {
			Iterator<?> itr = inputMap.keySet().iterator();
			while (itr.hasNext()) {
				String key = (String) itr.next();
				Object value = inputMap.get(key);
				if (value instanceof Dataset){
					// Dataset inputs are handled as in fillMessage: the loop is rewritten, then
					// the dataset is added to the context.
					tvalue = this.fillMessageForDataSet(tvalue,(Dataset)value);
					evalContext.put(key, value);
				} else if (value instanceof String){
					String tempStringValue = (String)value;
					tempStringValue = this.fillMessageForString(tvalue,key,tempStringValue,configMap,encodeMap.get(key) == null ? false : encodeMap.get(key), escapeMap.get(key) == null ? false : escapeMap.get(key));
					// The encoded copy goes into the context; the input map itself is left
					// unchanged.
					evalContext.put(key, tempStringValue);
				}
			}
			tvalue = MiddlewareUtils.replaceMissingDatasets(tvalue);
			logger.debug("Template Param: " + tvalue);
            return TemplateUtils.substituteTemplate(param.getName(), tvalue, TEMPLATE_PARAM_CONST, evalContext);
		} else {
			// With null or empty input the raw param value is returned without substitution.
			return tvalue;
		}
	}
    
	@Override
	public String encodeParam(String param) {
		// Uses the same encoder that fillMessageForString applies to form-urlencoded bodies.
		return EncodeUtils.encode(param);
	}
}
