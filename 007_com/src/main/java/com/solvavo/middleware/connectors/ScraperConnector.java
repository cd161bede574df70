/*
 * Runs a scraper call through ScrapperMain as a JavaConnector service and records how long it
 * took. The scraper fills an out-parameter map; a numeric "serviceExecTime" entry in it is used as
 * the service time, and otherwise the wall-clock time since the start is used. A ScraperException
 * keeps its own code and message, while any other exception becomes error 8010. On success and
 * failure alike, the finally block logs the times and reports the service time to the request and
 * the log service.
 */
package com.solvavo.middleware.connectors;

import com.wellato.scrapper.gc.ScraperException;
import com.wellato.scrapper.gc.ScrapperMain;
import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.controller.DataControllerResponse;
import com.solvavo.middleware.dataobject.Result;
import com.solvavo.middleware.exceptions.ConnectorException;
import com.solvavo.middleware.exceptions.ConnectorInitializationException;
import com.solvavo.middleware.factory.KonyAppFactory;
import com.solvavo.middleware.registry.vo.Service;
import com.solvavo.middleware.utilities.AnnotationUtils;
import com.solvavo.middleware.utilities.MiddlewareUtils;

import java.util.HashMap;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class ScraperConnector extends JavaConnector {

	private static final Logger LOGGER = Logger.getLogger(ScraperConnector.class);

	@Override
	protected Result executeService(Service service, DataControllerRequest request, DataControllerResponse response,
			HashMap<String, Object> config, HashMap<String, Object> inputParams, Result result)
			throws ConnectorException, ConnectorInitializationException {
		LOGGER.debug("Execute Service Called in Scrapper Connector");
		Long startTime = System.currentTimeMillis();
		// This stays 0 whenever the scraper call throws, because it is assigned only after that
		// call returns, so failures report a service time of 0.
		long serviceTime = 0;
		try {
			HashMap<String, String> outParams = new HashMap<>();
			// The scraper's Result replaces the result argument, which is what the method returns.
			result = ScrapperMain.getGenericScrapperData(config, inputParams, outParams);

			// Log Http Time
			String strTimeTaken = outParams.get("serviceExecTime");// HTTP execute time
			// isNumeric accepts digits only, so "1500" gives 1500 ms while "-5" or "1.5" fall back
			// to elapsed time; a digit string too long for a long makes parseLong throw, which
			// lands in the generic 8010 branch.
			if (StringUtils.isNotBlank(strTimeTaken) && StringUtils.isNumeric(strTimeTaken)) {
				serviceTime = Long.parseLong(strTimeTaken);
			} else {
				serviceTime = System.currentTimeMillis() - startTime;
			}
		} catch (ScraperException e) {
			// This branch does not call the exception post-processor; it only masks the trace and
			// rethrows with the scraper's own error code and message.
			MiddlewareUtils.maskTrace(e.getErrorCode() + ": Unable to execute Scraper service : " + service.getId()
					+ ", Error Message : " + e.getErrorMessage(), e);
			throw new ConnectorException("Scraper Connector", e.getErrorCode(), e.getErrorMessage());
		} catch (Exception ex) {
			// The post-processor runs before the trace is masked and the exception rethrown, and
			// receives the result as it stood when the failure happened.
			AnnotationUtils.callPostProcessorOnException(request, response, config, result, inputParams, ex);
			MiddlewareUtils.maskTrace("MW8010: Unable to execute Scraper service : " + service.getId(), ex);
			throw new ConnectorException("Scraper Connector", "8010",
					"Error occurred while invoking Scraper Service ", ex);
		} finally {
			LOGGER.debug("Execution Times: Total = " + (System.currentTimeMillis() - startTime) + ", Service = "
					+ serviceTime);
			MiddlewareUtils.updateServiceTimeToRequest(request, serviceTime, service.getId());

			// The service time is passed to the log service as a decimal string.
			KonyAppFactory.getLogService().logService(request, ScraperConnector.class.getName(), "" + serviceTime);
		}

		return result;
	}

}
