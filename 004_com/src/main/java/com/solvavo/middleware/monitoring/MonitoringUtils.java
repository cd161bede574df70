/*
 * Static helpers for request monitoring: they name timers from request context, read or replace
 * the MetricsBean stored in the request attribute "metricsBean", and detect failed responses from
 * opstatus values. They also close timers and record internal duration, and map dates onto a
 * rotating set of numbered day tables to build UNION queries across them. A further helper derives
 * a bounded per-node instance id from configuration, cloud, host or MAC data.
 */
package com.solvavo.middleware.monitoring;

import com.wellato.mobilefabric.amazonaws.AWSUtils;
import com.wellato.mobilefabric.timer.FabricTimer;
import com.wellato.mobilefabric.timer.FabricTimerCategory;
import com.wellato.mobilefabric.timer.FabricTimerConfig;
import com.wellato.mobilefabric.util.NetworkUtils;
import com.solvavo.middleware.common.MiddlewareValidationListener;
import com.solvavo.middleware.connectors.logservice.MetricsUtils;
import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.dataobject.Result;
import com.solvavo.middleware.datasourcelogs.DeviceResponseData;
import com.solvavo.middleware.datasourcelogs.LogDeviceResponseData;
import com.solvavo.middleware.identityproviders.MBaaSIdentityProvider;
import com.solvavo.middleware.metrics.MWMetricsTimer;
import com.solvavo.middleware.metrics.MetricsBean;
import com.solvavo.middleware.request.builder.RequestContext;

import java.time.Instant;
import java.time.ZoneId;
import java.util.Date;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;

public final class MonitoringUtils {

    private static final String SEPARATOR = "-";
    /**
     * 604,800,000 ms, which still fits in an int; getFromDate subtracts it as the default one-week
     * lookback.
     */
    private static final int WEEK_IN_MILLS = 60 * 60 * 24 * 7 * 1000;
    private static final int INSTANCE_ID_MAX_SIZE = 24;

    /**
     * Starts from the app id and appends each present part after "-", in a fixed order. Blank
     * service, object and API version values are skipped, but the operation is skipped only when
     * null; e.g. app "app", service "svc", blank object, null operation, version "v1" gives
     * "app-svc-v1".
     */
    public static String buildTimerName(RequestContext requestContext) {

        StringBuilder timerNameBuilder = new StringBuilder(requestContext.getAppId());

        if (StringUtils.isNotBlank(requestContext.getServiceId())) {
            timerNameBuilder.append(SEPARATOR).append(requestContext.getServiceId());
        }

        if (StringUtils.isNotBlank(requestContext.getObjectId())) {
            timerNameBuilder.append(SEPARATOR).append(requestContext.getObjectId());
        }

        if (requestContext.getDefaultOperation() != null) {
            timerNameBuilder.append(SEPARATOR).append(requestContext.getDefaultOperation());
        }

        if (StringUtils.isNotBlank(requestContext.getApiVersion())) {
            timerNameBuilder.append(SEPARATOR).append(requestContext.getApiVersion());
        }

        return timerNameBuilder.toString();
    }

    public static String getParentTimerName(DataControllerRequest request) {
        MetricsBean metricsBean = getMetricsBeanFromRequest(request);
        // A bean in the request wins even if its parent timer name is null; the plain attribute is
        // checked only without a bean, and "child" is the last fallback.
        if (metricsBean != null) {
            return metricsBean.getParentTimerName();
        } else if (request.getAttribute(MonitoringProperties.PARENT_TIMER_NAME.getName()) != null) {
            return (String) request
                    .getAttribute(MonitoringProperties.PARENT_TIMER_NAME.getName());
        }
        return "child";
    }

    public static MetricsBean getMetricsBeanFromRequest(DataControllerRequest request) {
        return (MetricsBean) request.getAttribute("metricsBean");
    }

    public static MetricsBean getMetricsBeanFromRequestIfNotNullElseDefault(DataControllerRequest request) {
        // The default bean is freshly created and is not stored back into the request.
        return getMetricsBeanFromRequest(request) != null ? getMetricsBeanFromRequest(request) : new MetricsBean();
    }

    public static boolean isOrchestrationService(String serviceType) {
        // Case-insensitive match against the looping and composite connector type names.
        return MBaaSIdentityProvider.CONNECTOR_TYPE_ENUM.LoopingConnector.name().equalsIgnoreCase(serviceType)
        || MBaaSIdentityProvider.CONNECTOR_TYPE_ENUM.CompositeConnector.name().equalsIgnoreCase(serviceType);
    }

    public static void prepareClonedMetricsBeanAndSetInRequest(DataControllerRequest request,
                                                               String serviceId,
                                                               final String timerName,
                                                               MetricsBean originalMetricsBean) {

        // The setters act on the clone, which links back through the parent service and timer
        // names, then replaces the request's bean so later lookups see the child context.
        MetricsBean clonedMetricsBean = originalMetricsBean.clone();
        clonedMetricsBean.setServiceName(serviceId);
        clonedMetricsBean.setParentServiceName(originalMetricsBean.getServiceName());
        clonedMetricsBean.setParentTimerName(timerName);

        request.setAttribute("metricsBean", clonedMetricsBean);
    }

