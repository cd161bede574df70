/*
 * Post processor that runs a rule template against the service result, together with the request
 * headers, input map, request and response.
 */
package com.solvavo.middleware.connectors.postprocessor;

import com.solvavo.commons.vo.AppVersion;
import com.solvavo.middleware.connectors.prepostprocessor.PrePostProcessor;
import com.solvavo.middleware.connectors.prepostprocessor.PrePostProcessorInfo;
import com.solvavo.middleware.connectors.rules.RulesUtils;
import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.controller.DataControllerResponse;
import com.solvavo.middleware.dataobject.Result;
import com.solvavo.middleware.registry.vo.Service;

import java.util.Map;

final class RulesPostProcessor extends PrePostProcessor<Result> {

    RulesPostProcessor() {
        super(PrePostProcessorInfo.RULES_POST_PROCESSOR);
    }

    @Override
    public Result executeCore(String rulesInputTemplate, Service service, Map<String, Object> inputMap, Result result,
            DataControllerRequest request, DataControllerResponse response, AppVersion appVersion) {
        // The rule's return value, if any, is ignored and the same result object is returned, so a
        // rule changes the outcome only by modifying that result in place.
        RulesUtils.executeRule(rulesInputTemplate, getRequestHeaders(request),
                inputMap, request, response, result);
        return result;
    }

}
