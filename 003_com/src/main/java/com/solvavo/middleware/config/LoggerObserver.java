/*
 * Applies logger settings from a configuration update, one entry at a time. Each key is first
 * looked up in LOG_ACTIONS, which maps fixed property names to LoggerUtility calls. A key with no
 * action there is treated as a per-logger level, but only if DBConfigSubject already lists it
 * among its custom log levels. Keys matching neither are ignored. Actions run in the map's
 * iteration order, so when two entries touch the same logger, that order decides which one wins.
 */
package com.solvavo.middleware.config;

import com.wellato.mobilefabric.logger.DynamicLogCriteriaHelper;
import com.solvavo.middleware.utilities.LoggerUtility;

import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Consumer;

import org.apache.commons.lang3.StringUtils;

public class LoggerObserver implements Observer {

    /**
     * Built once when the class loads and never changed afterwards, so every observer instance
     * shares the same dispatch table.
     */
    private static final Map<String, Consumer<String>> LOG_ACTIONS = initLogActions();

    @Override
    public void updateConfiguration(Map<String, Object> updatedMap) {
        for (Map.Entry<String, Object> entry : updatedMap.entrySet()) {
            String key = entry.getKey();
            // Every value is read as a String. A value of any other type throws
            // ClassCastException, and the entries after it are not applied.
            String value = (String) entry.getValue();
            Consumer<String> updateConfig = LOG_ACTIONS.get(key);
            if (updateConfig != null) {
                updateConfig.accept(value);
            } else if (DBConfigSubject.getInstance().getCustomLogLevels().containsKey(key)) {
                // A null, empty or whitespace-only value removes the custom level instead of
                // setting one.
                if (StringUtils.isBlank(value)) {
                    LoggerUtility.removeLoggerLevel(key);
                } else {
                    LoggerUtility.updateLoggerLevel(LoggerUtility.toLevel(value), key);
                }
            }
        }
    }

    private static Map<String, Consumer<String>> initLogActions() {
        // The TreeMap uses case-insensitive ordering, so an incoming key matches its action
        // regardless of letter case.
        Map<String, Consumer<String>> actions = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        actions.put(LoggerProperties.SERVER_LOG_LEVEL.getName(), LoggerUtility::updateRootLogger);
        actions.put(LoggerProperties.TIMER_LOG_LEVEL.getName(), LoggerUtility::updateTimerLogger);
        actions.put(LoggerProperties.LOG_DEVICE_PAYLOAD.getName(),
                v -> LoggerUtility.updatePayloadLogger(v, DevicePayloadLogger.class));
        actions.put(LoggerProperties.LOG_DATASOURCE_PAYLOAD.getName(),
                v -> LoggerUtility.updatePayloadLogger(v, DatasourcePayloadLogger.class));
        actions.put(LoggerProperties.LOG_AUDIT_INFO.getName(),
                v -> LoggerUtility.updatePayloadLogger(v, AuditLogFilter.class));
        // The override is enabled for any value other than "false" in any case. For example, null,
        // "" and "yes" all enable it.
        actions.put(LoggerProperties.CLIENT_LOG_LEVEL_OVERRIDE.getName(),
                s -> LoggerUtility.DYNAMIC_LOG_MANAGER.add(DynamicLogCriteriaHelper.buildClientOverrideLogCriteria(
                        LoggerProperties.CLIENT_LOG_LEVEL_OVERRIDE.getName(), !"false".equalsIgnoreCase(s))));
        // The criteria actions pass the property constant itself, not its name, so LoggerUtility
        // can tell which criterion the value belongs to.
        actions.put(LoggerProperties.TENANT_ID_LOG_CRITERIA.getName(),
                s -> LoggerUtility.addDynamicLogCriteria(LoggerProperties.TENANT_ID_LOG_CRITERIA, s));
        actions.put(LoggerProperties.USER_ID_LOG_CRITERIA.getName(),
                s -> LoggerUtility.addDynamicLogCriteria(LoggerProperties.USER_ID_LOG_CRITERIA, s));
        actions.put(LoggerProperties.CLIENT_IP_LOG_CRITERIA.getName(),
                s -> LoggerUtility.addDynamicLogCriteria(LoggerProperties.CLIENT_IP_LOG_CRITERIA, s));
        actions.put(LoggerProperties.DEVICE_ID_LOG_CRITERIA.getName(),
                s -> LoggerUtility.addDynamicLogCriteria(LoggerProperties.DEVICE_ID_LOG_CRITERIA, s));
        actions.put(LoggerProperties.SERVICE_NAME_LOG_CRITERIA.getName(),
                s -> LoggerUtility.addDynamicLogCriteria(LoggerProperties.SERVICE_NAME_LOG_CRITERIA, s));
        actions.put(LoggerProperties.MFAPP_NAME_LOG_CRITERIA.getName(),
                s -> LoggerUtility.addDynamicLogCriteria(LoggerProperties.MFAPP_NAME_LOG_CRITERIA, s));
        actions.put(TraceLogProperties.LEVEL.getName(), LoggerUtility::updateTraceLogsLevel);
        return Collections.unmodifiableMap(actions);
    }

}
