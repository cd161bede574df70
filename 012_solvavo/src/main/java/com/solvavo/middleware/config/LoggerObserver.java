/*
 * Applies runtime configuration changes to logging. Each entry of the updated map is matched
 * against a fixed set of keys, and its value is forwarded to LoggerUtility. Depending on the key,
 * that changes a logger level (root, payload loggers, trace logs or a named logger) or adds a
 * filter criterion to the shared dynamic log manager. Keys that match no branch are ignored.
 */
package com.solvavo.middleware.config;

import com.wellato.mobilefabric.logger.DynamicLogCriteriaHelper;
import com.solvavo.middleware.environment.Environment;
import com.solvavo.middleware.utilities.LoggerUtility;

import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 *
 * Logger Observer to update the logger's configuration runtime
 *
 */
public class LoggerObserver implements Observer {


    /**
     * Holds no state; every effect goes through static members of LoggerUtility.
     */
    public LoggerObserver(){
    }

    /**
     *
     * @param updatedMap
     *
     * Updates logger configuration based on the map
     */
    @Override
    public void updateConfiguration(Map<String, Object> updatedMap) {
        // Entries are handled one at a time and independently; for each key the branches are tried
        // in order and only the first match runs.
        for (Map.Entry<String, Object> entry : updatedMap.entrySet()) {
            final String key = entry.getKey();
            // The cast runs before any key is checked, so a non-String value throws
            // ClassCastException even for a key that would be ignored.
            final String value = (String) entry.getValue();
            if (Environment.ENV_COFIG_PROPS.SERVER_LOG_LEVEL.name().equals(key)) {
                LoggerUtility.updateRootLogger(value);
            } else if (Environment.ENV_COFIG_PROPS.LOG_DEVICE_PAYLOAD.name().equals(key)) {
                // Payload loggers are switched by class name, so each value controls the logger
                // named after DevicePayloadLogger, DatasourcePayloadLogger or AuditLogFilter.
                LoggerUtility.updatePayloadLogger(value,DevicePayloadLogger.class.getName());
            } else if (Environment.ENV_COFIG_PROPS.LOG_DATASOURCE_PAYLOAD.name().equals(key)) {
                LoggerUtility.updatePayloadLogger(value,DatasourcePayloadLogger.class.getName());
            } else if (Environment.ENV_COFIG_PROPS.LOG_AUDIT_INFO.name().equals(key)) {
                LoggerUtility.updatePayloadLogger(value,AuditLogFilter.class.getName());
            } else if("KONY_SERVER_CLIENT_LOG_LEVEL_OVERRIDE".equals(key)){
                // Parsed case-insensitively: "TRUE" enables the override, while any other text,
                // including null, gives false.
                LoggerUtility.DYNAMIC_LOG_MANAGER.add(DynamicLogCriteriaHelper.buildClientOverrideLogCriteria("KONY_SERVER_CLIENT_LOG_LEVEL_OVERRIDE", "true".equalsIgnoreCase(value)));
            }else if("KONY_SERVER_LOGFILTER_TENANT_ID".equals(key)){
                LoggerUtility.DYNAMIC_LOG_MANAGER.add("KONY_SERVER_LOGFILTER_TENANT_ID", value);
            }else if("KONY_SERVER_LOGFILTER_USER_ID".equals(key)){
                LoggerUtility.DYNAMIC_LOG_MANAGER.add("KONY_SERVER_LOGFILTER_USER_ID", value);
            }else if("KONY_SERVER_LOGFILTER_CLIENT_IP".equals(key)){
                LoggerUtility.DYNAMIC_LOG_MANAGER.add("KONY_SERVER_LOGFILTER_CLIENT_IP", value);
            }else if("KONY_SERVER_LOGFILTER_DEVICE_ID".equals(key)){
                LoggerUtility.DYNAMIC_LOG_MANAGER.add("KONY_SERVER_LOGFILTER_DEVICE_ID", value);
            }else if("KONY_SERVER_LOGFILTER_SERVICE_NAME".equals(key)){
                LoggerUtility.DYNAMIC_LOG_MANAGER.add("KONY_SERVER_LOGFILTER_SERVICE_NAME", value);
            }else if("KONY_SERVER_LOGFILTER_APP_NAME".equals(key)){
                LoggerUtility.DYNAMIC_LOG_MANAGER.add("KONY_SERVER_LOGFILTER_APP_NAME", value);
            }else if("KONY_SERVER_TRACELOGS_LEVEL".equals(key)){
                LoggerUtility.updateTraceLogsLevel(value);
            }else if(DBConfigSubject.getInstance().getLoggerLevelMap().containsKey(key)){
                String logLevel = value;
                if(StringUtils.isBlank(logLevel)){
                    LoggerUtility.removeLoggerLevel(key);
                }else{
                    LoggerUtility.updateLoggerLevel(key,logLevel);
                }

            }
        }
    }
}
