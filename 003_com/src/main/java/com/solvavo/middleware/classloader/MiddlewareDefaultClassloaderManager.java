/*
 * Builds one class loader per module directory of jars, plus a default loader made on first use,
 * and resolves classes, cached instances and data adapters through them. load scans a path, fills
 * the module map, then rebuilds the resource URL list from the default loader. Lookups (instances,
 * classes, cached adapters) run under the read lock of one shared read-write lock. clear runs
 * under the write lock: it notifies observers, destroys code-less adapters, empties the instance
 * cache, closes every loader and resets the unloaded-jar record. Observer failures are logged and
 * never propagated.
 */
package com.solvavo.middleware.classloader;

import com.wellato.adapter.annotations.connection.Resource;
import com.wellato.adapter.exception.DataAdapterException;
import com.wellato.dataadapter.annotations.adapter.AdapterInvocationProperties;
import com.wellato.dataadapter.annotations.adapter.AnnotationAdapter;
import com.wellato.dataadapter.annotations.utilities.ReflectionUtil;
import com.wellato.mobilefabric.util.ReflectionUtils;
import com.solvavo.middleware.connectors.dataadapter.DataAdapterTask;
import com.solvavo.middleware.connectors.utility.ConnectorUtils;
import com.solvavo.middleware.exceptions.MiddlewareException;
import com.solvavo.middleware.exceptions.Opstatus;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EmptyStackException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.reflections.util.ClasspathHelper;

public class MiddlewareDefaultClassloaderManager extends AbstractClassloader {

    private static final Logger LOGGER = LogManager.getLogger(MiddlewareDefaultClassloaderManager.class);

    /**
     * Keyed by module directory name. The default-module entry is added lazily by
     * createDefaultClassLoaderIfAbsent unless load already stored one under that name.
     */
    private final Map<String, MiddlewareClassloader> middlewareClassLoaders = new HashMap<>();
    /**
     * Instances keyed "module:className", so "payments" with "a.B" gives "payments:a.B". One
     * instance per key is shared by every caller until clear.
     */
    private final Map<String, Object> cache = new HashMap<>();
    /**
     * Readers hold the read lock while using loaders; clear holds the write lock while closing
     * them. The same lock is handed to the Refresher and exposed through acquireReadLock and
     * releaseReadLock.
     */
    private final ReadWriteLock readWriteLock = new ReentrantReadWriteLock();
    /**
     * An adapter lands in this map or the next one depending on whether its base package is in
     * CODEBASED_ADAPTERS_BASEPACKAGE.
     */
    private final Map<String, AnnotationAdapter> codeBasedAdapterInstanceByBasePackage = new HashMap<>();
    private final Map<String, AnnotationAdapter> codeLessAdapterInstanceByBasePackage = new HashMap<>();
    /**
     * Copy-on-write lets onInit and onDestroy iterate while other threads register or unregister,
     * and a repeated registration is stored once.
     */
    private final Set<MiddlewareClassloaderObserver> observers = new CopyOnWriteArraySet<>();
    /**
     * Filled by reloadResourceUrls and copied out by getResourceUrls when no base packages are
     * given.
     */
    private final List<URL> resourceUrls = new ArrayList<>();

    /**
     * A blank path does nothing. Any failure while loading is wrapped as CLASS_LOADER_NOT_FOUND
     * with the path.
     */
    void load(String path) throws MiddlewareException {
        LOGGER.debug("Loading the jars to cloassloader from {}", path);
        try {
            if(StringUtils.isNotBlank(path)) {
                loadJars(path, this.getClass().getClassLoader());
                // Runs after loadJars because it reads URLs from the default loader, which
                // loadJars may have just stored under the default module name.
                reloadResourceUrls();
            }
        } catch (Exception e) {
            LOGGER.error("error while loading class loader", e);
            throw new MiddlewareException(e, Opstatus.CLASS_LOADER_NOT_FOUND, path);
        }
        LOGGER.debug("Finished loading the jars to cloassloader from {}", path);
    }

