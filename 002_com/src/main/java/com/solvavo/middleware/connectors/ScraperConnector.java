/*
 * Runs a scraper-backed service by handing the call to the static ScrapperMain entry point and
 * turning its failures into ConnectorException. executeService looks up the service's metadata,
 * installs that app's cache on ScrapperMain and fetches the scraped Result, all under a class-wide
 * lock so concurrent calls cannot mix caches.
 */
package com.solvavo.middleware.connectors;

import com.wellato.scrapper.gc.ScraperException;
import com.wellato.scrapper.gc.ScrapperMain;
import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.controller.DataControllerResponse;
import com.solvavo.middleware.dataobject.Result;
import com.solvavo.middleware.exceptions.ConnectorException;
import com.solvavo.middleware.exceptions.Opstatus;
import com.solvavo.middleware.registry.impl.ServiceMetadata;
import com.solvavo.middleware.registry.vo.Service;
import com.solvavo.middleware.utilities.AnnotationUtils;
import com.solvavo.middleware.utilities.MiddlewareUtils;

import java.util.HashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ScraperConnector extends JavaConnector {

	private static final Logger LOGGER = LogManager.getLogger(ScraperConnector.class);
	private static final String NAME = "Scraper Connector";

	/**
	 * Returns the scraper's Result in place of the passed-in result; config and inputParams go to
	 * the scraper as given, along with a fresh, empty outParams map.
	 */
	@Override
	protected Result executeService(Service service, DataControllerRequest request, DataControllerResponse response,
			HashMap<String, Object> config, HashMap<String, Object> inputParams, Result result)
			throws ConnectorException {

		LOGGER.debug("Execute Service Called in Scrapper Connector");
		try {
			HashMap<String, String> outParams = new HashMap<>();
			ServiceMetadata serviceMetadata = MiddlewareUtils.getServiceMetadata(service);
			// The app cache is set on the static ScrapperMain before each call, so the set
			// and the call are made together under one lock.
			synchronized (ScrapperMain.class) {
				ScrapperMain.setAppCache(serviceMetadata.getAppMetadata().getAppCache());
				result = ScrapperMain.getGenericScrapperData(config, inputParams, outParams);
			}
			return result;
		} catch (ScraperException e) {
			// Scraper errors keep their own error code and message and skip the exception
			// post-processor.
			throw new ConnectorException(NAME, e.getErrorCode(), e.getErrorMessage(), -1, e);
		} catch (Exception ex) {
			// Any other failure runs the post-processor first; if the scraper call itself threw,
			// result is still the value passed in.
			AnnotationUtils.callPostProcessorOnException(request, response, config, result, inputParams, ex);
			throw new ConnectorException(NAME, ex, Opstatus.CONNECTOR_SCRAPER_ERROR, new Object[] { ex.getMessage() });
		}
	}
}
