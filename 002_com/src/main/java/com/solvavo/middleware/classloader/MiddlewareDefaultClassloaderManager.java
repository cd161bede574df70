/*
 * Builds and tracks one class loader per module directory, hands out cached instances, classes and
 * data adapters loaded through those loaders, and tears everything down on clear. load scans a
 * directory, loadJars registers a loader per subdirectory, and reloadResourceUrls then recomputes
 * the resource URLs from the default loader. A single read/write lock coordinates the shared
 * state: lookups and instance creation run under the read lock, while clear and new adapter
 * creation take the write lock. Registered observers are told before the loaders are closed, and
 * callers can hold the read lock across several calls through acquireReadLock and releaseReadLock.
 */
package com.solvavo.middleware.classloader;

import com.wellato.adapter.annotations.connection.Resource;
import com.wellato.adapter.exception.DataAdapterException;
import com.wellato.dataadapter.annotations.adapter.AdapterInvocationProperties;
import com.wellato.dataadapter.annotations.adapter.AnnotationAdapter;
import com.wellato.dataadapter.annotations.utilities.ReflectionUtil;
import com.wellato.mobilefabric.util.ReflectionUtils;
import com.solvavo.middleware.connectors.ConnectorUtils;
import com.solvavo.middleware.connectors.dataadapter.DataAdapterTask;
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
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.reflections.util.ClasspathHelper;

/**
 * <p>
 * MiddlewareClassLoader Manager to load and get the other class objects
 * 
 *</p>
 */
public class MiddlewareDefaultClassloaderManager extends AbstractClassloader {

    private static final Logger LOGGER = LogManager.getLogger(MiddlewareDefaultClassloaderManager.class);

    /**
     * Loaders keyed by module directory name; the default module's loader is created lazily when
     * no directory supplied one.
     */
    private final Map<String, MiddlewareClassloader> middlewareClassLoaders = new ConcurrentHashMap<>();

    /**
     * Instances keyed as "module:className", so one class name loaded in two modules gives two
     * separate entries.
     */
    private final Map<String, Object> cache = new ConcurrentHashMap<>();

    private final ReadWriteLock readWriteLock = new ReentrantReadWriteLock();

    /**
     * Adapters are split by whether the base package is listed in CODEBASED_ADAPTERS_BASEPACKAGE.
     * These are plain HashMaps, so every read and write goes through the read/write lock.
     */
    private final Map<String, AnnotationAdapter> codeBasedAdapterInstanceByBasePackage = new HashMap<>();
    private final Map<String, AnnotationAdapter> codeLessAdapterInstanceByBasePackage = new HashMap<>();
    /**
     * A copy-on-write set lets observers register or unregister while a notification loop is
     * running, and ignores a second registration of the same observer.
     */
    private final Set<MiddlewareClassloaderObserver> observers = new CopyOnWriteArraySet<>();
    /**
     * Replaced with a new list by reloadResourceUrls rather than edited in place; getResourceUrls
     * copies it out.
     */
    private List<URL> resourceUrls = new ArrayList<>();

    /**
     * Package-private entry point. A blank path loads nothing and skips the URL reload, and any
     * failure from either step is wrapped into a MiddlewareException.
     */
    void load(String path) throws MiddlewareException {
        LOGGER.debug("Loading the jars to cloassloader from {}", path);
        try {
            if (StringUtils.isNotBlank(path)) {
                loadJars(path, getClass().getClassLoader());
                // Runs only after loadJars, because it reads the URLs of the default loader, which
                // loadJars may just have registered.
                reloadResourceUrls();
            }
        } catch (Exception e) {
            LOGGER.error("error while loading class loader", e);
            throw new MiddlewareException(null, new Object[] { "Error while loading jars : ", e });
        }
        LOGGER.debug("Finished loading the jars to cloassloader from {}", path);
    }

