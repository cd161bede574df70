/*
 * Manages a replaceable class loader built over a directory of jars plus a resources folder, and
 * hands out classes, cached instances and data adapters loaded through it. A read-write lock keeps
 * reloading and teardown (load, clear, refresh, and building a new base-package adapter take the
 * write lock) apart from lookups (getInstance, getClassObj and cached adapter reads take the read
 * lock). Callers can hold the read lock across several calls with acquireReadLock and
 * releaseReadLock. Until a load runs, and again after clear or refresh, lookups use a lazily
 * created loader with no URLs that delegates to this class's own loader. Registered observers are
 * notified after each load with a non-blank path that doesn't throw.
 */
package com.solvavo.middleware.classloader;

import com.wellato.adapter.annotations.connection.Resource;
import com.wellato.adapter.exception.DataAdapterException;
import com.wellato.dataadapter.annotations.adapter.AdapterInvocationProperties;
import com.wellato.dataadapter.annotations.adapter.AnnotationAdapter;
import com.wellato.dataadapter.annotations.utilities.ReflectionUtil;
import com.wellato.mobilefabric.util.ReflectionUtils;
import com.solvavo.middleware.common.MWConstants;
import com.solvavo.middleware.connectors.ConnectorUtils;
import com.solvavo.middleware.connectors.dataadapter.DataAdapterTask;
import com.solvavo.middleware.exceptions.MiddlewareException;
import com.solvavo.middleware.utilities.ConfigUtility;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.reflections.util.ClasspathHelper;

public class MiddlewareDefaultClassloaderManager extends AbstractClassloader {

    private static final Logger LOGGER = Logger.getLogger(MiddlewareDefaultClassloaderManager.class);
    /**
     * Current loader: replaced by loadJars, created lazily by getMiddlewareLibClassLoader, and set
     * back to null by closeCustomClassLoader.
     */
    private MiddlewareClassloader middlewareURLClassLoader = null;
    /**
     * One instance per class name, created on the first getInstance call; emptied by clear and
     * refresh so instances from a closed loader are not handed out again.
     */
    private final WeakHashMap<String, Object> cache = new WeakHashMap<String, Object>();
    private final ReadWriteLock readWriteLock = new ReentrantReadWriteLock();
    /**
     * Holds adapters whose base package is listed in CODEBASED_ADAPTERS_BASEPACKAGE; clearAdapters
     * leaves this map untouched, so these survive clear and refresh.
     */
    private final Map<String, AnnotationAdapter> codeBasedAdapterInstanceByBasePackage = new HashMap<String, AnnotationAdapter>();
    /**
     * Holds adapters for every other base package; these are destroyed and removed on clear and
     * refresh.
     */
    private final Map<String, AnnotationAdapter> codeLessAdapterInstanceByBasePackage = new HashMap<String, AnnotationAdapter>();
    /**
     * notify iterates a snapshot of this copy-on-write set, so observers may register or
     * unregister during a notification; adding the same observer twice keeps one entry.
     */
    private final Set<MiddlewareClassloaderObserver> observers = new CopyOnWriteArraySet<MiddlewareClassloaderObserver>();
    /**
     * URLs given to the last loader (jars, then the resources folder); read by getResourceUrls
     * when no base packages are passed, and empty before a load and after clear or refresh.
     */
    private URL[] resourceUrls = new URL[0];

    @Override
    public void load() throws MiddlewareException {
        load(getDefaultJarLocation());
    }

    @Override
    public void load(String path) throws MiddlewareException {
        // The write lock waits for all readers and blocks new ones, so no lookup sees the loader
        // while it is being swapped.
        readWriteLock.writeLock().lock();
        LOGGER.trace("inside load method ");
        try {
            // A blank path loads nothing, leaves the current loader in place and notifies no
            // observer.
            if (StringUtils.isNotBlank(path)) {
                loadJars(path, getClass().getClassLoader());
                // Observers run while the write lock is still held; a reentrant read-write lock
                // lets this thread take the read lock too, so an observer may call getInstance
                // here, while other threads' lookups wait until load returns.
                notify(new MiddlewareClassloaderEvent(new ClassloaderContext()));
            }
        } catch (Exception e) {
            LOGGER.error("error while loading class loader", e);
            throw new MiddlewareException(null, "Error while loading jars : ", e);
        } finally {
            readWriteLock.writeLock().unlock();
        }
    }

