/*
 * Runs YAML rule templates with the Easy Rules engine and MVEL expressions. executeRule first
 * builds Facts through prepareFacts, exposing the response, status code, result, session
 * attributes, headers, inputs (typed as number or boolean per the service's input definition) and
 * platform helpers. It then parses the template with an MVEL parser context that imports a fixed
 * class list, fires the rules, and copies the response, status code and continue flag back out.
 * Rules can call integration services through the ServicesInvoker under servicesManager, which
 * appends each call's result to the shared result. Caught exceptions become an error message, HTTP
 * 400 and a false return.
 */
package com.solvavo.middleware.connectors.rules;

import static com.solvavo.middleware.connectors.rules.RulesConstants.CONFIGURATION_PARAMETERS;
import static com.solvavo.middleware.connectors.rules.RulesConstants.CONTINUE_EXECUTION;
import static com.solvavo.middleware.connectors.rules.RulesConstants.CUSTOM_METRICS;
import static com.solvavo.middleware.connectors.rules.RulesConstants.DEVICE_HEADERS;
import static com.solvavo.middleware.connectors.rules.RulesConstants.EVENT_NOTIFIER;
import static com.solvavo.middleware.connectors.rules.RulesConstants.HEADER_MAP;
import static com.solvavo.middleware.connectors.rules.RulesConstants.IDENTITY_HANDLER;
import static com.solvavo.middleware.connectors.rules.RulesConstants.INPUT_MAP;
import static com.solvavo.middleware.connectors.rules.RulesConstants.RESPONSE;
import static com.solvavo.middleware.connectors.rules.RulesConstants.RESULTS;
import static com.solvavo.middleware.connectors.rules.RulesConstants.RESULT_CACHE;
import static com.solvavo.middleware.connectors.rules.RulesConstants.SERVICES_MANAGER;
import static com.solvavo.middleware.connectors.rules.RulesConstants.SESSION;
import static com.solvavo.middleware.connectors.rules.RulesConstants.STATUS_CODE;
import static com.solvavo.middleware.connectors.rules.RulesConstants.USER_AGENT;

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
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jeasy.rules.api.Facts;
import org.jeasy.rules.api.Rules;
import org.jeasy.rules.api.RulesEngine;
import org.jeasy.rules.core.DefaultRulesEngine;
import org.jeasy.rules.mvel.MVELRuleFactory;
import org.jeasy.rules.support.YamlRuleDefinitionReader;
import org.mvel2.ParserContext;

public final class RulesUtils {

    private static final Logger LOGGER = LogManager.getLogger(RulesUtils.class);

    // Classes imported into the MVEL parser context, usable in rule expressions.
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
     * Execute the YAML rules input template, using the MVEL rule factory to create the rules
     * and firing them against the prepared facts.
     *
     * @param service
     * @param rulesInputTemplate
     * @param headerMap
     * @param inputMap
     * @param request
     * @param response
     * @param result
     * @return boolean value true for pre-processors when it can continue with execution. false otherwise.
     */
    public static boolean executeRule(Service service, String rulesInputTemplate, Map<String, String> headerMap,
        Map<String, Object> inputMap, DataControllerRequest request, DataControllerResponse response, Result result) {

        // Any exception from building facts, parsing the template, firing rules or copying values
        // back lands in the catch below.
        try {
            Facts facts = prepareFacts(service, headerMap, inputMap, request, response, result);
            // A fresh parser context is built on each call, and every listed class is added to it,
            // so rule expressions can refer to these classes by simple name.
            ParserContext parserContext = new ParserContext();
            for (Class<?> clazz : CLASSES_TO_IMPORT) {
                parserContext.addImport(clazz);
            }
            // The template is read as YAML rule definitions, and each rule's condition and actions
            // are compiled as MVEL with the imports above.
            Rules rules = new MVELRuleFactory(new YamlRuleDefinitionReader())
                .createRules(new StringReader(rulesInputTemplate), parserContext);
            RulesEngine rulesEngine = new DefaultRulesEngine();
            // DefaultRulesEngine fires the rules in priority order against the shared facts; rule
            // actions change facts such as response, statusCode and continueExecution, and the
            // objects stored in them.
            rulesEngine.fire(rules, facts);

            // Copy the response and status code from the facts to the response.
            response.setResponse((String) facts.get(RESPONSE));
            // statusCode must still hold an Integer after the rules run; any other type makes this
            // cast throw, and the call ends in the error branch.
            response.setStatusCode((Integer) facts.get(STATUS_CODE));
            // Sets opstatus to 0 only when neither the rules nor earlier code set one, so an
            // opstatus written by a rule is kept.
            if (!result.hasParamByName("opstatus")) {
                result.addOpstatusParam(0);
            }

            // True unless a rule set continueExecution to false; the value is read back from the
            // facts, not returned by the engine.
            return (Boolean) facts.get(CONTINUE_EXECUTION);
        } catch (Exception e) {
            LOGGER.error("Error occurred while executing the rules", e);
            // The error path records the message and HTTP 400 in the result and returns false,
            // which stops a pre-processor chain.
            result.addErrMsgParam(e.getMessage());
            result.addHttpStatusCodeParam(400);
            return false;
        }
    }

