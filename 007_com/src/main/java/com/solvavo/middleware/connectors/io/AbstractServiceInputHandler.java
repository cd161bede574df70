/*
 * Builds the outgoing headers and the request message for a connector service from its registry
 * definition. getHeaders either copies the incoming request headers minus an exclude list, or
 * walks the params of the first header definition and resolves each one from the request, the
 * session, an identity provider, a constant or an expression template. Identity params go through
 * processIdentityParam, which caches security and profile attributes per provider in maps created
 * fresh by each getHeaders call, so each provider is fetched at most once per call. fillMessage
 * turns a template param into a message: it rewrites dataset loops with fillMessageForDataSet,
 * encodes or escapes string inputs with fillMessageForString, then hands the text to TemplateUtils
 * for substitution.
 */
package com.solvavo.middleware.connectors.io;

import com.wellato.api.gateway.GatewayException;
import com.solvavo.middleware.common.MWConstants;
import com.solvavo.middleware.common.MiddlewareValidationListener;
import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.dataobject.Dataset;
import com.solvavo.middleware.dataobject.Record;
import com.solvavo.middleware.exceptions.ConnectorException;
import com.solvavo.middleware.mbaas.MiddlewareMBaasUtils;
import com.solvavo.middleware.registry.vo.Header;
import com.solvavo.middleware.registry.vo.Param;
import com.solvavo.middleware.registry.vo.Service;
import com.solvavo.middleware.registry.vo.TemplateParam;
import com.solvavo.middleware.session.Session;
import com.solvavo.middleware.utilities.EncodeUtils;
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
 * This is the class which abstracts the common functionality from the implemented service
 * handlers.This class contains the functionality of some of the implemented methods of
 * the {@link IServiceInputHandler} interface.
 */
public abstract  class AbstractServiceInputHandler implements IServiceInputHandler {

	private static final Logger logger = Logger
			.getLogger(AbstractServiceInputHandler.class);
	/**
	 * Read once when the class loads, so a log level changed later at runtime does not switch the
	 * debug branches below on or off.
	 */
	private static final boolean isDebug = logger.isDebugEnabled();

	/**
	 * Source: request
	 */
	protected static final String REQUEST_CONST = "request";

	/**
	 * Source: session
	 */
	protected static final String SESSION_CONST = "session";
	
	/**
	 * Source: identity
	 */
	protected static final String IDENTITY_CONST = "identity";

	/**
	 * Source: constant
	 */
	protected static final String CONSTANT = "constant";
	
	/**
	 * Source: expression
	 */
	protected static final String TEMPLATE = "expression";
	
	/**
	 * Template param name
	 */
	protected static final String TEMPLATE_PARAM_CONST = "templateParam";

	/**
	 * Data type of the param: collection
	 */
	public static final String COLLECTION = "collection";


