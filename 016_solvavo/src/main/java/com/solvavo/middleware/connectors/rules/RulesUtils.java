/*
 * Runs rule sets written in YAML with MVEL expressions (Easy Rules) against a set of facts built
 * from the request, response, session, headers, input map and result. After the rules fire, it
 * copies the response and statusCode facts back into the response and returns the
 * continueExecution fact. ServicesInvoker is exposed to rules as the servicesManager fact. It lets
 * a rule call another integration service and merges that service's output into the same Result.
 * Any failure becomes an error message on the Result with HTTP status 400 and a false return.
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
    /**
     * Imported into the MVEL parser context so rule expressions can name these types by simple
     * class name.
     */
    private static final Class<?>[] CLASSES_TO_IMPORT = { ConfigurableParametersHelper.class,
            OperationDataBuilder.class, ServicesManager.class, IdentityHandler.class, DataControllerRequest.class,
            DataControllerResponse.class, Result.class, ResultCache.class, KonyCustomMetrics.class, Session.class,
            ContextParams.class, DeviceRequestData.class, OperationData.class, OperationsEnum.class,
            ServiceOutputWrapper.class, ServiceRequest.class, ServiceRequestBuilder.class,
            ServicesManagerHelper.class, UserProfile.class, EventData.class, EventStatus.class, Dataset.class,
            Param.class, Record.class, ResultToJSON.class, KonyCustomMetricsDataSet.class };

    private RulesUtils() {
        // Suppress default constructor
    }

    /**
     * Returns true only when no exception occurs and the continueExecution fact is still a true
     * Boolean after all rules fire.
     */
    public static boolean executeRule(String rulesInputTemplate, Map<String, String> headerMap,
            Map<String, Object> inputMap, DataControllerRequest request, DataControllerResponse response,
            Result result) {

        try {
            Facts facts = prepareFacts(headerMap, inputMap, request, response, result);

            // A new parser context and a fresh parse of the template happen on every call; nothing
            // is cached between calls.
            ParserContext parserContext = new ParserContext();
            for (Class<?> clazz : CLASSES_TO_IMPORT) {
                parserContext.addImport(clazz);
            }

            Rules rules = new MVELRuleFactory(new YamlRuleDefinitionReader())
                    .createRules(new StringReader((rulesInputTemplate)), parserContext);

            RulesEngine rulesEngine = new DefaultRulesEngine();
            // Rule actions may replace fact values here; the lines below read the final values.
            rulesEngine.fire(rules, facts);

            // A rule that leaves a non-String here causes a ClassCastException, which ends in the
            // catch block with a false return.
            response.setResponse((String) facts.get(RulesConstants.RESPONSE));
            response.setStatusCode((Integer) facts.get(RulesConstants.STATUS_CODE));

            // If a rule removes this fact or sets it to null, unboxing throws
            // NullPointerException, which is caught and turns into false with status 400.
            return (Boolean) facts.get(RulesConstants.CONTINUE_EXECUTION);
        } catch (Exception e) {
            LOGGER.error("Error occurred while executing the rules", e);
            result.addErrMsgParam(e.getMessage());
            result.addHttpStatusCodeParam(400);
            return false;
        }
    }

    /**
     * Later puts replace earlier facts of the same name, in this order: fixed facts, session
     * attributes, header entries, input entries, result params, then the services-manager objects.
     * Example: an input key "statusCode" with the String "200" replaces the Integer fact, and the
     * cast in executeRule then fails and returns false.
     */
    private static Facts prepareFacts(Map<String, String> headerMap, Map<String, Object> inputMap,
            DataControllerRequest request, DataControllerResponse response, Result result)
            throws AppRegistryException {
        Facts facts = new Facts();
        facts.put(RulesConstants.RESPONSE, response.getResponse());
        facts.put(RulesConstants.STATUS_CODE, response.getStatusCode());
        // Device headers come from the response, not the request; headerMap below is a separate
        // map passed in by the caller.
        facts.put(RulesConstants.DEVICE_HEADERS, response.getDeviceHeaders());
        facts.put(RulesConstants.RESULTS, result);
        facts.put(RulesConstants.LOGGER, LOGGER);
        facts.put(RulesConstants.USER_AGENT, request.getHeader("user-agent"));
        // The invoker holds the same Result instance, so outputs merged by rule-triggered service
        // calls appear in the caller's result.
        facts.put(RulesConstants.SERVICES_MANAGER, new ServicesInvoker(request, inputMap, result));
        // Defaults to true, so processing goes on unless a rule explicitly sets it to false.
        facts.put(RulesConstants.CONTINUE_EXECUTION, true);
        // Every session attribute is also exposed as a fact
        Session session = request.getSession(false);
        // With no session, neither the session fact nor any attribute facts are added.
        if (session != null) {
            facts.put(RulesConstants.SESSION, session);
            Enumerations.forEach(session.getAttributeNames(), session::getAttribute, facts::put);
        }

        if (headerMap != null) {
            facts.put(RulesConstants.HEADER_MAP, headerMap);
            headerMap.forEach(facts::put);
        }

        if (inputMap != null) {
            facts.put(RulesConstants.INPUT_MAP, inputMap);
            inputMap.forEach(facts::put);
        }

        // Each existing result param becomes a fact named after the param and holding its value.
        if (!result.getAllParams().isEmpty()) {
            result.getAllParams().forEach(param -> facts.put(param.getName(), param.getValue()));
        }
        // These objects are put last, so they win over any session, header, input or param entry
        // with the same name.
        ServicesManager servicesManager = request.getServicesManager();
        ResultCache cache = servicesManager.getResultCache();
        facts.put(RulesConstants.RESULT_CACHE, cache);

        ConfigurableParametersHelper configurationParameters = servicesManager.getConfigurableParametersHelper();
        facts.put(RulesConstants.CONFIGURATION_PARAMETERS, configurationParameters);

        KonyCustomMetrics konyCustomMetrics = servicesManager.getKonyCustomMetrics();
        facts.put(RulesConstants.CUSTOM_METRICS, konyCustomMetrics);

        IdentityHandler identityHandler = servicesManager.getIdentityHandler();
        facts.put(RulesConstants.IDENTITY_HANDLER, identityHandler);

        EventNotifier eventNotifier = servicesManager.getEventNotifier();
        facts.put(RulesConstants.EVENT_NOTIFIER, eventNotifier);
        return facts;
    }

    /**
     * Rule-facing helper; its constructor is private, so only RulesUtils creates it, bound to one
     * request, input map and result.
     */
    public static class ServicesInvoker {
        private final DataControllerRequest request;
        private final Map<String, Object> inputMap;
        private final Result result;

        private ServicesInvoker(DataControllerRequest request, Map<String, Object> inputMap, Result result) {
            this.request = request;
            this.inputMap = inputMap;
            this.result = result;
        }

        /**
         * Without an explicit version, "1.0" is used.
         */
        public void invokeIntegration(String serviceId, String operationId) {
            invokeIntegration(serviceId, operationId, "1.0");
        }

        public void invokeIntegration(String serviceId, String operationId, String version) {
            invoke(serviceId, operationId, version);
        }

        /**
         * Builds the operation data from service, operation and version. It then invokes through
         * the same request, with the original input map and request headers, and merges the
         * output.
         */
        private void invoke(String serviceId, String operationId, String version) {
            try {
                ServicesManager serviceManager = request.getServicesManager();
                OperationDataBuilder operationDataBuilder = serviceManager.getOperationDataBuilder()
                        .withServiceId(serviceId).withOperationId(operationId).withVersion(version);
                Result newResult = serviceManager.getRequestBuilder(operationDataBuilder.buildQuietly())
                        .withDCRRequest(request).withInputs(inputMap).withHeaders(request.getHeaderMap()).build()
                        .invokeServiceAndGetResult();
                mergeResult(newResult);
            } catch (MiddlewareException e) {
                LOGGER.error(e, e);
                result.addErrMsgParam(e.getMessage());
                result.addHttpStatusCodeParam(400);
            }
        }

        /**
         * Params, records and datasets of the called service's Result are added, in that order, to
         * the shared Result.
         */
        private void mergeResult(Result newResult) {
            newResult.getAllParams().forEach(result::addParam);
            newResult.getAllRecords().forEach(result::addRecord);
            newResult.getAllDatasets().forEach(result::addDataset);
        }

    }
}
