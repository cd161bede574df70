/*
 * Contract for the timers: initialize once, register observers keyed by action name, then run
 * performTimerUpdateTask on each tick. The constants name timestamp and id-store keys.
 */
package com.solvavo.middleware.timer;

import com.solvavo.middleware.timer.observers.NotificationObserver;

import java.util.Map;

public interface KonyTimer {

    String SERVICES_TIME_KEY = "services_time_stamp";
    String JARS_TIME_KEY = "jars_time_stamp";
    String SERVICE_IDS_STORE_KEY = "service_id_store_key";
    String JAR_IDS_STORE_KEY = "jar_id_store_key";
    String ASSET_IDS_STORE_KEY = "asset_id_store_key";
    String APP_CONFIG_TIME_KEY = "app_config_time_stamp";
    String CONFIG_SERVICES_TIME_KEY = "config_services_time_key";
    String USER_CERTS_KEY = "user_certs_key";
    String NOTIF_TIME_KEY = "notification_time_stamp";

    /**
     * Declared to throw Exception, though the implementations in this package catch their own
     * failures inside the pass.
     */
    void performTimerUpdateTask() throws Exception;

    void initialize();

    /**
     * Keys are action names, such as TimerActions values by name, and implementations may also add
     * their own observers to the given map.
     */
    void addObservers(final Map<String, NotificationObserver> observers);
}
