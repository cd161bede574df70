/*
 * Routes a named service call to the scraper. Only getGenericScrapperData is accepted, and its
 * first three arguments are passed as HashMaps to ScrapperMain.getGenericScrapperData.
 */
package com.wellato.scrapper.gc;

import com.solvavo.middleware.common.JavaService;

import java.util.HashMap;

import org.apache.log4j.Logger;

public class ScrapperJavaService implements JavaService {
	
	private static final Logger LOGGER = Logger.getLogger(ScrapperJavaService.class);
	
	@Override
	public Object invoke(String methodName, Object[] inputParamArray) throws Exception {
		Object result = null;
		if ("getGenericScrapperData".equals(methodName)) {
			LOGGER.debug("ScrapperJavaService : Found the method with name " + methodName);
			
			// At least three arguments are required and the first two must be non-null, while the
			// third may be null; any other method name or bad argument list raises code "11143".
			if (inputParamArray.length < 3 || inputParamArray[0] == null || inputParamArray[1] == null) {
				throw new ScraperException("11143", "ScrapperJavaService : Invalid arguments found for the method " + methodName);
			}
			result = ScrapperMain.getGenericScrapperData((HashMap) inputParamArray[0], (HashMap) inputParamArray[1], (HashMap) inputParamArray[2]);
		} else {
			throw new ScraperException("11143", "ScrapperJavaService : Invalid method found " + methodName);
		}
		return result;
	}

}
