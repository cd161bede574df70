/*
 * Runs a rule set, written as MVEL rules in a YAML template, against one service call and copies
 * the rules' decisions back onto the response and the backend Result. prepareFacts first builds
 * one Facts map in layers: fixed objects, session attributes, headers, filtered and typed inputs,
 * backend params, and then platform helpers. executeRule then compiles the template with a fixed
 * list of imports, fires it, and reads back the "response", "statusCode" and "continueExecution"
 * facts. Rules can call further integration services through the ServicesInvoker fact, which
 * appends each outcome into the same Result that executeRule reports on.
 */
package com.solvavo.middleware.connectors.rules;

import com.solvavo.middleware.api.ConfigurableParametersHelper;
import com.solvavo.middleware.api.ContextParams;
import com.solvavo.middleware.api.DeviceRequestData;
import com.solvavo.middleware.api.OperationData;
import com.solvavo.middleware.api.OperationDataBuilder;
import com.solvavo.middleware.api.OperationsEnum;
import com.solvavo.middleware.api.ServiceOutputWrapper;
import com.solvavo.middleware.api.ServiceRequest;
import com.solvavo.middleware.api.ServiceRequestBuilder;
import com.solvavo.middleware.api.ServicesManager;
import com.solvavo.middleware.api.ServicesManagerHelper;
import com.solvavo.middleware.api.UserProfile;
import com.solvavo.middleware.api.events.EventData;
import com.solvavo.middleware.api.events.EventNotifier;
import com.solvavo.middleware.api.events.EventStatus;
import com.solvavo.middleware.api.processor.IdentityHandler;
import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.controller.DataControllerResponse;
import com.solvavo.middleware.dataobject.Dataset;
import com.solvavo.middleware.dataobject.Param;
import com.solvavo.middleware.dataobject.Record;
import com.solvavo.middleware.dataobject.Result;
import com.solvavo.middleware.dataobject.ResultToJSON;
import com.solvavo.middleware.ehcache.ResultCache;
import com.solvavo.middleware.exceptions.MiddlewareException;
import com.solvavo.middleware.metrics.KonyCustomMetrics;
import com.solvavo.middleware.metrics.KonyCustomMetricsDataSet;
import com.solvavo.middleware.registry.AppRegistryException;
import com.solvavo.middleware.registry.vo.Service;
import com.solvavo.middleware.session.Session;
import com.solvavo.middleware.utilities.Enumerations;

import java.io.StringReader;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jeasy.rules.api.Facts;
import org.jeasy.rules.api.Rules;
import org.jeasy.rules.api.RulesEngine;
import org.jeasy.rules.core.DefaultRulesEngine;
import org.jeasy.rules.mvel.MVELRuleFactory;
import org.jeasy.rules.support.YamlRuleDefinitionReader;
import org.mvel2.ParserContext;

/**
 * A list of required methods for custom rule input template related
 * operations.
 *
 */
public final class RulesUtils {

    /**
     * The same logger is exposed to rules as the "logger" fact, so rule output shares this class's
     * log category.
     */
    private static final Logger LOGGER = LogManager.getLogger(RulesUtils.class);
    /**
     * Classes that rule expressions may use by simple name; a class missing from this list would
     * have to be written fully qualified inside the YAML template.
     */
    private static final Class<?>[] CLASSES_TO_IMPORT;

    static {
        CLASSES_TO_IMPORT = new Class<?>[] { Check.class, ConfigurableParametersHelper.class, OperationDataBuilder.class, ServicesManager.class,
                IdentityHandler.class, DataControllerRequest.class, DataControllerResponse.class, Result.class, ResultCache.class,
                KonyCustomMetrics.class, Param.class, Session.class, ContextParams.class, DeviceRequestData.class, OperationData.class,
                OperationsEnum.class, ServiceOutputWrapper.class, ServiceRequest.class, ServiceRequestBuilder.class, ServicesManagerHelper.class,
                UserProfile.class, EventData.class, EventStatus.class, Dataset.class, Record.class, ResultToJSON.class,
                KonyCustomMetricsDataSet.class
        };
    }

