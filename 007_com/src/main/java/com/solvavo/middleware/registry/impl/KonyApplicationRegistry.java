package com.solvavo.middleware.registry.impl;

import com.solvavo.commons.vo.AppVersion;
import com.solvavo.middleware.cache.IKonyCache;
import com.solvavo.middleware.common.Closer;
import com.solvavo.middleware.environment.EnvironmentFactory;
import com.solvavo.middleware.factory.KonyAppFactory;
import com.solvavo.middleware.registry.AppRegistryException;
import com.solvavo.middleware.registry.IKonyAppRegistryRead;
import com.solvavo.middleware.registry.IKonyAppRegistryWrite;
import com.solvavo.middleware.registry.IRegistryManager;
import com.solvavo.middleware.registry.vo.Application;
import com.solvavo.middleware.registry.vo.Service;
import com.solvavo.middleware.utilities.MiddlewareUtils;

import java.io.InputStream;
import java.io.StringWriter;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * This class provides implementation for interfaces {@link IKonyAppRegistryRead} and {@link IKonyAppRegistryWrite}
 *
 */
public class  KonyApplicationRegistry implements IKonyAppRegistryRead,IKonyAppRegistryWrite{

	private static final Logger LOGGER = Logger.getLogger(KonyApplicationRegistry.class);

	private static KonyApplicationRegistry instance = null;

	private IRegistryManager registryManager = null;

	private KonyApplicationRegistry(IRegistryManager registryManager) {
		this.registryManager = registryManager;
	}

	/**
	 * Returns the one shared instance, bound on the first call to the registry manager the current
	 * environment supplies; all callers share it, so its synchronized methods exclude each other.
	 */
	public static synchronized KonyApplicationRegistry getInstance() {
		if (instance == null) {
			IRegistryManager iRegistry = EnvironmentFactory.getEnvironment().getRegistryManager();
			instance = new KonyApplicationRegistry(iRegistry);
		}
		return instance;

	}

	@Override
	public Hashtable<String, String> getAllApplications() throws AppRegistryException {
		Hashtable<String, String> appTable = null;

		try {
			appTable = getRegistryManager().getAllAppsFromRegistry();
		} catch (Exception e) {
			String errorCode = "14022";
			String errorMessage = AppRegistryException.getErrorMessage(errorCode);
			LOGGER.error(errorMessage, e);
			throw new AppRegistryException(errorCode, errorMessage, 500);
		}

		return appTable;
	}

	/** 
	 * @see IKonyAppRegistryRead#getApplication(InputStream)
	 */
	@Override
	public synchronized Application getApplication(InputStream fileStream) throws AppRegistryException {

		if (fileStream == null) {
			LOGGER.debug("Input File stream is null");
			return null;
		}

		Application returnApp = null;
		returnApp = registryManager.buildApplication(fileStream);
		return returnApp;
	}

	/*
	 * @see com.solvavo.middleware.registry.IKonyAppRegistryWrite #addApplication(java.lang.String, java.io.InputStream)
	 */
	@Override
	public synchronized Application addApplication(String appID, InputStream xmlFile) throws AppRegistryException {

		Application returnApp = null;

		returnApp = getRegistryManager().buildApplication(xmlFile);

		if (returnApp != null) {
			returnApp = addApplication(appID, returnApp);
		}

		return returnApp;
	}

	/**
	 * @see IKonyAppRegistryWrite#addApplication(String, Application)
	 */
	@Override
	public synchronized Application addApplication(String appID, Application returnApp) throws AppRegistryException {

		LOGGER.debug("Adding/Updating the application : " + appID);
		String smsID;

		// Get the cache instance the application is stored in

		IKonyCache appCache = KonyAppFactory.getKonyCacheInstance();

		try {
			String appXML = getAppXML(returnApp);
			// An empty XML string skips both the registry write and the cache put, and the
			// application is still returned to the caller.
			if (appXML.length() > 0) {
				getRegistryManager().addApplication(appID, appXML.getBytes());
				// add the Application Object to cache if an Object is built.
				if (returnApp != null) {
					// The cache entry is always keyed on version "1.0", whatever version the
					// application declares.
					appCache.put(new AppVersion(appID,"1.0"), returnApp); 
					smsID = returnApp.getSmsCode();
					if (smsID != null && smsID.trim().length() != 0) {
						appCache.put(new AppVersion(appID,"1.0"), returnApp);
					}
				}
			}

		} catch (Exception e) {
			String errorCode = "14020";
			String errorMessage = AppRegistryException.getErrorMessage(errorCode);
			LOGGER.error(errorMessage, e);
			throw new AppRegistryException(errorCode, errorMessage, 500);
		}

		return returnApp;
	}

