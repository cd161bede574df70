/*
 * Static helpers for request monitoring: they build timer names from a request context, read or
 * replace the metrics bean stored under the "metricsBean" request attribute, decide whether a
 * finished request counts as an error, and close timers while recording internal duration. A child
 * bean built for a nested service call replaces that attribute, so later parent-timer lookups on
 * the same request see the child's parent timer name. Day-key helpers map a date onto a rotating
 * set of daily tables and build a UNION query across a date range. The instance id comes from
 * configuration, then the cloud, then the host name or MAC address, and finally a random UUID, and
 * is cut to 24 characters.
 */
package com.solvavo.middleware.monitoring;

import com.wellato.mobilefabric.amazonaws.AWSUtils;
import com.wellato.mobilefabric.timer.FabricTimer;
import com.wellato.mobilefabric.timer.FabricTimerCategory;
import com.wellato.mobilefabric.timer.FabricTimerConfig;
import com.wellato.mobilefabric.util.NetworkUtils;
import com.wellato.mobilefabric.util.Optionals;
import com.solvavo.middleware.common.MiddlewareValidationListener;
import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.dataobject.Result;
import com.solvavo.middleware.datasourcelogs.DeviceResponseData;
import com.solvavo.middleware.datasourcelogs.LogDeviceResponseDataHandler;
import com.solvavo.middleware.identityproviders.IdentityProvider;
import com.solvavo.middleware.metrics.MWMetricsTimer;
import com.solvavo.middleware.metrics.MetricsBean;
import com.solvavo.middleware.metrics.MetricsUtils;
import com.solvavo.middleware.request.builder.RequestContext;
import com.solvavo.middleware.utilities.RequestUtils;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;

public final class MonitoringUtils {
    private static final String SEPARATOR = "-";
    /**
     * Upper bound on instance id length, applied last in getInstanceId.
     */
    private static final int INSTANCE_ID_MAX_SIZE = 24;

    private MonitoringUtils() {
    }

    /**
     * Skipped parts add no separator. For example, app "a1", service "s", api version "v1" and
     * nothing else give "a1-s-v1".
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

    /**
     * The bean's parent timer name wins even when it is null. Otherwise the PARENT_TIMER_NAME
     * attribute is used, and "child" is returned when neither is set.
     */
    public static String getParentTimerName(DataControllerRequest request) {
        MetricsBean metricsBean = getMetricsBeanFromRequest(request);
        if (metricsBean != null) {
            return metricsBean.getParentTimerName();
        } else if (request.getAttribute(MonitoringProperties.PARENT_TIMER_NAME.getName()) != null) {
            return (String) request.getAttribute(MonitoringProperties.PARENT_TIMER_NAME.getName());
        }
		return "child";
    }

    public static MetricsBean getMetricsBeanFromRequest(DataControllerRequest request) {
        return (MetricsBean) request.getAttribute("metricsBean");
    }

    /**
     * The fresh bean is not stored in the request, so changes to it are not seen by later lookups.
     */
    public static MetricsBean getMetricsBeanFromRequestIfNotNullElseDefault(DataControllerRequest request) {
		return (getMetricsBeanFromRequest(request) != null) ? getMetricsBeanFromRequest(request) : new MetricsBean();
    }

    /**
     * Looping and composite connectors count as orchestration, matched through nameEquals on the
     * service type.
     */
    public static boolean isOrchestrationService(String serviceType) {
        return IdentityProvider.ConnectorType.LoopingConnector.nameEquals(serviceType)
                || IdentityProvider.ConnectorType.CompositeConnector.nameEquals(serviceType);
    }

    public static boolean isRulesService(String serviceType) {
        return IdentityProvider.ConnectorType.rulesConnector.nameEquals(serviceType);
    }