    protected void loadJars(String path, ClassLoader currentClassLoader) throws MalformedURLException {
        LOGGER.trace("inside loadJars method");
        File libDir = new File(path);
        ArrayList<URL> urlList = new ArrayList<>();
        // A missing path or a plain file leaves the loader and resourceUrls unchanged, and load
        // still notifies observers.
        if (libDir.exists() && libDir.isDirectory()) {
            for (File file : libDir.listFiles(new FilenameFilter() {

                @Override
                public boolean accept(File dir, String name) {
                    // A jar recorded in getUnloadedJars is skipped while its modification time
                    // equals the recorded one; e.g. a.jar recorded at 1000 and still at 1000 is
                    // skipped, but at 2000 its record is removed and it is loaded again.
                    if (getUnloadedJars().containsKey(name)) {
                        if (new File(dir.getPath() + "/" + name).lastModified() == getUnloadedJars().get(name)) {
                            // the jar file is unchanged since it was recorded as not deleted.
                            return false;
                        } else {
                            getUnloadedJars().remove(name);
                        }
                    }
                    // The suffix test ignores case, so "Lib.JAR" is accepted; non-jar names are
                    // rejected even after their record is removed.
                    return name.toLowerCase().endsWith(".jar");
                }
            })) {
                urlList.add(file.toURI().toURL());
            }
            addResourcesUrlToclassloader(urlList);
            resourceUrls = urlList.toArray(new URL[0]);
            // The parent is the loader passed in (load passes this class's own), so classes absent
            // from the jars resolve through it.
            middlewareURLClassLoader = new MiddlewareClassloader(resourceUrls, currentClassLoader);
        }
    }

    /**
     * Failures are logged, not thrown, so a resources folder that can't be created never stops the
     * jars from loading; urlList grows by at most one entry.
     */
    public void addResourcesUrlToclassloader(ArrayList<URL> urlList) throws MalformedURLException {
        try {
            File resourcesFolder = new File(getResourcesLocation());

            // mkdirs also creates missing parents; its result is not used, and exists() is tested
            // again instead.
            if (!resourcesFolder.exists()) {
                LOGGER.debug("Resource directory not created, trying to create the resource directory");
                resourcesFolder.mkdirs();
            }
            if (resourcesFolder.exists()) {
                urlList.add(resourcesFolder.toURI().toURL());
            } else {
                LOGGER.error("Unable to create the resource directory");
            }
        } catch (Exception e) {
            LOGGER.error("Exception occurred while adding resources folder to clasloader", e);
        }
    }

    @Override
    public Object getInstance(String className) throws MiddlewareException {
        readWriteLock.readLock().lock();
        LOGGER.trace("inside getInstance method");
        try {
            // A null or blank name returns null and nothing is cached.
            if (!StringUtils.isNotBlank(className)) {
                return null;
            }
            Object instance = null;
            // The cache is written while only the read lock is held, so access to this plain
            // WeakHashMap is synchronized on the map itself.
            synchronized (cache) {
                if (cache.containsKey(className)) {
                    instance = cache.get(className);
                } else {
                    // A null result becomes an exception and nothing is cached, so a later call
                    // tries to instantiate the class again.
                    instance = ReflectionUtils.newInstanceQuietly(getMiddlewareLibClassLoader(), className);
                    if (instance == null) {
                        throw new MiddlewareException(null, "Error while instantiating class: " + className);
                    }
                    cache.put(className, instance);
                }
            }
            return instance;
        } finally {
            readWriteLock.readLock().unlock();
        }
    }

    @Override
    public AnnotationAdapter getDataAdapterInstance(AdapterInvocationProperties invocationProperties)
            throws MiddlewareException {
        AnnotationAdapter annotationAdapter = null;
        if (invocationProperties != null) {
            try {
                // A new adapter is built on every call, with no caching and no lock; null
                // properties yield null.
                annotationAdapter = new AnnotationAdapter(invocationProperties, getMiddlewareLibClassLoader());
                annotationAdapter.addResource(Resource.ResourceType.HTTP_CLIENT, ConnectorUtils.getHttpClient());
            } catch (DataAdapterException e) {
                LOGGER.error("Failed to get DataAdapter instance", e);
                throw new MiddlewareException(null, "Failed to create DataAdapter instance", e);
            }
        }
        return annotationAdapter;
    }