	/**
	 * @see IKonyAppRegistryWrite#updateApplication(String, String, InputStream)
	 */
	@Override
	public synchronized Application updateApplication(String appID, String smsID,InputStream xmlFile) throws AppRegistryException {
		Application application = null;
		application = getRegistryManager().buildApplication(xmlFile);
		if (application != null) {
			application = updateApplication(appID, smsID, application);
		}
		return application;
	}

	/**
	 * @see IKonyAppRegistryWrite#updateApplication(String, String, Application)
	 */
	@Override
	public synchronized Application updateApplication(String appID, String smsID,Application application) throws AppRegistryException {

		LOGGER.debug("Updating the application : " + appID);

		// Get the cache instance and remove the app if it is already
		// cached here
		IKonyCache appCache = KonyAppFactory.getKonyCacheInstance();

		try {

			// The key is built with the runtime version resolved for this app ID, the same key
			// getApplication(String) reads; entries stored under other version keys are not touched
			// by this remove or put.
			AppVersion appVersion = new AppVersion(appID, MiddlewareUtils.getRuntimeVersion(appID));
			// Delete the existing application from the registry
			getRegistryManager().deleteApplication(appID);
			// Remove the existing application from cache so it will be reloaded with the new xml on the next call.
			appCache.remove(appVersion); 

			if ((smsID != null) && (smsID.trim().length() != 0 )) {
				appCache.remove(appVersion); 
			}

			// Add new application xml to the registry
			String appXML = getAppXML(application);

			getRegistryManager().addApplication(appID, appXML.getBytes());
			// add the Application Object to cache if an Object is built.
			if (application != null) {
				appCache.put(appVersion, application); 
				smsID = application.getSmsCode();
				if (smsID != null && smsID.trim().length() != 0) {
					appCache.put(appVersion, application);
				}
			}

		} catch (Exception e) {
			String errorCode = "14021";
			String errorMessage = AppRegistryException.getErrorMessage(errorCode);
			LOGGER.error(errorMessage, e);
			throw new AppRegistryException(errorCode, errorMessage, 500);
		}

		return application;
	}

	@Override
	public synchronized boolean deleteApplication(String appID) throws AppRegistryException {
		return deleteApplication(appID, null);
	}

	@Override
	public synchronized boolean deleteApplication(String appID, String smsID) throws AppRegistryException {

		boolean status = false;

		LOGGER.debug("Deleting the application : " + appID);

		// Get the KonyAppCache instance and remove the app if it is already
		// cached here

		try {

			// Uses KonyAppCache directly rather than the factory cache used by the other methods.
			KonyAppCache appCache = KonyAppCache.getInstance();
			AppVersion appVersion = new AppVersion(appID,"1.0");

			// remove the existing entry from cache
			if (smsID != null && smsID.trim().length() != 0) {
				// With a non-blank smsID the cache entry is removed even if the registry delete
				// then fails; otherwise it is removed only after a successful delete.
				appCache.remove(appVersion);
			}

			status = getRegistryManager().deleteApplication(appID);

			if (status == true) {
				appCache.remove(appVersion);
			}

		} catch (Exception e) {
			String errorCode = "14024";
			String errorMessage = AppRegistryException.getErrorMessage(errorCode);
			LOGGER.error(errorMessage, e);
			throw new AppRegistryException(errorCode, errorMessage, 500);
		}

		return status;

	}

	// get the KonyApplication Object from the cache based on input
	// parameter
	/**
	 * @see IKonyAppRegistryRead#getApplication(String)
	 */
	@Override
	public Application getApplication(String appID) throws AppRegistryException {
		// The version is resolved from the runtime for this app ID, so the same ID may map to
		// different cache keys over time.
		String version = MiddlewareUtils.getRuntimeVersion(appID);
		return getApplication(new AppVersion(appID,version));
	}

