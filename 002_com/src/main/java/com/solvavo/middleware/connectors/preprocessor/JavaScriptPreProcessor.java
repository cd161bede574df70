/*
 * Runs pre-processor script text taken from the "preprocessorJS" config entry. It uses the
 * JavaScript engine that TenantUtilities takes from the request, with a script context built from
 * the request, response, result, service and input map. The script's return value is turned into
 * the continue flag.
 */
package com.solvavo.middleware.connectors.preprocessor;

import com.wellato.mapper.javascript.JavaScriptEngineWrapper;
import com.solvavo.commons.vo.AppVersion;
import com.solvavo.middleware.connectors.prepostprocessor.PrePostProcessor;
import com.solvavo.middleware.connectors.prepostprocessor.PrePostProcessorInfo;
import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.controller.DataControllerResponse;
import com.solvavo.middleware.dataobject.Result;
import com.solvavo.middleware.exceptions.ConnectorException;
import com.solvavo.middleware.js.JavaScriptExecutorUtil;
import com.solvavo.middleware.registry.vo.Service;
import com.solvavo.middleware.utilities.TenantUtilities;

import java.util.Map;

import javax.script.ScriptContext;

final class JavaScriptPreProcessor extends PrePostProcessor<Boolean> {

	JavaScriptPreProcessor() {
		super(PrePostProcessorInfo.JAVASCRIPT_PRE_PROCESSOR);
	}

	@Override
	public Boolean executeCore(String preProcessorJavaScript, Service service,
			Map<String, Object> inputMap, Result result,
			DataControllerRequest request, DataControllerResponse response,
			AppVersion appVersion) throws ConnectorException {
		JavaScriptEngineWrapper jsEngineWrapper = TenantUtilities
				.getJavaScriptEngineFromRequest(request);
		ScriptContext scriptContext = JavaScriptExecutorUtil
				.createScriptContext(request, response, result, service,
						inputMap);

		final Object returnFlag = JavaScriptExecutorUtil.execute(jsEngineWrapper, appVersion, preProcessorJavaScript, scriptContext);
		// Only a returned Boolean.FALSE stops execution. null, true, numbers or the string "false"
		// all give true, because Boolean.FALSE.equals("false") is false.
		return !Boolean.FALSE.equals(returnFlag);
	}

}
