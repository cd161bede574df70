/*
 * Fixed table describing each processor kind. Each entry holds a name, a type label used in logs
 * and error messages, the config key holding its data, a metrics timer name and a timer category.
 * Pre entries share the "pre processor" label, the "preProcessorDur" timer and the PRE_PROCESSOR
 * category, and post entries use the matching post values. Composite entries leave key, timer name
 * and category null. CompositePrePostProcessor overrides execute and only reads the children's
 * keys, so the composite's own null key is never looked up or timed.
 */
package com.solvavo.middleware.connectors.prepostprocessor;

import com.wellato.mobilefabric.timer.FabricTimerCategory;

public enum PrePostProcessorInfo {
	JAVA_PRE_PROCESSOR("PreProcessor", "pre processor", "preprocessorname",
			"preProcessorDur",
			FabricTimerCategory.PRE_PROCESSOR),
	JAVASCRIPT_PRE_PROCESSOR("JavaScriptPreProcessor", "pre processor",
			"preprocessorJS",
			"preProcessorDur",
			FabricTimerCategory.PRE_PROCESSOR),
	RULES_PRE_PROCESSOR("RulesPreProcessor", "pre processor",
			"rules.preprocessor.template", "preProcessorDur",
			FabricTimerCategory.PRE_PROCESSOR),
	/**
	 * Shares the name "PreProcessor" with JAVA_PRE_PROCESSOR; CompositePreProcessor uses that name
	 * as the event detail key.
	 */
	COMPOSITE_PRE_PROCESSOR("PreProcessor", "pre processor", null, null, null),
	JAVA_POST_PROCESSOR("PostProcessor", "post processor", "postprocessorname",
			"postProcessorDur",
			FabricTimerCategory.POST_PROCESSOR),
	JAVASCRIPT_POST_PROCESSOR("JavaScriptPostProcessor", "post processor",
			"postprocessorJS",
			"postProcessorDur",
			FabricTimerCategory.POST_PROCESSOR),
	RULES_POST_PROCESSOR("RulesPostProcessor", "post processor",
			"rules.postprocessor.template", "postProcessorDur",
			FabricTimerCategory.POST_PROCESSOR),
	COMPOSITE_POST_PROCESSOR("PostProcessor", "post processor", null, null,
			null);

	private final String name;
	/**
	 * Text inserted into log lines and error arguments, e.g. "pre processor for service".
	 */
	private final String processorType;
	/**
	 * Map key under which config holds this processor's data: a class name, script text or rules
	 * template.
	 */
	private final String configDataKey;
	private final String metricsTimerName;
	private final FabricTimerCategory timerCategory;

	PrePostProcessorInfo(final String name, final String processorType,
			final String configDataKey, final String metricsTimerName,
			final FabricTimerCategory timerCategory) {
		this.name = name;
		this.processorType = processorType;
		this.configDataKey = configDataKey;
		this.metricsTimerName = metricsTimerName;
		this.timerCategory = timerCategory;
	}

	public String getName() {
		return this.name;
	}

	public String getProcessorType() {
		return processorType;
	}

	public String getConfigDataKey() {
		return this.configDataKey;
	}

	public String getMetricsTimerName() {
		return this.metricsTimerName;
	}

	public FabricTimerCategory getTimerCategory() {
		return this.timerCategory;
	}

}
