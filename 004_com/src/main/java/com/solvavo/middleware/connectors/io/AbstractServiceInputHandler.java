/*
 * Builds the outgoing headers for a connector service call and fills its message templates from
 * input values. getHeaders either copies the incoming request headers in pass-through mode, or
 * resolves each configured header param from its source: request, session, identity provider,
 * constant or expression template. An unknown source throws ConnectorException. fillMessage and
 * fillMessageForParamsWithExpression build an evaluation context from an input map. Along the way
 * they rewrite "#foreach $id" loops for Dataset values into loops that bind each record's params
 * and child datasets, encode or escape String values by content type and per-param flags, and then
 * pass the template to TemplateUtils.substituteTemplate.
 */
package com.solvavo.middleware.connectors.io;

import com.wellato.api.gateway.Gateway;
import com.wellato.api.gateway.GatewayException;
import com.wellato.mobilefabric.temenos.Logger;
import com.wellato.mobilefabric.util.Optionals;
import com.solvavo.middleware.common.MWConstants;
import com.solvavo.middleware.connectors.utility.ConnectorUtils;
import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.dataobject.Dataset;
import com.solvavo.middleware.exceptions.ConnectorException;
import com.solvavo.middleware.exceptions.Opstatus;
import com.solvavo.middleware.identityproviders.IdentityProviderUtil;
import com.solvavo.middleware.registry.vo.Header;
import com.solvavo.middleware.registry.vo.Param;
import com.solvavo.middleware.registry.vo.Service;
import com.solvavo.middleware.registry.vo.TemplateParam;
import com.solvavo.middleware.session.Session;
import com.solvavo.middleware.utilities.ConfigMapUtils;
import com.solvavo.middleware.utilities.EncodeUtils;
import com.solvavo.middleware.utilities.Enumerations;
import com.solvavo.middleware.utilities.IdentityUtils;
import com.solvavo.middleware.utilities.MaskUtils;
import com.solvavo.middleware.utilities.MiddlewareUtils;
import com.solvavo.middleware.utilities.ServiceUtils;
import com.solvavo.middleware.utilities.TemplateUtils;
import com.solvavo.middleware.utilities.XmlUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/**
 * Base for input handlers. Subclasses inherit header resolution and template filling, and can
 * override getValueForParamInsideDataset and isBlankOrRequestSource to change how dataset params
 * are read and how a request source is recognised.
 */
public abstract class AbstractServiceInputHandler implements IServiceInputHandler {

    private static final Logger LOGGER = Logger.getLogger(AbstractServiceInputHandler.class);

    /**
     * These values are compared with Param.getSource() in getHeaders; "expression" selects
     * template substitution.
     */
    protected static final String SESSION_CONST = "session";
    protected static final String IDENTITY_CONST = "identity";
    protected static final String CONSTANT = "constant";
    protected static final String TEMPLATE = "expression";
    /**
     * Passed as the third argument to every TemplateUtils.substituteTemplate call in this class.
     */
    protected static final String TEMPLATE_PARAM_CONST = "templateParam";
    protected static final String COLLECTION = "collection";

    /**
     * First argument of every ConnectorException thrown in this class.
     */
    protected static final String BASEINPUT = "BaseInput :";

    protected static final String PARAMVALUE = "ParamValue :";


    @Override
    public Map<String, String> getHeaders(DataControllerRequest request, Map<String, Object> configMap, Service service) throws ConnectorException {
        Map<String, String> hMap = new HashMap<>();
        List<Header> hParams = service.getServiceInput().getHeaders();
        if (hParams.size() > 0) {
            Header header = hParams.get(0);

            if (!ServiceUtils.isHeadersPassThrough(service)) {
                for (Param param : header.getParam()) {

                    String source = param.getSource();
                    String paramName = param.getName();
                    String value = param.getValue();

                    // From Request, if source is not provided, consider it as source is request
                    if (isBlankOrRequestSource(source)) {

                        // Add to hMap
                        addFromRequest(request, paramName, value, param.getDefaultValue(), hMap);

                    } else if (SESSION_CONST.equals(source)) {

                        // Get the param value from session object
                        addFromSession(request, paramName, value, service, hMap);

                    } else if (IDENTITY_CONST.equals(source)) {

                        // Add from identity provider
                        addFromIdentity(request, param, paramName, value, hMap);

                    } else if (CONSTANT.equals(source)) {

                        // Add to hMap
                        hMap.put(paramName, getDefaultValueFromParam(param));

                    } else if (TEMPLATE.equals(source)) {

                        // Add to hMap
                        addFromTemplate(request, paramName, param.getSourcevalue(), hMap);
                    } else {
                        // A param with an unrecognised source aborts the whole call, so headers
                        // resolved before it are not returned; the message arguments are source,
                        // param name and service id.
                        throw new ConnectorException(BASEINPUT, Opstatus.CONNECTOR_INVALID_SOURCE, new Object [] {source,paramName,service.getId()});
                    }
                }
            } else {
                // In pass-through mode the configured params are ignored. Every incoming header is
                // copied as its toString() value, except null values and keys in
                // MWConstants.REQUEST_HEADERS_EXCLUDE_LIST.
                for (Map.Entry<String, Object> entry : request.getHeaderMap().entrySet()) {
                    if(Objects.nonNull(entry.getValue()) && (!MWConstants.REQUEST_HEADERS_EXCLUDE_LIST.contains(entry.getKey()))) {
                        hMap.put(entry.getKey(), entry.getValue().toString());
                    }
                }
            }
        }

        return hMap;
    }

