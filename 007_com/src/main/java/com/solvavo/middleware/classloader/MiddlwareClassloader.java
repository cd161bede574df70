package com.solvavo.middleware.classloader;

import com.wellato.dataadapter.annotations.adapter.AnnotationAdapter;
import com.solvavo.middleware.exceptions.MiddlewareException;

/**
 * this interface should be implemented by all the implementer which supports to
 * use Java based customized jars
 * 
 */
public interface MiddlwareClassloader {

	/**
	 * This methods is used to load jar files using default location
	 * 
	 */
	public void load() throws MiddlewareException;

	/**
	 * This methods is used to load jar files using specified location
	 * 
	 * @param path
	 */
	public void load(String path) throws MiddlewareException;

	/**
	 * This methods returns an instance of the class specified by fully
	 * qualified class name
	 * 
	 * @param className
	 *            fully qualified class name
	 */
	public Object getInstance(String className) throws MiddlewareException;

	/**
	 * This methods returns {@link AnnotationAdapter} instance for the specified
	 * package name
	 * 
	 * @param basePackage
	 *            Base package name
	 * @return instance of AnnotationAdapter
	 */
	public AnnotationAdapter getDataAdapterInstance(String basePackage)
			throws MiddlewareException;

	/**
	 * This methods loads class object for the specified class name, if class is
	 * not in classpath it loads for middleware classloader (instructs java to
	 * bring class definition using specified classloading way)
	 * 
	 * @param className
	 *            represents class name
	 * @return returns Class object for specified class name
	 * @throws MiddlewareException
	 */
	public Class<? extends Object> getClassObj(String className)
			throws MiddlewareException;

	/**
	 * This methods returns Default jars location
	 * 
	 * @return jars Directory path
	 */
	public String getDefaultJarLocation();

	/**
	 * This methods is used to clean queues, cache, jars and nullify the object
	 * references
	 * 
	 */
	public void clear();

	/**
	 * This methods is clean queues, cache, jars and nullify the object
	 * references in specified location
	 */
	public void clear(String jarsPath);
	
	/**
	 * This methods is used to refresh queues, cache, jars and adapters
	 * @throws MiddlewareException 
	 */
	public void refresh() throws MiddlewareException;
	
	/**
	 * This methods is used to clean jars and store references of unloaded jars for reload failures or corrupted jars or used jars for reference in default customlib location and path 
	 */
	public void cleanDefalutjarsPath();

}
