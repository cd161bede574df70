package com.solvavo.middleware.services.logObservers;

import com.solvavo.middleware.environment.Environment;
import com.solvavo.middleware.services.observer.Observer;
import com.solvavo.middleware.services.subject.Subject;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Switches DEBUG logging of data source payloads on or off whenever the LOG_DATASOURCE_PAYLOAD
 * property changes.
 */
public class DatasourcePayloadLogger implements Observer {

    private static Logger logger = Logger.getLogger(DatasourcePayloadLogger.class);
    protected Subject subject;
	
	/**
	 * Last value applied; null until the first matching update, so that update always sets the
	 * level.
	 */
	private String propOldValue;
	
	public DatasourcePayloadLogger(){
	}
	
	public String getPropOldValue() {
		return propOldValue;
	}

	public void setPropOldValue(String propOldValue) {
		this.propOldValue = propOldValue;
	}

	/**
	 * Use this method to write the data source call payload and response to the log file. 
	 * @param message
	 */
	public static void log(String message){
		if (isEnabled()) {
			logger.debug(message);
		}
	}
	
	/**
	 * This method returns if debug logging for the data source payload is enabled or not
	 * @return
	 */
	public static boolean isEnabled(){
		return logger.isDebugEnabled();
	}
	   
	/* (non-Javadoc)
	 * @see com.solvavo.middleware.services.observer.Observer#update(java.lang.String, java.lang.String)
	 */
	public void update(String propName, String propNewValue){
		
		if(Environment.ENV_COFIG_PROPS.LOG_DATASOURCE_PAYLOAD.name().equalsIgnoreCase(propName) && logger != null){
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