    /**
     * Resolution order: request header (via Optionals.ofStringBlank), then request parameter, then
     * the configured value, then the default value. For example, with no header and parameter
     * "abc" the result is "abc".
     */
    private static void addFromRequest(DataControllerRequest request, String paramName, String value, String defaultValue, Map<String, String> hMap) {

        String paramValue;
        if ("Cookie".equalsIgnoreCase(paramName)) {
            paramValue = getCookieParamValue(request, paramName, value);
        } else {
            paramValue = Optionals.ofStringBlank(request.getHeader(paramName)).orElse(request.getParameter(paramName));
        }

        // Used only when both request lookups gave null. The configured value is taken unless
        // Optionals.ofStringEmpty rejects it; in that case the default is taken, and that default
        // may itself be null.
        paramValue = paramValue != null ? paramValue : Optionals.ofStringEmpty(value).orElse(defaultValue);

        hMap.put(paramName, paramValue);
        MaskUtils.logDebugWithMasking("Header param name", paramName, paramValue);
    }

    /**
     * Merges the Cookie header and the Cookie request parameter. With header "a=1" and parameter
     * "b=2" the result is "a=1; b=2". If the header contains "cacheid", the parameter replaces it,
     * giving "b=2". A non-blank configured value "c=3" is then prefixed, giving "c=3; a=1; b=2".
     */
    private static String getCookieParamValue(DataControllerRequest request, String paramName, String value) {
        String reqHeaderValue = request.getHeader(paramName);
        String reqParamValue = request.getParameter(paramName);
        String paramValue = reqHeaderValue;
        // When the parameter is blank, the header value is kept as it is.
        if (StringUtils.isNotBlank(reqParamValue)) {
            paramValue = StringUtils.isNotBlank(reqHeaderValue) && reqHeaderValue.contains("cacheid") ?
                    reqParamValue : reqHeaderValue + "; " + reqParamValue;
        }
        if (StringUtils.isNotBlank(value)) {
            paramValue = value + "; " + paramValue;
        }
        return paramValue;
    }


    /**
     * A session header must exist. A missing session or a null attribute throws instead of falling
     * back to a configured or default value.
     */
    private void addFromSession(DataControllerRequest request, String paramName, String value, Service service, Map<String, String> hMap) throws ConnectorException {

        String serviceId = service.getId();

        Session session = request.getSession();
        if (session == null) {
            // Fail here if session is not present OR throw error
            throw new ConnectorException(BASEINPUT, Opstatus.CONNECTOR_SESSION_NOT_EXIST, new Object [] {serviceId});
        }

        // The attribute is cast to String, so a session attribute of another type fails with
        // ClassCastException.
        String paramValue = (String) session.getAttribute(paramName);
        if (paramValue ==  null) {
            // Fail here if param value is null; throw error
            throw new ConnectorException(BASEINPUT, Opstatus.CONNECTOR_VALUE_IN_SESSION_NOT_EXIST, new Object [] {paramName,serviceId});

        }

        // Add to hMap
        hMap.put(paramName, paramValue);

        String val = paramValue == null ? value : paramValue;
        MaskUtils.logDebugWithMasking("Header param name", paramName, val);
    }