	/**
	 * Returns an empty map when the service defines no headers; otherwise throws
	 * ConnectorException for a missing session, a missing session value, an unknown source or a
	 * failed identity lookup, which stops the whole header build.
	 */
	@Override
	public Map<String, String> getHeaders(DataControllerRequest request, Map configMap,
			Service service) throws ConnectorException {
		Map<String, String> hMap = new HashMap<String, String>();
		// Per-call caches keyed by provider name, filled lazily by processIdentityParam so
		// repeated identity params for the same provider reuse one fetch.
		Map<String, Map<String, Object>> provideSecurityAttributes = new HashMap<String, Map<String, Object>>();
		Map<String, Map<String, Object>> provideUserAttributes = new HashMap<String, Map<String, Object>>();

		String serviceId = service.getId();

		List<Header> hParams = service.getServiceInput().getHeaders();
		Iterator<?> itr = null;
		String source = null;
		String paramName = null;
		Object objectValue = null;
		String value = null;

		int hsize = hParams.size();
		if (hsize > 0) {
			Session session = request.getSession();
			Param param = null;
			// Only the first header definition is read; any further entries in the list are
			// ignored.
			Header header = hParams.get(0);
			String paramValue = null;

			if (!com.solvavo.middleware.utilities.MiddlewareUtils.isHeadersPassThrough(service)) {
				itr = header.getParam().iterator();
				while (itr.hasNext()) {
					param = (Param) itr.next();
					source = param.getSource();
					paramName = param.getName();
					value = param.getValue();
					// A null, blank or "request" source is handled by the final else branch, which
					// reads the incoming request; every other source is matched by name below.
					if (source != null
							&& source.trim().length() != 0
							&& !source.equals(REQUEST_CONST)) 
					{
						if (source.equals(SESSION_CONST)) {
							if (session == null) {
								logger.error("Error MW6000: Session doesn't exist where as source is mentioned as session for the param "
										+ paramName);
								throw new ConnectorException(
										"BaseInput",
										"6000",
										"Session doesnt exist where as source is mentioned as session for service "
												+ serviceId);
							}
							// The session attribute is cast to String, so a non-String attribute
							// stored under this name raises ClassCastException here.
							paramValue = (String) session
									.getAttribute(paramName);
							if (paramValue == null) {
								logger.error("Error MW6001: Value in session doesn't exist where as  source is mentioned as session  "
										+ paramName);
								throw new ConnectorException(
										"BaseInput",
										"6001",
										"Value in session doesn't exist where as source is mentioned as session for service "
												+ serviceId);

							}
							// Content-Type is stored under the lowercase key "content-type"; other
							// names keep their configured case.
							if (paramName != null
									&& paramName.equals("Content-Type")) {
								paramName = "content-type";
							}
							hMap.put(paramName, paramValue);
							if (isDebug) {
								String val;
								if (paramValue == null) {
									val = value;
								} else {
									val = paramValue;
								}
								// Names in the validation listener's key list have their values
								// masked before logging; all other values are logged as they are.
								if (com.solvavo.middleware.common.MiddlewareValidationListener.getKeyList()
										.contains(paramName)) {
									logger.debug("Header param name: "
											+ paramName + " paramValue :"
											+ com.solvavo.middleware.utilities.MiddlewareUtils.maskString(val));
								} else {
									logger.debug("Header param name: "
											+ paramName + " paramValue :"
											+ val);
								}

							}

						} else if (source.equals(IDENTITY_CONST)) {
							// On a null identity result the header falls back to the configured
							// value, or to the default value when that is empty, e.g. value ""
							// with default "x" gives "x".
							objectValue = processIdentityParam(provideSecurityAttributes, provideUserAttributes, param, paramName);
							paramValue = (objectValue == null) ? null :objectValue.toString();
							String val = null;
							if (paramValue == null) {
								val = StringUtils.isEmpty(value) ? param.getDefaultValue() : value;
							} else {
								val = paramValue;
							}

							hMap.put(paramName, val);
						} else if (source.equals(CONSTANT)) {
							// A constant whose source value is null adds no header at all, rather
							// than an empty one.
							paramValue = param.getSourcevalue();
							if(paramValue != null){
								hMap.put(paramName, paramValue);
							}
						} else if (source.equals(TEMPLATE)) {
							paramValue = param.getSourcevalue();
							if(paramValue != null){
								// The expression sees two maps: "Request" holds the request
								// headers with lowercased names, and "Session" holds every session
								// attribute, left empty when there is no session.
								Map<String, Object> context = new HashMap<String, Object>();
								Map<String, Object> sessionAttributeMap = new HashMap<String, Object>();
								Map<String, Object> lowerCaseMap = MiddlewareUtils.convertToLowerCaseMap(request.getHeaderMap());
								context.put("Request", lowerCaseMap);

								Enumeration<?> attrNames = (session == null) ? null : session.getAttributeNames();
								if(attrNames != null)
								while(attrNames.hasMoreElements()){

									String key = (String)attrNames.nextElement();
									sessionAttributeMap.put(key, session.getAttribute(key));
								}
								context.put("Session", sessionAttributeMap);
								String templateHeaderValue = TemplateUtils.substituteTemplate(paramName, paramValue, TEMPLATE_PARAM_CONST, context);
								hMap.put(paramName, templateHeaderValue);
							}
						} else {
							// Any source not matched above is rejected with code 9103.
							logger.error("Invalid source type "
									+ source + " for the param "+paramName+
									"while preparing request for soap service");
							throw new ConnectorException(
									"BaseInput",
									"9103",
									"Invalid source to the param for service "
											+ serviceId);
						}
					} else {
						// Request-sourced params read the header of the same name first.
						paramValue = request.getHeader(paramName);
						// For Cookie, a non-blank request parameter is merged in: if the header
						// contains "cacheid" the parameter replaces it, otherwise it is appended,
						// e.g. header "a=1" and parameter "b=2" give "a=1; b=2".
						if(StringUtils.equalsIgnoreCase("Cookie", paramName) && StringUtils.isNotBlank(request.getParameter(paramName))) {
							paramValue = StringUtils.isNotBlank(paramValue) && paramValue.contains("cacheid") ? request.getParameter(paramName)
									: paramValue + "; " + request.getParameter(paramName);
						}

						// A configured Cookie value is put in front, so value "c=3" turns "a=1;
						// b=2" into "c=3; a=1; b=2".
						if(StringUtils.isNotBlank(value) && StringUtils.equalsIgnoreCase("Cookie", paramName)) {
							paramValue = value + "; " + paramValue;
						}

						// Non-cookie params with a blank header fall back to the request parameter
						// of the same name.
						if(!StringUtils.equalsIgnoreCase("Cookie", paramName) && StringUtils.isBlank(paramValue)) {
							paramValue = request.getParameter(paramName);
						}
						if (paramName != null && paramName.equals("Content-Type")) {
							paramName = "content-type";
						}
						String val = null;
						if (paramValue == null) {
							val = StringUtils.isEmpty(value) ? param.getDefaultValue() : value;
						} else {
							val = paramValue;
						}
						hMap.put(paramName, val);
						if (isDebug) {
							if (!com.solvavo.middleware.common.MiddlewareValidationListener.getKeyList().contains(paramName)) {
								logger.debug("Header param name: " + paramName
										+ " paramValue :" + val);
							} else {
								logger.debug("Header param name: " + paramName
										+ " paramValue :"
										+ com.solvavo.middleware.utilities.MiddlewareUtils.maskString(val));
							}

						}
					}

				}
			} else {
				// Pass-through mode copies every incoming header whose lowercased name is not in
				// the exclude list and whose value is non-null, converting each value with
				// toString.
				Map<String, Object> headerNames = request.getHeaderMap();
				for (Map.Entry<String, Object> entry : headerNames.entrySet()) {
					if (!MWConstants.REQUEST_HEADERS_EXCLUDE_LIST.contains(entry.getKey().toLowerCase()) && entry.getValue() != null) {
						hMap.put(entry.getKey(), entry.getValue().toString());
					}
				}
			}
		}
		return hMap;
	}


