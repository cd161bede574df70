/*
 * Holds the registry logic that concrete registry managers share: it parses an application from a
 * stream and registers its metadata, lists application ids and finds a service inside an
 * application. Subclasses supply getAllAppsFromRegistry and the buildApplication(AppVersion)
 * overload, which getService calls when the cache has no Application for the id. Lookup failures
 * are raised as AppRegistryException with an error code and a catalogue message.
 */
package com.solvavo.middleware.registry.impl;

import com.solvavo.commons.vo.AppVersion;
import com.solvavo.middleware.cache.IKonyCache;
import com.solvavo.middleware.factory.KonyAppFactory;
import com.solvavo.middleware.registry.AppRegistryException;
import com.solvavo.middleware.registry.IRegistryManager;
import com.solvavo.middleware.registry.ModifiableAppCache;
import com.solvavo.middleware.registry.vo.Application;
import com.solvavo.middleware.registry.vo.Service;

import java.io.InputStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;


import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Keeps no instance state, so subclasses only need to provide registry access.
 */
public abstract class KonyAbstractRegistryManager implements IRegistryManager {
     
    private static final Logger LOGGER = Logger.getLogger(KonyAbstractRegistryManager.class);
	
	@Override
	public Application buildApplication(final InputStream fileStream) throws AppRegistryException {
		LOGGER.debug("inside buildApplication(InputStream fileStream)");
		Application application = null;
		// Parse failures come as AppRegistryException from ApplicationHelper.buildApplication.
		{
			application = ApplicationHelper.buildApplication(fileStream);
	        LOGGER.debug("app is built from inputstream");
			// A null parse result is returned as is and nothing is cached for it.
			if (application != null) {
				String version = application.getApiVersion();
                // A null, empty or whitespace-only API version is keyed as "1.0", so an app "X"
                // with no version is stored under (X, 1.0).
                if(StringUtils.isBlank(version)) {
                    version = "1.0";
                }
              	final AppVersion appVersion = new AppVersion(
              			application.getId(),
              			version);
              	// Metadata is cached on every successful parse (prepareAppMetadata adds it to the
              	// cache), replacing any entry under the same app id and version.
              	ApplicationHelper.prepareAppMetadata(application, (ModifiableAppCache) KonyAppCache.getInstance(), appVersion);
			}
			return application;
		}
	}
	
	@Override
	public List<String> getAppIdList() throws Exception {

		// Starting with an empty list means a null map from the registry gives an empty list, not
		// null.
		List<String> listOfAppId = new ArrayList<String>();
		final Map<String, String> appMap = this.getAllAppsFromRegistry();
		if (appMap != null) {
		    // Only the map keys, the app ids, are used; copying them into a new list keeps the
		    // result apart from the map's key view.
		    listOfAppId = new ArrayList<String>(appMap.keySet());
		}
		return listOfAppId;
	}
	
     @Override
     public Service getService(final AppVersion appVersion, final String serviceId) throws AppRegistryException {
          
          Application application = null;
          final IKonyCache cache = KonyAppFactory.getKonyCacheInstance();

          // The cache holds applications by application id (see MobileFabricService).
          final Object app = cache.get(appVersion.getAppId());
          // Any cached value that is not an Application, including null, makes the code rebuild
          // the application through the version-based overload, which may itself return null.
          if (app == null || (!(app instanceof Application))) {
               application = buildApplication(appVersion);
          } else {
               application = (Application) app;
          }
          Service serviceObj = null;
          List<Service> listOfServices = new ArrayList<Service>();
          if ((application != null) && (application.getServices() != null)) {
               listOfServices = application.getServices().getService();
               if(listOfServices.size() > 0) {
                    for (final Service service : listOfServices) {
                         // The first match wins and case is ignored, so "Login" matches a service
                         // id "LOGIN".
                         if (serviceId.equalsIgnoreCase(service.getId())) {
                              serviceObj = service;
                              break;
                         }
                    }
               }
          }

          // A missing application is checked first, so it is reported even though serviceObj is
          // also null then.
          if (application == null) {
               final String errorCode = AppRegistryException.NO_APP_EXISTS_WITHID;
               final String errorMessage = AppRegistryException.getErrorMessage(errorCode);
               LOGGER.error(errorMessage);
               throw new AppRegistryException(errorCode, errorMessage);
          } else if (serviceObj == null) {
               final String errorCode = AppRegistryException.NO_SERVICE_EXISTS_WITHID;
               String errorMessage = AppRegistryException.getErrorMessage(errorCode);
               // serviceId is put in as argument {0} of the message pattern for this code.
               errorMessage = MessageFormat.format(errorMessage, serviceId);
               LOGGER.error(errorMessage);
               throw new AppRegistryException(errorCode, errorMessage);
          }
          return serviceObj;
     }
}