    /**
     * The gateway is taken from the request and the identity provider is asked for the token named
     * by the param.
     */
    private void addFromIdentity(DataControllerRequest request, Param param, String paramName, String value, Map<String, String> hMap ) throws ConnectorException {
        String paramValue;

        Gateway gateway = IdentityUtils.getGatewayFromDCR(request);
        Object objectValue = processIdentityParam(param, gateway);
        paramValue = objectValue==null ? null:objectValue.toString();

        // A null token falls back to the configured value, or to the default when that value is
        // empty. For example, token null, value "" and default "d" give "d".
        String val = paramValue == null ? StringUtils.isEmpty(value) ? param.getDefaultValue() : value : paramValue;

        hMap.put(paramName, val);
    }

    /**
     * Constant headers use sourcevalue. The default value is taken only when sourcevalue is null
     * and the default is non-blank; a non-null sourcevalue is returned as it is.
     */
    protected String getDefaultValueFromParam(Param param) {
        return getDefaultValueFromParamIfGivenValueIsNull(param, param.getSourcevalue());
    }

    /**
     * The default String is cast unchecked to T, so the cast only holds when callers use a T that
     * a String can satisfy.
     */
    protected <T> T getDefaultValueFromParamIfGivenValueIsNull(Param param, T givenValue) {
        T paramValue = givenValue;
        if (Objects.isNull(paramValue) && StringUtils.isNotBlank(param.getDefaultValue())) {
            paramValue = (T)param.getDefaultValue();
        }

        return paramValue;
    }


    /**
     * A null sourceValue adds nothing to the map. Otherwise the template is evaluated against a
     * context with "Request", the header map passed through MiddlewareUtils.convertToLowerCaseMap,
     * and "Session", every session attribute by name.
     */
    private void addFromTemplate(DataControllerRequest request, String paramName, String sourceValue, Map<String, String> hMap) throws ConnectorException {

        if (sourceValue != null) {

            // Get templatized values
            // Generate context
            Map<String, Object> context = new HashMap<>();

            // Context with Request variables
            Map<String, Object> lowerCaseMap = MiddlewareUtils.convertToLowerCaseMap(request.getHeaderMap());
            context.put("Request", lowerCaseMap);

            Session session = request.getSession();
            // A session is required here even when the template only refers to Request values.
            if (session == null) {
                throw new ConnectorException(BASEINPUT, Opstatus.CONNECTOR_SESSION_NOT_EXIST, paramName);
            }

            // Context with Session variables
            Map<String, Object> sessionAttributeMap = Enumerations.toMap(session.getAttributeNames(), session::getAttribute);
            context.put("Session", sessionAttributeMap);

            String templateHeaderValue = TemplateUtils.substituteTemplate(paramName, sourceValue, TEMPLATE_PARAM_CONST, context);

            // Add to hMap
            hMap.put(paramName, templateHeaderValue);
        }
    }

    /**
     * sourcevalue takes precedence over value as the identity token key. A GatewayException is
     * wrapped with the param name as message argument.
     */
    public Object processIdentityParam(Param param, Gateway gateway) throws ConnectorException {
        String paramValue = param.getSourcevalue() == null ? param.getValue() : param.getSourcevalue();
        try {
            return IdentityProviderUtil.fetchIdentityToken(paramValue, gateway);
        } catch (GatewayException gatewayException) {
            throw new ConnectorException(BASEINPUT, gatewayException, Opstatus.CONNECTOR_ENHANCED_IDENTITY_ERROR, new Object[] {param.getName()});
        }
    }


