package com.solvavo.middleware.common;

import com.wellato.mobilefabric.util.ReflectionUtils;
import com.solvavo.middleware.jobs.Job;
import com.solvavo.middleware.jobs.Jobs;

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

import org.apache.log4j.Logger;

/**
 * Listener that loads the jobs configured in jobs.xml and runs them when the context starts.
 */
public class JobServletContextListener implements ServletContextListener {

	private static final Logger LOGGER = Logger
			.getLogger(JobServletContextListener.class);
	private final ArrayList<KonyJob> jobList = new ArrayList<KonyJob>();
	private String mwHome = "";

	/**
	 * This method executes when the context is destroyed, this calls the
	 * destroy method implemented in the KonyJob Interface.
	 */
	public void contextDestroyed(final ServletContextEvent contextEvent) {

		if (jobList != null) {
			Iterator<?> itr = jobList.iterator();
			while (itr.hasNext()) {
				KonyJob job = (KonyJob) itr.next();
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

	/**
	 * This method executes when the context is initialized.
	 */
	public void contextInitialized(final ServletContextEvent contextEvent) {

		mwHome = MiddlewareValidationListener.getMIDDLEWARE_HOME();
		Jobs jobs;
		Unmarshaller um;
		JAXBContext context;
		String jobFileStr = mwHome
				+ "/middleware/middleware-bootconfig/jobs.xml";

		LOGGER.debug("Checking jobs in " + jobFileStr);
		FileInputStream fileStream = null;
		try {

			File jobFile = new File(jobFileStr);
			if (jobFile.exists()) {
				context = JAXBContext.newInstance(Jobs.class);
				XMLInputFactory xmlInputFactory = XMLInputFactory.newInstance();
				xmlInputFactory.setProperty(
						XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES,
						Boolean.FALSE);
				xmlInputFactory.setProperty(XMLInputFactory.SUPPORT_DTD,
						Boolean.FALSE);
				fileStream = new FileInputStream(jobFile);

				XMLStreamReader xmlStreamReader = xmlInputFactory
						.createXMLStreamReader(fileStream);
				um = context.createUnmarshaller();
				jobs = (Jobs) um.unmarshal(xmlStreamReader);

				if (jobs != null && jobs.getJobs() != null) {
					Iterator<?> itr = jobs.getJobs().iterator();
					while (itr.hasNext()) {

						Job job = (Job) itr.next();
						String className = job.getClassName();
						KonyJob konyJob = getJobService(className);
						jobList.add(konyJob);
					}

					Iterator<?> itr1 = jobList.iterator();
					while (itr1.hasNext()) {
						KonyJob job = (KonyJob) itr1.next();
						try {
							job.init(mwHome);
							job.execute();
						} catch (Exception ex) {
							LOGGER.error("error while executing the jobs", ex);
						}
					}
				}
			} else {
				LOGGER.warn(jobFileStr
						+ " File doesn't exist. No jobs are required to run");
			}
		} catch (Exception ex) {
			LOGGER.error("error in context initialization", ex);
		} finally {
			Closer.closeQuietly(fileStream);
		}
	}

	/**
	 * This method loads the user defined job class file and creates an object
	 * for that by using java reflections.
	 * 
	 * @param className the fully qualified name of the job class
	 * @return KonyJob Object
	 */
	public KonyJob getJobService(final String className) {

		return (KonyJob) ReflectionUtils.newInstanceQuietly(className);
	}
}