    /**
     * Keep the operational data in the mvel data context with different keys like
     * deviceHeadersMap, headerMap, servicesManager, inputMap etc.
     *
     * @param service
     * @param headerMap
     * @param inputMap
     * @param request
     * @param response
     * @return {@link Facts}
     * @throws AppRegistryException
     */
    private static Facts prepareFacts(Service service, Map<String, String> headerMap, Map<String, Object> inputMap,
        DataControllerRequest request, DataControllerResponse response, Result result) throws AppRegistryException {

        // A later put under the same name replaces an earlier one, so the order below sets
        // precedence. Result params override inputs, which override headers, which override
        // session attributes, which override the fixed entries above. The cache, configuration,
        // metrics, identity and event entries added last override all of these.
        Facts facts = new Facts();

        facts.put(RESPONSE, response.getResponse());
        facts.put(STATUS_CODE, response.getStatusCode());
        facts.put(DEVICE_HEADERS, response.getDeviceHeaders());
        facts.put(RESULTS, result);
        facts.put(RulesConstants.LOGGER, LOGGER);
        facts.put(USER_AGENT, request.getHeader("user-agent"));

        // Under servicesManager, rules get a ServicesInvoker rather than the platform
        // ServicesManager; the real one is fetched separately below for the cache, configuration,
        // metrics, identity and event entries.
        facts.put(SERVICES_MANAGER, new ServicesInvoker(request, inputMap, result));
        facts.put(CONTINUE_EXECUTION, true);

        // getSession(false) does not create a session; when there is none, neither the session
        // fact nor its attributes are added.
        Session session = request.getSession(false);
        if (session != null) {
            facts.put(SESSION, session);
            // to keep session attributes in the facts as well
            Enumerations.forEach(session.getAttributeNames(), session::getAttribute, facts::put);
        }

        if (headerMap != null) {
            facts.put(HEADER_MAP, headerMap);
            // Each header is also added as its own fact under the header's name.
            headerMap.forEach(facts::put);
        }

        if (inputMap != null) {
            facts.put(INPUT_MAP, inputMap);
            // Each input value also becomes a fact under its own name, as given, before the type
            // conversion replaces some of them.
            inputMap.forEach(facts::put);

            // Runs after the plain copy so that the converted values replace the string ones.
            updateFactsWithProperDataType(service, facts, inputMap);
        }

        // Existing result params become facts by name, overriding any input or header with the
        // same name.
        if (!result.getAllParams().isEmpty()) {
            result.getAllParams().forEach(param -> facts.put(param.getName(), param.getValue()));
        }

        // get it from ServicesManager
        ServicesManager servicesManager = request.getServicesManager();
        // The cache, configuration helper, custom metrics, identity handler and event notifier are
        // all taken from the request's ServicesManager.
        ResultCache cache = servicesManager.getResultCache();
        facts.put(RESULT_CACHE, cache);

        ConfigurableParametersHelper configurationParameters = servicesManager.getConfigurableParametersHelper();
        facts.put(CONFIGURATION_PARAMETERS, configurationParameters);

        KonyCustomMetrics konyCustomMetrics = servicesManager.getKonyCustomMetrics();
        facts.put(CUSTOM_METRICS, konyCustomMetrics);

        IdentityHandler identityHandler = servicesManager.getIdentityHandler();
        facts.put(IDENTITY_HANDLER, identityHandler);

        EventNotifier eventNotifier = servicesManager.getEventNotifier();
        facts.put(EVENT_NOTIFIER, eventNotifier);

        return facts;
    }