    public static boolean checkForError(HttpServletRequest httpServletRequest) {

        // ResultKey = results & related key = opstatus
        Result result = (Result) httpServletRequest.getAttribute("results");
        // A results opstatus other than "0" counts as an error; a missing or "0" opstatus falls
        // through to the device response check.
        if (result != null && result.getParamByName("opstatus") != null) {
            if (!"0".equals(result.getParamByName("opstatus").getValue())) {
                return true;
            }
        }

        DeviceResponseData deviceResponseData = (DeviceResponseData) httpServletRequest.getAttribute("DeviceResLogBean");

        // Any failure while reading the device response opstatus is reported as no error.
        try {
            return deviceResponseData != null && !"0".equals(LogDeviceResponseData.getOpstatusFromDeviceResponseData(deviceResponseData));
        } catch (Exception e) {
            return false;
        }
    }

    public static void closeTimerAndUpdateInternalDurationManually(FabricTimer fabricTimer, MetricsBean metricsBean, String timerName) {
        // Closed first so the elapsed time read below is final; when timers are disabled only the
        // close happens.
        fabricTimer.close();
        if (FabricTimerConfig.isEnabled()) {
            long totalServiceTime = fabricTimer.getElapsedTimeInMilliseconds();

            long internalDuration = MetricsUtils.getInternalDurationAndAddDurationDataToJsonIfNotNull(totalServiceTime, metricsBean, null);

            FabricTimer.manualUpdate(FabricTimerCategory.INTERNAL_DURATION,
                    MWMetricsTimer.getTimerName(FabricTimerCategory.INTERNAL_DURATION, timerName),
                    timerName,
                    internalDuration);
        }
    }

    public static int getFactorToCalculateDayKey() {
        // Number of rotating day tables: persisted days plus two, e.g. 7 days gives 9 tables.
        return FabricTimerConfig.getNumberOfDaysToPersistData() + 2;
    }

    public static long getCurrentDay(final Date date) {
        // Days since the epoch for the date's local day in the server's default time zone.
        return date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate().toEpochDay();
    }

    public static int getDayKeyToSelect(final Date date) {
        // Table index from 0 up to factor minus 1; e.g. epoch day 19000 with factor 9 gives 1.
        return (int) (getCurrentDay(date) % getFactorToCalculateDayKey());
    }

    /**
     * baseQuery needs one format placeholder that accepts an int; it receives the 1-based table
     * number.
     */
    public static String getUnionQuery(final String baseQuery, final Date from, final Date to) {


        final int fromTable = getDayKeyToSelect(from);
        int toTable = getDayKeyToSelect(to);

        // Handles wrap-around: with factor 9, from index 7 and to index 1, to becomes 10, so the
        // loop covers tables 8, 9, 1, 2.
        if (toTable < fromTable) {
            toTable = toTable + getFactorToCalculateDayKey();
        }

        final StringBuilder unionSelect = new StringBuilder();

        for (int i = fromTable; i <= toTable; i++) {

            if (i != fromTable) {
                unionSelect.append(" UNION ");
            }

            // Reduces the index modulo the factor again after the wrap adjustment, then shifts it
            // to 1-based.
            unionSelect.append(String.format(baseQuery, i % getFactorToCalculateDayKey() + 1));
        }

        return unionSelect.toString();
    }

    public static Date getFromDate(final Long fromDate) {
        // A null bound defaults to one week before now; getToDate defaults to now.
        final long date = fromDate != null ? fromDate : Instant.now().toEpochMilli() - WEEK_IN_MILLS;
        return new Date(date);
    }

    public static Date getToDate(final Long toDate) {
        final long date = toDate != null ? toDate : Instant.now().toEpochMilli();
        return new Date(date);
    }

    public static String getInstanceId(String warFileLocation) {
        // Fallback order: configured node name, the cloud instance id when cloud support is on,
        // host name, MAC address, then a random UUID.
        String instanceId = (String) MonitoringProperties.SERVER_NODE_NAME.getFromConfig();

        if (org.apache.commons.lang.StringUtils.isBlank(instanceId) && MiddlewareValidationListener.isCloudSupport()) {
            instanceId = AWSUtils.getInstanceId();
        }
        if (org.apache.commons.lang.StringUtils.isBlank(instanceId)) {
            // The WAR location hash separates several deployments on one host; a negative hash
            // yields a double dash, such as "host--42".
            instanceId = org.apache.commons.lang.StringUtils.isNotBlank(warFileLocation)
                    ? NetworkUtils.getHostName() + '-' + warFileLocation.hashCode()
                    : NetworkUtils.getHostName();
        }
        if (org.apache.commons.lang.StringUtils.isBlank(instanceId)) {
            instanceId = org.apache.commons.lang.StringUtils.isNotBlank(warFileLocation)
                    ? NetworkUtils.getMacAddress() + '-' + warFileLocation.hashCode()
                    : NetworkUtils.getMacAddress();
        }
        if (org.apache.commons.lang.StringUtils.isBlank(instanceId)) {
            instanceId = UUID.randomUUID().toString();
        }

        // Truncation to 24 characters can cut off the hash suffix on long host names.
        if(instanceId.length() > INSTANCE_ID_MAX_SIZE) {
            instanceId = instanceId.substring(0, INSTANCE_ID_MAX_SIZE);
        }

        return instanceId;
    }

    /**
     * Private so the static helper class cannot be instantiated.
     */
    private MonitoringUtils() {
    }
}
