package com.solvavo.middleware.timer;

import com.solvavo.middleware.cache.IKonyCache;
import com.solvavo.middleware.classloader.MiddlewareClassloaderFactory;
import com.solvavo.middleware.classloader.MiddlwareClassloader;
import com.solvavo.middleware.environment.EnvironmentConfigBean;
import com.solvavo.middleware.exceptions.MiddlewareException;
import com.solvavo.middleware.factory.KonyAppFactory;
import com.solvavo.middleware.registry.impl.KonyAppCache;
import com.solvavo.middleware.service.MobileFabricService;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * IntegrationService timer implementation.
 * 
 *
 */
public class KonyIntegrationServiceTimerImpl extends AbstractKonyTimer{
	
	private MobileFabricService mobilefabricService;

	private TimerProperties properties;

	/**
	 * Constructor
	 * @param properties
	 * @param ecb
	 * @throws SQLException
	 */
	public KonyIntegrationServiceTimerImpl(TimerProperties properties, EnvironmentConfigBean ecb) throws SQLException{
		// The constructor queries the database, so building this timer fails with SQLException
		// when the database is unreachable.
		super(ecb);
		this.properties = properties;
		mobilefabricService = new MobileFabricService();
		//store the already loaded service ids.
		TimerDataObject dataObject = mobilefabricService.getAllServiceIds();
		// Seeding the known ids here means the first run treats only ids that later disappear as
		// deleted, not every service already present.
		storeServiceIds(dataObject.getIdsList());
		setServicesTimeStamp(dataObject.getDate());
	}	
	
	@Override
	public void performTimerUpdateTask() throws Exception {
		// The environment check runs first so that the services and jars are read from the
		// environment that is current after any reload.
		super.performTimerUpdateTask();
		updateServices();
		updatejars();
	}
	
	/**
	 * checks for updated jars and notifies the cache to re load jar
	 * @throws Exception
	 * @throws FileNotFoundException
	 * @throws IOException
	 * @throws MiddlewareException
	 */
	private void updatejars() throws Exception, FileNotFoundException,
			IOException, MiddlewareException {
		
		Timestamp lastReloadedTime  = getJarsLastUpdatedTimeStamp();
		MiddlwareClassloader classLoader = MiddlewareClassloaderFactory.getClassLoader();
		//update only when jars updated or deleted are found
		TimerDataObject updatejars = mobilefabricService.getAllJarIds(lastReloadedTime);
		TimerDataObject allJarsData = mobilefabricService.getAllJarIds(null);
		
		List<String> updatedjars = updatejars.getIdsList();
		List<String> jarIdsInDb = allJarsData.getIdsList();
		List<String> existingJarIds = getLoadedJarIds();
		
		//any module updated reload the classpath
		if(updatedjars != null && !updatedjars.isEmpty()){
			reloadAllJarsFromDb(classLoader, jarIdsInDb);
		}else if(existingJarIds != null && jarIdsInDb != null){
			// existingJarIds is a fresh list built by getIds, so removeAll does not change the
			// stored ids; any id that is left belongs to a jar deleted from the database.
			existingJarIds.removeAll(jarIdsInDb);
			//any module deleted reload the classpath
			if(!existingJarIds.isEmpty()){
				reloadAllJarsFromDb(classLoader, jarIdsInDb);
			}
		}
		
	}

	/**
	 * Reloads all the jars from db
	 * @param classLoader
	 * @param jarIdsInDb
	 * @throws Exception
	 * @throws MiddlewareException
	 */
	private void reloadAllJarsFromDb(MiddlwareClassloader classLoader,
			List<String> jarIdsInDb) throws Exception, MiddlewareException {
		// Order matters: refresh the loader, copy all jars to disk, then load them; the timestamp
		// and ids are saved only after a successful load.
		classLoader.refresh();
		Timestamp lastUpdatedTime = mobilefabricService.copyJarsToFileSystem(null, classLoader.getDefaultJarLocation());
		classLoader.load();
		setJarsTimeStamp(lastUpdatedTime);
		storeJarIds(jarIdsInDb);
	}
	
