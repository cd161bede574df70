/*
 * Polls the environment for configuration properties that changed since the last poll and pushes
 * each value into the shared DBConfigSubject, which has the device and datasource payload loggers
 * registered as observers. It overrides the whole base update task, so no environment reload check
 * runs.
 */
package com.solvavo.middleware.timer;

import com.solvavo.middleware.environment.EnvironmentConfigBean;
import com.solvavo.middleware.environment.EnvironmentFactory;
import com.solvavo.middleware.services.logObservers.DatasourcePayloadLogger;
import com.solvavo.middleware.services.logObservers.DevicePayloadLogger;
import com.solvavo.middleware.services.subject.DBConfigSubject;

import java.sql.Timestamp;
import java.util.Map;

/**
 * Logger timer implementation.
 * 
 *
 */
public class KonyLoggerTimerImpl extends AbstractKonyTimer {
	
    /**
     * Null on the first tick, so the first query passes null. After that it holds the
     * lastTimeStamp returned by the previous poll.
     */
    private Timestamp lastUpdatedTime = null;
    
    private TimerProperties properties;

    public KonyLoggerTimerImpl(TimerProperties properties, EnvironmentConfigBean ecb) {
    	// No tenant manager: this timer replaces the whole update task and never reloads tenants.
    	super(ecb, null);
        this.properties = properties;
        //Register the observers for logger time changes.
        DevicePayloadLogger devPayloadLogger = new DevicePayloadLogger();
        devPayloadLogger.setSubject(DBConfigSubject.getInstance());
        // Each new instance of this timer registers two more observers on the singleton subject.
        DBConfigSubject.getInstance().registerObserver(devPayloadLogger);
        
        DatasourcePayloadLogger dsPayloadLogger = new DatasourcePayloadLogger();
        dsPayloadLogger.setSubject(DBConfigSubject.getInstance());
        DBConfigSubject.getInstance().registerObserver(dsPayloadLogger);
        
    }


	@Override
	public void performTimerUpdateTask() throws Exception {
		Map<String, Object> configMap;
		configMap = EnvironmentFactory.getEnvironment().getUpdatedConfigProps(lastUpdatedTime);
		for(Map.Entry<String, Object> entry : configMap.entrySet()){
			// lastTimeStamp is bookkeeping rather than a property, so it is skipped here and read
			// below. Other values are passed as strings, and a null value would throw.
			if (!entry.getKey().equals("lastTimeStamp")){
				DBConfigSubject.getInstance().setPropValueState(entry.getKey(),entry.getValue().toString());
			}
		}

		// use the last updated timestamp in the next iteration.
		Object obj = configMap.get("lastTimeStamp");
		// If no Timestamp comes back under lastTimeStamp, the old value is kept and the next tick
		// queries from the same point.
		if (null != obj && obj instanceof Timestamp) {
			lastUpdatedTime = (Timestamp) obj;
		}
	}
	
	@Override
	public void postEnvironmentDelete() {
		//Nothing to clean up here.
	}
	public TimerProperties getTimerProperties() {
		return properties;
	}
	
	public boolean isEnvironmentRegistered() throws Exception {
		//never considered registered
		return false;
	}
}
