/*
 * Holds the config key for the rules template, the rules asset extension, the processor-type names
 * and the fact names under which RulesUtils exposes data to rule expressions.
 */
package com.solvavo.middleware.connectors.rules;

public final class RulesConstants {

    private RulesConstants() {
        // Hide the constructor
    }

    public static final String RULES_INPUT_TEMPLATE = "rules.input.template";
    public static final String RULES_ASSET_EXTENSION = ".rules";
    public static final String RULES_PRE_PROCESSOR = "preprocessorRules";
    public static final String RULES_POST_PROCESSOR = "postprocessorRules";

    /**
     * Appended to a base asset name to find the runtime variant of a rules template; it ends with
     * the same extension as the design-time asset.
     */
    public static final String RUNTIME_ASSET_NAME_SUFFIX_WITH_EXTENSION = "_runtime_e802a19d" + RULES_ASSET_EXTENSION;

    // fact variables
    public static final String RESPONSE = "response";
    public static final String RESULTS = "results";
    public static final String STATUS_CODE = "statusCode";
    /**
     * Rules set this fact to false to stop the flow; RulesUtils seeds it with true and returns its
     * final value as the pre-processor result.
     */
    public static final String CONTINUE_EXECUTION = "continueExecution";
    public static final String DEVICE_HEADERS = "deviceHeadersMap";
    public static final String LOGGER = "logger";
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

}
