/*
 * Runs MVEL rule text through an Easy Rules engine against facts built from the request, response,
 * result, a logger, a service invoker, headers, inputs and existing result params. Rules write
 * into the shared Result, either directly or through ServicesInvoker. ServicesInvoker calls other
 * integration or object services and merges their output into that same Result. Failures are
 * recorded on the Result as errmsg and httpStatusCode 400 instead of being thrown.
 */
package com.solvavo.middleware.connectors.rules;

import com.solvavo.middleware.api.OperationDataBuilder;
import com.solvavo.middleware.api.OperationsEnum;
import com.solvavo.middleware.api.ServicesManager;
import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.controller.DataControllerResponse;
import com.solvavo.middleware.dataobject.Param;
import com.solvavo.middleware.dataobject.Result;
import com.solvavo.middleware.exceptions.MiddlewareException;

import java.io.StringReader;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jeasy.rules.api.Facts;
import org.jeasy.rules.api.Rules;
import org.jeasy.rules.api.RulesEngine;
import org.jeasy.rules.core.DefaultRulesEngine;
import org.jeasy.rules.mvel.MVELRuleFactory;

/**
 * Class that exposes common utilities to execute JEasy rules
 */
public final class RulesUtils {
	private static final Logger LOGGER = LogManager.getLogger(RulesUtils.class);
	// Names of engine facts that headers and inputs must not replace
	private static final Set<String> RESERVED_FACTS = new HashSet<>(Arrays.asList("request", "response", "results",
			"logger", "servicesManager", "headerMap", "inputMap"));
	public static final String RULES_INPUT_TEMPLATE = "rules.input.template";
	public static final String RULES_ASSET_EXTENSION = ".rules";
	public static final String RULES_PRE_PROCESSOR = "rules.preprocessor.template";
	public static final String RULES_POST_PROCESSOR = "rules.postprocessor.template";

	/**
	 * Returns false when any exception occurs. The result must be non-null, because the catch
	 * block also writes to it.
	 */
	public static boolean executeRule(String rulesInputTemplate, Map<String, String> headerMap,
			Map<String, Object> inputMap, DataControllerRequest request, DataControllerResponse response,
			Result result) {
		try {
			Facts facts = new Facts();
			facts.put("request", request);
			facts.put("response", response);
			facts.put("results", result);
			facts.put("logger", LOGGER);
			// The invoker shares this call's request, inputMap and result, so services called from
			// a rule get the same inputs and write into the same Result.
			facts.put("servicesManager", new ServicesInvoker(request, inputMap, result));
			if (headerMap != null) {
				facts.put("headerMap", headerMap);
				// Each header is also exposed as its own fact, unless it names an engine fact; a later
				// input entry or result param with the same name replaces it, since facts are put in
				// order.
				headerMap.forEach((name, value) -> putDataFact(facts, name, value));
			}
			if (inputMap != null) {
				facts.put("inputMap", inputMap);
				inputMap.forEach((name, value) -> putDataFact(facts, name, value));
			}
			// Result params go in last, so they replace same-named header or input facts; they are
			// not checked against RESERVED_FACTS.
			if (!result.getAllParams().isEmpty()) {
				result.getAllParams().forEach(param -> facts.put(param.getName(), param.getValue()));
			}
			// The rule text is parsed on every call, and a parse error goes to the catch block
			// with opstatus left unset.
			Rules rules = MVELRuleFactory.createRulesFrom(new StringReader(rulesInputTemplate));
			RulesEngine rulesEngine = new DefaultRulesEngine();
			rulesEngine.fire(rules, facts);
			// A rule that sets opstatus itself keeps its value; otherwise 0 is added.
			if (!result.hasParamByName("opstatus")) {
				result.addOpstatusParam(0);
			}
			return true;
		} catch (Exception e) {
			LOGGER.error("Error occurred while executing the rules", e);
			result.addParam(new Param("errmsg", e.getMessage()));
			result.addIntParam("httpStatusCode", 400);
			return false;
		}
	}

	/**
	 * For example, an input named results is skipped, so the engine's Result fact stays reachable.
	 */
	private static void putDataFact(Facts facts, String name, Object value) {
		if (!RESERVED_FACTS.contains(name)) {
			facts.put(name, value);
		}
	}

	private RulesUtils() {
	}

	/**
	 * Exposed to rules as a fact to invoke integration and object services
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

		public void invokeIntegration(String serviceId, String operationId) {
			invokeIntegration(serviceId, operationId, "1.0");
		}

		/**
		 * Integration calls pass no objectId or operation, and object calls pass no operationId.
		 * The overloads without a version use 1.0.
		 */
		public void invokeIntegration(String serviceId, String operationId, String version) {
			invoke(serviceId, operationId, null, null, version);
		}

		public void invokeObject(String serviceId, String objectId, String operation) {
			invokeObject(serviceId, objectId, operation, "1.0");
		}

		public void invokeObject(String serviceId, String objectId, String operation, String version) {
			invoke(serviceId, null, objectId, operation, version);
		}

		private void invoke(String serviceId, String operationId, String objectId, String operation, String version) {
			try {
				ServicesManager serviceManager = request.getServicesManager();
				OperationDataBuilder operationDataBuilder = serviceManager.getOperationDataBuilder()
						.withServiceId(serviceId).withOperationId(operationId).withObjectId(objectId)
						.withVersion(version);
				// A blank operation leaves the operation unset; otherwise valueOf requires an
				// exact OperationsEnum constant name.
				if (StringUtils.isNotBlank(operation)) {
					operationDataBuilder.withOperation(OperationsEnum.valueOf(operation));
				}
				// Headers come from the request, not from the rules' headerMap.
				Result newResult = serviceManager.getRequestBuilder(operationDataBuilder.buildQuietly())
						.withDCRRequest(request).withInputs(inputMap).withHeaders(request.getHeaderMap()).build()
						.invokeServiceAndGetResult();
				mergeResult(newResult);
			} catch (MiddlewareException e) {
				// Nothing from the failed service is merged, and invoke returns normally, so the
				// calling rule continues.
				LOGGER.error(e, e);
				result.addParam(new Param("errmsg", e.getMessage()));
				result.addIntParam("httpStatusCode", 400);
			}
		}

		private void mergeResult(Result newResult) {
			newResult.getAllParams().forEach(result::addParam);
			newResult.getAllRecords().forEach(result::addRecord);
			newResult.getAllDatasets().forEach(result::addDataset);
		}

	}

}
