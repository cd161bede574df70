/*
 * On web-application start, reads a job list from an XML file under the middleware home, creates
 * one job object per listed class name by reflection, then initialises and executes each in list
 * order; on shutdown it destroys every job it holds. The jobList field carries the instances from
 * contextInitialized to contextDestroyed. A failure while reading or creating jobs is logged and
 * startup continues, and a failure in one job's init or execute is logged while the next job still
 * runs.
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

import org.apache.log4j.Logger;

public class JobServletContextListener implements ServletContextListener {

	private static final Logger LOGGER=Logger.getLogger(JobServletContextListener.class);
	private final ArrayList<KonyJob> jobList=new ArrayList<KonyJob>();
	private String mwHome="";

	@Override
	public void contextDestroyed(ServletContextEvent contextEvent) {
		if(jobList != null) {
			@SuppressWarnings("unchecked")
			Iterator<KonyJob> itr = jobList.iterator();

			while(itr.hasNext()) {
				KonyJob job=itr.next();
				// Null entries are skipped and each destroy failure is caught, so one job cannot
				// keep the rest from being destroyed.
				if(job != null) {
					try{
						job.destroy();
					}catch(Exception ex) {
						LOGGER.warn("error while destroying the context",ex);
					}
				}
			}
		}
	}

	@Override
	public void contextInitialized(ServletContextEvent contextEvent) {
		mwHome=ConfigPathUtil.getMiddlewareHome();
		String jobFileStr=mwHome+"/middleware/middleware-bootconfig/jobs.xml";
		LOGGER.debug("Checking jobs in "+jobFileStr);
		FileInputStream fileStream=null;
		try{
			File jobFile=new File(jobFileStr);
			if(jobFile.exists())
			{
				JAXBContext context = JAXBContext.newInstance(Jobs.class);
				XMLInputFactory xmlInputFactory = XMLInputFactory.newInstance();
				// External entities and DTDs are turned off before parsing, so the file cannot
				// pull in outside content.
				xmlInputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
				xmlInputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
				fileStream=new FileInputStream(jobFile);
				XMLStreamReader xmlStreamReader= xmlInputFactory.createXMLStreamReader(fileStream);
				Unmarshaller um = context.createUnmarshaller();
				Jobs jobs = (Jobs) um.unmarshal(xmlStreamReader);
				if(jobs != null && jobs.getJobs() != null){
					@SuppressWarnings("unchecked")
					Iterator<Job> itr = jobs.getJobs().iterator();

					while(itr.hasNext()) {
						Job job=itr.next();
						String className=job.getClassName();
						KonyJob konyJob=getJobService(className);
						jobList.add(konyJob);
					}
					@SuppressWarnings("unchecked")
					Iterator<KonyJob> itr1 = jobList.iterator();
					// Creation and execution are separate passes, so every job exists before the
					// first one's init runs.
					while(itr1.hasNext()) {
						KonyJob job=itr1.next();
						try {
							job.init(mwHome);
							job.execute();
						}catch(Exception ex) {
							LOGGER.error("error while executing the jobs",ex);
						}
					}
				}
			}else
			{
				LOGGER.warn(jobFileStr + " File doesn't exist. No jobs are required to run");
			}           
		}catch(Exception ex) {
			LOGGER.error("error in context initialization",ex);
		} finally
		{
			// Runs whether or not parsing succeeded; fileStream is still null when the file is
			// absent.
			Closer.closeQuietly(fileStream);
		}

	}


	public KonyJob getJobService(String className){

		return (KonyJob) ReflectionUtils.newInstanceQuietly(className);
	}

}