    /**
     * Parent fields are taken from the original bean, and svcid, svcgroup, svcver and rver
     * describe the called service. The request's bean is then replaced, so callers that still need
     * the original must keep their own reference. originalMetricsBean must not be null.
     */
    public static void prepareChildMetricsBeanAndSetInRequest(DataControllerRequest request, String appId,
            String serviceId, String version, String timerName, MetricsBean originalMetricsBean) {
        
		MetricsBean childMetricsBean = new MetricsBean();
        childMetricsBean.setServiceName(serviceId);
        childMetricsBean.setParentServiceName(originalMetricsBean.getServiceName());
        // String.valueOf turns a missing svcid into the text "null" rather than a null value.
        childMetricsBean.setParentServiceNameForMetrics(String.valueOf(originalMetricsBean.getParam("svcid")));
        childMetricsBean.setParentServiceGroup(originalMetricsBean.getParamAsString("svcgroup"));
        childMetricsBean.setParentTimerName(timerName);
        childMetricsBean.addParam("svcid", serviceId);
        childMetricsBean.addParam("svcgroup", appId);
        childMetricsBean.addParam("svcver", version);
        childMetricsBean.addParam("rver", version);
        childMetricsBean.setIsValidServiceCall(originalMetricsBean.isValidServiceCall());
        
        // Only params present in the original are copied, so absent keys stay absent in the child.
        copyIfNotNull(originalMetricsBean, childMetricsBean, "aid");
        copyIfNotNull(originalMetricsBean, childMetricsBean, "mfaid");
        copyIfNotNull(originalMetricsBean, childMetricsBean, "aname");
        copyIfNotNull(originalMetricsBean, childMetricsBean, "mfaname");
        copyIfNotNull(originalMetricsBean, childMetricsBean, "mfbaseid");
        copyIfNotNull(originalMetricsBean, childMetricsBean, "ts");
        

        request.setAttribute("metricsBean", childMetricsBean);
    }

    /**
     * A Result whose opstatus is not "0" is an error first. Otherwise pass-through responses are
     * never errors, and other responses are errors only when the device response log holds a
     * non-"0" opstatus. The request context attribute must be set, because it is dereferenced once
     * the result check passes.
     */
    public static boolean checkForError(HttpServletRequest httpServletRequest) {
        Result result = (Result) httpServletRequest.getAttribute("results");
        RequestContext requestContext = (RequestContext) RequestUtils.getAttribute(httpServletRequest,
                "requestcontext");
		if (result != null && result.getParamByName("opstatus") != null && !"0".equals(result.getOpstatusParamValue())) {
            return true;
        }
        if (requestContext.isResponsePassThrough()) {
            return false;
        }
        DeviceResponseData deviceResponseData = (DeviceResponseData) httpServletRequest
                .getAttribute("DeviceResLogBean");
        try {
            return deviceResponseData != null && !"0"
                    .equals(LogDeviceResponseDataHandler.getOpstatusFromDeviceResponseData(deviceResponseData));
        } catch (Exception e) {
            return false;
        }

    }

    /**
     * The name is read before closing. Elapsed time is used only when timers are enabled, and the
     * internal duration derived from it is recorded manually under INTERNAL_DURATION, with the
     * original timer name passed alongside.
     */
    public static void closeTimerAndUpdateInternalDurationManually(FabricTimer fabricTimer,
            MetricsBean metricsBean) {
        String timerName = fabricTimer.getTimerName();
        fabricTimer.close();
        if (FabricTimerConfig.isEnabled()) {

			long totalServiceTime = fabricTimer.getElapsedTimeInMilliseconds();
            long internalDuration = MetricsUtils.getInternalDurationAndAddDurationDataToJsonIfNotNull(totalServiceTime,
                    metricsBean, null);
            FabricTimer.manualUpdate(FabricTimerCategory.INTERNAL_DURATION,
                    MWMetricsTimer.getTimerName(FabricTimerCategory.INTERNAL_DURATION, timerName), timerName,
                    internalDuration);
        }

    }

    /**
     * Gives the number of table slots: the configured retention days plus two. For example, 7 days
     * gives 9 slots.
     */
    public static int getFactorToCalculateDayKey() {
        return FabricTimerConfig.getNumberOfDaysToPersistData() + 2;
    }

    /**
     * Counts days since 1970-01-01 in the server's default zone, so one instant can fall on
     * different days on servers in different zones.
     */
    public static long getCurrentDay(Date date) {

		LocalDate localDate = date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
		return localDate.toEpochDay();
    }

    /**
     * For example, epoch day 19000 with 9 slots gives 19000 % 9 = 1.
     */
    public static int getDayKeyToSelect(Date date) {
		return (int) (getCurrentDay(date) % getFactorToCalculateDayKey());
    }