    /**
     * To update actual data type of the parameter sent in request. By default all input params are string.
     *
     * @param service
     * @param facts
     * @param inputMap
     */
    private static void updateFactsWithProperDataType(Service service, Facts facts, Map<String, Object> inputMap) {

        // Only params declared in the service's input definition are converted; other inputs keep
        // the values copied earlier.
        for (com.solvavo.middleware.registry.vo.Param param : service.getServiceInput().getParams()) {
            String paramName = param.getName();
            // Inputs that are missing or null are skipped.
            if (inputMap.get(paramName) != null) {
                String dataType = param.getDataType();
                // The value is cast to String, so every declared input that reaches this point
                // must be a String.
                String paramValue = (String) inputMap.get(paramName);

                if ("number".equalsIgnoreCase(dataType)) {
                    try {
                        // For example, "12.5" with data type number becomes the Double 12.5, while
                        // "abc" fails to parse and stays the string "abc".
                        facts.put(paramName, Double.parseDouble(paramValue));
                    } catch (Exception e) {
                        LOGGER.warn("Unable to convert from string to double.", e);
                        facts.put(paramName, paramValue);
                    }
                } else if ("boolean".equalsIgnoreCase(dataType)) {
                    // Boolean.valueOf gives true only for "true", ignoring case, so "yes" or "1"
                    // become false.
                    facts.put(paramName, Boolean.valueOf(paramValue));
                } else {
                    // Other data types keep the original input object.
                    facts.put(paramName, inputMap.get(paramName));
                }
            }
        }
    }

    /**
     * Exposes methods to invoke integration services from MVEL rules, available there as {@code servicesManager}.<br />
     *
     * For instance, use {@code servicesManager.invokeIntegration(serviceId, operationId)} in your MVEL rules.
     * The result of the invoked operation is appended to the current result.<br />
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
            invokeIntegration(serviceId, operationId, "1.0");
        }

        public void invokeIntegration(String serviceId, String operationId, String version) {
            invoke(serviceId, operationId, version);
        }

        /**
         * Builds operation data for the service, operation and version and sends it with the
         * current request, the whole current input map and the request's headers. The returned
         * result is appended to the shared result, so each call adds to what later rules and the
         * caller see.
         */
        private void invoke(String serviceId, String operationId, String version) {
            try {
                ServicesManager serviceManager = request.getServicesManager();
                OperationDataBuilder operationDataBuilder = serviceManager.getOperationDataBuilder()
                    .withServiceId(serviceId)
                    .withOperationId(operationId)
                    .withVersion(version);
                Result newResult = serviceManager.getRequestBuilder(operationDataBuilder.buildQuietly())
                    .withDCRRequest(request)
                    .withInputs(inputMap)
                    .withHeaders(request.getHeaderMap())
                    .build()
                    .invokeServiceAndGetResult();
                result.appendResult(newResult);
            } catch (MiddlewareException e) {
                LOGGER.error(e, e);
                result.addErrMsgParam(e.getMessage());
                result.addHttpStatusCodeParam(400);
            }
        }

    }

    private RulesUtils() {
        // Hide the constructor
    }
}
