package com.solvavo.middleware.classloader;

import com.solvavo.middleware.exceptions.MiddlewareException;

/**
 * 
 * Loads custom jars for the middleware.
 * A custom implementation can be configured by its class name; otherwise the default class loader is used.
 * 
 */
public interface MiddlwareClassloader {
	/**
	 * 
	 * @throws MiddlewareException : Exception will be thrown based on the implementation (Custom/ default classloader)
	 */
	public void load() throws MiddlewareException ;
    
	/**
	 * @param path           
	 * @throws MiddlewareException :Exception will be thrown based on the implementation (Custom/ default classloader)
	 */
	public void load(String path) throws MiddlewareException;
	
	/**
	 * @param className : Fully qualified class Name
	 * @throws MiddlewareException : Exception will be thrown based on the implementation (Custom/ default classloader)
	 */
	public Object getInstance(String className) throws MiddlewareException ;
	
	/**
	 * @param className : Fully qualified class Name
	 * @return  Class
	 * @throws MiddlewareException : Exception will be thrown based on the implementation (Custom/ default classloader)
	 */
	public Class<? extends Object> getClassObj(String className) throws MiddlewareException ;
	
	/**
	 * 
	 * @return  String
	 */
	public String getDefaultJarLocation() ;
	
	/**
	 *clear all the data, remove the jar file handlers and resources associated with jar files
	 */
	public void clear() ;
	
	/**
	 * @throws MiddlewareException : Exception will be thrown based on the implementation (Custom/ default classloader)
	 */
	public void refresh() throws MiddlewareException ;
	
	/**
	 * Empties the default jar folder and records the files that could not be deleted.
	 */
	public void cleanDefalutjarsPath(); 
}