    /**
     * Creates one class loader for each module directory under the given path,
     * holding the jars of that module and the resources folder.
     */
    protected void loadJars(String path, ClassLoader currentClassLoader) {
        LOGGER.trace("inside loadJars method");

        File customLib = new File(path);
        // A missing path or a plain file leaves the loader map unchanged.
        if (customLib.exists() && customLib.isDirectory()) {
            Arrays.stream(customLib.listFiles()).forEach(module -> {
                // Plain files directly under the path are skipped. Each subdirectory's name
                // becomes the module key, and put replaces any entry already under that name.
                if(module.isDirectory()) {
                    List<URL> urlList = getJarUrlsFromModule(module);
                    // Every module loader gets the same shared resources folder in addition to its
                    // own jars.
                    addResourcesUrlToclassloader(urlList);
                    MiddlewareClassloader classLoader = createDefaultMWClassLoader(urlList.toArray(new URL[0]));
                    middlewareClassLoaders.put(module.getName(), classLoader);
                }
            });
        }
    }

    /**
     * Failures here are only logged, so the module loader is still built, just without the
     * resources folder.
     */
    private void addResourcesUrlToclassloader(List<URL> urlList) {
        try {
            File resourcesFolder = new File(getResourcesLocation());
            if(!resourcesFolder.exists()) {
                LOGGER.debug("Resource directory not created, trying to create the resource directory");
                resourcesFolder.mkdirs();
            }
            // Checked again because mkdirs can fail without throwing.
            if (resourcesFolder.exists()) {
                urlList.add(resourcesFolder.toURI().toURL());
            } else {
                LOGGER.error("Unable to create the resource directory");
            }
        } catch (Exception e){
            LOGGER.error("Exception occurred while adding resources folder to clasloader", e);
        }
    }

    @Override
    public <T> T getInstance(String className) throws MiddlewareException {
        return getInstance(className, ClassLoaderProperties.DEFAULT_MODULE_NAME.getName());
    }

    @Override
    public <T> T getInstance(String className, String jarModule) throws MiddlewareException {
        // The read lock stops clear from closing loaders mid-lookup. Many readers can hold it at
        // once, so the cache block below is synchronized to keep the HashMap from concurrent
        // access.
        readWriteLock.readLock().lock();
        LOGGER.trace("inside getInstance method");
        LOGGER.debug("Getting the custom class [{}] with jar module [{}]", className, jarModule);
        try {

            String cacheKey = jarModule + ":" + className;
            synchronized (cache) {
            T instance = (T) cache.get(cacheKey);
            if (null == instance) {
                LOGGER.debug("Custom class {} not found in the manager cache.", className);

                // A module other than the default that load did not register throws
                // ClassLoaderException. The default loader is created if absent.
                ClassLoader classLoader = getMiddlewareLibClassLoader(jarModule);
                LOGGER.debug("ClassLoader loaded for module {}", jarModule);

                instance = (T) ReflectionUtils.newInstanceQuietly(classLoader, className);

                // A null from the reflective construction is reported as
                // CONNECTOR_LOADING_CLASS_FAILED, so no null is cached or returned.
                if (null == instance) {
                    throw new MiddlewareException(Opstatus.CONNECTOR_LOADING_CLASS_FAILED, className, "");
                }
                cache.put(cacheKey, instance);
            }
            return instance;
            }
        }finally {
            readWriteLock.readLock().unlock();
        }
    }

    /**
     * Builds a fresh adapter on every call against the default loader, with no caching. Null
     * properties return null.
     */
    @Override
    public AnnotationAdapter getDataAdapterInstance(
            AdapterInvocationProperties invocationProperties) throws MiddlewareException {
        AnnotationAdapter annotationAdapter = null;
        if (invocationProperties != null) {
            try {
                annotationAdapter = new AnnotationAdapter(invocationProperties,
                        getMiddlewareLibClassLoader());
                annotationAdapter.addResource(Resource.ResourceType.HTTP_CLIENT, ConnectorUtils.getHttpClient());
            } catch (DataAdapterException e) {
                throw new MiddlewareException(e.getErrorCode(), e.getMessage(), e.getHttpStatusCode(), e);
            }
        }
        return annotationAdapter;
    }

