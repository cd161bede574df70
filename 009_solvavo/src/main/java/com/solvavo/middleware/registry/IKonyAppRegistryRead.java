package com.solvavo.middleware.registry;

import com.solvavo.middleware.registry.impl.KonyApplicationRegistry;
import com.solvavo.middleware.registry.vo.Application;
import com.solvavo.middleware.registry.vo.Service;

import java.util.Hashtable;

/**
 * Read access to registered applications.
 */
public interface IKonyAppRegistryRead {
	public Application getApplication(String appID) throws AppRegistryException;
	/**
	 * Delegates to the backing store; any failure there surfaces as code 10505.
	 */
	public Hashtable getAllApplications() throws AppRegistryException;
	
	public Service getService(String appId, String serviceId) throws AppRegistryException;
	
    /**
     * This class can be used to get an instance of the Read interface.
     */
    public static class InstanceManager {
        /**
         * Returns an instance of the Read interface.
         * 
         * @return the registry instance that provides the functionality of both the app read and write interfaces.
         */
        public static IKonyAppRegistryRead getInstance(){
            // The same singleton serves both the read and the write interfaces.
            return KonyApplicationRegistry.getInstance();
        }
    }
}