	/**
	 * Updates the services if any are found.
	 * @throws Exception
	 */
	private void updateServices() throws Exception {
		Timestamp lastReloadedTime = getServicesLastUpdatedTimeStamp();
		// This call also puts changed applications into the cache and returns the newest update
		// time it found.
		Timestamp lastUpdatedTime = mobilefabricService.putApplicationsTocachebyGivenTime(lastReloadedTime);		
		List<String> existingServiceIds = getLoadedServiceIds();
		IKonyCache cache  = KonyAppFactory.getKonyCacheInstance();
		
		TimerDataObject dataObject = mobilefabricService.getAllServiceIds();
		List<String> serviceIdsInDb = dataObject.getIdsList();
		
		//remove the deleted services from cache.
		if(existingServiceIds != null && serviceIdsInDb != null){
			existingServiceIds.removeAll(serviceIdsInDb);
			if(!existingServiceIds.isEmpty()){
				for (String serviceId : existingServiceIds) {
					if(StringUtils.isNotBlank(serviceId)){
						cache.remove(serviceId);
					}
				}
				// When services were deleted, the timestamp comes from the full id query so the
				// next run does not compare against a stale time.
				lastUpdatedTime = dataObject.getDate();
			}
		}
		
		setServicesTimeStamp(lastUpdatedTime);		
		storeServiceIds(serviceIdsInDb);		
		
	}

	/**
	 * Stores the service ids.
	 * 
	 * @param list
	 */
	public void storeServiceIds(List<String> list) {
		storeIds(list, SERVICE_IDS_STORE_KEY);
	}

	/**
	 * Stores the jar ids.
	 * 
	 * @param list
	 */
	public void storeJarIds( List<String> list) {
		storeIds(list, JAR_IDS_STORE_KEY);

	}

	/**
	 * Loads the already loaded service ids.
	 * @return
	 * @throws IOException 
	 */
	public  List<String> getLoadedServiceIds() throws IOException {
		return getIds(SERVICE_IDS_STORE_KEY);
	}
	
	/**
	 * Loads the already loaded jar  ids.
	 * @return
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	private  List<String> getLoadedJarIds() throws FileNotFoundException, IOException {
		return getIds(JAR_IDS_STORE_KEY);
	}
	
	
	/**
	 * Ids must not contain commas, since getIds splits on ",". A null list throws
	 * NullPointerException. In FILE mode jar ids are kept in a separate file beside the service ids file.
	 */
	private void storeIds(List<String> list, String key){
		String serviceIds = StringUtils.join(list.toArray(), ",");
		if (getTimerProperties().isMemoryTypeInmemory()){
			memoryStore.put(key, serviceIds);
		}else{
			String serviceIdsStoreFilePath= getIdsStoreFilePath(key); 
			storeToFile(serviceIds, serviceIdsStoreFilePath);
		}
	}
	private List<String> getIds(String key) throws FileNotFoundException, IOException {
		List<String> list = new ArrayList<String>();
		String serviceIds;
		if (getTimerProperties().isMemoryTypeInmemory()){
			serviceIds = memoryStore.get(key);
		}else{
			String serviceIdsStoreFilePath= getIdsStoreFilePath(key); 
			serviceIds = new File(serviceIdsStoreFilePath).exists() ? readDataFromFile(serviceIdsStoreFilePath) : null;
		}
		
		// A blank or missing value gives an empty, modifiable list, never null.
		if (StringUtils.isNotBlank(serviceIds)) {
			String[] array = serviceIds.split(",");
			if (array != null && array.length > 0) {
				list.addAll(Arrays.asList(array));
			}
		}
		return list;
	}

	private String getIdsStoreFilePath(String key) {
		String path = getTimerProperties().getServiceIdsStoreFilePath();
		return SERVICE_IDS_STORE_KEY.equals(key) ? path : path + ".jars";
	}

	/* (non-Javadoc)
	 * @see com.solvavo.middleware.timer.AbstractKonyTimer#postEnvironmentDelete()
	 */
	@Override
	public void postEnvironmentDelete() {
		IKonyCache cache = KonyAppFactory.getKonyCacheInstance();
		// The cache is shut down only when it is a KonyAppCache; other cache implementations are
		// left running.
		if(cache instanceof KonyAppCache){
			cache.shutdown();
		}
	}


	@Override
	public boolean isEnvironmentRegistered() throws Exception {
		return mobilefabricService.isEnvironmentRegistered();
	}

	@Override
	public TimerProperties getTimerProperties() {
		return properties;
	}
}
