package com.solvavo.middleware.services.logObservers;

import com.solvavo.middleware.environment.Environment;
import com.solvavo.middleware.services.observer.Observer;
import com.solvavo.middleware.services.subject.Subject;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * 			The class DevicePayloadLogger implements Observer. 
 * 			It switches debug logging of the device payload on or off
 * 			whenever the LOG_DEVICE_PAYLOAD property changes.
 */
public class DevicePayloadLogger implements Observer {

    private static Logger logger = Logger.getLogger(DevicePayloadLogger.class);
    protected Subject subject;
	
	/**
	 * Last value applied; null until the first matching update, so that update always sets the
	 * level.
	 */
	private String propOldValue;
	
	public DevicePayloadLogger(){
	}
	
	public String getPropOldValue() {
		return propOldValue;
	}

	public void setPropOldValue(String propOldValue) {
		this.propOldValue = propOldValue;
	}

	/**
	 * Use this method to write the device payload to the log file. 
	 * The actual payload will be logged as debug
	 * @param message
	 */
	public static void log(String message){
		// Payloads are written only at DEBUG. update sets that level directly on this class's
		// logger, overriding the level it would inherit.
		if (isEnabled()) {
			logger.debug(message);
		}
	}
	
	/**
	 * This method returns if debug logging for the device payload is enabled or not
	 * @return
	 */
	public static boolean isEnabled(){
		return logger.isDebugEnabled();
	}
	   
	/* (non-Javadoc)
	 * @see com.solvavo.middleware.services.observer.Observer#update(java.lang.String, java.lang.String)
	 */
	public void update(String propName, String propNewValue){
		
		if(Environment.ENV_COFIG_PROPS.LOG_DEVICE_PAYLOAD.name().equalsIgnoreCase(propName) && logger != null){
			// The comparison ignores case, so "TRUE" after "true" leaves the level as it is.
			if(propOldValue == null|| !propNewValue.equalsIgnoreCase(propOldValue)){
				// Only "1" or "true" in any case enables DEBUG. Anything else, such as "0" or
				// "yes", sets OFF.
				if(!propNewValue.equals("1") && !propNewValue.equalsIgnoreCase("true")){
					logger.setLevel(Level.OFF);
				}
				else{
					logger.setLevel(Level.DEBUG);
				}
				propOldValue = propNewValue;
			}
		}
	}
		
	/* (non-Javadoc)
	 * @see com.solvavo.middleware.services.observer.Observer#setSubject(com.solvavo.middleware.services.subject.Subject)
	 */
	public void setSubject(Subject sub) {
		this.subject = sub;
	}
}