    /**
     * Executes the rule
     *
     * @param service
     *            the service
     * @param rulesInputTemplate
     *            the MVEL YAML input template
     * @param headerMap
     *            the headers map
     * @param inputMap
     *            the input map
     * @param request
     *            the DCR
     * @param response
     *            the response
     * @param result
     *            the backend payload
     * @return boolean the flag
     */
    public static boolean executeRule(Service service, String rulesInputTemplate, Map<String, String> headerMap, Map<String, Object> inputMap,
            DataControllerRequest request, DataControllerResponse response, Result result) {
        try {
            Facts facts = prepareFacts(service, headerMap, inputMap, request, response, result);
            ParserContext parserContext = new ParserContext();
            // A fresh ParserContext is built on every call, so imports never leak between
            // templates.
            for (Class<?> clazz : CLASSES_TO_IMPORT) {
                parserContext.addImport(clazz);
            }
            // Parsing happens on every call, with no caching; a malformed template throws here and
            // ends in the catch below with a 400.
            Rules rules = new MVELRuleFactory(new YamlRuleDefinitionReader()).createRules(new StringReader(rulesInputTemplate), parserContext);
            RulesEngine rulesEngine = new DefaultRulesEngine();
            // Rule actions work by changing facts in place, so the values read back below are
            // whatever the fired rules left.
            rulesEngine.fire(rules, facts);
            // A rule that stores a non-String "response" causes a ClassCastException, which the
            // catch turns into a 400.
            response.setResponse((String) facts.get("response"));
            response.setStatusCode((Integer) facts.get("statusCode"));
            // An opstatus already set by a rule, the backend or an invoked service is kept; 0 is
            // added only when none exists.
            if (!result.hasParamByName("opstatus")) {
                result.addOpstatusParam(0);
            }
            // A rule that sets "continueExecution" to null makes this unboxing throw, which also
            // lands in the catch.
            return ((Boolean) facts.get("continueExecution"));
        } catch (Exception e) {
            LOGGER.error("Error occurred while executing the rules", e);
            result.addErrMsgParam(e.getMessage());
            result.addHttpStatusCodeParam(400);
        }
        return false;
    }

    /**
     * Facts are put in layers, so later keys overwrite earlier ones with the same name: session
     * attributes, then headers, then inputs, then typed inputs, then backend params. Inputs never
     * replace reserved names such as "response" or "statusCode", nor session attributes.
     */
    private static Facts prepareFacts(Service service, Map<String, String> headerMap, Map<String, Object> inputMap, DataControllerRequest request, DataControllerResponse response,
            Result result) throws AppRegistryException {
        Facts facts = new Facts();
        // These base facts, with the session attributes added below, form the reserved set that
        // client inputs may not overwrite.
        facts.put("response", response.getResponse());
        facts.put("statusCode", response.getStatusCode());
        facts.put("deviceHeadersMap", response.getDeviceHeaders());
        facts.put("results", result);
        facts.put("logger", LOGGER);
        facts.put("ua", request.getHeader("user-agent"));
        facts.put("servicesManager", new ServicesInvoker(request, inputMap, result));
        // Defaults to true, so a template whose rules never touch this fact lets execution
        // continue.
        facts.put("continueExecution", true);

        // Adding session parameters
        Session session = request.getSession(false);
        // Session data is added only when a session already exists.
        if (session != null) {
            facts.put("session", session);
            // Each attribute goes in under its own name and can replace a base fact that has the
            // same name.
            Enumerations.forEach(session.getAttributeNames(), session::getAttribute, facts::put);
        }
        // The key set is copied, so the headers and inputs put in later are not counted as
        // reserved.
        final Set<String> reservedNames = new HashSet<>(facts.asMap().keySet());

        // Add header parameters to facts
        if (headerMap != null) {
            facts.put("headerMap", headerMap);
            // Each header also becomes its own fact, for example a "channel" header can be read
            // directly as channel.
            headerMap.forEach(facts::put);
        }

        // Add service input parameters to facts
        if (inputMap != null) {
            facts.put("inputMap", inputMap);
            // Filtering a copy leaves the caller's inputMap whole, and that full map is still
            // passed to ServicesInvoker for later calls.
            Map<String, Object> clientInputs = new HashMap<>(inputMap);
            // For example, an input named "statusCode" is dropped here, so a client cannot preset
            // the status code the rules see.
            clientInputs.keySet().removeAll(reservedNames);
            clientInputs.forEach(facts::put);
            // Runs after the string values are in, so declared parameters replace their raw values
            // with typed ones.
            updateFactsWithProperDataType(service, facts, clientInputs);
        }

        // Adding backend response parameters
        if (!result.getAllParams().isEmpty()) {
            // Backend params come after inputs, so a backend param named like an input replaces
            // that input's fact.
            result.getAllParams().forEach(param -> facts.put(param.getName(), param.getValue()));
        }

        // These helpers are put last and so win over any header, input or backend param with the
        // same name.
        ServicesManager servicesManager = request.getServicesManager();
        ResultCache cache = servicesManager.getResultCache();
        facts.put("resultCache", cache);

        ConfigurableParametersHelper configurationParameters = servicesManager.getConfigurableParametersHelper();
        facts.put("configurationParameters", configurationParameters);

        KonyCustomMetrics konyCustomMetrics = servicesManager.getKonyCustomMetrics();
        facts.put("customMetrics", konyCustomMetrics);

        IdentityHandler identityHandler = servicesManager.getIdentityHandler();
        facts.put("identityHandler", identityHandler);

        EventNotifier eventNotifier = servicesManager.getEventNotifier();
        facts.put("eventNotifier", eventNotifier);

        return facts;
    }

