/*
 * Evaluates the rules template from the "rules.preprocessor.template" config entry through
 * RulesUtils.executeRule. It passes the request headers, the input map, the request, the response
 * and the result. The rule's boolean becomes the continue flag.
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

final class RulesPreProcessor extends PrePostProcessor<Boolean> {

	RulesPreProcessor() {
		super(PrePostProcessorInfo.RULES_PRE_PROCESSOR);
	}

	@Override
	public Boolean executeCore(String rulesInputTemplate, Service service,
			Map<String, Object> inputMap, Result result,
			DataControllerRequest request, DataControllerResponse response,
			AppVersion appVersion) {

		// request must be non-null, because getRequestHeaders reads an attribute from it before
		// the rule runs.
		return RulesUtils.executeRule(rulesInputTemplate,
				getRequestHeaders(request), inputMap, request, response, result);
	}
}