	/**
	 * @see IKonyAppRegistryRead#getApplication(AppVersion)
	 */
	@Override
	public Application getApplication(AppVersion appVersion) throws AppRegistryException{
		
		String appID = appVersion.getAppId();

		if (StringUtils.isBlank(appID)) {
			LOGGER.debug("AppId is null");
			return null;
		}

		IKonyCache appCache = KonyAppFactory.getKonyCacheInstance();
		Application returnApp = null;

		// The cache may hold a non-Application value under this key; only an Application is
		// accepted, so anything else falls through to a rebuild.
		if (appCache.get(appVersion) instanceof Application) {
			returnApp = (Application) appCache.get(appVersion);
		}

		if (returnApp == null) {
			LOGGER.debug("Since the application does not exist in cache hence looking up in filesystem. App ID : " + appID);
			InputStream fileStream = null;

			try {
				/*
				 * Lock on the cache so that concurrent requests for the
				 * application build and cache it one at a time.
				 */
				synchronized (appCache) {
					// Building happens inside the cache lock, so concurrent misses for the same
					// key build and store one at a time; a later caller may still rebuild, because
					// the cache is not checked again here.
					returnApp = getRegistryManager().buildApplication(appVersion);
					if (returnApp != null) { 
						// A null build result is never cached, so a missing application is looked
						// up again on every request.
						appCache.put(appVersion, returnApp);
					} 
				}
			} finally {
				Closer.closeQuietly(fileStream);
			}
		}
		return returnApp;
	}

	/**
	 * Converts KonyApplication Object to XML
	 * 
	 * @param application
	 *            KonyApplication Object
	 * @return XMl version of the application object
	 * @throws JAXBException 
	 */
	public String getAppXML(Application application) throws JAXBException {

		String appXMLStr = null;
		// A new JAXB context is created on every call.
		JAXBContext context = JAXBContext.newInstance(Application.class);
		Marshaller marshaller = context.createMarshaller();
		StringWriter writer = new StringWriter();
		marshaller.marshal(application, writer);
		appXMLStr = writer.toString();
		return appXMLStr;
	}


	/*
	 * Stores connector properties
	 */

	@Override
	public void addProps(String fileName, String filePath) throws AppRegistryException {
		LOGGER.debug("********* addSAPProps()method executing ************");
		getRegistryManager().storeProps(fileName, filePath);

	}

	@Override
	public Service getService(AppVersion appID, String serviceId) throws AppRegistryException {
		return getRegistryManager().getService(appID, serviceId);
	}

	@Override
	@Deprecated
	public Application buildApplication(String appId) throws AppRegistryException {
		Application returnApp = null;
		returnApp = getRegistryManager().buildApplication(appId);

		return returnApp;
	}

	@Override
	public List<String> getAppIdList() throws AppRegistryException {
		try {
			return getRegistryManager().getAppIdList();
		} catch (Exception e) {
			String errorCode = "14022";
			String errorMessage = AppRegistryException.getErrorMessage(errorCode);
			LOGGER.error(errorMessage, e);
			throw new AppRegistryException(errorCode, errorMessage, 500);
		}
	}

	@Override
	public void loadAllApplicationsToCache() throws AppRegistryException {
		// A null map from the registry manager raises an exception that is reported as error
		// 14022.
		Map<AppVersion, Application> allApps = null;
		IKonyCache cache = KonyAppFactory.getKonyCacheInstance();
		try {
			allApps = getRegistryManager().getApplicationsFromRegistry();
			for (AppVersion appVersion : allApps.keySet()) {
				cache.put(appVersion, allApps.get(appVersion));
			}
		} catch (Exception e) {
			String errorCode = "14022";
			String errorMessage = AppRegistryException.getErrorMessage(errorCode);
			LOGGER.error(errorMessage, e);
			throw new AppRegistryException(errorCode, errorMessage, 500);
		}
	}

	/**
	 * @return the registryManager
	 */
	public IRegistryManager getRegistryManager() {
		return registryManager;
	}

	@Override
	public Map<AppVersion, Application> getApplicationsFromRegistry() throws Exception {
		return getRegistryManager().getApplicationsFromRegistry();
	}

	@Override
	public Application buildApplication(AppVersion appVersion) throws AppRegistryException {
		return getRegistryManager().buildApplication(appVersion);
	}
	
	@Override
	public List<AppVersion> getAppVersions(String appIdPath) throws AppRegistryException {
		return getRegistryManager().getAppVersions(appIdPath);
	}

}
