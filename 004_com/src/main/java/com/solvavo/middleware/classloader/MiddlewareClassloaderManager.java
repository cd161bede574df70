package com.solvavo.middleware.classloader;

import com.wellato.dataadapter.annotations.adapter.AdapterInvocationProperties;
import com.wellato.dataadapter.annotations.adapter.AnnotationAdapter;
import com.solvavo.middleware.exceptions.MiddlewareException;

import java.net.URL;
import java.util.List;

/**
 * Owns the middleware classloaders used to instantiate controllers and adapters. Callers that use
 * loaded classes hold the read lock while a refresh takes the write lock.
 */
public interface MiddlewareClassloaderManager extends MiddlewareClassloaderNotifier {
    
	/**
     * Get instance of the controller class specified by the canonical name
     *
     * @param canonicalName canonical name
     * @return instance of the controller class
     */
	Object getInstance(String canonicalName) throws MiddlewareException;

	/**
	 * Like getInstance(String), but resolves against the loader for the given jar path.
	 */
	Object getInstance(String canonicalname, String jarPath) throws MiddlewareException;
    
	/**
	 * Get an instance of data adapter class in given configuration.
	 *
	 * @param adapterName AdapterName configuration
	 * @return instance of data adapter class
	 */
	public AnnotationAdapter getDataAdapterInstance(String adapterName) throws MiddlewareException;
	
	public AnnotationAdapter getDataAdapterInstance(AdapterInvocationProperties adapterInvocationProperties) throws MiddlewareException;
    
	/**
	 * Get Class Object using the canonical name
	 * @param canonicalName CanonicalName
	 * @return Class instance
	 */
	public Class<? extends Object> getClassObj(String canonicalName) throws MiddlewareException;

	/**
	 * get default jar location extracted from configurations
	 * @return JarLocation
	 */
	String getDefaultJarLocation();

	 void clear();
	 
	 /**
	  * Clears only the state for the named jar, unlike clear().
	  */
	 void clear(String jarName);
	 
	 void refresh() throws MiddlewareException;
	 
	 void cleanDefalutjarsPath();

	ClassLoader getMiddlewareLibClassLoader();

	/**
	 * Per-jar loader lookup; an unknown or failed jar surfaces as ClassLoaderException.
	 */
	ClassLoader getMiddlewareLibClassLoader(String jarName) throws ClassLoaderException;

	ResourceLookup getMiddlewareResourceLookup();

	ResourceLookup getMiddlewareResourceLookup(String jarName) throws ClassLoaderException;
    
    /**
     * given list of resourceNames, find the corresponding URLs from all dependency jars.
     * returns a list of urls for the resource names provided. if provided resource is not in the jars,
     * then that particular resource will not be in the list of urls to be returned.
     * 
     * */
    List<URL> getResourceUrls(List<String> resourceNames);
	
	/**
	 * Returns a builder: set the jar location and resources, then call build to swap the loader.
	 */
	Refresher getRefresher();
	
	/**
	 * Every method that needs to work with classes or resources loaded by the classloader
	 * needs to have a readLock over the classloader.
	 * This is acquired on starting the operation and released on finishing it.
	 */
	void acquireReadLock();
	
	/**
	 * Every method that needs to work with classes or resources loaded by the classloader
	 * needs to have a readLock over the classloader.
	 * This is acquired on starting the operation and released on finishing it.
	 */
	void releaseReadLock();

}
