/*
 * Runs a list of filters one after another and times each one on its own before handing the
 * request to the container's own filter chain. Each filter receives this object as its chain, so
 * its call back into doFilter runs the next filter inside the current one's timing. The finished
 * chain stores its total time, and each outer filter subtracts that total from its own. Only
 * filters not marked as default are reported to the timers and metrics. The index and the stored
 * time are per-chain state, so each pass through the filters needs its own instance.
 */
package com.solvavo.middleware.servlet.filters;

import com.wellato.mobilefabric.temenos.Logger;
import com.wellato.mobilefabric.timer.FabricTimer;
import com.wellato.mobilefabric.timer.FabricTimerCategory;
import com.solvavo.middleware.metrics.MWMetricsTimer;
import com.solvavo.middleware.metrics.MetricsBean;
import com.solvavo.middleware.monitoring.MonitoringProperties;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import org.apache.commons.lang3.time.StopWatch;

/**
 * A {@link FilterChain} implementation that helps in the calculation of filter execution time.
 */
public class KonyFilterChain implements FilterChain {

    /**
     * Shared by all instances. The per-request state is in the two mutable fields below.
     */
    private static final Logger LOGGER = Logger.getLogger(KonyFilterChain.class);

    private static final String CUSTOM_FILTER = "Custom Filter";
    private final FilterChain defaultFilterChain;
    private final List<FilterMetadata> filtersToExecute;

    /**
     * Time of everything below the current filter: first the rest of the chain, then the running
     * total as each filter returns.
     */
    private long allPreviousFiltersExecutionTime;
    private int currentFilterIndex;

    public KonyFilterChain(FilterChain defaultFilterChain, List<FilterMetadata> filtersToExecute) {
        this.defaultFilterChain = defaultFilterChain;
        this.filtersToExecute = filtersToExecute;
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response) throws IOException, ServletException {
        // A null list, or an index past the end, goes straight to the container's chain.
        if (filtersToExecute != null && filtersToExecute.size() > currentFilterIndex) {
            MetricsBean metricsBean = (MetricsBean) request.getAttribute("metricsBean");
            // The index moves forward before the filter runs, so the filter's call back into this
            // chain picks the next entry rather than itself.
            FilterMetadata currentFilterMetadata = filtersToExecute.get(currentFilterIndex++);
            measureAndExecute(metricsBean, currentFilterMetadata, () -> currentFilterMetadata.getFilter().doFilter(request, response, this));
        } else {
            StopWatch watch = StopWatch.createStarted();
            LOGGER.D().debugLog(Logger.T, "Executing rest of the filter chain");
            defaultFilterChain.doFilter(request, response);
            watch.stop();
            allPreviousFiltersExecutionTime = watch.getTime();
            LOGGER.D().debugLog(Logger.T, "Executed rest of the filter chain in {}", allPreviousFiltersExecutionTime);
        }
    }

    private void measureAndExecute(MetricsBean metricsBean, FilterMetadata currentFilterMetadata, FilterAction funcToMeasure) throws IOException, ServletException {
        StopWatch watch = StopWatch.createStarted();
        LOGGER.D().debugLog(Logger.T, "Executing {} filter", currentFilterMetadata);
        try {
            funcToMeasure.action();
        } finally {
            watch.stop();
            // The watch covers this filter and everything it called. For example, if the rest of
            // the chain took 50 ms and the last filter's watch reads 60, that filter gets 10. An
            // outer filter reading 75 then gets 75 - 60 = 15.
            long currentFilterExecutionTime = watch.getTime() - allPreviousFiltersExecutionTime;
            // Stores this filter's full time so that the filter one level out subtracts it next.
            allPreviousFiltersExecutionTime = watch.getTime();
            LOGGER.D().debugLog(Logger.T, "Executed {} filter in {}", currentFilterMetadata, currentFilterExecutionTime);
            reportTimeInfo(metricsBean, currentFilterMetadata, currentFilterExecutionTime, false);
        }
    }

    private void reportTimeInfo(MetricsBean metricsBean, FilterMetadata currentFilterMetadata, long currentFilterExecutionTime, boolean isError) {
        LOGGER.D().debugLog(Logger.T, "Time taken by filter {} is {}", currentFilterMetadata, currentFilterExecutionTime);
        Class<? extends Filter> currentFilterClass = currentFilterMetadata.getFilter().getClass();
        // Default filters are logged above but get no timer or metrics entries.
        if (currentFilterMetadata.getFilterAnnotation().defaultFilter()) {
            return;
        }
        String timerName = currentFilterClass.getName();
        Map<String, String> additionalTimerInfo = prepareTimerInfo(currentFilterClass.getSimpleName());
        // The same duration goes to two timers: a service timer named after the filter class, and
        // a backend-request timer whose name is derived from that class name.
        FabricTimer.manualUpdate(FabricTimerCategory.SERVICE, timerName, "", currentFilterExecutionTime, isError, additionalTimerInfo);
        FabricTimer.manualUpdate(FabricTimerCategory.BACKEND_REQUEST, MWMetricsTimer.getTimerName(FabricTimerCategory.BACKEND_REQUEST, timerName), timerName, currentFilterExecutionTime);
        // Requires the request to carry a metricsBean attribute. Only filters ordered above 30 add
        // to the running customFilterDur total.
        if (metricsBean != null && currentFilterMetadata.getFilterAnnotation().filterOrder() > 30) {
            LOGGER.D().debugLog(Logger.T, "Adding custom filter duration as {} is not a default filter & after MWValidationAndAuthenticationFilter.", timerName);
            metricsBean.incrementParamValue("customFilterDur", currentFilterExecutionTime);
        }
    }

    /**
     * Builds a new map on each call. The filter's simple class name serves as both the service and
     * the operation name, with a fixed version and the custom-filter label for verb, type and
     * category.
     */
    private Map<String, String> prepareTimerInfo(String filterName) {
        Map<String, String> additionalTimerInfo = new HashMap<>();
        additionalTimerInfo.put(MonitoringProperties.SERVICE_NAME.getName(), filterName);
        additionalTimerInfo.put(MonitoringProperties.SERVICE_VERSION.getName(), "1.0");
        additionalTimerInfo.put(MonitoringProperties.OPERATION_NAME.getName(), filterName);
        additionalTimerInfo.put(MonitoringProperties.VERB.getName(), CUSTOM_FILTER);
        additionalTimerInfo.put(MonitoringProperties.SERVICE_TYPE.getName(), CUSTOM_FILTER);
        additionalTimerInfo.put(MonitoringProperties.SERVICE_CATEGORY.getName(), CUSTOM_FILTER);
        return additionalTimerInfo;
    }

    /**
     * Lets the timed lambda throw the same checked exceptions as doFilter, which Runnable would
     * not allow.
     */
    @FunctionalInterface
    private interface FilterAction {
        void action() throws IOException, ServletException;
    }
}
