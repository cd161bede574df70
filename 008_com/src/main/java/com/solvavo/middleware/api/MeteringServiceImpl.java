/*
 * Submits a single metric to the metering producer and turns the outcome into a boolean. The
 * session-count metric is rejected up front with a MiddlewareException. An unbuffered submission
 * succeeds only on a 2xx HTTP status, and a buffered one whenever the producer returns a non-null
 * Optional. Any exception from the submission is logged and reported as false.
 */
package com.solvavo.middleware.api;

import com.wellato.middleware.tmsc.TemenosMetricsStatsProducer;
import com.wellato.middleware.tmsc.dto.TemenosMeteringDTO;
import com.solvavo.middleware.exceptions.MiddlewareException;
import com.solvavo.middleware.exceptions.Opstatus;

import java.util.Optional;

import javax.ws.rs.core.Response;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MeteringServiceImpl implements MeteringService {
    private static final Logger LOGGER = LogManager.getLogger(MeteringServiceImpl.class);

    @Override
    public boolean submitMetricToMeteringService(final String metricId, final int metricValue,
                                                 final boolean isIncremental, final boolean isBuffered) throws MiddlewareException {

        // The match ignores case, and the throw sits outside the try, so callers get this
        // MiddlewareException rather than a false result.
        if (StringUtils.equalsIgnoreCase("APPLICATION_SESSION_COUNT",
                metricId)) {
            throw new MiddlewareException(Opstatus.METRICS_TMSC_PUSH_ERROR, new Object[]{metricId});
        }

        try {
            LOGGER.debug("Calling submit metric with id: {}", metricId);
            Optional<TemenosMeteringDTO> optionalResult = TemenosMetricsStatsProducer.submitMetricToMeteringService(metricId, metricValue,
                    isIncremental, isBuffered);
            LOGGER.debug("Done submitting metric to Metering Service with id: {}", metricId);

            // Only an unbuffered call carries an HTTP status. For example, 204 maps to SUCCESSFUL
            // and gives true, while 404, 500 or an empty Optional give false.
            if (!isBuffered) {
                if (optionalResult.isPresent()) {
                    LOGGER.debug("Http status code received after submitting metric: {}", optionalResult.get().
                            getHttpResponseStatusCode());
                    return Response.Status.Family.familyOf(optionalResult.get().getHttpResponseStatusCode())
                            == Response.Status.Family.SUCCESSFUL;
                } else {
                    return false;
                }
            }

            // A buffered submission has no status to check, so only the presence of a returned
            // Optional counts.
            return optionalResult != null;
        } catch (Exception e) {
            LOGGER.error("Exception occurred while submitting metrics to metering service.", e);
        }
        return false;
    }
}