    @Override
    public AnnotationAdapter getDataAdapterInstance(String basePackage) throws MiddlewareException {
        AnnotationAdapter annotationAdapter = null;
        if (StringUtils.isNotBlank(basePackage)) {
            // The first request for a base package builds the adapter with the shared HTTP client
            // and stores it under the write lock. Later requests reuse the stored one.
            if (!hasAdapterInstance(basePackage)) {
                readWriteLock.writeLock().lock();
                try {
                    annotationAdapter = new AnnotationAdapter(basePackage, getMiddlewareLibClassLoader());
                    annotationAdapter.addResource(Resource.ResourceType.HTTP_CLIENT, ConnectorUtils.getHttpClient());
                    putAdapterInstance(basePackage, annotationAdapter);
                } catch (DataAdapterException e) {
                    throw new MiddlewareException(e.getErrorCode(), e.getMessage(), e.getHttpStatusCode(), e);
                } finally {
                    readWriteLock.writeLock().unlock();
                }
            } else {
                readWriteLock.readLock().lock();
                try {
                    annotationAdapter = getAdapterInstance(basePackage);
                    // Code-based adapters survive clear, which empties only the code-less map.
                    // After clear closes the old loaders, this call hands the reused adapter the
                    // current default loader, possibly a newly created one.
                    annotationAdapter.addResource(Resource.ResourceType.CLASS_LOADER, getMiddlewareLibClassLoader());
                } finally {
                    readWriteLock.readLock().unlock();
                }
            }
            return annotationAdapter;
        }
        // A blank base package gives null without touching the lock.
        return null;

    }

    /**
     * The same CODEBASED_ADAPTERS_BASEPACKAGE test is used by getAdapterInstance, so an adapter is
     * always read back from the map it was stored in.
     */
    private void putAdapterInstance(String basePackage, AnnotationAdapter annotationAdapter) {
        if(ClassLoaderProperties.CODEBASED_ADAPTERS_BASEPACKAGE.contains(basePackage)) {
            codeBasedAdapterInstanceByBasePackage.put(basePackage, annotationAdapter);
        }else {
            codeLessAdapterInstanceByBasePackage.put(basePackage, annotationAdapter);
        }
    }

    private AnnotationAdapter getAdapterInstance(String basePackage) {
        return ClassLoaderProperties.CODEBASED_ADAPTERS_BASEPACKAGE.contains(basePackage)
                ? codeBasedAdapterInstanceByBasePackage.get(basePackage)
                : codeLessAdapterInstanceByBasePackage.get(basePackage);
    }

    /**
     * Checks both maps, so the caller reuses an adapter whichever kind it is.
     */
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
        LOGGER.trace("inside clear()");

