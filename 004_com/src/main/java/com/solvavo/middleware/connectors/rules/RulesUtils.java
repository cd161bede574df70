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
import java.util.Arrays;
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
 * This class is responsible for evaluating the rules.
 * 
 * <i>Rule's Template</i>:
 * 
 * <pre>
 * rule: "mvel"
 * description: "mvel version of rule definition"
 * priority: 1
 * condition: "inputMap.containsKey('status') && inputMap.get('status').equalsIgnoreCase('success')"
 * actions:
 *   - "results.addParam(new Param('successMsg', 'status is success', 'string'))"
 * ---
 * rule: "mvel"
 * description: "mvel version of rule definition"
 * priority: 2
 * condition: "inputMap.containsKey('status') && inputMap.get('status').equalsIgnoreCase('fail')"
 * actions:
 *   - "results.addParam(new Param('failedMsg', 'status is failed', 'string'))"
 * </pre>
 */
public final class RulesUtils {

    /**
     * The rules also receive this Log4j logger as the "logger" fact.
     */
    private static final Logger LOGGER = LogManager.getLogger(RulesUtils.class);

    // Names of engine facts that headers and inputs must not replace
    private static final Set<String> RESERVED_FACTS = new HashSet<>(Arrays.asList("response",
        "statusCode", "deviceHeadersMap", "results", "logger", "ua", "servicesManager",
        "continueExecution", "session", "headerMap", "inputMap"));

    // Classes made available to the MVEL expressions without qualification
    private static final Class<?>[] CLASSES_TO_IMPORT = {
        Check.class,
        ConfigurableParametersHelper.class,
        OperationDataBuilder.class,
        ServicesManager.class,
        IdentityHandler.class,
        DataControllerRequest.class,
        DataControllerResponse.class,
        Result.class,
        ResultCache.class,
        KonyCustomMetrics.class,
        Param.class,
        Session.class,
        ContextParams.class,
        DeviceRequestData.class,
        OperationData.class,
        OperationsEnum.class,
        ServiceOutputWrapper.class,
        ServiceRequest.class,
        ServiceRequestBuilder.class,
        ServicesManagerHelper.class,
        UserProfile.class,
        EventData.class,
        EventStatus.class,
        Dataset.class,
        Record.class,
        ResultToJSON.class,
        KonyCustomMetricsDataSet.class
    };

    /**
     * Executes the rule.
     * 
     * @param service Integration Service
     * @param rulesInputTemplate input template
     * @param headerMap headers of integration service
     * @param inputMap input parameter of integration service
     * @param request DataControllerRequest instance
     * @param response DataControllerResponse instance
     * @param result Result instance to be modified in the call
     * @return <code>true</code> to continue the execution
     */
    public static boolean executeRule(Service service, String rulesInputTemplate,
        Map<String, String> headerMap, Map<String, Object> inputMap, DataControllerRequest request,
        DataControllerResponse response, Result result) {

        try {
            Facts facts = prepareFacts(service, headerMap, inputMap, request, response, result);

            // A new parser context is built for every call, so the imports below never leak
            // between executions.
            ParserContext parserContext = new ParserContext();

            for (Class<?> clazz : CLASSES_TO_IMPORT) {
                parserContext.addImport(clazz);
            }

            // The template may hold several YAML documents separated by "---", and each becomes
            // one rule.
            Rules rules = new MVELRuleFactory(new YamlRuleDefinitionReader())
                .createRules(new StringReader(rulesInputTemplate), parserContext);

            /**
             * evaluates all the rules and filters them based on their conditions and priority values. Afterwards, it
             * fires each rule that satisfies a condition.
             */
            RulesEngine rulesEngine = new DefaultRulesEngine();
            // Rules fire in priority order, and the engine is created for each call.
            rulesEngine.fire(rules, facts);

            /**
             * facts may have been updated by the rules, so the response is read back from them
             */
            response.setResponse((String) facts.get("response"));
            // A rule that sets statusCode to a non-Integer value, or removes it, makes this cast
            // or an unboxing fail; that error is then reported through the catch block.
            response.setStatusCode((Integer) facts.get("statusCode"));

            // An existing opstatus from the rules or an invoked service is kept; otherwise 0 is
            // added.
            if (!result.hasParamByName("opstatus")) {
                result.addOpstatusParam(0);
            }

            // Unboxing fails if a rule has removed continueExecution or stored a non-Boolean value
            // in it; the catch block then returns false.
            return (boolean) facts.get("continueExecution");
        } catch (Exception e) {
            // Any failure, including template parse errors, is turned into an error message with
            // HTTP 400 and stops execution rather than propagating.
            LOGGER.error("Error occurred while executing the rules", e);
            // This assumes result is non-null; a null result makes the handler itself throw.
            result.addErrMsgParam(e.getMessage());
            result.addHttpStatusCodeParam(400);
            return false;
        }
    }

