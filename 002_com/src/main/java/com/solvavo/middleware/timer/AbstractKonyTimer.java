/*
 * Base for timer tasks that, on each run, checks whether the environment's registration has
 * changed and reloads the environment through EnvironmentFactory when it has. run delegates to
 * performTimerUpdateTask, which subclasses extend and which relies on the abstract
 * isEnvironmentRegistered. The class also keeps a last-reload timestamp, either in the
 * per-instance memoryStore map or in a file, as chosen by getTimerProperties(). The file helpers
 * write a single line and read only the first line, so every stored value must fit on one line.
 */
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

public abstract class AbstractKonyTimer extends TimerTask implements KonyTimer {

    private static final Logger logger = Logger.getLogger(AbstractKonyTimer.class);

    /**
     * Per-instance key/value store used instead of files when the timer properties select
     * in-memory mode; it holds TIME_KEY here and other keys added by subclasses.
     */
    protected HashMap<String, String> memoryStore = new HashMap<String, String>();
    private String timerTaskName;

    protected EnvironmentConfigBean environmentConfigBean = null;

    public AbstractKonyTimer(EnvironmentConfigBean environmentConfigBean) {
        this.environmentConfigBean = environmentConfigBean;
    }

    @Override
    public void run() {
        // All exceptions are logged and swallowed here; if this task runs on a java.util.Timer, an
        // exception escaping run would end that Timer's thread and stop all later runs.
        try {
            logger.trace("Starting the timer task " + timerTaskName);
            performTimerUpdateTask();
        } catch (Exception e) {
            logger.warn("Unable to load the configuration from database", e);
        } finally {
            logger.trace("End of the timer task " + timerTaskName);
        }

    }

    /**
     * Hook called only after a reload triggered by a deleted registration; subclasses override it
     * to release resources.
     */
    public void postEnvironmentDelete() {
        logger.info("Environment deleted");
    }

    @Override
    public void performTimerUpdateTask() throws Exception {

        Environment environment = EnvironmentFactory.getEnvironment();
        boolean isEnvironmentEntryFound = isEnvironmentRegistered();

        // Created means a registration exists but the current environment is not the on-premise
        // kind; deleted is the reverse, on-premise with no registration.
        boolean isenvironmentCreated = (isEnvironmentEntryFound
                && !(environment instanceof OnPremiseMobileFabricEnvironment));
        boolean isEnvironmnetDeleted = (!isEnvironmentEntryFound
                && (environment instanceof OnPremiseMobileFabricEnvironment));

        // A reload happens in three cases: no environment yet, registered but not on-premise, or
        // on-premise but no longer registered. When the registration agrees with the environment
        // type, nothing is done.
        if (environment == null || isenvironmentCreated || isEnvironmnetDeleted) {
            EnvironmentFactory.reloadEnvironment(environmentConfigBean);
            if (isEnvironmnetDeleted) {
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


    /**
     * A null timestamp is ignored, so the stored value stays unchanged.
     */
    public void putTimeStamp(Timestamp date) {
        if (date != null) {
            String lastReloadedTime = KonyTimerScheduler.convertDateToString(date);
            String timeStampFilePath = getTimerProperties().getTImeStampFilePath();
            if (getTimerProperties().isMemoryTypeInmemory()) {
                memoryStore.put(KonyTimer.TIME_KEY, lastReloadedTime);
            } else {
                storeToFile(lastReloadedTime, timeStampFilePath);
            }

        }
    }
    
    public Timestamp getLastUpdatedTimeStamp() throws Exception {
        String dateString = null;
        Timestamp date = null;
        // In file mode, readDataFromFile throws if the timestamp file does not exist, and that
        // exception propagates to the caller.
        if (getTimerProperties().isMemoryTypeInmemory()) {
            dateString = memoryStore.get(KonyTimer.TIME_KEY);
        } else {
            String timeStampFilePath = getTimerProperties().getTImeStampFilePath();
            dateString = readDataFromFile(timeStampFilePath);
        }
        if (StringUtils.isNotBlank(dateString)) {
            date=KonyTimerScheduler.convertStringToDate(dateString);
        }else{
            date = new Timestamp(-1);
            putTimeStamp(date);
        }
        return date;
    }
    

    public void storeToFile(String serviceIds, String serviceIdsStoreFilePath) {
        FileWriter fileWriter = null;
        BufferedWriter writer = null;
        try {
            // FileWriter without the append flag truncates, so each call replaces the file's whole
            // content.
            fileWriter = new FileWriter(new File(serviceIdsStoreFilePath));
            writer = new BufferedWriter(fileWriter);
            writer.write(serviceIds);
            writer.flush();
            fileWriter.flush();
        } catch (Exception e) {
            logger.error("Exception occured whire storing to file", e);
        } finally {
            MiddlewareUtils.closeStreams(writer);
            MiddlewareUtils.closeStreams(fileWriter);

        }
    }

    public String readDataFromFile(String serviceIdsStoreFilePath) throws FileNotFoundException, IOException {
        BufferedReader reader = null;
        FileReader fr = null;
        try {
            File file = new File(serviceIdsStoreFilePath);
            fr = new FileReader(file);
            reader = new BufferedReader(fr);
            // Only the first line is returned; an empty file yields null, which callers treat as
            // blank.
            String serviceIds = reader.readLine();
            return serviceIds;
        } finally {
            MiddlewareUtils.closeStreams(reader);
            MiddlewareUtils.closeStreams(fr);
        }
    }
}
