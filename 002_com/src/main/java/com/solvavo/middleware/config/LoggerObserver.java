/*
 * Applies logging changes from configuration updates. A static table maps property names to
 * actions that call LoggerUtility; each updated entry runs its action. An entry missing from the
 * table but listed in DBConfigSubject's logger level map instead sets or removes that named
 * logger's level, and any other entry is ignored.
 */
package com.solvavo.middleware.config;

import com.wellato.mobilefabric.logger.DynamicLogCriteriaHelper;
import com.solvavo.middleware.utilities.LoggerUtility;

import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Consumer;

import org.apache.commons.lang.StringUtils;

public class LoggerObserver implements Observer {

    private static final Map<String, Consumer<String>> LOG_ACTIONS = initLogActions();

    private static Map<String, Consumer<String>> initLogActions() {
        // A case-insensitive TreeMap lets keys match whatever their letter case; two names
        // differing only in case would share one slot, with the later put winning.
        Map<String, Consumer<String>> actions = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

        actions.put(LoggerProperties.SERVER_LOG_LEVEL.getName(), LoggerUtility::updateRootLogger);
        actions.put(LoggerProperties.TIMER_LOG_LEVEL.getName(), LoggerUtility::updateTimerLogger);
        // Passing the logger class changes that class's level, which flips the isEnabled checks in
        // the payload loggers.
        actions.put(LoggerProperties.LOG_DEVICE_PAYLOAD.getName(),
                v -> LoggerUtility.updatePayloadLogger(v, DevicePayloadLogger.class));
        actions.put(LoggerProperties.LOG_DATASOURCE_PAYLOAD.getName(),
                v -> LoggerUtility.updatePayloadLogger(v, DatasourcePayloadLogger.class));
        actions.put(LoggerProperties.LOG_AUDIT_INFO.getName(), v -> LoggerUtility.updatePayloadLogger(v, AuditLogFilter.class));
        // Any value other than "false", in any case, enables the override: "FALSE" gives false,
        // while "yes" or null give true.
        actions.put(LoggerProperties.CLIENT_LOG_LEVEL_OVERRIDE.getName(),
                v -> LoggerUtility.DYNAMIC_LOG_MANAGER.add(DynamicLogCriteriaHelper.buildClientOverrideLogCriteria(
                        LoggerProperties.CLIENT_LOG_LEVEL_OVERRIDE.getName(), !"false".equalsIgnoreCase(v))));
        actions.put(LoggerProperties.TENANT_ID_LOG_CRITERIA.getName(),
                v -> LoggerUtility.addDynamicLogCriteria(LoggerProperties.TENANT_ID_LOG_CRITERIA, v));
        actions.put(LoggerProperties.USER_ID_LOG_CRITERIA.getName(),
                v -> LoggerUtility.addDynamicLogCriteria(LoggerProperties.USER_ID_LOG_CRITERIA, v));
        actions.put(LoggerProperties.CLIENT_IP_LOG_CRITERIA.getName(),
                v -> LoggerUtility.addDynamicLogCriteria(LoggerProperties.CLIENT_IP_LOG_CRITERIA, v));
        actions.put(LoggerProperties.DEVICE_ID_LOG_CRITERIA.getName(),
                v -> LoggerUtility.addDynamicLogCriteria(LoggerProperties.DEVICE_ID_LOG_CRITERIA, v));
        actions.put(LoggerProperties.SERVICE_NAME_LOG_CRITERIA.getName(),
                v -> LoggerUtility.addDynamicLogCriteria(LoggerProperties.SERVICE_NAME_LOG_CRITERIA, v));
        actions.put(LoggerProperties.MFAPP_NAME_LOG_CRITERIA.getName(),
                v -> LoggerUtility.addDynamicLogCriteria(LoggerProperties.MFAPP_NAME_LOG_CRITERIA, v));

        actions.put(TraceLogProperties.LEVEL.getName(), LoggerUtility::updateTraceLogsLevel);

        // The table is fixed after class initialization and is shared by all instances.
        return Collections.unmodifiableMap(actions);
    }

    @Override
    public void updateConfiguration(Map<String, Object> updatedMap) {

        for (Map.Entry<String, Object> entry : updatedMap.entrySet()) {
            String key = entry.getKey();
            // Every value must be a String; any other type throws ClassCastException and leaves
            // the remaining entries unprocessed.
            String value = (String) entry.getValue();

            // Table actions take priority over the per-logger fallback below.
            Consumer<String> updateConfig = LOG_ACTIONS.get(key);

            if (updateConfig != null) {
                updateConfig.accept(value);
            } else if (DBConfigSubject.getInstance().getLoggerLevelMap().containsKey(key)) {
                // A null, empty or whitespace value removes the logger's level; any other value is
                // converted with toLevel and applied.
                if (StringUtils.isBlank(value)) {
                    LoggerUtility.removeLoggerLevel(key);
                } else {
                    LoggerUtility.updateLoggerLevel(LoggerUtility.toLevel(value), key);
                }
            }
        }
    }
}
