/*
 * Static helpers for request monitoring. They build timer names from a request context, read and
 * replace the MetricsBean stored under the "metricsBean" request attribute, decide whether a
 * finished request ended in error, and close timers while recording an internal duration. A second
 * group maps dates onto a rotating set of day-numbered tables and expands a query over a date
 * range with UNION. getInstanceId picks an identifier for this server through a chain of
 * fallbacks. The class keeps no state of its own; what it shares with callers lives in request
 * attributes and in FabricTimerConfig.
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
import com.solvavo.middleware.datasourcelogs.LogDeviceResponseDataHandler;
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
    private static final int WEEK_IN_MILLS = 604800000;
    private static final int INSTANCE_ID_MAX_SIZE = 24;

    /**
     * Joins the app id with each present part in a fixed order, each part preceded by "-". Blank
     * service, object or version ids and a null operation are skipped. For app "a", service "s",
     * no object, an operation whose text is OP and version "v1", the name is "a-s-OP-v1". The app
     * id must not be null, because StringBuilder rejects a null string.
     */
    public static String buildTimerName(final RequestContext requestContext) {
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

    /**
     * A MetricsBean on the request wins outright, even when its parent timer name is null. Only
     * without a bean is the PARENT_TIMER_NAME attribute consulted, and "child" is the last resort.
     */
    public static String getParentTimerName(final DataControllerRequest request) {
        final MetricsBean metricsBean = getMetricsBeanFromRequest(request);
        if (metricsBean != null) {
            return metricsBean.getParentTimerName();
        }
        if (request.getAttribute(MonitoringProperties.PARENT_TIMER_NAME.getName()) != null) {
            return (String) request.getAttribute(MonitoringProperties.PARENT_TIMER_NAME.getName());
        }
        return "child";
    }

    public static MetricsBean getMetricsBeanFromRequest(final DataControllerRequest request) {
        return (MetricsBean) request.getAttribute("metricsBean");
    }

    /**
     * The fallback bean is new and is not stored on the request, so changes made to it are lost
     * unless the caller sets it there.
     */
    public static MetricsBean getMetricsBeanFromRequestIfNotNullElseDefault(final DataControllerRequest request) {
        return getMetricsBeanFromRequest(request) != null ? getMetricsBeanFromRequest(request) : new MetricsBean();
    }

    /**
     * Case-insensitive match against the names of the looping and composite connector types; a
     * null type gives false.
     */
    public static boolean isOrchestrationService(final String serviceType) {
        return MBaaSIdentityProvider.CONNECTOR_TYPE_ENUM.LoopingConnector.name().equalsIgnoreCase(serviceType)
                || MBaaSIdentityProvider.CONNECTOR_TYPE_ENUM.CompositeConnector.name().equalsIgnoreCase(serviceType);
    }

    /**
     * Replaces the request's metrics bean with a child for the nested service call. The parent's
     * service name, svcid and svcgroup become the child's parent fields, while the child's own
     * svcid, svcgroup and versions come from the arguments. Custom metrics and the valid-call flag
     * are taken from the parent, and identifier params are copied only where the parent has them.
     * Afterwards getMetricsBeanFromRequest returns the child, not the original.
     */
    public static void prepareChildMetricsBeanAndSetInRequest(final DataControllerRequest request, final String appId,
            final String serviceId, final String version, final String timerName,
            final MetricsBean originalMetricsBean) {
        final MetricsBean childMetricsBean = new MetricsBean();
        childMetricsBean.setServiceName(serviceId);
        childMetricsBean.setParentServiceName(originalMetricsBean.getServiceName());
        // If the parent has no svcid, String.valueOf yields the text "null" rather than a null
        // value.
        childMetricsBean
                .setParentServiceNameForMetrics(String.valueOf((Object) originalMetricsBean.getParam("svcid")));
        childMetricsBean.setParentServiceGroup((String) originalMetricsBean.getParam("svcgroup"));
        childMetricsBean.setParentTimerName(timerName);
        childMetricsBean.addParam("svcid", serviceId);
        childMetricsBean.addParam("svcgroup", appId);
        childMetricsBean.addParam("svcver", version);
        childMetricsBean.addParam("rver", version);
        childMetricsBean.setKonyCustomMetrics(originalMetricsBean.getKonyCustomMetrics());
        childMetricsBean.setIsValidServiceCall(originalMetricsBean.isValidServiceCall());
        copyIfNotNull(originalMetricsBean, childMetricsBean, "aid");
        copyIfNotNull(originalMetricsBean, childMetricsBean, "mfaid");
        copyIfNotNull(originalMetricsBean, childMetricsBean, "aname");
        copyIfNotNull(originalMetricsBean, childMetricsBean, "mfaname");
        copyIfNotNull(originalMetricsBean, childMetricsBean, "mfbaseid");
        request.setAttribute("metricsBean", childMetricsBean);
    }

    /**
     * The "results" attribute is checked first, and an opstatus that is present and not "0" means
     * error. Otherwise, including when it is "0", the device response log bean decides. With
     * neither, or when reading its opstatus throws, the request counts as successful.
     */
    public static boolean checkForError(final HttpServletRequest httpServletRequest) {
        final Result result = (Result) httpServletRequest.getAttribute("results");
        if (result != null && result.getParamByName("opstatus") != null
                && !"0".equals(result.getParamValueByName("opstatus"))) {
            return true;
        }
        final DeviceResponseData deviceResponseData = (DeviceResponseData) httpServletRequest
                .getAttribute("DeviceResLogBean");
        try {
            if (deviceResponseData != null) {
                return !"0"
                        .equals(LogDeviceResponseDataHandler.getOpstatusFromDeviceResponseData(deviceResponseData));
            }
            return false;
        } catch (final Exception e) {
            return false;
        }
    }

    /**
     * The timer is closed before its elapsed time is read, so the total is final. When timing is
     * disabled nothing else happens. Otherwise the total and the bean go to MetricsUtils to derive
     * the internal duration, which is recorded under INTERNAL_DURATION with a timer name derived
     * from timerName.
     */
    public static void closeTimerAndUpdateInternalDurationManually(final FabricTimer fabricTimer,
            final MetricsBean metricsBean, final String timerName) {
        fabricTimer.close();
        if (FabricTimerConfig.isEnabled()) {
            final long totalServiceTime = fabricTimer.getElapsedTimeInMilliseconds();
            final long internalDuration = MetricsUtils.getInternalDurationAndAddDurationDataToJsonIfNotNull(totalServiceTime,
                    metricsBean, null);
            FabricTimer.manualUpdate(FabricTimerCategory.INTERNAL_DURATION,
                    MWMetricsTimer.getTimerName(FabricTimerCategory.INTERNAL_DURATION, timerName), timerName, internalDuration);
        }
    }

    /**
     * Number of rotating day tables: the configured days to keep plus two.
     */
    public static int getFactorToCalculateDayKey() {
        return FabricTimerConfig.getNumberOfDaysToPersistData() + 2;
    }

    public static long getCurrentDay(final Date date) {
        return date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate().toEpochDay();
    }

    /**
     * Day key in 0..factor-1, the epoch day in the system time zone modulo the factor. With 7 days
     * kept the factor is 9, so epoch day 19000 maps to 19000 % 9 = 1.
     */
    public static int getDayKeyToSelect(final Date date) {
        return (int) (getCurrentDay(date) % getFactorToCalculateDayKey());
    }

    /**
     * Formats baseQuery once per table between the two dates and joins the results with UNION.
     * baseQuery needs one placeholder, which takes the table number (day key plus one). If the
     * range wraps past the last key, toTable is raised by the factor. With factor 9, from key 7
     * and to key 1 give toTable 10, so tables 8, 9, 1 and 2 are selected.
     */
    public static String getUnionQuery(final String baseQuery, final Date from, final Date to) {
        int fromTable = getDayKeyToSelect(from);
        int toTable = getDayKeyToSelect(to);
        if (toTable < fromTable) {
            toTable = toTable + getFactorToCalculateDayKey();
        }
        final StringBuilder unionSelect = new StringBuilder();
        for (int i = fromTable; i <= toTable; i++) {
            if (i != fromTable) {
                unionSelect.append(" UNION ");
            }
            unionSelect.append(String.format(baseQuery, i % getFactorToCalculateDayKey() + 1));
        }
        return unionSelect.toString();
    }

    /**
     * A null start defaults to one week before now, in epoch milliseconds.
     */
    public static Date getFromDate(final Long fromDate) {
        final Long fromDateInLong = fromDate != null ? fromDate : Instant.now().toEpochMilli() - WEEK_IN_MILLS;
        return new Date(fromDateInLong);
    }

    /**
     * A null end defaults to now.
     */
    public static Date getToDate(final Long toDate) {
        final Long toDateInLong = toDate != null ? toDate : Instant.now().toEpochMilli();
        return new Date(toDateInLong);
    }

    /**
     * Takes the first non-blank value from, in turn, the configured node name, the cloud instance
     * id when cloud support is on, the host name, the MAC address, and finally a random UUID. With
     * a war file location, "-" and its hashCode are appended to the host name or MAC address; the
     * hash may be negative, as in "host--42". The result is cut to 24 characters, so a
     * 36-character UUID keeps only its first 24.
     */
    public static String getInstanceId(final String warFileLocation) {
        String instanceId = (String) MonitoringProperties.KONY_SERVER_NODE_NAME.getFromConfig();
        if (StringUtils.isBlank(instanceId) && MiddlewareValidationListener.isCloudSupport()) {
            instanceId = AWSUtils.getInstanceId();
        }
        if (StringUtils.isBlank(instanceId)) {
            instanceId = StringUtils.isNotBlank(warFileLocation)
                    ? NetworkUtils.getHostName() + "-" + warFileLocation.hashCode() : NetworkUtils.getHostName();
        }
        if (StringUtils.isBlank(instanceId)) {
            instanceId = StringUtils.isNotBlank(warFileLocation)
                    ? NetworkUtils.getMacAddress() + "-" + warFileLocation.hashCode() : NetworkUtils.getMacAddress();
        }
        if (StringUtils.isBlank(instanceId)) {
            instanceId = UUID.randomUUID().toString();
        }
        if (instanceId.length() > INSTANCE_ID_MAX_SIZE) {
            instanceId = instanceId.substring(0, INSTANCE_ID_MAX_SIZE);
        }
        return instanceId;
    }

    /**
     * Absent parameters stay absent in the child rather than being added with a null value.
     */
    private static void copyIfNotNull(final MetricsBean originalMetricsBean, final MetricsBean childMetricsBean,
            final String paramName) {
        final Object paramValueInOriginalBean = originalMetricsBean.getParam(paramName);
        if (paramValueInOriginalBean != null) {
            childMetricsBean.addParam(paramName, paramValueInOriginalBean);

        }
    }

    /**
     * Only static members are used, so the class is never instantiated.
     */
    private MonitoringUtils() {
    }
}
