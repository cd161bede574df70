/*
 * Pushes a single metric value to the metering service through TemenosMetricsStatsProducer and
 * reports whether the push succeeded. APPLICATION_SESSION_COUNT is refused up front with an
 * exception. For unbuffered pushes, success means an HTTP status in the 2xx family. For buffered
 * pushes, success means the producer returned a non-null Optional. Any exception raised during the
 * push is logged and reported as false.
 */
package com.solvavo.middleware.api;

import com.wellato.middleware.tmsc.TemenosMetricsStatsProducer;
import com.wellato.middleware.tmsc.dto.TemenosMeteringDTO;
import com.wellato.mobilefabric.temenos.Logger;
import com.solvavo.middleware.exceptions.MiddlewareException;
import com.solvavo.middleware.exceptions.Opstatus;

import java.util.Optional;

import javax.ws.rs.core.Response;

import org.apache.commons.lang3.StringUtils;

public class MeteringServiceImpl implements MeteringService {

	private static final Logger LOGGER = Logger.getLogger(MeteringServiceImpl.class);
	
	@Override
	public boolean submitMetricToMeteringService(String metricId, int metricValue, boolean isIncremental, boolean isBuffered) throws MiddlewareException {
		Optional<TemenosMeteringDTO> optionalResult = null;

		// The id comparison ignores case, so "application_session_count" is refused too. This is
		// the only case that throws instead of returning false.
		if (StringUtils.equalsIgnoreCase("APPLICATION_SESSION_COUNT", metricId)) {
			throw new MiddlewareException(Opstatus.METRICS_TMSC_PUSH_ERROR, metricId);
		}
		
		try {
			LOGGER.D().debugLog(Logger.T, "Calling submit metric with id: {}", metricId);
			optionalResult = TemenosMetricsStatsProducer.submitMetricToMeteringService(metricId, metricValue, isIncremental, isBuffered);
			LOGGER.D().debugLog(Logger.T, "Done submitting metric to Metering Service with id: {}", metricId);
			// An unbuffered push is sent right away, so its status code can be checked. Example:
			// 204 maps to the SUCCESSFUL family and gives true, while 404 maps to CLIENT_ERROR and
			// gives false. An empty Optional also gives false.
			if (!isBuffered) {
				if (optionalResult.isPresent()) {
					LOGGER.D().debugLog(Logger.T, "Http status code received after submitting metric: {}", optionalResult.get().getHttpResponseStatusCode());
					return Response.Status.Family.familyOf(optionalResult.get().getHttpResponseStatusCode())==Response.Status.Family.SUCCESSFUL;
				} else {
					return false;
				}
			}
		} catch (Exception e) {
			LOGGER.E().errorLog(Logger.T, "Exception occurred while submitting metrics to metering service.", e);
			return false;
		}
		
		// This is reached only for buffered pushes, where no status is known yet. Only a null
		// return from the producer counts as failure.
		return optionalResult != null;
	}

}
