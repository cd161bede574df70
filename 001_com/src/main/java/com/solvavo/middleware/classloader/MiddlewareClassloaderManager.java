/*
 * Defines the contract for managers that load jars from a folder into a dedicated classloader.
 * Through that loader they hand out instances, classes and data adapters, and they also tear it
 * down. Managers also accept observers through MiddlewareClassloaderNotifier and expose a read
 * lock for callers that must keep the loader stable.
 */
package com.solvavo.middleware.classloader;

import com.wellato.dataadapter.annotations.adapter.AdapterInvocationProperties;
import com.wellato.dataadapter.annotations.adapter.AnnotationAdapter;
import com.solvavo.middleware.exceptions.MiddlewareException;

import java.net.URL;
import java.util.List;

public interface MiddlewareClassloaderManager extends MiddlewareClassloaderNotifier {

    public void load() throws MiddlewareException;

    /**
     * In the default implementation a blank path loads nothing. Otherwise the jars found there
     * replace the current loader.
     */
    public void load(String path) throws MiddlewareException;

    public Object getInstance(String className) throws MiddlewareException;

    public AnnotationAdapter getDataAdapterInstance(String basePackage) throws MiddlewareException;

    public AnnotationAdapter getDataAdapterInstance(AdapterInvocationProperties invocationProperties)
            throws MiddlewareException;

    public Class<? extends Object> getClassObj(String className) throws MiddlewareException;

    public String getDefaultJarLocation();

    public void clear();

    public void clear(String jarsPath);

    public void refresh() throws MiddlewareException;

    public void cleanDefalutjarsPath();

    public ClassLoader getMiddlewareLibClassLoader();
    
    public List<URL> getResourceUrls(List<String> basepackageList);

    /**
     * Do not use it if it is not important to do
     */
    public void acquireReadLock();

    /**
     * Do not use it if it is not important to do
     */
    public void releaseReadLock();

}
