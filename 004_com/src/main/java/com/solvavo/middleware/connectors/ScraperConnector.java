/*
 * Runs a scraper-backed service by handing the connector properties and input parameters to the
 * static ScrapperMain and returning the Result it builds. Before each run it looks up the
 * service's app metadata and installs that app's cache on ScrapperMain, doing both steps under one
 * class-level lock. Scraper failures become ConnectorExceptions that keep the scraper's own error
 * code and message. Any other failure is wrapped with the generic scraper opstatus.
 */
package com.solvavo.middleware.connectors;

import com.wellato.mobilefabric.temenos.Logger;
import com.wellato.scrapper.gc.ScraperException;
import com.wellato.scrapper.gc.ScrapperMain;
import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.controller.DataControllerResponse;
import com.solvavo.middleware.dataobject.Result;
import com.solvavo.middleware.exceptions.ConnectorException;
import com.solvavo.middleware.exceptions.Opstatus;
import com.solvavo.middleware.registry.impl.ServiceMetadata;
import com.solvavo.middleware.registry.vo.Service;
import com.solvavo.middleware.utilities.ServiceUtils;

import java.util.HashMap;
import java.util.Map;

public class ScraperConnector extends JavaConnector {

    private static final Logger LOGGER = Logger.getLogger(com.solvavo.middleware.connectors.ScraperConnector.class);

    private static final String NAME = "Scraper Connector";

    @Override
    protected Result executeService(Service service, Map<String, Object> properties, Map<String, Object> inputParams, Result result,
                                    DataControllerRequest request, DataControllerResponse response) throws ConnectorException {
        LOGGER.D().debugLog(Logger.T, "Execute Service Called in Scrapper Connector");
        try {
            ServiceMetadata serviceMetadata = ServiceUtils.getServiceMetadata(service);
            // The app cache is set on the static ScrapperMain before the scraper runs, so the set
            // and the call are made together under one lock.
            synchronized (ScrapperMain.class) {
                ScrapperMain.setAppCache(serviceMetadata.getAppMetadata().getAppCache());
                result = executeScrapper(properties, inputParams);
            }
            return result;
        } catch (ScraperException ex) {
            // A ScraperException keeps the code and message the scraper chose rather than being
            // mapped to the generic scraper opstatus.
            throw new ConnectorException(NAME, ex.getErrorCode(), ex.getErrorMessage(), -1, ex);
        } catch (Exception ex) {
            // Every other exception, including a ClassCastException from the map casts in
            // executeScrapper, is reported under CONNECTOR_SCRAPER_ERROR with its message.
            throw new ConnectorException(NAME, ex, Opstatus.CONNECTOR_SCRAPER_ERROR, ex.getMessage());
        }
    }

    /**
     * The casts require both maps to be HashMap instances; a fresh empty HashMap is passed as the
     * third argument on every call.
     */
    private Result executeScrapper(Map<String, Object> properties, Map<String, Object> inputParams) throws ScraperException {
        return ScrapperMain.getGenericScrapperData((HashMap) properties, (HashMap) inputParams, new HashMap());
    }

}