    /**
     * Each named template param gets an encode flag, true unless set to "false", and an escape
     * flag, false unless set to "true". Each also gets an empty-string placeholder, so a param
     * with no matching input renders empty.
     */
    protected String fillMessage(TemplateParam tparam, Map<String, Object> inputMap, Map<String, Object> configMap) throws ConnectorException {

        Map<String,Object> evalContext = new HashMap<>();

        String tvalue = tparam.getValue();

        List<Param> paramList = tparam.getParam();
        Map<String,Boolean> encodeMap = new HashMap<>();
        Map<String,Boolean> escapeMap = new HashMap<>();

        for(Param param:paramList) {
            String paramName = param.getName();
            // Params without a name get no flags and no placeholder.
            if(paramName == null) continue;

            // Do encoding only if encode flag is passed
            // Assume encoding as true by default

            boolean paramEncoding = param.getEncode() == null || !"false".equalsIgnoreCase(param.getEncode().trim());
            boolean paramEscape = param.getEscape() != null && "true".equalsIgnoreCase(param.getEscape().trim());

            // assume encoding by default
            encodeMap.put(paramName,paramEncoding);

            // assume escape == false by default
            escapeMap.put(paramName, paramEscape);

            //initalize value map with empty string
            evalContext.put(paramName, "");
        }

        LOGGER.D().debugLog(Logger.T, "Template: {}", tvalue);
        LOGGER.D().debugLog(Logger.T, "Template Param Encoding Map: {}", encodeMap);
        LOGGER.D().debugLog(Logger.T, "Template Param Escaping Map: {}", escapeMap);

        // With a null or empty input map, the raw template is returned with no loop rewriting and
        // no substitution.
        if(inputMap!=null && inputMap.size()>0 ) {

            Iterator<Entry<String, Object>> valueSetIt = inputMap.entrySet().iterator();
            while (valueSetIt.hasNext()) {
                Entry<String, Object> entry  = valueSetIt.next();

                String key = entry.getKey();
                Object value = entry.getValue();

                // Dataset inputs rewrite their #foreach loop in the template and go into the
                // context as they are. String inputs are encoded or escaped first, and values of
                // any other type are skipped, leaving the placeholder.
                if (value instanceof Dataset) {
                    tvalue = fillMessageForDataSet(tvalue, (Dataset) value);
                    evalContext.put(key, value);
                }
                else if (value instanceof String) {
                    // Input keys not declared as template params get both flags false, so their
                    // value passes through unchanged.
                    value = fillMessageForString(tvalue, key,(String) value, configMap,
                            encodeMap.get(key) != null && encodeMap.get(key) ,
                            escapeMap.get(key) != null && escapeMap.get(key));
                    evalContext.put(key, value);
                }
            }

            //Insert foreach loop for dataset that is missing.

            tvalue = MiddlewareUtils.replaceMissingDatasets(tvalue);

            LOGGER.D().debugLog(Logger.T, "Template Param: {}", tvalue);

            return TemplateUtils.substituteTemplate(tparam.getName(), tvalue , TEMPLATE_PARAM_CONST, evalContext);

        }
        return tvalue;
    }

    /**
     * Rewrites the first "#foreach $<datasetId>" that is followed by whitespace, '|' or '<'. The
     * trailing character is outside group 1, so it stays in the template.
     */
    protected String fillMessageForDataSet(String template , Dataset dataset) {
        String tvalue = template;
        // string to search for "#foreach $datasetId"
        String didPattern = "(#foreach[\\s]+\\$" + dataset.getId() +")[\\s|<]";
        // string to store the matched "#foreach $datasetId"
        String dID = "";

        //start index of #foreach for searched dataset i.e offset from start of template
        int startIdx = -1;
        //end index of #foreach for searched dataset i.e offset from start of template
        int didEndIdx = -1;

        Pattern pattern = Pattern.compile(didPattern);
        Matcher matcher = pattern.matcher(tvalue);

        if (matcher.find()) {
            //offset from start of template to the start of "#foreach $ds"
            startIdx = matcher.start();
            //offset from start of template to the end of "#foreach $ds"
            didEndIdx = matcher.end();
            //stores the found string e.g #foreach $ds
            dID = matcher.group(1);
        }
        // For dataset "acc" whose first record has param "num", the loop becomes "#foreach ($rec
        // in $acc.records)  #set( $num = $rec.getParam("num").getEscapeXMLValue()) ". With no
        // match the template is returned unchanged.
        if (startIdx != -1 && didEndIdx != -1) {
            StringBuilder loopText = new StringBuilder("($rec in $")
                    .append(dataset.getId())
                    .append(".records) ");

            com.solvavo.middleware.dataobject.Param param;
            Dataset dataset1;

            // Variable names come only from record 0. An empty dataset gets the loop header with
            // no #set lines.
            if (dataset.getAllRecords().size() > 0) {
                for (Iterator<com.solvavo.middleware.dataobject.Param> iterator = dataset.getRecord(0).getAllParams().iterator(); iterator.hasNext() ;) {
                    param = iterator.next();
                    loopText.append(" #set( $").append(param.getName())
                            .append(" = $rec.getParam(\"")
                            .append(param.getName())
                            .append("\")." + getValueForParamInsideDataset() + ") ");
                }
                // Each child dataset of record 0 is bound by id and its own loop is rewritten
                // recursively before the outer splice. The outer splice still uses the offsets
                // found on the earlier template.
                for (Iterator<Dataset> iterator = dataset.getRecord(0).getAllDatasets().iterator(); iterator.hasNext();) {
                    dataset1 = iterator.next();
                    loopText.append(" #set( $").append(dataset1.getId())
                            .append(" = $rec.getDatasetById(\"")
                            .append(dataset1.getId())
                            .append("\")) ");


                    tvalue = fillMessageForDataSet(tvalue, dataset1);
                }
            }

            tvalue = tvalue.substring(0, startIdx) + "#foreach " + loopText.toString()
                    + tvalue.substring(startIdx + dID.length());

            loopText.delete(0, loopText.length());
        }

        return tvalue;
    }