	/**
	 * Gets the security attributes of a provider, caching them per provider
	 * @param providerName
	 * @param provideSecurityAttributes security attribure of all the providers
	 * @return security attributes of the requested provider
	 * @throws GatewayException
	 */
	public Map<String, Object> getSecurityAttributes(String providerName, Map<String, Map<String, Object>> provideSecurityAttributes) throws GatewayException {
		// Returns the cached map when present, even if a previous fetch stored null for that
		// provider.
		if(provideSecurityAttributes.containsKey(providerName))
		{
			return provideSecurityAttributes.get(providerName);
		}

		Map<String, Object> secMap = getSecurityAttributes(providerName);
		provideSecurityAttributes.put(providerName, secMap);
		return secMap;
	}


	/**
	 * Fetches the security attributes from mbaas
	 * @param providerName
	 * @return security attributes of the provider
	 * @throws GatewayException
	 */
	public Map<String, Object> getSecurityAttributes(String providerName)
			throws GatewayException {
		return MiddlewareMBaasUtils.getSecurityAttributes(providerName);
	}


	/**
	 *  Gets the user attributes of a provider, caching them per provider
	 * @param providerName
	 * @param provideUserAttributes user attributes of the provider
	 * @return user attributes of the requested provider
	 * @throws GatewayException
	 */
	public Map<String, Object> getUserAttributes(String providerName, Map<String, Map<String, Object>> provideUserAttributes) throws GatewayException {
		if(provideUserAttributes.containsKey(providerName))
		{
			return provideUserAttributes.get(providerName);
		}

		Map<String, Object> secMap = getUserAttributes(providerName);
		provideUserAttributes.put(providerName, secMap);
		return secMap;
	}


	/**
	 * Fetches the user attributes from mbaas
	 * @param providerName name of the user store provider
	 * @return user attributes of the provider
	 */
	public Map<String, Object> getUserAttributes(String providerName) throws GatewayException {
		return MiddlewareMBaasUtils.getUserAttributes(providerName);
	}


