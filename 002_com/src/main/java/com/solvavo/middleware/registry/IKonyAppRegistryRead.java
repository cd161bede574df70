package com.solvavo.middleware.registry;

import com.solvavo.middleware.registry.impl.KonyApplicationRegistry;
import com.solvavo.middleware.registry.vo.Application;
import com.solvavo.middleware.registry.vo.Service;

import java.io.InputStream;
import java.util.Hashtable;

/**
 * Defines methods to be used to read the contents of the App Registry.
 * 
 */
public interface IKonyAppRegistryRead {

	
	
	/**
	 * Abstracts instance creation mechanism from user.
	 */
	public class InstanceManager {
		
		/**
		 * 
		 * @return Singleton instance of {@link IKonyAppRegistryRead}
		 */
		public static IKonyAppRegistryRead getInstance() {
			return KonyApplicationRegistry.getInstance();
		}
	}
	
	
	/**
	 * 
	 * @param applicationName
	 *            Name of the application whose entry needs to be returned.
	 * @return {@link Application} for the given name.
	 * @throws AppRegistryException
	 */
	public abstract Application getApplication(String applicationName)
			throws AppRegistryException ;

	/**
	 * 
	 * @param inputStream
	 *            {@link InputStream} from which the application is read.
	 * @return {@link Application} for the given {@link InputStream}
	 * @throws AppRegistryException
	 */
	public abstract Application getApplication(InputStream inputStream)
			throws AppRegistryException ;

	/**
	 * @return All the {@link Application}s in the registry
	 * @throws AppRegistryException
	 */
	public abstract Hashtable getAllApplications() throws AppRegistryException;

	/**
	 * 
	 * @param applicationName
	 *            Name of the application the service belongs to.
	 * @param serviceName
	 *            Name of the service to be returned.
	 * @return {@link Service} for the given application and service name
	 * @throws AppRegistryException
	 */
	Service getService(String applicationName, String serviceName)
			throws AppRegistryException;

}
