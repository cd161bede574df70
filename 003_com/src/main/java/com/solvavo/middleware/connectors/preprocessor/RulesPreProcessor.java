/*
 * Runs a rules-engine pre-processor: the string that holds class names for the other processor
 * types is treated here as a YAML rules template. RulesUtils.executeRule fires it, and its Boolean
 * result decides whether the flow continues.
 */
package com.solvavo.middleware.connectors.preprocessor;

import com.solvavo.commons.vo.AppVersion;
import com.solvavo.middleware.connectors.prepostprocessor.PrePostProcessor;
import com.solvavo.middleware.connectors.prepostprocessor.PrePostProcessorInfo;
import com.solvavo.middleware.connectors.rules.RulesUtils;
import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.controller.DataControllerResponse;
import com.solvavo.middleware.dataobject.Result;
import com.solvavo.middleware.registry.vo.Service;

import java.util.Map;

/**
 * This is an implementation of {@link PrePostProcessor} specific to rule-engine based authoring for pre-processors.
 *
 * @see PrePostProcessor
 */
final class RulesPreProcessor extends PrePostProcessor<Boolean> {

    RulesPreProcessor() {
        super(PrePostProcessorInfo.RULES_PRE_PROCESSOR);
    }

    @Override
    public Boolean executeCore(String rulesInputTemplate, Service service, Map<String, Object> inputMap,
        Result result, DataControllerRequest request, DataControllerResponse response, AppVersion appVersion) {

        // Headers come from the base's getRequestHeaders; executeRule returns false whenever an
        // exception occurs while running the rules, which stops execution.
        return RulesUtils.executeRule(service, rulesInputTemplate, getRequestHeaders(request), inputMap, request,
            response, result);
    }

}