	/**
	 * Evaluates identity param of the form provider.security.attribute or
	 * provider.profile.attribute to get the security/ user attributes
	 * @param provideSecurityAttributes
	 * @param provideUserAttributes
	 * @param param                  param from service definition
	 * @param paramName
	 * @return the attribute value, or null if it can't be resolved
	 * @throws ConnectorException
	 */
	public Object processIdentityParam(Map<String, Map<String, Object>> provideSecurityAttributes,
									   Map<String, Map<String, Object>> provideUserAttributes, Param param,
									   String paramName) throws ConnectorException {
		// Source value takes precedence over value; the string must split on dots into exactly
		// three parts, e.g. "store.security.email" reads attribute "email" from the security
		// attributes of provider "store".
		Object paramValue;
		paramValue = param.getSourcevalue() == null ? param.getValue() : param.getSourcevalue();

		if (paramValue != null) {
			String[] parts = paramValue.toString().split("\\.");
			// Any other shape, or a middle part other than "security" or "profile", yields null,
			// which callers treat as unresolved.
			if (parts.length == 3) {
				if (parts[1].equals("security")) {
					try {

						Map<String, Object> securityAttributes = getSecurityAttributes(parts[0], provideSecurityAttributes);
						return securityAttributes.get(parts[2]);
					} catch (GatewayException e) {
						logger.error("Error in evaluating security filters loading while security attribute for " + paramName, e);
						throw new ConnectorException("BaseInput", "9103", "Error in evaluating security filters while loading security attribute for " + paramName);
					}
				}

				else if (parts[1].equals("profile")) {
					try {

						Map<String, Object> profileAttributes = getUserAttributes(parts[0], provideUserAttributes);

						return profileAttributes.get(parts[2]);
					} catch (GatewayException e) {
						logger.error("Error in evaluating security filters while loading user attribute for " + paramName);
						throw new ConnectorException("BaseInput", "9104", "Error in evaluating security filters while loading user attribute for " + paramName);
					}
				}
			}
		}
		return null;
	}


	/**
	 * This method prepares the request xml based on the xml template present in the registry.
	 *
	 * @param tparam
	 * @param inputMap
	 *            input map
	 * @return String(preprocessed request xml)
	 * @throws ConnectorException
	 */
	protected String fillMessage(TemplateParam tparam,
			Map<String, Object> inputMap, Service service, Map configMap) throws ConnectorException {
		// Every named template param is seeded into the context as an empty string, so a param
		// with no matching input still renders as empty text.
		Map<String, Object> evalContext = new HashMap<String, Object>();
		String tvalue = tparam.getValue();
		logger.debug("Template: "+ tvalue);
		List<Param> paramList = tparam.getParam();

		Map<String, Boolean> encodeMap = new HashMap<String, Boolean>();
		Map<String, Boolean> escapeMap = new HashMap<String, Boolean>();

		for (Param param : paramList) {
			String paramName = param.getName();
			// Encoding defaults to on and is turned off only by an explicit "false"; escaping
			// defaults to off and is turned on only by "true", both ignoring case and surrounding
			// spaces.
			boolean paramEncoding= Boolean.TRUE;
			boolean paramEscape= Boolean.FALSE;
			if (paramName == null)
				continue;
			if(param.getEncode() != null && Boolean.FALSE.toString()
					.equalsIgnoreCase(param.getEncode().trim())){
				paramEncoding= Boolean.FALSE;
			}
			if(param.getEscape() != null && Boolean.TRUE.toString()
					.equalsIgnoreCase(param.getEscape().trim())){
				paramEscape= Boolean.TRUE;
			}
			encodeMap.put(paramName, paramEncoding);
			escapeMap.put(paramName, paramEscape);
			evalContext.put(paramName, "");

		}
		logger.debug("Template Param Encdoing Map==="+ encodeMap);
	    logger.debug("Template Param Escaping Map==="+ escapeMap);

		// With a null or empty input map the raw template is returned without any substitution.
		if (inputMap != null && inputMap.size() > 0) {
			Iterator<?> itr = inputMap.keySet().iterator();
			while (itr.hasNext()) {
				String key = (String) itr.next();
				Object value =  inputMap.get(key);
				// Datasets rewrite the template's loop for their id and go into the context as
				// objects; strings are encoded as their flags say; values of any other type are
				// skipped.
				if(value instanceof Dataset){
					tvalue = fillMessageForDataSet(tvalue,(Dataset)value);
					evalContext.put(key, value);
				}else if (value instanceof String){
					// Input keys that are not declared template params get neither encoding nor
					// escaping, since their flags are missing from both maps.
					value = fillMessageForString(tvalue,key,(String)value,configMap,
							encodeMap.get(key) == null ? false : encodeMap.get(key),
							escapeMap.get(key) == null ? false : escapeMap.get(key));
					evalContext.put(key, value);
				}
			}
			// Runs after every dataset has rewritten its loops, so only loops left untouched reach
			// replaceMissingDatasets.
			tvalue = MiddlewareUtils.replaceMissingDatasets(tvalue);
			logger.debug("Template Param: "+ tvalue);
			tvalue = TemplateUtils.substituteTemplate(tparam.getName(), tvalue, TEMPLATE_PARAM_CONST, evalContext);
		}
		return tvalue;
	}

