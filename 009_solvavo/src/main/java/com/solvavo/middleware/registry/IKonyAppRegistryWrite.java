package com.solvavo.middleware.registry;

import com.solvavo.middleware.registry.impl.KonyApplicationRegistry;
import com.solvavo.middleware.registry.vo.Application;

import java.io.InputStream;

/**
 * Write access to registered applications; the overloads taking a stream parse XML into an
 * Application first.
 */
public interface IKonyAppRegistryWrite {
	public void deleteApplication(String appId) throws AppRegistryException;
	/**
	 * The smsId overloads also drop the entry cached under the SMS code.
	 */
	public void deleteApplication(String appId, String smsId) throws AppRegistryException;
	public Application addApplication(String appID, InputStream xmlFile) throws AppRegistryException;
	public Application addApplication(String appID, Application appObject) throws AppRegistryException;
	public Application updateApplication(String appId,String smsId, InputStream xmlFile) throws AppRegistryException;
	public Application updateApplication(String appId, String smsId, Application appObject) throws AppRegistryException;
	public void deleteService(String appID, String serviceId)
			throws AppRegistryException;
	public void addService(String appID, InputStream xmlFile)
			throws AppRegistryException;
	public void addProps(String propertiesName, String xmlPropertiesStr)
			throws AppRegistryException;
	
    /**
     * This class can be used to get an instance of the Write interface.
     */
    public static class InstanceManager {
        /**
         * Returns an instance of the Write interface.
         * 
         * @return the registry instance that provides the functionality of both the app read and write interfaces.
         */
        public static IKonyAppRegistryWrite getInstance(){
            // Returns the same singleton as the read interface, so writes are visible to reads
            // through a shared cache.
            return KonyApplicationRegistry.getInstance();
        }
    }
}
