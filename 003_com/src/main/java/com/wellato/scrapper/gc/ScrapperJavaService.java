/*
 * Exposes the scraper as a Java service that dispatches by method name. Only
 * getGenericScrapperData is recognised, and every other name throws ScraperException 11143.
 */
package com.wellato.scrapper.gc;

import com.solvavo.middleware.common.JavaService;

import java.util.HashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ScrapperJavaService implements JavaService {

    private static final Logger LOGGER = LogManager.getLogger(ScrapperJavaService.class);

    @Override
    public Object invoke(String methodName, Object[] objectArray) throws Exception {
        if ("getGenericScrapperData".equals(methodName)) {
            LOGGER.debug("ScrapperJavaService : Found the method with name {}", methodName);
            // At least three arguments are required and the first two must be non-null, while the
            // third may be null. Each is cast to HashMap, so any other type throws
            // ClassCastException.
            if (objectArray.length >= 3 && objectArray[0] != null && objectArray[1] != null)
                return ScrapperMain.getGenericScrapperData((HashMap) objectArray[0], (HashMap) objectArray[1],
                    (HashMap) objectArray[2]);
            else
                throw new ScraperException(11143,
                    "ScrapperJavaService : Invalid arguments found for the method " + methodName);
        }
        throw new ScraperException(11143,
            "ScrapperJavaService : Invalid method found " + methodName);
    }

}