    /**
     * Creates a class loader for each module directory inside the path,
     * loaded with the module's jars and the resources folder.
     *
     */
    protected void loadJars(String path, ClassLoader currentClassLoader) {
        LOGGER.trace("inside loadJars method");
        File customLib = new File(path);
        // A missing path or a plain file gives no loaders at all. Top-level files are skipped, and
        // only subdirectories become modules.
        if (customLib.exists() && customLib.isDirectory()) {
           
            Arrays.stream(customLib.listFiles())
                    .forEach(module -> {
                        if (module.isDirectory()) {
                            List<URL> urlList = getJarUrlsFromModule(module);
                            // Every module's URL list also gets the shared resources folder, so
                            // each module loader can see the same resources.
                            addResourcesUrlToclassloader(urlList);
                            MiddlewareClassloader classLoader =  createDefaultMWClassLoader(urlList.toArray(new URL[0]));
                            // The module's directory name becomes its key, and a later put under
                            // the same name replaces the earlier entry.
                            middlewareClassLoaders.put(module.getName(), classLoader);
                        }
                    });
        }
    }
    /**
     * Creates the resources directory when it is missing. Any failure is only logged, so the
     * module loader is then built from its jars alone.
     */
    private void addResourcesUrlToclassloader(List<URL> urlList) {		
		try {
			File resourcesFolder = new File(getResourcesLocation());
			if (!resourcesFolder.exists()) {
				LOGGER.debug("Resource directory not created, trying to create the resource directory");
				resourcesFolder.mkdirs();
			}
			// Checked again after mkdirs, because creation can fail without throwing.
			if (resourcesFolder.exists()) {
				urlList.add(resourcesFolder.toURI().toURL());
			} else {
				LOGGER.error("Unable to create the resource directory");
			}
		} catch (Exception e) {
			LOGGER.error("Exception occurred while adding resources folder to clasloader", e);
		}
    }

    /**
     * Gets an instance of the given class name
     * from the default module.
     *
     * @param className
     * @return Instance
     * @throws MiddlewareException
     */
    @Override
    public Object getInstance(String className) throws MiddlewareException {
        return getInstance(className, ClassLoaderProperties.DEFAULT_MODULE_NAME.getName());
    }

    /**
    * Gets an instance of the given class name
    * from the given jar module.
    *
    * It checks first in the cache,
    * otherwise it creates the instance with the
    * module's class loader and stores it in the cache
    *
    * @param className
    * @param jarModule
    * @return Instance
    * @throws MiddlewareException
    */
    @Override
    public Object getInstance(String className, String jarModule) throws MiddlewareException {
        // Only the read lock is held while the cache is written below, so the cache is a concurrent
        // map; the write lock is taken only by clear and adapter creation.
        readWriteLock.readLock().lock();
        LOGGER.trace("inside getInstance method");
        LOGGER.debug("Getting the custom class [{}] with jar module [{}]", className, jarModule);
        try {
            // For example, module "payments" and class "com.acme.Foo" give the key
            // "payments:com.acme.Foo".
            String cacheKey = jarModule + ":" + className;
            Object instance = cache.get(cacheKey);
            if (instance == null) {
                LOGGER.debug("Custom class not found in the manager cache.");
                // An unknown module name makes this throw, so nothing is cached for it.
                ClassLoader classLoader = getMiddlewareLibClassLoader(jarModule);
                instance = ReflectionUtils.newInstanceQuietly(classLoader, className);
                // A null from newInstanceQuietly means the class could not be created in that
                // module, and it is reported as a failed class load.
                if (instance == null) {
                    throw new MiddlewareException(Opstatus.CONNECTOR_LOADING_CLASS_FAILED, new Object[]{className, ""});
                }
                // Two threads can build the same instance at once under the shared read lock.
                // putIfAbsent keeps the first one stored, and both callers get that one back.
                Object existing = cache.putIfAbsent(cacheKey, instance);
                if (existing != null) {
                    instance = existing;
                }
            } 
            return instance;
        } finally {
            readWriteLock.readLock().unlock();
        }
    }

