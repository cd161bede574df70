/*
 * Runs a scraper-backed service by passing the request's config and headers to ScrapperMain and
 * returning the Result it builds, timing the call as a backend-request metric. Before each call,
 * the service's app cache is handed to ScrapperMain through a class-level setter. A
 * ScraperException becomes a ConnectorException that keeps the scraper's own code and message. Any
 * other exception first runs the exception post processors, then is wrapped under code 8010 with
 * the cause attached.
 */
package com.solvavo.middleware.connectors;

import com.wellato.mobilefabric.timer.FabricTimerCategory;
import com.wellato.scrapper.gc.ScraperException;
import com.wellato.scrapper.gc.ScrapperMain;
import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.controller.DataControllerResponse;
import com.solvavo.middleware.dataobject.Result;
import com.solvavo.middleware.exceptions.ConnectorException;
import com.solvavo.middleware.exceptions.ConnectorInitializationException;
import com.solvavo.middleware.metrics.MWMetricsTimer;
import com.solvavo.middleware.registry.impl.ServiceMetadata;
import com.solvavo.middleware.registry.vo.Service;
import com.solvavo.middleware.utilities.AnnotationUtils;
import com.solvavo.middleware.utilities.MiddlewareUtils;

import java.util.HashMap;

import org.apache.log4j.Logger;

public class ScraperConnector extends JavaConnector {

    private static final Logger LOGGER = Logger.getLogger(ScraperConnector.class);

    @Override
    protected Result executeService(Service service, DataControllerRequest request, DataControllerResponse response,
            HashMap<String, Object> config, HashMap<String, Object> headerMap, Result result)
            throws ConnectorException, ConnectorInitializationException {

        LOGGER.debug("Execute Service Called in Scrapper Connector");
        try {
            // Start Metrics
            try (MWMetricsTimer timer = new MWMetricsTimer(request, FabricTimerCategory.BACKEND_REQUEST,
                    "serviceTimeInMillis")) {
                HashMap<String, String> outParams = new HashMap<>();
                ServiceMetadata serviceMetadata = MiddlewareUtils.getServiceMetadata(service);
                // Must run before the scraper call so the scraper works against this service's app
                // cache.
                ScrapperMain.setAppCache(serviceMetadata.getAppMetadata().getAppCache());
                result = ScrapperMain.getGenericScrapperData(config, headerMap, outParams);
            }
        } catch (ScraperException e) {
            // Unlike the generic branch below, this path does not call the exception post
            // processors.
            MiddlewareUtils.maskTrace(e.getErrorCode() + ": Unable to execute Scraper service : "
                    + service.getId() + ", Error Message : " + e.getErrorMessage(), e);
            throw new ConnectorException("Scraper Connector", e.getErrorCode(), e.getErrorMessage());
        } catch (Exception e) {
            // Also covers failures from the timer or the metadata lookup, not just the scraper
            // call.
            AnnotationUtils.callPostProcessorOnException(request, response, config, result, headerMap, e);
            MiddlewareUtils.maskTrace("MW8010: Unable to execute Scraper service : " + service.getId(), e);
            throw new ConnectorException("Scraper Connector", "8010", "Error occurred while invoking Scraper Service ",
                    e);
        }
        return result;
    }

}
