/*
 * Names the facts that RulesUtils puts into the rules engine, which rule definitions read and
 * write by those names. It also names a few configuration keys and rule-asset names. Only
 * RULES_INPUT_TEMPLATE, RULES_ASSET_EXTENSION, RULES_PRE_PROCESSOR and RULES_POST_PROCESSOR are
 * not used as fact names in RulesUtils.
 */
package com.solvavo.middleware.connectors.rules;

public final class RulesConstants {
    public static final String RULES_INPUT_TEMPLATE = "rules.input.template";
    public static final String RULES_ASSET_EXTENSION = ".rules";
    public static final String RULES_PRE_PROCESSOR = "preprocessorRules";
    public static final String RULES_POST_PROCESSOR = "postprocessorRules";
    /**
     * RESPONSE and STATUS_CODE are seeded from the response and read back after the rules fire, so
     * a rule changes the outgoing body or status by replacing these facts.
     */
    public static final String RESPONSE = "response";
    public static final String RESULTS = "results";
    public static final String STATUS_CODE = "statusCode";
    /**
     * Seeded as true and read back as the Boolean that decides whether processing goes on.
     */
    public static final String CONTINUE_EXECUTION = "continueExecution";
    public static final String DEVICE_HEADERS = "deviceHeadersMap";
    public static final String LOGGER = "logger";
    /**
     * Fact holding the raw "user-agent" request header.
     */
    public static final String USER_AGENT = "ua";
    public static final String SERVICES_MANAGER = "servicesManager";
    public static final String SESSION = "session";
    public static final String HEADER_MAP = "headerMap";
    public static final String INPUT_MAP = "inputMap";
    public static final String RESULT_CACHE = "resultCache";
    public static final String CONFIGURATION_PARAMETERS = "configurationParameters";
    public static final String CUSTOM_METRICS = "customMetrics";
    public static final String IDENTITY_HANDLER = "identityHandler";
    public static final String EVENT_NOTIFIER = "eventNotifier";

    private RulesConstants() {
        // Suppress default constructor
    }
}
