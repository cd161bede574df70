/*
 * Runs a custom Java class as a pre-processor. The instance comes from the base class and is
 * tested against two interfaces; the second interface also receives the response. The boolean it
 * returns decides whether the service continues.
 */
package com.solvavo.middleware.connectors.preprocessor;

import com.solvavo.middleware.common.DataPreProcessor;
import com.solvavo.middleware.common.DataPreProcessor2;
import com.solvavo.middleware.connectors.prepostprocessor.JavaPrePostProcessor;
import com.solvavo.middleware.connectors.prepostprocessor.PrePostProcessorInfo;
import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.controller.DataControllerResponse;
import com.solvavo.middleware.dataobject.Result;

import java.util.HashMap;
import java.util.Map;

final class JavaPreProcessor extends JavaPrePostProcessor<Boolean> {

	JavaPreProcessor() {
		super(PrePostProcessorInfo.JAVA_PRE_PROCESSOR);
	}

	@Override
	protected Boolean executeCore(Object processorObj,
			Map<String, Object> inputMap, Result result,
			DataControllerRequest request, DataControllerResponse response)
			throws Exception {

		// An object implementing neither interface leaves this false, which makes PreProcessUtils
		// stop the service.
		boolean valid = false;
		// Any Map that is not a HashMap throws ClassCastException here, and the base class reports
		// it as an invalid result.
		HashMap<String, Object> castedInputMap = (HashMap<String, Object>) inputMap;

		// DataPreProcessor is tested first, so a class implementing both interfaces gets the call
		// without the response.
		if (processorObj instanceof DataPreProcessor) {
			valid = ((DataPreProcessor) processorObj).execute(castedInputMap,
					request, result);
		} else if (processorObj instanceof DataPreProcessor2) {
			valid = ((DataPreProcessor2) processorObj).execute(castedInputMap,
					request, response, result);
		}
		return valid;
	}

}