    /**
     * The method call appended to each dataset param getter in the generated #set lines; override
     * it to read param values differently.
     */
    protected String getValueForParamInsideDataset() {
        return "getEscapeXMLValue()";
    }


    /**
     * tvalue and key do not affect the result. The encode branch is checked first, so the two
     * transformations never both apply.
     */
    protected String fillMessageForString(String tvalue , String key, String value,
                                          Map<String, Object> configMap, boolean encode, boolean escape) {

        LOGGER.D().debugLog(Logger.T, "encode value for fillMessage String {}", encode);
        // The value is URL-encoded only when encode is set and the configured content type,
        // "text/xml" by default, contains form-urlencoded; it is XML-escaped only when escape is
        // set and the content type is an XML one.
        String contentType = ConfigMapUtils.getContentType(configMap, "text/xml");
        if (encode && contentType != null && contentType.contains("application/x-www-form-urlencoded")) {
            value = EncodeUtils.encode(value);
        } else if (escape && value != null && contentType != null && contentType.toLowerCase().contains("xml")) {
            value = XmlUtils.escapeXmlResponse(value);
        }
        return value;

    }

    /**
     * Handles a single param whose value is the template. Its encode and escape flags apply only
     * to the input entry whose key equals the param's name.
     */
    protected String fillMessageForParamsWithExpression(Param param, Map<String, Object> inputMap, Map<String, Object> configMap) throws ConnectorException {

        Map<String,Object> evalContext = new HashMap<>();

        String tvalue = param.getValue();

        String paramName = param.getName();
        // Do encoding only if encode flag is passed
        // Assume encoding as true by default
        boolean paramEncoding = param.getEncode() == null || !"false".equalsIgnoreCase(param.getEncode().trim());
        boolean paramEscape = param.getEscape() != null && "true".equalsIgnoreCase(param.getEscape().trim());

        //initialize value map with empty string
        evalContext.put(paramName, "");

        LOGGER.D().debugLog(Logger.T, "Template: {}", tvalue);
        LOGGER.D().debugLog(Logger.T, "Template Param Encoding: {}", paramEncoding);
        LOGGER.D().debugLog(Logger.T, "Template Param Escaping: {}", paramEscape);

        // As in fillMessage, a null or empty input map returns the raw template with no
        // substitution.
        if(inputMap!=null && inputMap.size()>0 ) {

            Iterator<Entry<String, Object>> valueSetIt = inputMap.entrySet().iterator();
            while (valueSetIt.hasNext()) {
                Entry<String, Object> entry  = valueSetIt.next();

                String key = entry.getKey();
                Object value = entry.getValue();

                if (value instanceof Dataset) {
                    tvalue = fillMessageForDataSet(tvalue, (Dataset) value);
                    evalContext.put(key, value);
                }
                else if (value instanceof String) {
                    // Params whose source is "expression" get their String inputs with no encoding
                    // or escaping at all.
                    if (!TEMPLATE.equals(param.getSource())) {
                        value = fillMessageForString(tvalue, key, (String) value, configMap,
                                key.equals(paramName) && paramEncoding,
                                key.equals(paramName) && paramEscape);
                    }

                    evalContext.put(key, value);
                }
            }

            //Insert foreach loop for dataset that is missing.

            tvalue = MiddlewareUtils.replaceMissingDatasets(tvalue);

            LOGGER.D().debugLog(Logger.T, "Template Param: {}", tvalue);

            return TemplateUtils.substituteTemplate(param.getName(), tvalue , TEMPLATE_PARAM_CONST, evalContext);

        }
        return tvalue;
    }

    /**
     * Delegates to ConnectorUtils; subclasses can override it to change which sources count as the
     * request.
     */
    protected boolean isBlankOrRequestSource(String source) {
        return ConnectorUtils.isBlankOrRequestSource(source);
    }
}
