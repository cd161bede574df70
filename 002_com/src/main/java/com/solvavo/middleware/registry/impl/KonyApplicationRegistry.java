package com.solvavo.middleware.registry.impl;

import com.solvavo.commons.vo.AppVersion;
import com.solvavo.middleware.cache.IKonyCache;
import com.solvavo.middleware.environment.EnvironmentFactory;
import com.solvavo.middleware.exceptions.Opstatus;
import com.solvavo.middleware.registry.AppRegistryException;
import com.solvavo.middleware.registry.IKonyAppRegistryRead;
import com.solvavo.middleware.registry.IKonyAppRegistryWrite;
import com.solvavo.middleware.registry.IRegistryManager;
import com.solvavo.middleware.registry.vo.Application;
import com.solvavo.middleware.registry.vo.Service;

import java.io.InputStream;
import java.io.StringWriter;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This is the implementation for the Application Registry
 * This class contains the implementation of Application situated in the registry 
 * like fetching, adding or updating, deleting etc these application services
 * defined in IKonyAppRegistryRead and IKonyAppRegistryWrite Interfaces
 */ 
@Deprecated
public class KonyApplicationRegistry implements IKonyAppRegistryRead,
                                                 IKonyAppRegistryWrite {
  private static final Logger LOGGER                   = LogManager.getLogger(KonyApplicationRegistry.class);

  private static KonyApplicationRegistry   instance                              = null;

  private IRegistryManager                 registryManager                       = null;

  
  private KonyApplicationRegistry(IRegistryManager registryManager) {
    this.registryManager = registryManager;
    
    
  }

  /**
   * Creates an Application Registry backed by the environment's registry manager.
   * 
   * @return KonyApplicationRegistry instance
   */
  public static synchronized KonyApplicationRegistry getInstance() {
	  // One registry is built on the first call and shared, so its synchronized methods exclude
	  // each other.
	  if (instance == null) {
		  IRegistryManager iRegistry = EnvironmentFactory.getEnvironment().getRegistryManager();
		  instance = new KonyApplicationRegistry(iRegistry);
	  }
	  return instance;
  }
  

  @Override
  public Hashtable<String, String> getAllApplications()
      throws AppRegistryException {

    Hashtable<String, String> appTable = null;
    try {
      appTable = getRegistryManager().getAllAppsFromRegistry();
    } catch (Exception e) {
      // Any failure from the manager is wrapped with status 500 and the fetch-all error code.
      throw new AppRegistryException(e, 500,
                                     Opstatus.APP_REG_ERROR_FETCHING_ALL_SERVICE_DEF);
    }
    return appTable;
  }

  @Override
  public synchronized Application getApplication(InputStream fileStream)
      throws AppRegistryException {
    // A null stream returns null rather than throwing.
    if (fileStream == null) {
      LOGGER.debug("Input File stream is null");
      return null;
    }
    Application returnApp = null;
    returnApp = registryManager.buildApplication(fileStream);
    return returnApp;
  }

  @Override
  public synchronized Application addApplication(String appID,
                                                    InputStream xmlFile)
      throws AppRegistryException {

    Application returnApp = null;

    returnApp = getRegistryManager().buildApplication(xmlFile);
    
    // If the stream cannot be built into an application, null is returned and nothing is written
    // to the registry.
    if (returnApp != null) {	// Add only if its non-null.
    	returnApp = addApplication(appID, returnApp);
    }
    return returnApp;
  }

  
  /**
   * This operation is deprecated.
   */
  @Override
 @Deprecated 
  public synchronized Application addApplication(String appID,
                                                    Application returnApp) throws AppRegistryException {
    LOGGER.debug("Adding/Updating the application : {}", appID);
    try {
    	
      String appXML = getAppXML(returnApp);
      // An empty XML string is skipped, and the application is still returned as if it had been
      // added.
      if (appXML.length() > 0) {
    	  getRegistryManager().addApplication(appID, appXML.getBytes());
      }
    } catch (Exception e) {
      throw new AppRegistryException(e, 500,
                                     Opstatus.APP_REG_ERROR_ADDING_SERVICE_DEF);
    }
    return returnApp;
  }

  @Override
  public synchronized Application updateApplication(String appID, String smsID,
                                                       InputStream giOXMLFile) throws AppRegistryException {
    Application application = null;
    application = getRegistryManager().buildApplication(giOXMLFile);
    
    if (application != null) {	//Add only if it is non null
    	application = updateApplication(appID,smsID,application);
    }
    return application;
  }

  /**
   * This implementation is deprecated.
   * 
   */
  @Override
 @Deprecated 
  public synchronized Application updateApplication(String appID, String smsID,
                                                       Application application) throws AppRegistryException {
    LOGGER.debug("Updating the application : {}", appID);
    try {
    	// The new XML is produced before the old entry is deleted. If adding fails, the old entry
    	// is written back.
      String appXML = getAppXML(application);
      Application oldApp = getRegistryManager().buildApplication(appID);
      String oldXML = oldApp != null ? getAppXML(oldApp) : null;
    	getRegistryManager().deleteApplication(appID);
      try {
        getRegistryManager().addApplication(appID,appXML.getBytes());
      } catch (Exception addEx) {
        if (oldXML != null) {
          getRegistryManager().addApplication(appID, oldXML.getBytes());
        }
        throw addEx;
      }
    } catch (Exception e) {
      throw new AppRegistryException(e, 500,
                                     Opstatus.APP_REG_ERROR_UPDATING_SERVICE_DEF);
    }
    return application;
  }

  @Override
  public synchronized boolean deleteApplication(String appID)
      throws AppRegistryException {
	  // Passing a null smsID is allowed because the two-argument overload never reads it.
	  return deleteApplication(appID, null);
  }
  
  /**
   * This implementation is deprecated.
   * @deprecated
   */
@Deprecated
  @Override 
  public synchronized boolean deleteApplication(String appID, String smsID)
      throws AppRegistryException {
    boolean status = false;
    LOGGER.debug("Deleting the application : {}", appID);
    try {
    	status = getRegistryManager().deleteApplication(appID);
    } catch (Exception e) {
      throw new AppRegistryException(e, 500,
                                     Opstatus.APP_REG_ERROR_DELETING_SERVICE_DEF);
    }
    return status;

  }

  /**
   * This implementation is to backward compatibility.
   * @deprecated
   */
  @Deprecated
  @Override
  public Application getApplication(String appID) throws AppRegistryException {
	// Every lookup by plain id is mapped to version "1.0", which matches the fixed version used by
	// the file registry.
	return getApplication(new AppVersion(appID, "1.0"));
  } 

  
  /**
   * This implementation is deprecated and always returns null.
   * 
   * @throws AppRegistryException - stubbed
   * @deprecated
   */
  @Deprecated
  @Override
  public Application getApplication(AppVersion appVersion)
		throws AppRegistryException { 
	return null;
  }

  /**
   * Marshals the given application to its XML representation.
   */
  public String getAppXML(Application application) throws JAXBException {
    String appXMLStr = null;
    // A new JAXBContext is created on every call.
    JAXBContext context = JAXBContext.newInstance(Application.class);
    Marshaller marshaller = context.createMarshaller();
    StringWriter writer = new StringWriter();
    marshaller.marshal(application, writer);
    appXMLStr = writer.toString();
    return appXMLStr;
  }

  @Override
  public void addProps(String fileName, String filePath) throws AppRegistryException {
    LOGGER.debug("********* addSAPProps()method executing ************");
    getRegistryManager().storeProps(fileName, filePath);
  }
 
  
  /**
   * Returns the service of the given application from the registry manager.
   * 
   * @param appID
   * @param serviceId
   * @throws AppRegistryException
   */
  @Override
  public Service getService(AppVersion appID,
      String serviceId) throws AppRegistryException {
    return getRegistryManager().getService(appID, serviceId);
  }

  /**
   * This implementation is deprecated.
   * 
   * @param appId
   * @throws AppRegistryException
   */
  @Deprecated
  @Override 
  public Application buildApplication(String appId)
      throws AppRegistryException {
    
    Application returnApp = null;
    returnApp = getRegistryManager().buildApplication(appId);
    return returnApp;
  }

  @Override 
  public List<String> getAppIdList() throws AppRegistryException {
    try {
      return getRegistryManager().getAppIdList();
    } catch (Exception e) {
      throw new AppRegistryException(e, 500, Opstatus.APP_REG_ERROR_FETCHING_ALL_SERVICE_DEF);
    }
  }

  /**
   *  Loads all applications from the registry into the given cache.
   */
  @Override
  public void loadAllApplicationsToCache(IKonyCache appCache)
		throws AppRegistryException {

	  Map<AppVersion, Application> allApps = null;
	try {
		allApps = getRegistryManager().getApplicationsFromRegistry();
		// If one put fails, the applications already copied into the cache stay there and the
		// error is then thrown.
		for (AppVersion appVersion : allApps.keySet()) {
			appCache.put(appVersion, allApps.get(appVersion));
		}
	} catch (Exception e) {
		throw new AppRegistryException(e, 500,
		Opstatus.APP_REG_ERROR_FETCHING_ALL_SERVICE_DEF);
	}
  }

  /**
   * @return the registry manager this registry delegates to
   */
  public IRegistryManager getRegistryManager() {
    return registryManager;
  }

  
  @Override
  public Map<AppVersion, Application> getApplicationsFromRegistry()throws Exception {
	  return getRegistryManager().getApplicationsFromRegistry();
  }

/**
   * Builds the application for the given version.
   * @throws AppRegistryException .
   */
  @Override
  public Application buildApplication(AppVersion appVersion)
		throws AppRegistryException {
	return getRegistryManager().buildApplication(appVersion);
}
  
	/**
	 * Returns the versions of the given application from the registry manager.
	 */
	@Override
	public List<AppVersion> getAppVersions(String appId) throws AppRegistryException {
		return getRegistryManager().getAppVersions(appId);
	}
}
