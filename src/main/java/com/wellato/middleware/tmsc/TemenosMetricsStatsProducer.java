package com.wellato.middleware.tmsc;

import com.wellato.middleware.tmsc.dto.TemenosMeteringDTO;
import com.wellato.middleware.tmsc.middleware.context.MiddlewareEnvironmentContext;

import java.io.IOException;
import java.util.List;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Submits metrics to the metering service of the current context (or, without one, of the first
 * metering service known).
 */
public final class TemenosMetricsStatsProducer {

    private static final Logger LOGGER = LogManager.getLogger(TemenosMetricsStatsProducer.class);

    private TemenosMetricsStatsProducer() {
    }

    /**
     * @param incremental true when the value adds to the metric, false when it replaces it
     * @param buffered true to sum the metric and send it with the next flush
     * @return the service's answer for an unbuffered metric; empty for a buffered one, when the
     *         client is not initialized, when there is no metering service, or when the call failed
     */
    public static Optional<TemenosMeteringDTO> submitMetricToMeteringService(String metricId, int metricValue,
            boolean incremental, boolean buffered) {
        if (StringUtils.isBlank(metricId) || !TemenosMeteringSvcClientManager.isInitialized()) {
            return Optional.empty();
        }
        MiddlewareEnvironmentContext context = currentContext();
        if (context == null) {
            LOGGER.debug("No metering service for metric {}", metricId);
            return Optional.empty();
        }
        if (buffered) {
            if (!incremental) {
                LOGGER.warn("Metric {} is not incremental and cannot be buffered; sending it now", metricId);
            } else {
                TemenosMeteringSvcClientManager.buffer(context, metricId, metricValue);
                return Optional.empty();
            }
        }
        try {
            return Optional.of(TemenosMeteringSvcClientManager.send(context, metricId, metricValue, incremental));
        } catch (IOException e) {
            LOGGER.error("Unable to submit metric {}", metricId, e);
            return Optional.empty();
        }
    }

    private static MiddlewareEnvironmentContext currentContext() {
        MiddlewareEnvInterface environment = TemenosMeteringSvcClientManager.getEnvironment();
        if (environment == null) {
            return null;
        }
        MiddlewareEnvironmentContext context = environment.getCurrentContext();
        if (context != null) {
            return context;
        }
        List<MiddlewareEnvironmentContext> all = environment.getAllMeteringServices();
        return all == null || all.isEmpty() ? null : all.get(0);
    }
}