	/**
	 * This method prepares the fill verbal to get the dataset into the request xml of a template
	 *
	 * @param tvalue template
	 * @param dataset dataset to loop over
	 * @return String(preprocessed verbal which has loops to get dataset info)
	 */
	protected static String fillMessageForDataSet(String tvalue, Dataset dataset) {
		// Matches "#foreach", whitespace and "$" plus the dataset id, followed by whitespace, "|"
		// or "<"; group 1 leaves out that trailing character so it survives the rewrite.
		String didPattern = "(#foreach[\\s]+\\$" + dataset.getId() + ")[\\s|<]"; //starting pattern which is to be replaced at record id level
		String dID = "";
		int startIdx = -1;
		int didEndIdx = -1;
	    Pattern pattern = Pattern.compile(didPattern);
	    Matcher matcher = pattern.matcher(tvalue);
	    // Only the first matching loop in the template is rewritten for this dataset.
	    if(matcher.find()){
	    	startIdx = matcher.start();
	    	didEndIdx = matcher.end();
	    	dID = matcher.group(1);
	    }
		if(startIdx != -1 && didEndIdx != -1){
			// Builds a loop over the dataset's records; each field of the first record becomes a
			// #set of its XML-escaped value, e.g. field "name" gives " #set( $name =
			// $rec.getParam("name").getEscapeXMLValue()) ".
			StringBuffer str = new StringBuffer("($rec in $").append(dataset.getId()).append(".records) ");
			// Field and nested dataset names come from the first record only; an empty dataset
			// gets the loop header with no #set lines.
			if(dataset.getRecords().size() > 0){
				Iterator<?> it = ((Record) dataset.getRecords().get(0)).getParams().iterator();
				com.solvavo.middleware.dataobject.Param param = null;
				while(it.hasNext()){
					param = (com.solvavo.middleware.dataobject.Param)it.next();
					str.append(" #set( $").append(param.getName()).append(" = $rec.getParam(\"").append(param.getName()).append("\").getEscapeXMLValue()) ");
				}

				it = ((Record) dataset.getRecords().get(0)).getDatasets().iterator();
				Dataset nestedDataset = null;
				while(it.hasNext()){
					nestedDataset = (Dataset) it.next();
					str.append(" #set( $").append(nestedDataset.getId()).append(" = $rec.getDatasetById(\"").append(nestedDataset.getId()).append("\")) ");
					// Each nested dataset is bound to a variable of its id and its own loop in the
					// template is rewritten recursively.
					tvalue = fillMessageForDataSet(tvalue,nestedDataset);
				}
			}
			// Replaces "#foreach $id" with "#foreach " plus the built text, keeping everything
			// from the trailing character onward, e.g. "#foreach $items <" becomes "#foreach ($rec
			// in $items.records) ... <".
			tvalue = tvalue.substring(0, startIdx) +"#foreach " + str.toString() + tvalue.substring(startIdx + dID.length());
			str.delete(0, str.length());
		}
		return tvalue;
	}

	/**
	 * This method prepares the string to be substituted in the request xml of a template
	 *
	 * @param tvalue
	 * @param key
	 * @param value
	 * @return String(preprocessed value)
	 */
	protected String fillMessageForString(String tvalue, String key, String value, Map<String,String> configMap, boolean encode, boolean escape) {
		logger.debug("encode value for fillMessage String "+encode);
		// Content type comes from the config and defaults to "text/xml".
		String contentType = MiddlewareUtils.getContentType(configMap, "text/xml");
		// Form-encoded content takes URL encoding; otherwise a content type containing "xml" in
		// any case takes XML escaping; with encode off the value is returned unchanged.
		if (encode && contentType != null && contentType.contains("application/x-www-form-urlencoded")) {
			value=EncodeUtils.encode(value);
		} else if (encode && value != null && contentType != null
				&& contentType.toLowerCase().contains("xml")) {
			value = StringEscapeUtils.escapeXml(value);
		}
		return value;
	}

}
