/*
 * Reads a jobs.xml file from the boot config directory, creates one job object per entry by
 * reflection from its class name, and then runs init and execute on each in order. The created
 * jobs are kept in jobList, which contextDestroyed walks to call destroy on each. If the file is
 * missing, no jobs are created.
 */
package com.solvavo.middleware.common;

import com.wellato.mobilefabric.util.ReflectionUtils;
import com.solvavo.middleware.jobs.Job;
import com.solvavo.middleware.jobs.Jobs;
import com.solvavo.middleware.utilities.ConfigPathUtil;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Iterator;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamReader;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class JobServletContextListener implements ServletContextListener {
    private static final Logger LOGGER = LogManager.getLogger(JobServletContextListener.class);
    /**
     * Filled by contextInitialized and read by contextDestroyed; the listener instance owns it
     * across the context's lifetime.
     */
    private final ArrayList<KonyJob> jobList = new ArrayList<>();

    @Override
    public void contextDestroyed(ServletContextEvent contextEvent) {
        if (jobList != null) {
            Iterator<?> itr = jobList.iterator();
            while (itr.hasNext()) {
                KonyJob job = (KonyJob) itr.next();
                // Null entries are skipped, and each destroy is wrapped separately, so one failing
                // job does not stop the others from being destroyed.
                if (job != null) {
                    try {
                        job.destroy();
                    } catch (Exception ex) {
                        LOGGER.warn("error while destroying the context", ex);
                    }
                }
            }
        }
    }

    @Override
    public void contextInitialized(ServletContextEvent contextEvent) {

        String jobFileStr = ConfigPathUtil.getMiddlewareBootConfigDir() + "jobs.xml";
        LOGGER.debug("Checking jobs in {}", jobFileStr);
        FileInputStream fileStream = null;
        try {
            File jobFile = new File(jobFileStr);
            if (jobFile.exists()) {
                JAXBContext context = JAXBContext.newInstance(Jobs.class);
                XMLInputFactory xmlInputFactory = XMLInputFactory.newInstance();
                // Turning off DTD support and external entities keeps the parser from resolving
                // entities declared in jobs.xml.
                xmlInputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
                xmlInputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
                fileStream = new FileInputStream(jobFile);
                XMLStreamReader xmlStreamReader = xmlInputFactory
                        .createXMLStreamReader(fileStream);
                Unmarshaller um = context.createUnmarshaller();

                Jobs jobs = (Jobs) um
                        .unmarshal(xmlStreamReader);

                if ((jobs != null) && (jobs.getJobs() != null)) {
                    Iterator<?> itr = jobs.getJobs().iterator();
                    while (itr.hasNext()) {
                        Job job = (Job) itr.next();
                        String className = job.getClassName();
                        // Every job is created before any is started. An exception in this loop
                        // goes to the outer catch, so then no job is initialized or executed.
                        KonyJob konyJob = getJobService(className);
                        jobList.add(konyJob);
                    }

                    // call init and execute methods
                    Iterator<?> itr1 = jobList.iterator();
                    while (itr1.hasNext()) {
                        KonyJob job = (KonyJob) itr1.next();
                        // Each job gets the middleware home in init, then execute. A failure in
                        // either is logged, and the next job still runs.
                        try {
                            job.init(ConfigPathUtil.getMiddlewareHome());
                            job.execute();
                        } catch (Exception ex) {
                            LOGGER.error("error while executing the jobs", ex);
                        }
                    }
                }
            } else {
                LOGGER.warn("{} File doesn't exist. No jobs are required to run", jobFileStr);
            }
        } catch (Exception ex) {
            LOGGER.error("error in context initialization", ex);
        } finally {
            // The file stream is closed whether parsing succeeded, failed or the file was absent.
            Closer.closeQuietly(fileStream);
        }
    }

    /**
     * Builds the job object by reflection from its class name and casts the result to KonyJob.
     */
    public KonyJob getJobService(String className) {
        return (KonyJob) ReflectionUtils.newInstanceQuietly(className);
    }
}