    private static Facts prepareFacts(Service service, Map<String, String> headerMap,
        Map<String, Object> inputMap, DataControllerRequest request, DataControllerResponse response,
        Result result) throws AppRegistryException {

        // Facts - an object which contains domain data
        // Rules only contain names of fact instances and is resolved at execution time.
        // can create and register new facts within actions declared in action part of your rules
        Facts facts = new Facts();

        // Facts are filled in a fixed order, and a later put under the same name replaces an
        // earlier one. Session attributes and result params can therefore overwrite the names
        // fixed at the top, such as response or continueExecution; headers and inputs skip them.
        facts.put("response", response.getResponse());
        facts.put("statusCode", response.getStatusCode());
        facts.put("deviceHeadersMap", response.getDeviceHeaders());
        facts.put("results", result);
        facts.put("logger", LOGGER);
        facts.put("ua", request.getHeader("user-agent"));
        facts.put("servicesManager", new ServicesInvoker(request, inputMap, result));

        /**
         * Execution continues by default; rules can override the value.
         */
        facts.put("continueExecution", true);

        // If session is active, fetch it and put all parameters in to facts object
        Session session = request.getSession(false);
        // Passing false to getSession means no session is created here, so the session fact exists
        // only when one is already open.
        if (session != null) {
            facts.put("session", session);
            Enumerations
                .forEach(session.getAttributeNames(), session::getAttribute, facts::put);
        }

        // Put all headers in to facts object
        if (headerMap != null) {
            facts.put("headerMap", headerMap);
            // Each header is also exposed as its own top-level fact named after the header.
            headerMap.forEach((name, value) -> putDataFact(facts, name, value));
        }

        if (inputMap != null) {
            facts.put("inputMap", inputMap);
            // Raw input values go in first and are then replaced by typed values for the params
            // the service declares.
            inputMap.forEach((name, value) -> putDataFact(facts, name, value));

            // Put all input to proper data type
            updateFactsWithProperDataType(service, facts, inputMap);
        }

        // Result params are added last among the data facts, so they override inputs that have the
        // same name.
        if (!result.getAllParams().isEmpty()) {
            // put all params to facts
            result.getAllParams().forEach(param -> facts.put(param.getName(), param.getValue()));
        }

        ServicesManager servicesManager = request.getServicesManager();

        // The services manager is assumed non-null; these platform objects are added after all
        // data facts, so their names always win.
        ResultCache cache = servicesManager.getResultCache();
        facts.put("resultCache", cache);

        ConfigurableParametersHelper configurationParameters =
            servicesManager.getConfigurableParametersHelper();
        facts.put("configurationParameters", configurationParameters);

        KonyCustomMetrics konyCustomMetrics = servicesManager.getKonyCustomMetrics();
        facts.put("customMetrics", konyCustomMetrics);

        IdentityHandler identityHandler = servicesManager.getIdentityHandler();
        facts.put("identityHandler", identityHandler);

        EventNotifier eventNotifier = servicesManager.getEventNotifier();
        facts.put("eventNotifier", eventNotifier);

        return facts;
    }

    private static void putDataFact(Facts facts, String name, Object value) {
        if (!RESERVED_FACTS.contains(name)) {
            facts.put(name, value);
        }
    }

    private static void updateFactsWithProperDataType(Service service, Facts facts,
        Map<String, Object> inputMap) {

        // Only params declared in the service input are converted; extra input keys stay in the
        // facts as they were put.
        for (com.solvavo.middleware.registry.vo.Param param : service.getServiceInput().getParams()) {

            String paramName = param.getName();

            // Null or absent inputs keep whatever value was already put for that name.
            if (inputMap.get(paramName) != null && !RESERVED_FACTS.contains(paramName)) {

                String dataType = param.getDataType();

                if ("collection".equalsIgnoreCase(dataType)) {

                    // A collection input that is not a Dataset causes a ClassCastException, which
                    // propagates up to the catch in executeRule.
                    facts.put(paramName, (Dataset) inputMap.get(paramName));
                } else {

                    // A non-String value for a scalar param makes this cast fail.
                    String paramValue = (String) inputMap.get(paramName);

                    if ("number".equalsIgnoreCase(dataType)) {

                        try {
                            // For example, "12" becomes 12.0, and "abc" stays the string "abc".
                            facts.put(paramName, Double.parseDouble(paramValue));
                        } catch (Exception e) {

                            LOGGER.warn("Unable to convert from string to double.", e);
                            facts.put(paramName, paramValue);
                        }
                    } else if ("boolean".equalsIgnoreCase(dataType)) {

                        // Boolean.valueOf gives true only for "true" in any case; every other
                        // string becomes false.
                        facts.put(paramName, Boolean.valueOf(paramValue));
                    } else {

                        facts.put(paramName, inputMap.get(paramName));
                    }
                }
            }
        }
    }

    public static final class ServicesInvoker {
        private final DataControllerRequest request;
        private final Map<String, Object> inputMap;

        private final Result result;

        /**
         * The constructor is private, so instances are only created by prepareFacts and exposed to
         * rules as the "servicesManager" fact.
         */
        private ServicesInvoker(DataControllerRequest request, Map<String, Object> inputMap,
            Result result) {
            this.request = request;
            this.inputMap = inputMap;
            this.result = result;
        }

        public void invokeIntegration(String serviceId, String operationId) {
            // Defaults to version 1.0
            invokeIntegration(serviceId, operationId, "1.0");
        }

        public void invokeIntegration(String serviceId, String operationId, String version) {
            invoke(serviceId, operationId, version);
        }

        private void invoke(String serviceId, String operationId, String version) {

            try {
                ServicesManager serviceManager = request.getServicesManager();

                OperationDataBuilder operationDataBuilder = serviceManager.getOperationDataBuilder()
                    .withServiceId(serviceId).withOperationId(operationId).withVersion(version);

                // The invoked service reuses the caller's request, inputs and headers, so the rule
                // cannot pass its own inputs.
                Result newResult = serviceManager
                    .getRequestBuilder(operationDataBuilder.buildQuietly()).withDCRRequest(request)
                    .withInputs(inputMap).withHeaders(request.getHeaderMap()).build()
                    .invokeServiceAndGetResult();

                // The output is merged into the shared result, so it is visible to later rules and
                // to the caller.
                result.appendResult(newResult);
            } catch (MiddlewareException e) {
                // Only MiddlewareException is handled here; other runtime errors reach
                // executeRule's catch and stop the whole rule run.
                LOGGER.error("{}", e);
                result.addErrMsgParam(e.getMessage());
                result.addHttpStatusCodeParam(400);
            }
        }
    }

    private RulesUtils() {
    }
}
