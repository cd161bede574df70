package com.solvavo.middleware.timer;

import com.wellato.middleware.db.exceptions.DatabaseException;
import com.wellato.mobilefabric.temenos.Logger;
import com.wellato.mobilefabric.util.NamedThreadFactory;
import com.solvavo.middleware.connectors.dataadapter.DataAdapterUtil;
import com.solvavo.middleware.environment.EnvironmentConfigBean;
import com.solvavo.middleware.exceptions.MiddlewareException;
import com.solvavo.middleware.registry.AppCache;
import com.solvavo.middleware.registry.DataAdapterCache;
import com.solvavo.middleware.service.DbTimerCacheUpdateServiceImpl;
import com.solvavo.middleware.service.TimerCacheUpdateService;
import com.solvavo.middleware.tenant.WritableTenantEnvManager;
import com.solvavo.middleware.utilities.MiddlewareIOUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Blob;
import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.commons.io.IOUtils;

public final class TimerUtils {
	private static final Logger LOGGER = Logger.getLogger(TimerUtils.class);

	private TimerUtils() {

	}
	
	/**
	 * Returns at once; the timer is created and scheduled on a separate single-thread executor,
	 * and any failure there is only logged by that thread, never reported to the caller.
	 */
	public static void createBackgroundTimerInAsync(WritableTenantEnvManager<AppCache> writableTenantManager, EnvironmentConfigBean configBean, String isServices,String contextPath) {
		LOGGER.D().debugLog(Logger.T, "Starting a thread to create timer");
		// A new executor is created on every call and never shut down, so each call leaves one
		// named thread behind.
		ExecutorService executor = Executors
				.newSingleThreadExecutor(new NamedThreadFactory("KONY-SERVER-TIMER-UTILS-THREAD-POOL-", true));
		executor.submit(()-> createBackgroundTimerAndRun(writableTenantManager, configBean, isServices,contextPath));

		LOGGER.D().debugLog(Logger.T, "Timer creation thread created");
	}

	/**
	 * Runs on the executor thread; every exception is caught and logged so nothing escapes the
	 * submitted task.
	 */
	private static void createBackgroundTimerAndRun(WritableTenantEnvManager<AppCache> tenantEnvManager, EnvironmentConfigBean configBean, String isServices,String contextPath) {

		LOGGER.D().debugLog(Logger.T, "Creating Background Timer");
		try {
			DbTimerCacheUpdateServiceImpl mobileFabricService = new DbTimerCacheUpdateServiceImpl(tenantEnvManager);
			LOGGER.I().infoLog(Logger.T, "Scheduling Server Timer");
			KonyTimerScheduler scheduler = KonyTimerScheduler.getInstance();
			// A null scheduler only logs an error; no timer is scheduled and nothing is thrown.
			if (scheduler != null) {
				scheduler.scheduleTimer(contextPath, KonyTimerFactory.getTimer(isServices, configBean, tenantEnvManager,
						mobileFabricService));
				LOGGER.I().infoLog(Logger.T, "Successfully started the Kony Timer Scheduler :{}", contextPath);
			} else {
				LOGGER.E().errorLog(Logger.T, "FATAL ERROR : Please check the Kony Timer Scheduler Settings");
			}
		} catch (Exception e) {
			LOGGER.E().errorLog(Logger.T, "Error while scheduling timer", e);
		}
		LOGGER.D().debugLog(Logger.T, "Finished creating Background Timer");
	}

	/**
	 * This method will iterate through list of futures, log their completion status and clear the list.
	 * @param futures List of previously spawned futures
	 */
	public static void waitForPreviousThreadsToComplete(List<Future<Void>> futures) {
		LOGGER.D().debugLog(Logger.T, "Waiting for the previously spanned threads to complete.");
		for (Future<Void> future : futures) {
			LOGGER.D().debugLog(Logger.T, "Completion status : {}", future.isDone());
		}
		futures.clear();
	}

