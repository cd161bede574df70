/*
 * Fixed catalogue of processor kinds, each carrying its display name, its pre or post type label,
 * the service-config key its data is read from, and the metrics timer name and category used when
 * it runs.
 */
package com.solvavo.middleware.connectors.prepostprocessor;

import com.wellato.mobilefabric.timer.FabricTimerCategory;

public enum PrePostProcessorInfo {

    //Pre Processors
    JAVA_PRE_PROCESSOR("PreProcessor", "pre processor",
            "preprocessorname", "preProcessorDur", FabricTimerCategory.PRE_PROCESSOR),
    JAVASCRIPT_PRE_PROCESSOR("JavaScriptPreProcessor", "pre processor",
            "preprocessorJS", "preProcessorDur", FabricTimerCategory.PRE_PROCESSOR),
    RULES_PRE_PROCESSOR("RulesPreProcessor", "pre processor",
            "preprocessorRules", "preProcessorDur", FabricTimerCategory.PRE_PROCESSOR),
    /**
     * Composite entries have no config key, timer name or category; they share their name with the
     * Java entry, so getName alone does not tell the two apart.
     */
    COMPOSITE_PRE_PROCESSOR("PreProcessor", "pre processor", null, null, null),
    /**
     * Object-service processors read their data from the request and response processor keys but
     * are timed like the other processors of their phase.
     */
    OBJECT_SERVICE_PRE_PROCESSOR("ObjectServicePreProcessor", "pre processor",
            "requestprocessorname", "preProcessorDur", FabricTimerCategory.PRE_PROCESSOR),

    //Post Processors
    JAVA_POST_PROCESSOR("PostProcessor", "post processor",
            "postprocessorname", "postProcessorDur", FabricTimerCategory.POST_PROCESSOR),
    JAVASCRIPT_POST_PROCESSOR("JavaScriptPostProcessor", "post processor",
            "postprocessorJS", "postProcessorDur", FabricTimerCategory.POST_PROCESSOR),
    RULES_POST_PROCESSOR("RulesPostProcessor", "post processor",
            "postprocessorRules", "postProcessorDur", FabricTimerCategory.POST_PROCESSOR),
    COMPOSITE_POST_PROCESSOR("PostProcessor", "post processor", null, null, null),
    OBJECT_SERVICE_POST_PROCESSOR("ObjectServicePostProcessor", "post processor",
            "responseprocessorname", "postProcessorDur", FabricTimerCategory.POST_PROCESSOR);

    PrePostProcessorInfo(String name,
                         String processorType,
                         String configDataKey,
                         String metricsTimerName,
                         FabricTimerCategory timerCategory) {
        this.name = name;
        this.processorType = processorType;
        this.configDataKey = configDataKey;
        this.metricsTimerName = metricsTimerName;
        this.timerCategory = timerCategory;
    }

    private final String name;
    private final String processorType;
    /**
     * PrePostProcessor.getProcessorData uses this key to find the processor's data in the service
     * config.
     */
    private final String configDataKey;
    /**
     * All non-composite entries of a phase share one timer name, so their durations are reported
     * under the same label.
     */
    private final String metricsTimerName;
    private final FabricTimerCategory timerCategory;

    public String getName() {
        return name;
    }

    public String getProcessorType() {
        return processorType;
    }

    public String getConfigDataKey() {
        return configDataKey;
    }

    public String getMetricsTimerName() {
        return metricsTimerName;
    }

    public FabricTimerCategory getTimerCategory() {
        return timerCategory;
    }
}
