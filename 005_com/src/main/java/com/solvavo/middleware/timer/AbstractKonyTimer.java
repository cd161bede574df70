package com.solvavo.middleware.timer;

import com.solvavo.middleware.environment.Environment;
import com.solvavo.middleware.environment.EnvironmentConfigBean;
import com.solvavo.middleware.environment.EnvironmentFactory;
import com.solvavo.middleware.environment.impl.OnPremiseMobileFabricEnvironment;
import com.solvavo.middleware.utilities.MiddlewareUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.TimerTask;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * The Timer case implementation Which holds the logic for memory type and holding time stamps.
 * 
 *
 */
public abstract class AbstractKonyTimer extends TimerTask implements KonyTimer{
	/**
	 * logger to log the details
	 */
	private static final Logger logger = Logger.getLogger(AbstractKonyTimer.class);
	
	/**
	 * Holds timestamps and comma-joined id lists by key when the timer properties select MEMORY;
	 * it lives only as long as this timer instance.
	 */
	protected HashMap<String, String> memoryStore = new HashMap<String, String>();
	
	private String  timerTaskName;
	
	protected EnvironmentConfigBean environmentConfigBean = null;


	/**
	 * @param environmentConfigBean the environmentConfigBean to set
	 */
	public AbstractKonyTimer(EnvironmentConfigBean environmentConfigBean) {
		this.environmentConfigBean = environmentConfigBean;
	}
	
	
    /**
     * A failing update is logged and swallowed so the TimerTask is not ended; an exception
     * escaping run() would stop the whole java.util.Timer thread.
     */
    @Override
    public void run()  {
        try {
            logger.trace("Starting the timer task " + timerTaskName);
            performTimerUpdateTask();
        } catch (Exception e) {
            logger.warn("Unable to load the configuration from database", e);
            return;
        } finally {
            logger.trace("End of the timer task " + timerTaskName);
        }
    }
    
    public void postEnvironmentDelete() {
    	logger.info("Environment deleted");
    };
	
   
    /**
     * Reloads the environment when none is loaded, when a registration exists but the current
     * environment is not on-premise, or when the registration is gone but the environment is still
     * on-premise.
     */
    @Override
    public void performTimerUpdateTask() throws Exception{
    	Environment environment = EnvironmentFactory.getEnvironment();
    	boolean isEnvironmentEntryFound = isEnvironmentRegistered();
    	boolean isenvironmentCreated = isEnvironmentEntryFound && !(environment instanceof OnPremiseMobileFabricEnvironment);
    	boolean isEnvironmnetDeleted = !isEnvironmentEntryFound && (environment instanceof OnPremiseMobileFabricEnvironment);
		if(environment==null || isenvironmentCreated || isEnvironmnetDeleted){
    		EnvironmentFactory.reloadEnvironment(environmentConfigBean);
    		// The delete hook runs only after the reload, so subclasses clean up against the newly
    		// loaded environment.
    		if(isEnvironmnetDeleted){
    			postEnvironmentDelete();
    		}
    	}
    }	
    
    public abstract boolean isEnvironmentRegistered() throws Exception;

	public String getTimerTaskName() {
		return timerTaskName;
	}


	public void setTimerTaskName(String timerTaskName) {
		this.timerTaskName = timerTaskName;
	}
	
	public void setServicesTimeStamp(Timestamp date) {
		putTimeStamp(date, SERVICES_TIME_KEY);
	}
	
	public void setJarsTimeStamp(Timestamp date) {
		putTimeStamp(date, JARS_TIME_KEY);
	}

	/**
	 * A null date is ignored. In FILE mode the timeKey is appended to the file path, so the
	 * services and jars timestamps each keep their own file.
	 */
	public void putTimeStamp(Timestamp date, String timeKey) {
		if(date != null){
			String lastReloadedTime = KonyTimerScheduler.convertDateToString(date);
			String timeStampFilePath  = getTimerProperties().getTImeStampFilePath() + "." + timeKey;
			if (getTimerProperties().isMemoryTypeInmemory()){
				memoryStore.put(timeKey, lastReloadedTime);
			}else {
				storeToFile(lastReloadedTime, timeStampFilePath);
			}
			
		}
		
	}
	
	/**
	 * gets the last updated time stamp (yyyy-MM-dd HH:mm:ss)
	 * @return
	 * @throws Exception
	 */
	public Timestamp getServicesLastUpdatedTimeStamp() throws Exception{
		return getLastUpdatedTimeStamp(SERVICES_TIME_KEY);
	}
	
	/**
	 * gets the last updated time stamp (yyyy-MM-dd HH:mm:ss)
	 * @return
	 * @throws Exception
	 */
	public Timestamp getJarsLastUpdatedTimeStamp() throws Exception{
		return getLastUpdatedTimeStamp(JARS_TIME_KEY);
	}
	
	/**
	 * gets the last updated time stamp (yyyy-MM-dd HH:mm:ss)
	 * @return
	 * @throws Exception
	 */
	public Timestamp getLastUpdatedTimeStamp(String timeKey) throws Exception{
		String dateString = null;
		Timestamp date = null;
		
		if(getTimerProperties().isMemoryTypeInmemory()){
			 dateString = memoryStore.get(timeKey);
		}else{
			String timeStampFilePath  = getTimerProperties().getTImeStampFilePath() + "." + timeKey;
			try {
				dateString = readDataFromFile(timeStampFilePath);
			} catch (FileNotFoundException e) {
				logger.debug("Timestamp file not found, using default timestamp", e);
			}

		}
		// A missing or blank value is replaced by Timestamp(-1), one millisecond before the epoch,
		// and that value is stored so later reads find a value and do not reach this branch again.
		if(StringUtils.isNotBlank(dateString)){
			date = KonyTimerScheduler.convertStringToDate(dateString);
		}else{
			date = new Timestamp(-1);
			putTimeStamp(date, timeKey);
		}
		return date;
	}
	
	/**
	 * Writes the given data to the given file.
	 * 
	 * @param serviceIds
	 * @param serviceIdsStoreFilePath
	 */
	public void storeToFile(String serviceIds, String serviceIdsStoreFilePath) {
		FileWriter fileWriter = null;
		BufferedWriter writer = null;
		try {

			// FileWriter truncates the file, so each call replaces the earlier content instead of
			// appending to it.
			fileWriter = new FileWriter(new File(serviceIdsStoreFilePath));
			writer = new BufferedWriter(fileWriter);
			writer.write(serviceIds);
			writer.flush();
			fileWriter.flush();

		}catch (Exception e){
			logger.error("Exception occured whire storing to file", e);
		}finally {
			MiddlewareUtils.closeStreams(writer);
			MiddlewareUtils.closeStreams(fileWriter);
		}
	}

	/**
	 * Reads the first line of the given file.
	 * 
	 * @param serviceIdsStoreFilePath
	 * @return
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	public String readDataFromFile(String serviceIdsStoreFilePath) throws FileNotFoundException, IOException {

		BufferedReader reader = null;
		FileReader fr = null;
		String serviceIds;
		try {
			File file = new File(serviceIdsStoreFilePath);
			fr = new FileReader(file);
			reader = new BufferedReader(fr);
			serviceIds = reader.readLine();
		} finally {
			MiddlewareUtils.closeStreams(reader);
			MiddlewareUtils.closeStreams(fr);
		}
		return serviceIds;
	}
}