	/**
	 * This method will update resource tracer, reload jars and initialize adapter
	 * @throws DatabaseException
	 * @throws IOException
	 * @throws SQLException
	 * @throws MiddlewareException
	 */
	public static void reloadJarsAndUpdateResourceTracerAndInitializeDataAdapter(final AppCache konyAppCache,
			TimerCacheUpdateService timerCacheUpdateService) throws DatabaseException, IOException, SQLException, MiddlewareException {
		LOGGER.D().debugLog(Logger.T, "Initializing resource tracer");

		// Update resource identifier
		konyAppCache.getFrontendResourceIdentifier().getResourceIdentifierBuilder().build();

		//Reload jars
		reloadJarsSilently(konyAppCache.getDataAdapterCache(), timerCacheUpdateService);		

		//Initialize adapters and clear DataAdapterCache
		initializeAdapterAndClearDataAdapterCache(konyAppCache);
	}

	/**
	 * This method will initialize adapter and clear DataAdapterCache if appCache is not null
	 */
	public static void initializeAdapterAndClearDataAdapterCache(AppCache appCache) {
		if (appCache != null) {
			try {
				DataAdapterUtil.performAdapterIntialization(appCache);
				appCache.getDataAdapterCache().clearUpdatedServicesCache();
			} catch (Error error) {
				appCache.getDataAdapterCache().clearUpdatedServicesCache();
				LOGGER.E().errorLog(Logger.T, "Unexpected error while initializing adapter", error);
			}
			catch (Exception e) {
				LOGGER.E().errorLog(Logger.T, "Unexpected error while initializing adapter", e);
			}
		}
	}

	/**
	 * Logs at debug level the services the timer knew before a reload and those the reload returned
	 * (null when the reload failed).
	 */
	public static void logTimerDataObjectState(TimerDataObject loaded, TimerDataObject reloaded) {
		if (LOGGER.D().isDebugEnabled()) {
			LOGGER.D().debugLog(Logger.T, "Services before reload: {} (updated {}); after reload: {} (updated {})",
					new Object[] { loaded == null ? null : loaded.getServicesList(), loaded == null ? null : loaded.getDate(),
							reloaded == null ? null : reloaded.getServicesList(), reloaded == null ? null : reloaded.getDate() });
		}
	}

	/**
	 * This method will reload jars and mark the data adapter cache for jar refresh; errors are only logged
	 */
	public static void reloadJarsSilently(DataAdapterCache dataAdapterCache, TimerCacheUpdateService timerCacheUpdateService) {
		LOGGER.D().debugLog(Logger.T,"Reloading classloader");
		try {
			timerCacheUpdateService.reloadJars();
			dataAdapterCache.setJarRefresh(true);
		}catch (Exception e){
			LOGGER.E().errorLog(Logger.T,"Error in loading jars", e);
		}
	}

	/**
	 * Copy blob data into a file to be used as a jar file.
	 * If the file does not exist, a new file will be created with the specified content. if the file already exists, then the content will be overwritten
	 * @exception IOException
	 * @throws SQLException
	 */
	public static void copyBlobToFile(Blob fileBlob, String folderName, String fileName) throws java.sql.SQLException, IOException {
		if(!MiddlewareIOUtils.isDirPathValid(folderName)) {
			LOGGER.E().errorLog(Logger.T,"Invalid jars file path {}", folderName);
			throw new IOException("Path manipulation - folder path contains malicious text "+folderName);
		} else if(!MiddlewareIOUtils.isFilePathValid(fileName)) {
			LOGGER.E().errorLog(Logger.T,"Invalid file name {}", fileName);
			throw new IOException("Path manipulation - file name contains malicious text "+fileName);
		}
		LOGGER.D().debugLog(Logger.T,"Copying jar {} to folder {} from blob data", fileName, folderName);
		// logic to copy blob data into jar file
		try (InputStream inputStream = fileBlob.getBinaryStream()) {
			File file = new File(folderName);
			// mkdirs returns false when the directory already exists, which is not an error here.
			LOGGER.D().debugLog(Logger.T,"Created jar module directory [{}] : [{}]", folderName, file.mkdirs());
			try (FileOutputStream fos = new FileOutputStream(folderName + fileName)) {
				IOUtils.copy(inputStream, fos);
				LOGGER.D().debugLog(Logger.T,"Finished copying jar {} to folder {} from blob data", fileName, folderName);
			}
		}
	}
}