    @Override
    public AnnotationAdapter getDataAdapterInstance(String basePackage) throws MiddlewareException {
        AnnotationAdapter annotationAdapter = null;
        if (StringUtils.isNotBlank(basePackage)) {
            if (!hasAdapterInstance(basePackage)) {
                // The write lock keeps clear and refresh from running while the adapter is built
                // and stored.
                readWriteLock.writeLock().lock();
                try {
                    annotationAdapter = new AnnotationAdapter(basePackage, getMiddlewareLibClassLoader());
                    annotationAdapter.addResource(Resource.ResourceType.HTTP_CLIENT, ConnectorUtils.getHttpClient());
                    putAdapterInstance(basePackage, annotationAdapter);
                } catch (DataAdapterException e) {
                    LOGGER.error("Failed to get DataAdapter instance", e);
                    throw new MiddlewareException(null, "Failed to create DataAdapter instance", e);
                } finally {
                    readWriteLock.writeLock().unlock();
                }
            } else {
                // The unlock is in a finally block, so an exception here releases the read lock.
                readWriteLock.readLock().lock();
                try {
                    annotationAdapter = getAdapterInstance(basePackage);
                    if (annotationAdapter != null) {
                        // On a cache hit, the CLASS_LOADER resource is set again with the current
                        // loader, so a cached adapter resolves classes through the loader made by
                        // the latest load.
                        annotationAdapter.addResource(Resource.ResourceType.CLASS_LOADER, getMiddlewareLibClassLoader());
                    }
                } finally {
                    readWriteLock.readLock().unlock();
                }
                // Null here means the entry was removed between the check and the read, e.g. by
                // clearAdapters for a code-less package; the recursive call then takes the
                // creation branch.
                if (annotationAdapter == null) {
                    return getDataAdapterInstance(basePackage);
                }
            }
            return annotationAdapter;
        }
        return null;
    }

    private void putAdapterInstance(String basePackage, AnnotationAdapter annotationAdapter) {
        // Membership in CODEBASED_ADAPTERS_BASEPACKAGE picks the map; getAdapterInstance applies
        // the same test, so lookups always read the map written here.
        if (MWConstants.CODEBASED_ADAPTERS_BASEPACKAGE.contains(basePackage)) {
            codeBasedAdapterInstanceByBasePackage.put(basePackage, annotationAdapter);
        } else {
            codeLessAdapterInstanceByBasePackage.put(basePackage, annotationAdapter);
        }
    }

    private AnnotationAdapter getAdapterInstance(String basePackage) {
        AnnotationAdapter adapter = null;
        if (MWConstants.CODEBASED_ADAPTERS_BASEPACKAGE.contains(basePackage)) {
            adapter = codeBasedAdapterInstanceByBasePackage.get(basePackage);
        } else {
            adapter = codeLessAdapterInstanceByBasePackage.get(basePackage);
        }
        return adapter;
    }

    private boolean hasAdapterInstance(String basePackage) {
        return codeBasedAdapterInstanceByBasePackage.containsKey(basePackage)
                || codeLessAdapterInstanceByBasePackage.containsKey(basePackage);
    }

    @Override
    public void clear() {
        clear(getDefaultJarLocation());
    }

    @Override
    public void clear(String jarsPath) {
        readWriteLock.writeLock().lock();
        try {
            LOGGER.trace("inside clear()");
            // Adapters are destroyed and cached instances dropped before the loader is closed; the
            // unloaded-jar records are then cleared so the next load considers every jar again.
            clearAdapters();
            cache.clear();
            closeCustomClassLoader();
            cleanCustomJarsPath(jarsPath);
            getUnloadedJars().clear();
            resourceUrls = new URL[0];
        } finally {
            readWriteLock.writeLock().unlock();
        }
    }

    @Override
    public void refresh() throws MiddlewareException {
        // Resets the same state as clear, but cleans the default jars path through
        // cleanDefalutjarsPath instead of a given path.
        LOGGER.trace("inside refresh()");
        readWriteLock.writeLock().lock();
        try {
            clearAdapters();
            cache.clear();
            getUnloadedJars().clear();
            resourceUrls = new URL[0];
            closeCustomClassLoader();
            cleanDefalutjarsPath();
        } finally {
            readWriteLock.writeLock().unlock();
        }
    }

    public void closeCustomClassLoader() {
        // An IOException on close is only logged; the reference is still nulled, so the next
        // lookup creates a fresh loader with no URLs.
        if (middlewareURLClassLoader != null) {
            try {
                middlewareURLClassLoader.close();
            } catch (IOException e) {
                LOGGER.error("error while closing custom class loader", e);
            }
            middlewareURLClassLoader = null;
        }
    }

