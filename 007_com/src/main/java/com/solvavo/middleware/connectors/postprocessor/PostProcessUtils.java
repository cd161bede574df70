/*
 * Runs customer post processing on a service Result after a connector has produced it, but only
 * when CloudUtils.isCustomCodeEnabled() is true; otherwise the input Result is returned untouched.
 * There are two entry points. The map-driven path runs an inline JavaScript snippet and then a
 * named Java processor. The service-driven path hands a fixed, ordered list of JavaScript, Java
 * and rules processors to a CompositePostProcessor.
 */
package com.solvavo.middleware.connectors.postprocessor;

import com.wellato.adapter.event.DataAdapterEventNotifier;
import com.solvavo.commons.vo.AppVersion;
import com.solvavo.middleware.connectors.prepostprocessor.PrePostProcessor;
import com.solvavo.middleware.connectors.prepostprocessor.PrePostProcessorInfo;
import com.solvavo.middleware.registry.vo.Service;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import com.solvavo.middleware.cloud.CloudUtils;
import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.controller.DataControllerResponse;
import com.solvavo.middleware.dataobject.Result;
import com.solvavo.middleware.exceptions.ConnectorException;
import com.solvavo.middleware.exceptions.ConnectorInitializationException;
import com.solvavo.middleware.js.JavaScriptExecutor;

import java.util.HashMap;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Static helper that runs the configured JavaScript and Java post processors on a service result;
 * every step is gated by CloudUtils.isCustomCodeEnabled().
 */
public final class PostProcessUtils {

	private static final Logger LOGGER = Logger
			.getLogger(PostProcessor.class);

	/**
	 * Map-driven path that reads postprocessorJS and postprocessorname from config. Both values
	 * are cast to String, so a non-String value throws ClassCastException. When neither key is
	 * set, the input Result is returned as is.
	 */
	public static Result execute(HashMap config, Result results,
			DataControllerRequest request, DataControllerResponse response)
			throws ConnectorInitializationException, ConnectorException {

		// Starts as the input, so a disabled flag, absent processors or a script that returns
		// something other than a Result all leave the caller with the original Result.
		Result newResults = results;
		if (CloudUtils.isCustomCodeEnabled()) {
			LOGGER.debug("PostProcessUtils Called");
			Object processorName = config.get("postprocessorname");
			Object postProceProcessorJavaScrit = config
					.get("postprocessorJS");
			boolean foundJavaPostProc = false;
			boolean foundJavaScriptPostProc = false;

			if (postProceProcessorJavaScrit != null
					&& !StringUtils.isEmpty((String) postProceProcessorJavaScrit)) {
				foundJavaScriptPostProc = true;
				LOGGER.debug("Found JavaScript for post processor  :"
						+ postProceProcessorJavaScrit);
				Object resultObj = JavaScriptExecutor.getInstance().execute(
						(String) postProceProcessorJavaScrit, request, response, results, null,
						LOGGER);
				// Only a Result replaces the current output; null or any other script return value
				// is ignored.
				if(resultObj != null && resultObj instanceof Result) {
					newResults  = (Result) resultObj;
				}
			}
			// Blank or whitespace-only names are skipped. The Java processor is given the original
			// results, not the script's output. Its return value replaces newResults, so when both
			// processors are configured the script's Result is discarded.
			if (processorName != null && ((String) processorName).trim().length() > 0) {
				foundJavaPostProc = true;
				LOGGER.debug("postprocessorname :" + processorName);
				newResults = PostProcessor.getInstance().execute((String) processorName,
						results, request, response);
			}
			if(!foundJavaPostProc && !foundJavaScriptPostProc){
				LOGGER.debug("Could not find Java / JavaScript post processor");
			}
		}
		
		return newResults;
	}

	private PostProcessUtils() {

	}

    /**
     * Fixed order for the composite path: JavaScript, then Java, then rules. Arrays.asList yields
     * a fixed-size list, so entries can be replaced but not added or removed.
     */
    private static final List<PrePostProcessor<Result>> postProcessors = Arrays.asList(
            new JavaScriptPostProcessor(),
            new JavaPostProcessor(),
            new RulesPostProcessor());

    /**
     * Service-driven path. The input result is passed both as the composite's starting value and
     * as an argument to its execute call.
     */
    public static Result execute(Service service, Map<String, Object> config, Map<String, Object> inputMap,
            Result result, DataControllerRequest request, DataControllerResponse response, AppVersion appVersion,
            DataAdapterEventNotifier eventNotifier)
            throws ConnectorException {
        if (!CloudUtils.isCustomCodeEnabled()) {
            return result;
        }
        return new CompositePostProcessor(PrePostProcessorInfo.COMPOSITE_POST_PROCESSOR, postProcessors, result,
                eventNotifier).execute(service, config, inputMap, request, response, result, appVersion);
    }
}
