/*
 * Declares the logging operations for connector, rich-client and thin-client metrics, together
 * with the known data adapter names used to shorten the contype field.
 */
package com.solvavo.middleware.connectors.logservice;

import com.solvavo.middleware.controller.DataControllerRequest;

import javax.servlet.http.HttpServletRequest;

public interface ILogService {

	void logService(DataControllerRequest request, String metricsClassType, String timeTakenInMillis);

	void logRichClientDetails(HttpServletRequest request, long timeTakenInMillis);

	void logDetailsToQueue(HttpServletRequest request,  long timeTakenInMillis, QueueService queueService);

	void logThinClientDetails(HttpServletRequest request, long timeTakenInMillis);

	void logThinClientDetailsForCloud(HttpServletRequest request, long timeTakenInMillis, QueueService queueService);

	/**
	 * Each constant lists the adapter names reported for it. The constant's own name is the short
	 * form put in metrics.
	 */
	enum DATAADAPTER_NAMES {
		SAP("Kony SAP Gateway"), RDBMS("Database", "RDBMSAdapter"), AWSGateway("AWS API Gateway"), RAML("RAMLAdapter"), Swagger("SwaggerAdapter"), Mongo("MongoAdapter");
		
		private String[] adapterNames;

		DATAADAPTER_NAMES(String... adapterNames) {
			this.adapterNames = adapterNames;
		}

		public String[] getAdapterNames() {
			return this.adapterNames;
		}
	};
}
