/*
 * Exposes getGenericScrapperData as a JavaService entry point. It checks the method name and the
 * arguments, then passes the first three arguments to ScrapperMain as HashMaps.
 */
package com.wellato.scrapper.gc;

import com.wellato.mobilefabric.temenos.Logger;
import com.solvavo.middleware.common.JavaService;

import java.util.HashMap;

public class ScrapperJavaService implements JavaService {

	private static final Logger LOGGER = Logger.getLogger(ScrapperJavaService.class);

	public Object invoke(String methodName, Object[] objectArray) throws Exception {
		// Any other method name is rejected with ScraperException code 11143.
		if ("getGenericScrapperData".equals(methodName)) {
			LOGGER.D().debugLog(Logger.T, "ScrapperJavaService : Found the method with name {}", methodName);
		} else {
			throw new ScraperException(11143,
					"ScrapperJavaService : Invalid method found " + methodName);
		}
		// At least three arguments are needed, and the first two must not be null. The third may
		// be null, and any arguments past the third are ignored.
		if (objectArray.length < 3 || objectArray[0] == null || objectArray[1] == null) {
			throw new ScraperException(11143,
					"ScrapperJavaService : Invalid arguments found for the method " + methodName);
		}
		// An argument that is not a HashMap fails here with ClassCastException.
		return ScrapperMain.getGenericScrapperData((HashMap) objectArray[0], (HashMap) objectArray[1],
				(HashMap) objectArray[2]);
	}

}