        readWriteLock.writeLock().lock();
        try {
            onDestroy();
            clearAdapters();
            cache.clear();
            closeCustomClassLoader();
            cleanCustomJarsPath(jarsPath);
            getUnloadedJars().clear();
        }finally {
            readWriteLock.writeLock().unlock();
        }
    }

    @Override
    public void refresh() throws MiddlewareException {
        clear();
    }

    /**
     * A failing close is logged with its module name. The map is emptied regardless, so the next
     * default lookup builds a new loader.
     */
    public void closeCustomClassLoader() {
        middlewareClassLoaders.forEach((jarModule, classLoader)->{
            try {
                classLoader.close();
                classLoader = null;
            } catch (IOException e) {
                LOGGER.error("Exception while closing the class loader of the module : {}", jarModule);
            }
        });
        middlewareClassLoaders.clear();
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    @Override
    public Class<?> getClassObj(String className) throws MiddlewareException {
        readWriteLock.readLock().lock();
        LOGGER.trace("inside getClassObj(String className)");
        try {
            if (!StringUtils.isNotBlank(className)) {
                return null;
            }

            return getMiddlewareLibClassLoader().loadClass(className);

        } catch (ClassNotFoundException e) {
            throw new MiddlewareException(e,Opstatus.CONNECTOR_LOADING_CLASS_FAILED, className, "");
        }finally {
            readWriteLock.readLock().unlock();
        }
    }

    @Override
    public ClassLoader getMiddlewareLibClassLoader() {
        LOGGER.debug("Fetching the class loader with default name.");
        return createDefaultClassLoaderIfAbsent();
    }

    @Override
    public ClassLoader getMiddlewareLibClassLoader(String moduleName) throws ClassLoaderException {
        LOGGER.debug("Trying to fetch class loader with module name [{}]", moduleName);
        // Only the default name takes the lazy-creation path. Any other unknown name throws
        // instead of creating a loader.
        if(ClassLoaderProperties.DEFAULT_MODULE_NAME.nameEquals(moduleName)) {
            return getMiddlewareLibClassLoader();
        }
        return getMiddlewareClassLoader(moduleName);

    }

    @Override
    public ResourceLookup getMiddlewareResourceLookup() {
        LOGGER.debug("Creating the default class loader if absent.");
        return createDefaultClassLoaderIfAbsent();
    }

    @Override
    public ResourceLookup getMiddlewareResourceLookup(String jarModule) throws ClassLoaderException {
        if (ClassLoaderProperties.DEFAULT_MODULE_NAME.nameEquals(jarModule)) {
            return getMiddlewareResourceLookup();
        }
        return getMiddlewareClassLoader(jarModule);
    }

    /**
     * Only code-less adapters are destroyed and removed. Code-based ones stay cached for reuse by
     * getDataAdapterInstance(String).
     */
    private void clearAdapters() {
        LOGGER.info("Clearing adapters");
        new DataAdapterTask().destroyAll(codeLessAdapterInstanceByBasePackage);
        codeLessAdapterInstanceByBasePackage.clear();
        LOGGER.info("Finished clearing adapters");

    }

    @Override
    public void register(MiddlewareClassloaderObserver observer) {
        LOGGER.trace("register DynamicClassloaderObserver: {}", observer.getClass().getName());
        observers.add(observer);
    }

    @Override
    public void onInit() {
        for (MiddlewareClassloaderObserver observer : observers) {
            LOGGER.trace("notifying DynamicClassloaderObserver: {}", observer.getClass().getName());
            try {
                observer.onInit();
            } catch (Throwable e) {
                LOGGER.error("Exception occurred from observer while notifying",e );
            }
        }
    }

    @Override
    public void unregister(MiddlewareClassloaderObserver observer) {
        LOGGER.trace("unRegister DynamicClassloaderObserver: {}", observer.getClass().getName());
        observers.remove(observer);
    }

    @Override
    public Refresher getRefresher() {
        return new DefaultClassloaderMangersRefresher(this, readWriteLock);
    }

    @Override
    public List<URL> getResourceUrls(List<String> basepackageList) {
        List<URL> resourceUrlsList = new ArrayList<>();
        MiddlewareClassloader classLoader = (MiddlewareClassloader) getMiddlewareLibClassLoader();
        if(CollectionUtils.isNotEmpty(basepackageList)){
            basepackageList.forEach(basePackage -> resourceUrlsList.addAll(ClasspathHelper.forPackage(basePackage, classLoader)));
        }else {
            resourceUrlsList.addAll(resourceUrls);
        }
        return resourceUrlsList;
    }

    /**
     * When BASE_PACKAGE_SCAN is enabled, the list is only emptied and stays empty. Otherwise each
     * URL of the default loader is narrowed to the URLs of its jar's base package, falling back to
     * the raw URL when no base package can be found.
     */
    public void reloadResourceUrls() {
        LOGGER.debug("Started reloading resource URLs");
        boolean isCustomScanEnabled = (Boolean) ClassLoaderProperties.BASE_PACKAGE_SCAN.getFromConfig();
        resourceUrls.clear();
        if(!isCustomScanEnabled){
            MiddlewareClassloader classLoader = (MiddlewareClassloader) getMiddlewareLibClassLoader();
            URL[] resourceUrlsArray = classLoader.getResourceUrls();
            for(URL url : resourceUrlsArray){
                LOGGER.debug("Reloading resource URL {}", url);
                try {
                    File jarUri = new File(url.toURI());
                    String basePackage = ReflectionUtil.getBasePackage(jarUri);
                    resourceUrls.addAll(ClasspathHelper.forPackage(basePackage, classLoader));
                    LOGGER.debug("Configured base package: {}", basePackage);
                } catch (EmptyStackException es){
                    LOGGER.trace("Exception occurred while getting base package. Include source folders while building the jar", es);
                    resourceUrls.add(url);
                } catch (Throwable e) {
                    LOGGER.debug("Exception occurred while getting base package for the jar", e);
                    resourceUrls.add(url);
                }
            }
        }
        LOGGER.debug("Finished reloading resource URLs");
    }

    @Override
    public void acquireReadLock() {
        this.readWriteLock.readLock().lock();
    }

    @Override
    public void releaseReadLock() {
        this.readWriteLock.readLock().unlock();
    }

    @Override
    public void onDestroy() {
        observers.forEach(observer -> {
            try {
                observer.onDestroy();
            } catch (Throwable e) {
                LOGGER.error("Exception occurred from observer while notifying destroy", e);
            }
        });
    }

    private MiddlewareClassloader createDefaultMWClassLoader(URL[] customClassPathUrls) {
        // IS_ISOLATED_CLASSLOADER chooses the loader type. Both types use this class's own loader
        // as parent.
        boolean isolatedClassLoader = (Boolean) ClassLoaderProperties.IS_ISOLATED_CLASSLOADER.getFromConfig();
        if(LOGGER.isDebugEnabled()) LOGGER.debug("Creating {} with path urls: {}",
                isolatedClassLoader?"IsolatedMiddlewareClassloader":"MiddlewareClassloader",
                Arrays.toString(customClassPathUrls));
        ClassLoader parentClassLoader = this.getClass().getClassLoader();
        return isolatedClassLoader ? new IsolatedMiddlewareClassloader(customClassPathUrls, parentClassLoader)
                : new MiddlewareClassloader(customClassPathUrls, parentClassLoader);
    }

    /**
     * Jars recorded in getUnloadedJars are skipped while their lastModified still equals the
     * recorded value. If "a.jar" was recorded at 100 and still reads 100, it is skipped. If it now
     * reads 200, its entry is removed and it loads again. The suffix test ignores case, so
     * "Lib.JAR" is included.
     */
    private List<URL> getJarUrlsFromModule(File jarModule) {
        LOGGER.debug("Getting jars from module {}", jarModule.getName());
        List<URL> urlList = new ArrayList<>();
        File[] jars = jarModule.listFiles((dir, name) -> {
            if (getUnloadedJars().containsKey(name)) {
                if (new File(dir.getPath() + "/" + name).lastModified() == getUnloadedJars().get(name)) {
                    LOGGER.debug("Not reloading jar {}", jarModule.getName());
                    return false;
                }
                getUnloadedJars().remove(name);
            }
            return name.toLowerCase().endsWith(".jar");
        });
        LOGGER.debug("Below are the jars in module {}", jarModule.getName());
        Arrays.stream(jars).forEach(jar -> {
            try {
                LOGGER.debug(jar.getName());
                urlList.add(jar.toURI().toURL());
            } catch (MalformedURLException e) {
                // A jar whose URL cannot be formed is logged and left out, and the others still
                // load.
                LOGGER.error("Exception while adding jar uri : {}", jar.toURI(), e);
            }
        });
        LOGGER.debug("Finished getting jars from module {}", jarModule.getName());
        return urlList;
    }

    private MiddlewareClassloader getMiddlewareClassLoader(String moduleName) throws ClassLoaderException {
        // The explicit check reports an unknown module as ClassLoaderException rather than
        // returning null.
        if (!this.middlewareClassLoaders.containsKey(moduleName)) {
            throw new ClassLoaderException(moduleName);
        }
        return this.middlewareClassLoaders.get(moduleName);
    }

    private MiddlewareClassloader createDefaultClassLoaderIfAbsent() {
        // Synchronizing on the map makes creation happen once under concurrent first calls, which
        // a plain HashMap's computeIfAbsent alone does not ensure. The default loader created here
        // has no URLs of its own and sees only what its parent sees.
        synchronized (this.middlewareClassLoaders) {
            return this.middlewareClassLoaders.computeIfAbsent(
                    ClassLoaderProperties.DEFAULT_MODULE_NAME.getName(),
                    defaultModuleName -> {
                        return this.createDefaultMWClassLoader(new URL[0]);
                    }
            );
        }
    }

}