    /**
     * baseQuery is a format string with one placeholder, which takes a 1-based table number.
     * Selects are joined with UNION from the from-date's slot to the to-date's slot.
     */
    public static String getUnionQuery(String baseQuery, Date from, Date to) {
        int fromTable = getDayKeyToSelect(from);
        int toTable = getDayKeyToSelect(to);
        // Handles a range that wraps past the last slot. For example, from key 7 and to key 1 with
        // 9 slots gives toTable 10, so the loop covers 7 to 10 and queries tables 8, 9, 1 and 2.
        if (toTable < fromTable) {
            toTable += getFactorToCalculateDayKey();
        }
        StringBuilder unionSelect = new StringBuilder();
        for (int i = fromTable; i <= toTable; i++) {
            if (i != fromTable) {
                unionSelect.append(" UNION ");
            }
            unionSelect.append(String.format(baseQuery, (i % getFactorToCalculateDayKey()) + 1));
        }
        return unionSelect.toString();
    }

    /**
     * Each source is tried only while the id is still blank.
     */
    public static String getInstanceId(String warFileLocation) {
        String instanceId = MonitoringProperties.SERVER_NODE_NAME.getFromConfig();
        if (StringUtils.isBlank(instanceId) && MiddlewareValidationListener.isCloudSupport()) {
            instanceId = AWSUtils.getInstanceId();
        }

        if (StringUtils.isBlank(instanceId)) {
			instanceId = Optionals.ofStringBlank(NetworkUtils.getHostName()).orElse(NetworkUtils.getMacAddress());
            // Appending the WAR location's hash lets different locations on one host give
            // different ids, unless the hashes collide. A host name longer than 24 characters
            // loses this suffix when the id is truncated.
            if (StringUtils.isNotBlank(instanceId) && StringUtils.isNotBlank(warFileLocation)) {
                instanceId = instanceId + "-" + warFileLocation.hashCode();
            }
        }

		// A UUID string has 36 characters, so this fallback is always cut to 24.
		instanceId = Optionals.ofStringBlank(instanceId).orElse(UUID.randomUUID().toString());

        if (instanceId.length() > INSTANCE_ID_MAX_SIZE) {
            instanceId = instanceId.substring(0, INSTANCE_ID_MAX_SIZE);
        }
        return instanceId;
    }
    
    /**
     * Uses the request's current bean, which may be null, and the parent name chosen by
     * getParentTimerName.
     */
    public static MWMetricsTimer createMetricsTimer(DataControllerRequest request,
            FabricTimerCategory fabricTimerCategory, String metricsName) {
        String parentTimerName = MonitoringUtils.getParentTimerName(request);       
        MetricsBean metricsBean = getMetricsBeanFromRequest(request);
        return new MWMetricsTimer(metricsBean, parentTimerName, fabricTimerCategory, metricsName);
    }
    
	
	/**
	 * Uses the same precedence as getParentTimerName, but reads the servlet request attributes
	 * directly.
	 */
	public static String getParentTimerNameFromHttpRequest(HttpServletRequest request) {
		MetricsBean metricsBean = (MetricsBean) request.getAttribute("metricsBean");

		if (metricsBean != null) {
			return metricsBean.getParentTimerName();
		} else if (request.getAttribute(MonitoringProperties.PARENT_TIMER_NAME.getName()) != null) {
			return (String) request.getAttribute(MonitoringProperties.PARENT_TIMER_NAME.getName());
		}

		return "child";
	}
	
    /**
     * Returned as AutoCloseable so callers can use try-with-resources.
     */
    public static AutoCloseable createMetricsTimerFromHttpRequest(HttpServletRequest request,
            FabricTimerCategory fabricTimerCategory, String metricsName) {
        String parentTimerName = getParentTimerNameFromHttpRequest(request);
        MetricsBean metricsBean = (MetricsBean) request.getAttribute("metricsBean");
        return new MWMetricsTimer(metricsBean, parentTimerName, fabricTimerCategory, metricsName);
    }
    
    /**
     * With an "oname" param the result is "service/oname", otherwise "svcgroup/service". For
     * example, service "Orders", no oname and svcgroup "app1" give "app1/Orders". A missing
     * svcgroup prints as "null".
     */
    public static String getFullyQualifiedParentServiceName(MetricsBean metricsBean) {
        if(metricsBean.getParam("oname")!=null) {
            return metricsBean.getServiceName() + "/" + metricsBean.getParam("oname");
        }
        return metricsBean.getParam("svcgroup") + "/" + metricsBean.getServiceName();
    }
    
    private static void copyIfNotNull(MetricsBean originalMetricsBean, MetricsBean childMetricsBean, String paramName) {
        Object paramValueInOriginalBean = originalMetricsBean.getParam(paramName);
        if (paramValueInOriginalBean != null) {
            childMetricsBean.addParam(paramName, paramValueInOriginalBean);
        }
    }

}
