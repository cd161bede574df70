package com.solvavo.middleware.timer;

import com.solvavo.commons.vo.AppVersion;
import com.solvavo.middleware.common.Closer;
import com.solvavo.middleware.config.DBConfigSubject;
import com.solvavo.middleware.environment.Environment;
import com.solvavo.middleware.environment.EnvironmentConfigBean;
import com.solvavo.middleware.environment.EnvironmentFactory;
import com.solvavo.middleware.environment.impl.AmazonMobileFabricEnvironment;
import com.solvavo.middleware.environment.impl.OnPremiseMobileFabricEnvironment;
import com.solvavo.middleware.utilities.MiddlewareIOUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Base TimerTask that syncs environment, database config and stored ids/timestamps; each value is
 * kept either in memoryStore or in a file, depending on the timer properties.
 */
public abstract class AbstractKonyTimer extends TimerTask implements KonyTimer {

	private static final Logger LOGGER = Logger.getLogger(AbstractKonyTimer.class);

	/**
	 * Plain HashMap without synchronization; it assumes one timer thread per instance.
	 */
	protected HashMap<String, Object> memoryStore = new HashMap<String, Object>();
	protected String timerTaskName;
	protected EnvironmentConfigBean environmentConfigBean = null;

	public AbstractKonyTimer(EnvironmentConfigBean envConfBean) {
		environmentConfigBean = envConfBean;
	}

	public abstract boolean isEnvironmentRegistered() throws Exception;

	/**
	 * Runs the timer update task, logging any failure instead of propagating it.
	 */
	@Override
	public void run() {
		// Exceptions are caught so the TimerTask thread does not die and later runs still happen.
		try {
			LOGGER.trace("Starting the timer task " + timerTaskName);
			performTimerUpdateTask();
		} catch (Exception e) {
			LOGGER.warn("Unable to load the configuration from database", e);
		} finally {
			LOGGER.trace("End of the timer task " + timerTaskName);
		}
	}

	// Hook called after the environment is deleted; sub classes may override it.
	public void postEnvironmentDelete() {
		LOGGER.info("Environment deleted");
	}

	@Override
	public void performTimerUpdateTask() throws Exception {
		Environment env = EnvironmentFactory.getEnvironment();
		boolean isEnvEntryFromDb = isEnvironmentRegistered();

		// "Created" means the database now has an entry but the current environment is not
		// on-premise; "deleted" is the reverse case.
		boolean isEnvCreated = isEnvEntryFromDb && !(env instanceof OnPremiseMobileFabricEnvironment);
		boolean isEnvDeleted = !isEnvEntryFromDb && env instanceof OnPremiseMobileFabricEnvironment;

		// The environment is reloaded when there is none yet or when registration has changed in
		// either direction.
		if (env == null || isEnvCreated || isEnvDeleted) {
			// try creating the environment again if it gets created / deleted
			EnvironmentFactory.reloadEnvironment(environmentConfigBean);

			// Action that needs to be performed after the kony environment is deleted
			if (isEnvDeleted) {
				postEnvironmentDelete();
			}
		}

		// Observers are notified only when the database reload returns a non-empty map of changes.
		Map<String, Object> updatedConifg = DBConfigSubject.getInstance()
				.reloadDatabaseProperties(environmentConfigBean);
		if (updatedConifg != null && updatedConifg.size() > 0) {
			DBConfigSubject.getInstance().notifyObservers(updatedConifg);
		}

		// Checked against the env read before any reload, so it uses the older instance.
		if (env instanceof AmazonMobileFabricEnvironment) {
			// reload the number of nodes
			((AmazonMobileFabricEnvironment) env).reloadNumberOfNodes();
		}
	}

	protected void putTimeStamp(Timestamp date, String timeKey) {
		if (date != null) {
			String lastReloadedTime = KonyTimerScheduler.convertDateToString(date);
			String timeStampFilePath = getTimerProperties().getTImeStampFilePath() + "." + timeKey;
			// In file mode each kind of timestamp writes to its own file, chosen by the timeKey.
			if (getTimerProperties().isMemoryTypeInmemory()) {
				memoryStore.put(timeKey, lastReloadedTime);
			} else {
				storeToFile(lastReloadedTime, timeStampFilePath);
			}
		}
	}

	protected Timestamp getLastUpdatedTimeStamp(String timeKey) throws Exception {
		String dateString = null;
		Timestamp date = null;

		if (getTimerProperties().isMemoryTypeInmemory()) {
			Object updatedTime = memoryStore.get(timeKey);
			dateString = updatedTime != null ? updatedTime.toString() : null;
		} else {
			String timeStampFilePath = getTimerProperties().getTImeStampFilePath() + "." + timeKey;
			// File mode reads back the file kept for the timeKey asked for.
			dateString = new File(timeStampFilePath).exists() ? MiddlewareIOUtils.readAllLines(timeStampFilePath) : null;
		}

		if (StringUtils.isNotBlank(dateString)) {
			date = KonyTimerScheduler.convertStringToDate(dateString);
		} else {
			// when the server is started there wont be any timestamp
			// stored , so in that case take every file in db as updated
			date = new Timestamp(-1);
			putTimeStamp(date, timeKey);
		}
		return date;
	}

	protected void storeToFile(String serviceIds, String serviceIdsStoreFilePath) {
		FileWriter fileWriter = null;
		BufferedWriter writer = null;
		try {
			// FileWriter truncates the file, so each call replaces the whole content.
			fileWriter = new FileWriter(new File(serviceIdsStoreFilePath));
			writer = new BufferedWriter(fileWriter);
			writer.write(serviceIds);
			writer.flush();
			fileWriter.flush();
		} catch (Exception e) {
			LOGGER.error("Exception occured while storing to file", e);
		} finally {
			Closer.closeQuietly(writer);
			Closer.closeQuietly(fileWriter);
		}
	}

