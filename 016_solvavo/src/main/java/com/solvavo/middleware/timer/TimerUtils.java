/*
 * Static helpers for the background timer. createBackgroundTimerInAsync hands scheduling to a new
 * thread, which builds the timer through KonyTimerFactory and registers it with KonyTimerScheduler
 * under the context path. Other helpers clear finished futures, reload jars and initialize data
 * adapters for an app cache, and copy a blob to a file after checking the folder and file names.
 */
package com.solvavo.middleware.timer;

import com.solvavo.middleware.common.Closer;
import com.solvavo.middleware.connectors.dataadapter.DataAdapterUtil;
import com.solvavo.middleware.environment.EnvironmentConfigBean;
import com.solvavo.middleware.exceptions.MiddlewareDbException;
import com.solvavo.middleware.exceptions.MiddlewareException;
import com.solvavo.middleware.registry.AppCache;
import com.solvavo.middleware.registry.DataAdapterCache;
import com.solvavo.middleware.service.DbTimerCacheUpdateServiceImpl;
import com.solvavo.middleware.service.TimerCacheUpdateService;
import com.solvavo.middleware.tenant.WritableTenantEnvManager;
import com.solvavo.middleware.utilities.MiddlewareUtils;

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
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class TimerUtils {
    private static final Logger LOGGER = LogManager.getLogger(TimerUtils.class);

    /**
     * The private constructor blocks instantiation, so the class is used only through its static
     * methods.
     */
    private TimerUtils() {
    }

    /**
     * Creates the Timer in a different thread
     * @param writableTenantManager
     * @param configBean
     * @param isServices
     * @param contextPath
     */
    public static void createBackgroundTimerInAsync(WritableTenantEnvManager<AppCache> writableTenantManager,
                                                    EnvironmentConfigBean configBean, String isServices, String contextPath) {
        LOGGER.debug("Starting a thread to create timer");
        ExecutorService executor = Executors.newSingleThreadExecutor();
        // The caller returns at once. Scheduling failures are caught and logged inside
        // createBackgroundTimerAndRun, so the returned future is not checked.
        executor.submit(() -> {
            LOGGER.debug("Creating Background Timer");
            createBackgroundTimerAndRun(writableTenantManager, configBean, isServices, contextPath);
            LOGGER.debug("Finished creating Background Timer");
        });
        LOGGER.debug("Timer creation thread created");
    }

    /**
     * Creates the Timer Task and starts it
     * @param tenantEnvManager
     * @param configBean
     * @param isServices
     * @param contextPath
     */
    private static void createBackgroundTimerAndRun(WritableTenantEnvManager<AppCache> tenantEnvManager,
                                                    EnvironmentConfigBean configBean, String isServices, String contextPath) {
        try {
            // KonyTimerFactory uses this service to reload jars only in single-tenant mode.
            DbTimerCacheUpdateServiceImpl mobileFabricService = new DbTimerCacheUpdateServiceImpl(tenantEnvManager);

            LOGGER.info("Scheduling Server Timer");
            KonyTimerScheduler scheduler = KonyTimerScheduler.getInstance();
            // If no scheduler instance is available, nothing is scheduled and only an error is
            // logged.
            if (scheduler != null) {
                // The context path is the timer's name, so each deployed context gets its own
                // timer entry.
                String timerName = contextPath;
                scheduler.scheduleTimer(timerName,
                        KonyTimerFactory.getTimer(isServices, configBean, tenantEnvManager, mobileFabricService));
                LOGGER.info("Successfully started the Kony Timer Scheduler :{}", timerName);
            } else {
                LOGGER.error("FATAL ERROR : Please check the Kony Timer Scheduler Settings");
            }
        } catch (Exception e) {
            // Any failure, including a MiddlewareException from getTimer, ends here, and the
            // caller of the async method is not told.
            LOGGER.error("Error while scheduling timer", e);
        }
    }

    /**
     * It never calls get or blocks; it only logs each future's isDone status. It then empties the
     * list, so the list passed in must be mutable, and the caller's reused list starts empty on
     * the next run.
     */
    public static void waitForPreviousThreadsToComplete(List<Future<Void>> futures) {
        LOGGER.debug("Waiting for the previously spanned threads to complete.");
        for (Future<Void> future : futures) {
            LOGGER.debug("Completion status : {}", future.isDone());
        }
        futures.clear();
    }

    /**
     * The order is: build the frontend resource identifiers, reload jars (failures are swallowed),
     * then initialize adapters and clear the updated-services cache.
     */
    public static void reloadJarsAndUpdateResourceTracerAndInitializeDataAdapter(AppCache konyAppCache,
                                                                                 TimerCacheUpdateService timerCacheUpdateService) throws MiddlewareDbException, IOException, SQLException, MiddlewareException {
        LOGGER.debug("Initializing resource tracer");
        konyAppCache.getFrontendResourceIdentifier().getResourceIdentifierBuilder().build();
        reloadJarsSilently(konyAppCache.getDataAdapterCache(), timerCacheUpdateService);
        initializeAdapterAndClearDataAdapterCache(konyAppCache);
    }

    /**
     * A null app cache makes this a no-op. On an Error, the updated-services cache is cleared
     * before logging; on an Exception it is only logged and the cache is left as is.
     */
    public static void initializeAdapterAndClearDataAdapterCache(AppCache appCache) {
        if(null != appCache){
            try {
                DataAdapterUtil.performAdapterIntialization(appCache);
                appCache.getDataAdapterCache().clearUpdatedServicesCache();
            } catch (Error error) {//In case any error is thrown
                appCache.getDataAdapterCache().clearUpdatedServicesCache();
                LOGGER.error("Unexpected error while initializing adapter", error);
            } catch (Exception exception) {
                LOGGER.error("Unexpected error while initializing adapter", exception);
            }
        }
    }

    /**
     * The jar refresh flag is set only when reloadJars succeeds. A failure is logged and not
     * rethrown, so the calling sequence goes on.
     */
    public static void reloadJarsSilently(DataAdapterCache dataAdapterCache,
                                          TimerCacheUpdateService timerCacheUpdateService) {
        LOGGER.debug("Reloading classloader");
        try {
            timerCacheUpdateService.reloadJars();
            dataAdapterCache.setJarRefresh(true);
        } catch (Exception e) {
            LOGGER.error("Error in loading jars", e);
        }
    }

    public static void copyBlobToFile(Blob fileBlob, String folderName, String fileName) throws SQLException, IOException {

        LOGGER.debug("Copying jar {} to folder {} from blob data", fileName, folderName);

        InputStream inputStream = null;
        FileOutputStream fos = null;
        try {
            // The blob stream is opened before validation, and the finally block closes it even
            // when validation throws.
            inputStream = fileBlob.getBinaryStream();

            // Both names are checked before anything touches the file system; a rejected name
            // raises an IOException.
            if (!MiddlewareUtils.isDirPathValid(folderName)) {
                LOGGER.error("Invalid jars file path {}", folderName);
                throw new IOException("Path manipulation - folder path contains malicious text " + folderName);
            }

            if (!MiddlewareUtils.isFilePathValid(fileName)) {
                LOGGER.error("Invalid file name {}", fileName);
                throw new IOException("Path manipulation - file name contains malicious text " + fileName);
            }

            File file = new File(folderName);
            // mkdirs returns false when the directory already exists or cannot be made, and the
            // copy goes ahead either way.
            LOGGER.debug("Created jar module directory [{}] : [{}]", folderName, file.mkdirs());

            // The path is plain concatenation, so the folder name must end with a separator.
            // "/opt/jars/" + "a.jar" gives "/opt/jars/a.jar", but "/opt/jars" + "a.jar" gives
            // "/opt/jarsa.jar".
            fos = new FileOutputStream(folderName + fileName);

            // IOUtils.copy streams until the end of the blob, and the non-append FileOutputStream
            // replaces any existing file.
            IOUtils.copy(inputStream, fos);

            LOGGER.debug("Finished copying jar {} to folder {} from blob data", fileName, folderName);
        } finally {
            Closer.closeQuietly(inputStream);
            Closer.closeQuietly(fos);
        }
    }
}