    /**
     * Builds a new, uncached adapter on the default module's loader on every call. A null argument
     * returns null, and this method takes no lock.
     */
    @Override
    public AnnotationAdapter getDataAdapterInstance(AdapterInvocationProperties invocationProperties)
            throws MiddlewareException {
        AnnotationAdapter annotationAdapter = null;
        if (invocationProperties != null) {
            try {
                // Throws if no loader is registered under the default module name; this path does
                // not create one.
                annotationAdapter = new AnnotationAdapter(invocationProperties, this.getMiddlewareLibClassLoader(ClassLoaderProperties.DEFAULT_MODULE_NAME.getName()));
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
        // A blank or null base package returns null without touching the lock or the maps.
        if (StringUtils.isNotBlank(basePackage)) {
            // A cached adapter is read under the read lock. A missing one is built under the write
            // lock, which looks again first, so two callers for the same base package build only one.
            readWriteLock.readLock().lock();
            try {
                annotationAdapter = getAdapterInstance(basePackage);
                if (annotationAdapter != null) {
                    // Each cache hit re-attaches the current default loader as the CLASS_LOADER
                    // resource, so the adapter follows a loader rebuilt after clear.
                    annotationAdapter.addResource(Resource.ResourceType.CLASS_LOADER, this.getMiddlewareLibClassLoader());
                }
            } finally {
                readWriteLock.readLock().unlock();
            }
            if (annotationAdapter == null) {
                readWriteLock.writeLock().lock();
                try {
                    annotationAdapter = getAdapterInstance(basePackage);
                    if (annotationAdapter == null) {
                        // A new adapter gets the default loader through its constructor and the
                        // HTTP client as a resource, and only then is it stored.
                        annotationAdapter = new AnnotationAdapter(basePackage, this.getMiddlewareLibClassLoader());
                        annotationAdapter.addResource(Resource.ResourceType.HTTP_CLIENT, ConnectorUtils.getHttpClient());
                        putAdapterInstance(basePackage, annotationAdapter);
                    }
                } catch (DataAdapterException e) {
                    throw new MiddlewareException(e.getErrorCode(), e.getMessage(), e.getHttpStatusCode(), e);
                } finally {
                    readWriteLock.writeLock().unlock();
                }
            }
            return annotationAdapter;
        }
        return null;
    }

    /**
     * The same CODEBASED_ADAPTERS_BASEPACKAGE test is used here and in getAdapterInstance, so a
     * base package is always stored in and read from the same map.
     */
    private void putAdapterInstance(String basePackage, AnnotationAdapter annotationAdapter) {
        if (ClassLoaderProperties.CODEBASED_ADAPTERS_BASEPACKAGE.contains(basePackage)) {
            codeBasedAdapterInstanceByBasePackage.put(basePackage, annotationAdapter);
        } else {
            codeLessAdapterInstanceByBasePackage.put(basePackage, annotationAdapter);
        }
    }

    private AnnotationAdapter getAdapterInstance(String basePackage) {
        return ClassLoaderProperties.CODEBASED_ADAPTERS_BASEPACKAGE.contains(basePackage)
                ? codeBasedAdapterInstanceByBasePackage.get(basePackage)
                : codeLessAdapterInstanceByBasePackage.get(basePackage);
    }

    /**
     * It clears the adapters, the cache and the class loaders
     * in the manager, using the default jar location.
     */
    @Override
    public void clear() {
        // Falls back to the default jar location as the path handed to cleanCustomJarsPath.
        clear(this.getDefaultJarLocation());
    }

    @Override
    public void clear(String jarsPath) {
        LOGGER.trace("inside clear()");
        readWriteLock.writeLock().lock();
        try {
            // Observers hear onDestroy while the old loaders are still open. Adapters and cached
            // instances are dropped before the loaders are closed, so none are left holding a
            // closed loader.
            onDestroy();
            clearAdapters();
            cache.clear();
            closeCustomClassLoader();
            // Both this and the unloaded-jars reset run under the write lock, after the loaders
            // are closed, so no reader sees a half-cleared state.
            cleanCustomJarsPath(jarsPath);
            this.getUnloadedJars().clear();
        } finally {
            readWriteLock.writeLock().unlock();
        }
    }

    @Override
    public void refresh() throws MiddlewareException {
        // Only clears state and does not reload jars; loaders are rebuilt later through load or
        // lazily for the default module.
        clear();
    }

    /**
     * A loader that fails to close is logged and skipped, and the rest are still closed. The map
     * is emptied afterwards in every case, so later lookups of a named module throw until load
     * runs again.
     */
    public void closeCustomClassLoader() {
        middlewareClassLoaders.forEach((jarModule, classLoader) -> {
            try {
                classLoader.close();
                classLoader = null;
            } catch (IOException e) {
                LOGGER.error("Exception while closing the class loader of the module : {}", jarModule);
            }
        });
        this.middlewareClassLoaders.clear();

    }

    @Override
    public Class<?> getClassObj(String className) throws MiddlewareException {
        readWriteLock.readLock().lock();
        LOGGER.trace("inside getClassObj(String className)");
        try {
            // A blank or null name returns null rather than throwing.
            if (!StringUtils.isNotBlank(className)) {
                return null;
            }
            // Always resolves against the default module's loader and creates that loader if it is
            // absent.
            return this.getMiddlewareLibClassLoader().loadClass(className);
        } catch (ClassNotFoundException e) {
            throw new MiddlewareException(e, Opstatus.CONNECTOR_LOADING_CLASS_FAILED, new Object[]{className, ""});
        } finally {
            readWriteLock.readLock().unlock();
        }
    }

    @Override
    public ClassLoader getMiddlewareLibClassLoader() {
        LOGGER.debug("Fetching the class loader with default name.");
        return createDefaultClassLoaderIfAbsent();
    }

    /**
     * Unlike the no-argument form, this never creates a loader and throws for an unknown or null
     * module.
     */
    @Override
    public ClassLoader getMiddlewareLibClassLoader(String moduleName) throws ClassLoaderException {
        LOGGER.debug("Trying to fetch class loader with module name [{}]", moduleName);
        return getMiddlewareClassLoader(moduleName);
    }

    @Override
    public ResourceLookup getMiddlewareResourceLookup() {
        LOGGER.debug("Creating the default class loader if absent.");
        return createDefaultClassLoaderIfAbsent();
    }

    @Override
    public ResourceLookup getMiddlewareResourceLookup(String jarModule) throws ClassLoaderException {
        return this.getMiddlewareClassLoader(jarModule);
    }

    /**
     * Only the code-less map is passed to destroyAll and then emptied here. Entries in the
     * code-based map are left as they are.
     */
    private void clearAdapters() {
        LOGGER.info("Clearing adapters");
        new DataAdapterTask().destroyAll(this.codeLessAdapterInstanceByBasePackage);
        this.codeLessAdapterInstanceByBasePackage.clear();
        LOGGER.info("Finished clearing adapters");
    }

    /**
     * Register the observer to subscribe for the state change
     * of this manager
     *
     * @param observer
     */
    @Override
    public void register(MiddlewareClassloaderObserver observer) {
        LOGGER.trace("register DynamicClassloaderObserver: {}",observer.getClass().getName());
        observers.add(observer);
    }

    /**
     * Notifies the observers that the class loaders are (re)built.
     */
    @Override
    public void onInit() {
        // Throwable is caught for each observer, so one failing observer does not stop the others
        // from being notified.
        for (MiddlewareClassloaderObserver observer : observers) {
            LOGGER.trace("notifying DynamicClassloaderObserver: {}",observer.getClass().getName());
            try {
                observer.onInit();
            } catch (Throwable e) {
                LOGGER.error("Exception occurred from observer while notifying", e);
            }

        }
    }

    /**
     * Notifies the observers that the class loaders are about to be closed.
     */
    @Override
    public void onDestroy() {
        // Runs inside clear while the write lock is held and before any loader is closed.
        for (MiddlewareClassloaderObserver observer : observers) {
            try {
                observer.onDestroy();
            } catch (Throwable e) {
                LOGGER.error("Exception occurred from observer while notifying destroy", e);
            }
        }
    }

    /**
     * Un Register the observer
     * from subscribing for the state change
     *
     * @param observer
     */
    @Override
    public void unregister(MiddlewareClassloaderObserver observer) {
        LOGGER.trace("unRegister DynamicClassloaderObserver: {}",observer.getClass().getName());
        observers.remove(observer);
    }

    @Override
    public Refresher getRefresher() {
        // The refresher gets this manager's own lock, so its locking works with the same readers
        // and writers as this class.
        return new DefaultClassloaderMangersRefresher(this,readWriteLock);
    }

    @Override
    public List<URL> getResourceUrls(List<String> basepackageList) {
		List<URL> resourceUrlsList = new ArrayList<>();
		MiddlewareClassloader classLoader = (MiddlewareClassloader) this.getMiddlewareLibClassLoader();
		// With base packages given, URLs come from a fresh per-package lookup on the default
		// loader; with a null or empty list, the precomputed resourceUrls are copied. Either way
		// the caller gets a new list it can change.
		if (CollectionUtils.isNotEmpty(basepackageList)) {
			basepackageList.forEach(basePackage -> resourceUrlsList
					.addAll(ClasspathHelper.forPackage(basePackage, classLoader)));
		} else {
			resourceUrlsList.addAll(resourceUrls);
		}
		return resourceUrlsList;
	}

    public void reloadResourceUrls() {
    	LOGGER.debug("Started reloading resource URLs");
		// When custom base-package scanning is enabled, the list stays empty, so getResourceUrls
		// with no packages then returns nothing.
		boolean isCustomScanEnabled = (boolean) ClassLoaderProperties.BASE_PACKAGE_SCAN.getFromConfig();
    	resourceUrls = new ArrayList<>();
		if (!isCustomScanEnabled) {
			MiddlewareClassloader classLoader = (MiddlewareClassloader) getMiddlewareLibClassLoader();
			URL[] resourceUrlsArray = classLoader.getResourceUrls();
			for (URL url : resourceUrlsArray) {
				try {
					File jarUri = new File(url.toURI());
					// Each resource URL is treated as a jar file; the base package found inside it
					// is expanded to all classpath URLs for that package.
					String basePackage = ReflectionUtil.getBasePackage(jarUri);
					resourceUrls.addAll(ClasspathHelper.forPackage(basePackage, classLoader));
					LOGGER.debug("Configured base package: {}"+basePackage);
				} catch (EmptyStackException es) {
					LOGGER.trace(
							"Exception occurred while gettitng base package for the jar, please include source folders while building the jar",
							es);
					resourceUrls.add(url);
				} catch (Throwable e) {
					LOGGER.debug("Exception occurred while gettitng base package for the jar", e);
					resourceUrls.add(url);
				}
			}

		}
    	LOGGER.debug("Finished reloading resource URLs");
    }

    /**
     * Lets a caller hold the read lock across several calls so that clear cannot run in between.
     * Each acquire must be matched by a release on the same thread, because that is what the
     * reentrant lock requires.
     */
    @Override
    public void acquireReadLock() {
        this.readWriteLock.readLock().lock();
    }

    @Override
    public void releaseReadLock() {
        this.readWriteLock.readLock().unlock();
    }

    /**
     * The configuration flag picks the isolated or the normal loader type. Both use this class's
     * own loader as their parent.
     */
    private MiddlewareClassloader createDefaultMWClassLoader(URL[] customClassPathUrls) {
        ClassLoader parentClassLoader = this.getClass().getClassLoader();
        MiddlewareClassloader customClassLoader = null;
        boolean isolatedClassLoader = (boolean) ClassLoaderProperties.IS_ISOLATED_CLASSLOADER.getFromConfig();
        if (isolatedClassLoader) {
            LOGGER.debug("Creating Isolated Middleware Custom class loader with custom class path urls : " + customClassPathUrls);
            customClassLoader = new IsolatedMiddlewareClassloader(customClassPathUrls, parentClassLoader);
        } else {
            LOGGER.debug("Creating Middleware Custom class loader with custom class path urls : " + customClassPathUrls);
            customClassLoader =  new MiddlewareClassloader(customClassPathUrls, parentClassLoader);
        }
        return customClassLoader;
    }

    private List<URL> getJarUrlsFromModule(File jarModule) {
        LOGGER.debug("Getting jars from module {}", jarModule.getName());
        List<URL> urlList = new ArrayList<URL>();
        // The filter also updates the unloaded-jars map. A jar whose recorded timestamp still
        // matches the file is skipped, and a changed one loses its entry and is loaded again. For
        // example, "a.jar" recorded at 1000 and still at 1000 is skipped, while at 2000 its entry
        // is removed and it is included.
        File[] jars = jarModule.listFiles((dir, name) -> {
            if (getUnloadedJars().containsKey(name)) {
                if (new File(dir.getPath() + "/" + name).lastModified() == getUnloadedJars().get(name)) {
                    return false;
                } else {
                    getUnloadedJars().remove(name);
                }
            }
            // The extension match ignores case, so "LIB.JAR" also counts.
            return name.toLowerCase().endsWith(".jar");
        });
        LOGGER.debug("Below are the jars in module {}", jarModule.getName());
        Arrays.stream(jars).forEach(jar -> {
            try {
                LOGGER.debug(jar.getName());
                urlList.add(jar.toURI().toURL());
            } catch (MalformedURLException e) {
                LOGGER.error("Exception while adding jar uri : {}", jar.toURI(), e);
            }
        });
        LOGGER.debug("Finished getting jars from module {}", jarModule.getName());
        return urlList;
    }

    private MiddlewareClassloader getMiddlewareClassLoader(String moduleName) throws ClassLoaderException {
        if (moduleName == null || !middlewareClassLoaders.containsKey(moduleName)) {
            throw new ClassLoaderException(moduleName);
        } 
        return middlewareClassLoaders.get(moduleName);
    }

    private MiddlewareClassloader createDefaultClassLoaderIfAbsent() {
        // computeIfAbsent on the concurrent map creates at most one default loader even when
        // several threads race. That loader has no URLs of its own, since no module directory
        // supplied them.
        return middlewareClassLoaders.computeIfAbsent(ClassLoaderProperties.DEFAULT_MODULE_NAME.getName(), defaultModuleName -> createDefaultMWClassLoader(new URL[0]));
    }



}