    /**
     * Walks the service's declared input params, not the client map, so undeclared inputs keep
     * their raw values; null or filtered-out values are skipped.
     */
    private static void updateFactsWithProperDataType(final Service service, final Facts facts, final Map<String, Object> inputMap) {
        for (com.solvavo.middleware.registry.vo.Param param : service.getServiceInput().getParams()) {
            final String paramName = param.getName();
            if (inputMap.get(paramName) != null) {
                final String dataType = param.getDataType();
                if ("collection".equalsIgnoreCase(dataType)) {
                    // A value that is not a Dataset throws ClassCastException here, which
                    // propagates up to executeRule's catch.
                    facts.put(paramName, (Dataset) inputMap.get(paramName));
                    continue;
                }
                // Every remaining declared type expects a String, so any other non-null value
                // throws at this cast.
                String paramValue = (String) inputMap.get(paramName);
                if ("number".equalsIgnoreCase(dataType)) {
                    try {
                        // For example, "12.5" becomes the double 12.5, which lets rules compare it
                        // numerically.
                        facts.put(paramName, Double.parseDouble(paramValue));
                        continue;
                    } catch (Exception e) {
                        LOGGER.warn("Unable to convert from string to double.", e);
                        // An unparsable value such as "abc" stays a String, so rules must cope
                        // with either type.
                        facts.put(paramName, paramValue);
                        continue;
                    }
                }
                if ("boolean".equalsIgnoreCase(dataType)) {
                    // Boolean.valueOf gives true only for "true" in any letter case; "yes", "1" or
                    // any other text becomes false.
                    facts.put(paramName, Boolean.valueOf(paramValue));
                    continue;
                }
                // Any other declared type keeps the input's value as it was.
                facts.put(paramName, inputMap.get(paramName));
            }
        }
    }

    /**
     * Only static members are used, so no instances are made.
     */
    private RulesUtils() {
    }

    /**
     * Given to rules under the name "servicesManager"; it holds the request, the unfiltered inputs
     * and the shared Result for its calls.
     */
    public static final class ServicesInvoker {

        private final DataControllerRequest request;
        private final Map<String, Object> inputMap;
        private final Result result;

        private ServicesInvoker(DataControllerRequest request, Map<String, Object> inputMap, Result result) {
            this.request = request;
            this.inputMap = inputMap;
            this.result = result;
        }

        public void invokeIntegration(String serviceId, String operationId) {
            // Calls without a version use "1.0".
            invokeIntegration(serviceId, operationId, "1.0");
        }

        public void invokeIntegration(String serviceId, String operationId, String version) {
            invoke(serviceId, operationId, version);
        }

        private void invoke(String serviceId, String operationId, String version) {
            try {
                ServicesManager serviceManager = request.getServicesManager();
                OperationDataBuilder operationDataBuilder = serviceManager.getOperationDataBuilder().withServiceId(serviceId)
                        .withOperationId(operationId).withVersion(version);
                // The nested call reuses this request, the original inputs and the request's
                // headers; its Result is merged into the shared one, so later rules and the caller
                // see it.
                Result newResult = serviceManager.getRequestBuilder(operationDataBuilder.buildQuietly()).withDCRRequest(request).withInputs(inputMap)
                        .withHeaders(request.getHeaderMap()).build().invokeServiceAndGetResult();
                result.appendResult(newResult);
            } catch (MiddlewareException e) {
                LOGGER.error(e, e);
                result.addErrMsgParam(e.getMessage());
                result.addHttpStatusCodeParam(400);
            }
        }

    }

}