    @Override
    public Class<? extends Object> getClassObj(String className) throws MiddlewareException {
        readWriteLock.readLock().lock();
        LOGGER.trace("inside getClassObj(String className)");
        try {
            if (!StringUtils.isNotBlank(className)) {
                return null;
            }
            // A ClassNotFoundException is wrapped in a MiddlewareException; a blank name returns
            // null before any lookup.
            return (Class<? extends Object>) getMiddlewareLibClassLoader().loadClass(className);
        } catch (ClassNotFoundException e) {
            LOGGER.error("ClassNotFoundException while loading class loader", e);
            throw new MiddlewareException(null, "Error while loading class: " + className, e);
        } finally {
            readWriteLock.readLock().unlock();
        }
    }

    @Override
    public ClassLoader getMiddlewareLibClassLoader() {
        // Creation happens without the lock; after clear or refresh, the new loader has no URLs,
        // so only classes visible to the parent resolve.
        if (middlewareURLClassLoader == null) {
            return createDefaultMWClassLoader();
        }
        return middlewareURLClassLoader;
    }

    /**
     * Only the code-less map is destroyed and emptied; code-based adapters keep their instances.
     */
    private void clearAdapters() {
        LOGGER.info("Inside clearAdapters");
        // Destroy code less adapters
        new DataAdapterTask().destroyAll(codeLessAdapterInstanceByBasePackage);
        codeLessAdapterInstanceByBasePackage.clear();
    }

    @Override
    public void register(MiddlewareClassloaderObserver observer) {
        // The observer must be non-null, because its class name is read for the log first.
        LOGGER.trace("register DynamicClassloaderObserver: " + observer.getClass().getName());
        observers.add(observer);
    }

    @Override
    public void notify(MiddlewareClassloaderEvent event) {
        for (MiddlewareClassloaderObserver observer : observers) {
            LOGGER.trace("notifying DynamicClassloaderObserver: " + observer.getClass().getName());
            try {
                // Any Throwable is caught for each observer, so one failing observer neither stops
                // the rest nor makes load fail.
                observer.onUpdate(event);
            } catch (Throwable e) {
                LOGGER.error("Exception occurred from observer while notifying", e);
            }
        }
    }

    @Override
    public void unregister(MiddlewareClassloaderObserver observer) {
        LOGGER.trace("unRegister DynamicClassloaderObserver: " + observer.getClass().getName());
        observers.remove(observer);
    }

    @Override
    public List<URL> getResourceUrls(List<String> basepackageList) {
        List<URL> resourceUrlsList = new ArrayList<>();
        // The flag is read on each call and defaults to false.
        boolean isCustomScanEnabled = ConfigUtility.getBoolean("kony.server.basepackage.scan", false);
        // Explicit base packages are scanned against the current loader, and the scan flag is then
        // ignored; with an empty list and the flag set to true, the result is empty.
        if (CollectionUtils.isNotEmpty(basepackageList)) {
            basepackageList.forEach(basePackage -> resourceUrlsList.addAll(ClasspathHelper.forPackage(basePackage, new ClassLoader[] {getMiddlewareLibClassLoader()})));
        } else if(!isCustomScanEnabled){
            for (URL url : resourceUrls) {
                try {
                    File jarUri = new File(url.toURI());
                    // When no base package can be derived for a URL (for example the resources
                    // folder may fail here), the catch adds the raw URL instead.
                    String basePackage = ReflectionUtil.getBasePackage(jarUri);
                    resourceUrlsList.addAll(ClasspathHelper.forPackage(basePackage, new ClassLoader[] {getMiddlewareLibClassLoader()}));
                    LOGGER.debug("Configured base package: " + basePackage);
                }catch (Throwable e) {
                    LOGGER.debug("Exception occurred while gettitng base package for the jar", e);
                    resourceUrlsList.add(url);
                }
            }
        }
        return resourceUrlsList;
    }

    @Override
    public void acquireReadLock() {
        // Must be paired with releaseReadLock on the same thread, usually in a finally block;
        // while it is held, load, clear and refresh block.
        readWriteLock.readLock().lock();
    }

    @Override
    public void releaseReadLock() {
        // Releasing a read lock this thread doesn't hold throws IllegalMonitorStateException.
        readWriteLock.readLock().unlock();
    }

    private MiddlewareClassloader createDefaultMWClassLoader() {
        // The loader is stored, so later calls reuse it until loadJars replaces it or
        // closeCustomClassLoader nulls it.
        middlewareURLClassLoader = new MiddlewareClassloader(new URL[] {}, getClass().getClassLoader());
        return middlewareURLClassLoader;
    }

}
