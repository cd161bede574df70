/*
 * Keeps registered applications in two places, the store behind the registry DB manager and the
 * shared app cache, and keeps the two in step. Applications arrive as XML streams and are
 * unmarshalled with JAXB by loadApplication. getAppXML then marshals them back to an XML string,
 * whose bytes are what gets stored. Each write puts the application in the cache under its app id
 * and, when it has a non-blank SMS code, under that code as well. One instance is built when the
 * class loads and is shared, and the add, update, delete and get-application methods are
 * synchronized on it, so only one of them runs at a time.
 */
package com.solvavo.middleware.registry.impl;

import com.solvavo.middleware.registry.AppRegistryException;
import com.solvavo.middleware.registry.IKonyAppRegistryRead;
import com.solvavo.middleware.registry.IKonyAppRegistryWrite;
import com.solvavo.middleware.registry.vo.Application;
import com.solvavo.middleware.registry.vo.Service;
import com.solvavo.middleware.utilities.MiddlewareUtils;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.Hashtable;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.apache.log4j.Logger;

public class KonyApplicationRegistry implements IKonyAppRegistryRead,
		IKonyAppRegistryWrite {

	/**
	 * The single shared instance, built in the static block so it exists before getInstance is
	 * first called.
	 */
	private static final KonyApplicationRegistry registry;
	private static final Logger logger = Logger
			.getLogger(KonyApplicationRegistry.class);
	/**
	 * Read once at class load, so changing the logger level later does not turn debug logging here
	 * on or off.
	 */
	private static final boolean isDebug = logger.isDebugEnabled();
	/**
	 * Store for application XML bytes and props, created in the constructor and used by every
	 * store read and write in this class.
	 */
	private KonyRegistryDBManager fileManager = null;

	static {
		registry = new KonyApplicationRegistry();
	}

	private KonyApplicationRegistry() {

		fileManager = new KonyRegistryDBManager();

	}

	/**
	 * Returns the instance made at class load, so every call gets the same non-null object.
	 */
	public static synchronized KonyApplicationRegistry getInstance() {
		return registry;
	}

	/**
	 * Reads the whole table straight from the store and does not consult the cache. Any failure is
	 * logged and rethrown as error 10505.
	 */
	@Override
	public Hashtable getAllApplications() throws AppRegistryException {
		Hashtable appTable = null;
		try {
			appTable = fileManager.getAllApplicationsFromDB();
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			throw new AppRegistryException("10505",
					"Error while loading all the applications from the app registry");
		}
		return appTable;
	}

	/**
	 * Parses the stream, then passes the result to the object overload, which stores and caches
	 * it. A parse failure becomes error 10505, and a null parse result is returned as null without
	 * anything being stored.
	 */
	@Override
	public synchronized Application addApplication(String appID, InputStream xmlFile)
			throws AppRegistryException {
		Application returnApp = null;
		
		try {
			returnApp = loadApplication(appID, xmlFile);
		} catch (Exception e) {
			logger.error(e);
			throw new AppRegistryException("10505",
					"Error while loading the application from the xml file stream");
		}
		
		if (returnApp != null){
			return addApplication(appID, returnApp);
		}
		
		return returnApp;
	}
	
	/**
	 * The XML is built before anything else, so a marshalling failure leaves both store and cache
	 * untouched. The store write comes before the cache put, so a failed store never leaves the
	 * application in the cache. Any exception is reported as error 10504.
	 */
	@Override
	public synchronized Application addApplication(String appID, Application returnApp) 
			throws AppRegistryException {
		
		if (isDebug) {
			logger.debug("Adding/Updating the application : " + appID);
		}

		KonyAppCache appCache = (KonyAppCache) KonyAppCache.getInstance();
		
		try {
			// 1. convert the application object to xml string
			String appXML = getAppXML(returnApp);
			String smsID = null; 
			
			// 2. add application to table
			fileManager.storeApplication(appID, appXML.getBytes());

			// 3. add application to cache
			if (returnApp != null){
				appCache.put(appID, returnApp);
				smsID = returnApp.getSmsCode();
				// A code such as "  " trims to length zero, so it is not used as a cache key.
				if (smsID != null && smsID.trim().length() != 0){
					appCache.put(smsID, returnApp);
				}
			}
		} catch (Exception e) {
			logger.error("Error MW10504: Error while adding the application "
					+ appID, e);
			throw new AppRegistryException("10504",
					"Error while adding the application.");
		}
		return returnApp;

	}

	
	@Override
	public synchronized Application updateApplication(String appID,String smsID, InputStream xmlFile)
			throws AppRegistryException {

		Application application = null;
		
		try {
			application = loadApplication(appID, xmlFile);
		} catch (Exception e) {
			MiddlewareUtils.maskTrace("Error MW10505: Error while loading the application "
					+ appID, e);
			throw new AppRegistryException("10505",
					"Error while loading the application from the xml file stream");
		}
		
		if (application != null){
			return updateApplication(appID, smsID, application);
		}
		return application;
	}
	
	/**
	 * Replaces the stored entry by deleting it and then storing the new one, keeping the old XML
	 * as a rollback copy. The smsID argument only names the old cache key to drop; the new SMS key
	 * comes from the new application's own code.
	 */
	@Override
	public synchronized Application updateApplication(String appID,String smsID, Application application)
			throws AppRegistryException {
		
		if (isDebug) {
			logger.debug("Updating the application : " + appID);
		}

		KonyAppCache appCache = (KonyAppCache) KonyAppCache.getInstance();
		try {
			// The new XML is produced before the old application is deleted. If storing fails,
			// the old application is stored back.
			String appXML = getAppXML(application);
			String oldXML = null;
			try {
				Application oldApp = fileManager.readApplicationFromDB(appID);
				// A failed read only loses the rollback copy, and the update still goes ahead.
				oldXML = oldApp != null ? getAppXML(oldApp) : null;
			} catch (Exception ex) {
				logger.error("Error : ", ex);
			}
			// 1. delete the old application
			fileManager.removeApplicationFromDB(appID);
			appCache.remove(appID);
			if (smsID != null && smsID.trim().length() != 0){
				appCache.remove(smsID);
			}
			// 2. add the updated application
			try {
				fileManager.storeApplication(appID, appXML.getBytes());
			} catch (Exception storeEx) {
				// With no old copy, for example when the app was new or the read failed, a failed
				// store leaves nothing stored under appID.
				if (oldXML != null) {
					fileManager.storeApplication(appID, oldXML.getBytes());
				}
				// Rethrown so the outer handler still reports error 10506, even after a successful
				// rollback.
				throw storeEx;
			}
			// 3. add updated application to cache
			if (application != null){
				appCache.put(appID, application);
				smsID = application.getSmsCode();
				if (smsID != null && smsID.trim().length() != 0){
					appCache.put(smsID, application);
				}
			}
		} catch (Exception e) {
			logger.error("Error MW10506: Error while updating the application "
					+ appID, e);
			throw new AppRegistryException("10506",
					"Error while updating the application.");
		}
		return application;

	}

	/**
	 * Clears the cache entry first and then the store entry. Only the app id key is dropped from
	 * the cache.
	 */
	@Override
	public synchronized void deleteApplication(String appID) throws AppRegistryException {
		
		if (isDebug) {
			logger.debug("Deleting the application : " + appID);
		}

		try {
			
			KonyAppCache appCache = (KonyAppCache) KonyAppCache.getInstance();
			
			appCache.remove(appID);
			fileManager.removeApplicationFromDB(appID);

		} catch (Exception e) {
			logger.error("Error MW10503: Error while deleting the application "
					+ appID, e);
			throw new AppRegistryException("10503",
					"Error while deleting the application.");
		}
	
	}
	
	/**
	 * Works like the one-argument delete, but also drops the SMS-code cache key when a non-blank
	 * smsID is given.
	 */
	@Override
	public synchronized void deleteApplication(String appID, String smsID) throws AppRegistryException {
		
		if (isDebug) {
			logger.debug("Deleting the application : " + appID);
		}

		try {
			
			KonyAppCache appCache = (KonyAppCache) KonyAppCache.getInstance();
			
			appCache.remove(appID);
			if (smsID != null && smsID.trim().length() != 0){
				appCache.remove(smsID);
			}
			fileManager.removeApplicationFromDB(appID);

		} catch (Exception e) {
			logger.error("Error MW10503: Error while deleting the application "
					+ appID, e);
			throw new AppRegistryException("10503",
					"Error while deleting the application.");
		}
	
	}

	/**
	 * Looks in the cache first, then falls back to the store. Only JAXB and file-not-found errors
	 * are caught; they are logged, and null is returned for them.
	 */
	@Override
	public synchronized Application getApplication(String appID)	throws AppRegistryException {
		Application returnApp = null;

		// checking if app exists inside cache
		KonyAppCache appCache = (KonyAppCache) KonyAppCache.getInstance();
		returnApp = (Application) appCache.get(appID);

		if (returnApp == null) {

			if (isDebug) {
				logger.debug("Since the application does not exist in cache hence looking up in filesystem. App ID : "
						+ appID);
			}
			try {
				returnApp = fileManager.readApplicationFromDB(appID);
				// The loaded application is cached under its app id, so the next lookup hits the cache.
				appCache.put(appID, returnApp);
			} catch (JAXBException ex) {
				logger.error("Error : ", ex);
			} catch (FileNotFoundException e) {
				logger.error("Error : ", e);
			}
			
		}

		return returnApp;
	}


	/**
	 * A null stream returns null without parsing. A parsed application is neither stored nor
	 * cached.
	 */
	@Override
	public synchronized Application getApplication(InputStream fileStream)
			throws AppRegistryException {
		if (fileStream == null) {
			logger.debug("Input File stream is null");
			return null;
		}
		try {
			return loadApplication(null, fileStream);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			throw new AppRegistryException("10505",
					"Error while loading the application from the xml file stream");
		}
	}

	/**
	 * Builds a new JAXB context on every call. The stream is read through a StAX reader with DTD
	 * support and external entities turned off. A stream error is wrapped in a JAXBException, so
	 * callers handle a single exception type. appID plays no part in the parse.
	 */
	public static synchronized Application loadApplication(String appID,
			InputStream inputStream) throws JAXBException {

		Application returnApp = null;
		JAXBContext context = JAXBContext.newInstance(Application.class);
		Unmarshaller um = context.createUnmarshaller();
		// parse without DTDs or external entities
		XMLInputFactory xif = XMLInputFactory.newFactory();
		xif.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
		xif.setProperty(XMLInputFactory.SUPPORT_DTD, false);
		try {
			XMLStreamReader reader = xif.createXMLStreamReader(inputStream);
			returnApp = (Application) um.unmarshal(reader);
		} catch (XMLStreamException e) {
			throw new JAXBException(e);
		}

		return returnApp;
	}

	/**
	 * Marshals with default marshaller settings into an in-memory string, creating a new JAXB
	 * context on every call.
	 */
	public String getAppXML(Application application) throws JAXBException {
		String appXMLStr = null;
		JAXBContext context = JAXBContext.newInstance(Application.class);
		Marshaller marshaller = context.createMarshaller();
		StringWriter writer = new StringWriter();
		marshaller.marshal(application, writer);
		appXMLStr = writer.toString();

		return appXMLStr;
	}

	/**
	 * Passes both arguments straight to the store and leaves the registry's cache untouched.
	 */
	@Override
	public void addProps(String fileName, String filePath) {
		if (isDebug) {
			logger.debug("********* addSAPProps()method executing ************");
		}
		fileManager.storeProps(fileName, filePath);

	}

	@Override
	public void addService(String appID, InputStream xmlFile)
			throws AppRegistryException {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public void deleteService(String appID, String serviceId)
			throws AppRegistryException {
		throw new UnsupportedOperationException("Not supported yet.");
	}
	@Override
	public Service getService(String appID, String serviceId)
			throws AppRegistryException {
		// The service of the registered application, null when the app or the service is unknown.
		Application application = getApplication(appID);
		// The lookup goes through getApplication, so an application read from the store is cached
		// afterwards.
		return application == null || application.getServices() == null ? null
				: application.getServices().getServiceById(serviceId);
	}
}