	protected void storeIds(List<String> list, String key) {
		// Joined with commas, e.g. [a,b] gives "a,b"; getLoadedJarIds splits on the same comma, so
		// ids must not contain commas.
		String serviceIds = StringUtils.join(list.toArray(), ",");
		if (getTimerProperties().isMemoryTypeInmemory()) {
			memoryStore.put(key, serviceIds);
		} else {
			String serviceIdsStoreFilePath = getTimerProperties().getServiceIdsStoreFilePath() + "." + key;
			storeToFile(serviceIds, serviceIdsStoreFilePath);
		}
	}

	/**
	 * Returns a String in file mode, but whatever object was stored in memory mode.
	 */
	protected Object getIds(String key) throws FileNotFoundException, IOException {
		if (getTimerProperties().isMemoryTypeInmemory()) {
			return memoryStore.get(key);
		} else {
			String serviceIdsStoreFilePath = getTimerProperties().getServiceIdsStoreFilePath() + "." + key;
			return new File(serviceIdsStoreFilePath).exists() ? MiddlewareIOUtils.readAllLines(serviceIdsStoreFilePath) : null;
		}
	}

	public String getTimerTaskName() {
		return timerTaskName;
	}

	public void setTimerTaskName(String timerTaskName) {
		this.timerTaskName = timerTaskName;
	}

	protected void setServicesTimeStamp(Timestamp date) {

		putTimeStamp(date, KonyTimer.SERVICES_TIME_KEY);
	}

	protected Timestamp getServicesLastUpdatedTimeStamp() throws Exception {

		return getLastUpdatedTimeStamp(KonyTimer.SERVICES_TIME_KEY);
	}

	protected void setJarsTimeStamp(Timestamp date) {

		putTimeStamp(date, KonyTimer.JARS_TIME_KEY);
	}

	protected Timestamp getJarsLastUpdatedTimeStamp() throws Exception {

		return getLastUpdatedTimeStamp(KonyTimer.JARS_TIME_KEY);
	}

	@SuppressWarnings("unchecked")
	protected List<AppVersion> getLoadedServiceIds() throws IOException {

		// The service ids are put into memoryStore only as a List, so they are read from there in
		// both modes.
		return (List<AppVersion>) memoryStore.get(SERVICE_IDS_STORE_KEY);
	}

	protected void saveJarsUpdatedTimeAndJarsInDb(TimerDataObject timerDataObject) {
		if (timerDataObject != null && timerDataObject.getDate() != null && timerDataObject.getJarIdsList() != null) {

			setJarsTimeStamp(timerDataObject.getDate());

			// store the jars ids which are only available in db as
			// they will be used for getting updates
			storeIds(timerDataObject.getJarIdsList(), JAR_IDS_STORE_KEY);
		}
	}

	@SuppressWarnings("unchecked")
	protected void saveServiceUpdatedTimeAndReplaceCacheWithServicesFromdb(TimerDataObject timerDataObject) {
		if (timerDataObject != null && timerDataObject.getDate() != null && timerDataObject.getServicesList() != null) {

			setServicesTimeStamp(timerDataObject.getDate());

			// store the service ids which are only available in db as
			// they will be used for getting updates
			memoryStore.put(SERVICE_IDS_STORE_KEY, timerDataObject.getServicesList());
		}
	}

	protected List<String> getLoadedJarIds() throws FileNotFoundException, IOException {
		List<String> list = new ArrayList<String>();
		Object idsObj = getIds(JAR_IDS_STORE_KEY);
		String ids = idsObj == null ? "" : idsObj.toString();

		// A blank or missing value gives an empty list, not [""].
		if (StringUtils.isNotBlank(ids)) {
			String[] array = ids.split(",");
			if (array != null && array.length > 0) {
				list.addAll(Arrays.asList(array));
			}
		}
		return list;
	}

	protected List<String> getLoadedAssetIds() throws FileNotFoundException, IOException {
		List<String> list = new ArrayList<String>();
		Object idsObj = getIds(ASSET_IDS_STORE_KEY);
		String ids = idsObj == null ? "" : idsObj.toString();

		if (StringUtils.isNotBlank(ids)) {
			String[] array = ids.split(",");
			if (array != null && array.length > 0) {
				list.addAll(Arrays.asList(array));
			}
		}
		return list;
	}

	protected Timestamp getAssetsLastUpdatedTimeStamp() throws Exception {

		return getLastUpdatedTimeStamp(KonyTimer.ASSETS_TIME_KEY);
	}

	protected void setAssetsTimeStamp(Timestamp date) {

		putTimeStamp(date, KonyTimer.ASSETS_TIME_KEY);
	}

	protected void saveAssetsUpdatedTimeAndAssetsInDb(TimerDataObject timerDataObject) {
		if (timerDataObject != null && timerDataObject.getDate() != null && timerDataObject.getAssetIdsList() != null) {

			setAssetsTimeStamp(timerDataObject.getDate());

			// store the asset ids which are only available in db as
			// they will be used for getting updates
			storeIds(timerDataObject.getAssetIdsList(), ASSET_IDS_STORE_KEY);
		}
	}

	protected void saveAppConfigUpdatedTime(Timestamp timestamp) {
		if (timestamp != null) {
			putTimeStamp(timestamp, KonyTimer.APP_CONFIG_TIME_KEY);
		}
	}

	protected Timestamp getAppConfigLastUpdatedTimeStamp() throws Exception {
		return getLastUpdatedTimeStamp(KonyTimer.APP_CONFIG_TIME_KEY);
	}
}
