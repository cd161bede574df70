/*
 * Builds one class loader per module directory of jars, then serves reflectively created
 * instances, classes, resource lookups and annotation adapters from those loaders. load scans a
 * directory, gives each subdirectory its own loader (its jars plus a shared resources folder) and
 * then rebuilds the resource URLs used for package scanning. Lookups hold the read side of
 * readWriteLock and clear holds the write side, so a reset waits for lookups in progress and
 * blocks new ones until it ends. The default module loader is created lazily, with no URLs, when
 * no module of that name was loaded. Registered observers are told of init and destroy, and any
 * exception they throw is logged and swallowed.
 */
package com.solvavo.middleware.classloader;

import static com.wellato.mobilefabric.temenos.Logger.T;

import com.wellato.adapter.annotations.connection.Resource;
import com.wellato.adapter.exception.DataAdapterException;
import com.wellato.dataadapter.annotations.adapter.AdapterInvocationProperties;
import com.wellato.dataadapter.annotations.adapter.AnnotationAdapter;
import com.wellato.dataadapter.annotations.utilities.ReflectionUtil;
import com.wellato.mobilefabric.temenos.Logger;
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
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.reflections.util.ClasspathHelper;

public class MiddlewareDefaultClassloaderManager extends AbstractClassloader {

	private static final Logger LOGGER = Logger.getLogger(MiddlewareDefaultClassloaderManager.class);

	/*
	 * Class loaders keyed by module name.
	 */
	private final Map<String, MiddlewareClassloader> middlewareClassLoaders = new HashMap<>();

	/**
	 * Holds one instance per module and class name, under keys such as "mod1:com.example.Foo". The
	 * first read happens without any monitor, and a miss is checked again inside synchronized
	 * (cache).
	 */
	private final Map<String, Object> cache = new ConcurrentHashMap<>();
	/**
	 * Readers are getInstance, getClassObj, getDataAdapterInstance(String) and acquireReadLock
	 * callers; clear is the only writer here. The same lock is handed to the refresher from
	 * getRefresher.
	 */
	private final ReadWriteLock readWriteLock = new ReentrantReadWriteLock();
	/**
	 * Adapters go into this map or the next one depending on whether their base package is in
	 * CODEBASED_ADAPTERS_BASEPACKAGE. clearAdapters destroys and empties only the code-less map,
	 * so code-based adapters outlive clear.
	 */
	private final Map<String, AnnotationAdapter> codeBasedAdapterInstanceByBasePackage = new HashMap<>();
	private final Map<String, AnnotationAdapter> codeLessAdapterInstanceByBasePackage = new HashMap<>();
	/**
	 * A copy-on-write set lets register and unregister run while onInit or onDestroy iterate, and
	 * it ignores a second add of the same observer.
	 */
	private final Set<MiddlewareClassloaderObserver> observers = new CopyOnWriteArraySet<>();

	/**
	 * Filled by reloadResourceUrls and returned as a copy by getResourceUrls when no base packages
	 * are given.
	 */
	private final List<URL> resourceUrls = new ArrayList<>();

	@Override
	void load(String path) throws MiddlewareException {

		LOGGER.D().debugLog(T, "Loading the jars to cloassloader from {}", path);

		try {
			// A blank path skips both loading and the resource reload, so resourceUrls keeps
			// whatever it held before.
			if (StringUtils.isNotBlank(path)) {
				loadJars(path, this.getClass().getClassLoader());
				// Runs after the module loaders exist because it reads the default module loader's
				// URLs. If no default-named module was loaded, this creates an empty default
				// loader.
				reloadResourceUrls();
			}
		} catch (Exception e) {
			LOGGER.E().errorLog(T, "error while loading class loader", e);
			// Any failure, including one from reloadResourceUrls, is reported as
			// CLASS_LOADER_NOT_FOUND with the path.
			throw new MiddlewareException(e, Opstatus.CLASS_LOADER_NOT_FOUND, path);
		}
		LOGGER.D().debugLog(T, "Finished loading the jars to cloassloader from {}", path);
	}

	protected void loadJars(String path, ClassLoader currentClassLoader) {
		LOGGER.D().traceLog(T, "inside loadJars method");
		// Get path reference
		File customLib = new File(path);

		// Ensure that we can read the extension directory
		if (customLib.exists() && customLib.isDirectory()) {
			// Get a list of modules in this custom lib
			Arrays.stream(customLib.listFiles()).forEach(module -> {
				// Only subdirectories become modules, and plain files at the top level are
				// ignored. The directory name is the module key, so a second load replaces the map
				// entry of the same name.
				if (module.isDirectory()) {
					// Get URLs of all *.jar files in the module directory
					final List<URL> urlList = getJarUrlsFromModule(module);
					// This appends the resources folder to the list, so every module loader sees
					// that folder after its jars. For example, module "a" with x.jar gets the URLs
					// [x.jar, resources/].
					addResourcesUrlToclassloader(urlList);
					MiddlewareClassloader classLoader = createDefaultMWClassLoader(urlList.toArray(new URL[0]));
					middlewareClassLoaders.put(module.getName(), classLoader);
				}
			});
		}
	}

	/**
	 * Creates the resources directory when it is missing. Any failure is only logged, and the
	 * module loader is then built from its jars alone.
	 */
	private void addResourcesUrlToclassloader(List<URL> urlList) {
		try {
			File resourcesFolder = new File(getResourcesLocation());
			if (!resourcesFolder.exists()) {
				LOGGER.D().debugLog(T, "Resource directory not created, trying to create the resource directory");
				resourcesFolder.mkdirs();
			}
			if (resourcesFolder.exists())
				urlList.add(resourcesFolder.toURI().toURL());
			else
				LOGGER.E().errorLog(T, "Unable to create the resource directory");
		} catch (Exception e) {
			LOGGER.E().errorLog(T, "Exception occurred while adding resources folder to clasloader", e);
		}
	}

	@Override
	public <T> T getInstance(String className) throws MiddlewareException {

		return getInstance(className, ClassLoaderProperties.DEFAULT_MODULE_NAME.getName());
	}

	@Override
	public <T> T getInstance(final String className, final String jarModule) throws MiddlewareException {
		// The read lock is held for the whole lookup, including instance creation, so clear cannot
		// close loaders underneath it.
		readWriteLock.readLock().lock();
		LOGGER.D().traceLog(T, "inside getInstance method");
		LOGGER.D().debugLog(T, "Getting the custom class [{}] with jar module [{}]", className, jarModule);
		try {
			// Keying on the module as well as the class means the same class name loaded in two
			// modules yields two separate instances.
			final String cacheKey = jarModule + ":" + className;
			@SuppressWarnings("unchecked")
			T instance = (T) cache.get(cacheKey);

			if (instance == null) {
				// Rechecking inside the monitor stops two threads that both missed from creating
				// the class twice. This serializes creation across all keys.
				synchronized (cache) {
					instance = (T) cache.get(cacheKey);
					if (instance == null) {
						LOGGER.D().debugLog(T, "Custom class {} not found in the manager cache.", className);
						// An unknown non-default module throws ClassLoaderException here. The
						// default name instead creates its loader if it is absent.
						ClassLoader classLoader = getMiddlewareLibClassLoader(jarModule);
						LOGGER.D().debugLog(T, "ClassLoader loaded for module {}", jarModule);
						instance = ReflectionUtils.newInstanceQuietly(classLoader, className);
						// A null result becomes CONNECTOR_LOADING_CLASS_FAILED. Nothing is cached,
						// so a later call tries again.
						if (instance == null) {
							throw new MiddlewareException(Opstatus.CONNECTOR_LOADING_CLASS_FAILED, className, "");
						}
						cache.put(cacheKey, instance);
					}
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

		// Null properties return null. Unlike the base-package overload, this builds a new adapter
		// on every call and caches nothing.
		if (invocationProperties != null) {
			try {
				annotationAdapter = new AnnotationAdapter(invocationProperties, getMiddlewareLibClassLoader());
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
		// A blank base package returns null without taking any lock.
		if (StringUtils.isNotBlank(basePackage)) {
			readWriteLock.readLock().lock();
			try {
				annotationAdapter = getAdapterInstance(basePackage);
				// On a cache hit, the current default loader is added again as the CLASS_LOADER
				// resource on every call.
				if (annotationAdapter != null)
					annotationAdapter.addResource(Resource.ResourceType.CLASS_LOADER, getMiddlewareLibClassLoader());
			} finally {
				readWriteLock.readLock().unlock();
			}
			// The read lock is released first because a ReentrantReadWriteLock cannot be upgraded
			// to the write lock. Another thread may have stored the adapter in that gap, hence the
			// second lookup under the write lock.
			if (annotationAdapter == null) {
				readWriteLock.writeLock().lock();
				try {
					annotationAdapter = getAdapterInstance(basePackage);
					if (annotationAdapter == null) {
						annotationAdapter = new AnnotationAdapter(basePackage, getMiddlewareLibClassLoader());
						annotationAdapter.addResource(Resource.ResourceType.HTTP_CLIENT, ConnectorUtils.getHttpClient());
						putAdapterInstance(basePackage, annotationAdapter);
					}
				} catch (DataAdapterException e) {
					throw new MiddlewareException(e.getErrorCode(), e.getMessage(), e.getHttpStatusCode(), e);
				} finally {
					readWriteLock.writeLock().unlock();
				}
			}
		} else {
			return null;
		}
		return annotationAdapter;
	}

	private void putAdapterInstance(String basePackage, AnnotationAdapter annotationAdapter) {
		if (ClassLoaderProperties.CODEBASED_ADAPTERS_BASEPACKAGE.contains(basePackage))
			codeBasedAdapterInstanceByBasePackage.put(basePackage, annotationAdapter);
		else
			codeLessAdapterInstanceByBasePackage.put(basePackage, annotationAdapter);
	}

	private AnnotationAdapter getAdapterInstance(String basePackage) {
		return ClassLoaderProperties.CODEBASED_ADAPTERS_BASEPACKAGE.contains(basePackage)
				? codeBasedAdapterInstanceByBasePackage.get(basePackage)
				: codeLessAdapterInstanceByBasePackage.get(basePackage);
	}

	@Override
	public void clear() {
		// Uses the default jar location as the path to clean.
		clear(getDefaultJarLocation());
	}

	@Override
	public void clear(String jarsPath) {
		LOGGER.D().traceLog(T, "inside clear()");
		readWriteLock.writeLock().lock();
		try {
			// Observers are notified before adapters are destroyed and loaders closed, while
			// loaded classes are still usable. The unloaded-jar map is emptied last, so the next
			// load reads every jar again.
			onDestroy();
			clearAdapters();
			cache.clear();
			closeCustomClassLoader();
			cleanCustomJarsPath(jarsPath);
			getUnloadedJars().clear();
		} finally {
			readWriteLock.writeLock().unlock();
		}
	}

	@Override
	public void refresh() throws MiddlewareException {
		// Refresh only clears; a later load is needed to rebuild the module loaders.
		clear();
	}

	public void closeCustomClassLoader() {
		// An IOException on one loader is logged and the rest are still closed. Emptying the map
		// makes the next default lookup build a fresh, empty default loader.
		middlewareClassLoaders.forEach((jarModule, classLoader) -> {

			try {
				classLoader.close();
				classLoader = null;
			} catch (IOException e) {
				LOGGER.E().errorLog(T, "Exception while closing the class loader of the module : {}", jarModule);
			}
		});
		middlewareClassLoaders.clear();
	}

	@Override
	public Class<?> getClassObj(String className) throws MiddlewareException {
		readWriteLock.readLock().lock();
		LOGGER.D().traceLog(T, "inside getClassObj(String className)");
		try {
			if (StringUtils.isNotBlank(className)) {
				// Always resolves through the default module loader. A blank name returns null
				// instead of throwing.
				return getMiddlewareLibClassLoader().loadClass(className);
			} else {
				return null;
			}
		} catch (ClassNotFoundException e) {
			throw new MiddlewareException(e, Opstatus.CONNECTOR_LOADING_CLASS_FAILED, className, "");
		} finally {
			readWriteLock.readLock().unlock();
		}
	}

	@Override
	public ClassLoader getMiddlewareLibClassLoader() {
		LOGGER.D().debugLog(T, "Fetching the class loader with default name.");
		return createDefaultClassLoaderIfAbsent();
	}

	@Override
	public ClassLoader getMiddlewareLibClassLoader(String moduleName) throws ClassLoaderException {
		LOGGER.D().debugLog(T, "Trying to fetch class loader with module name [{}]", moduleName);
		// Only the default name can be created on demand; any other module must already have come
		// from load, or ClassLoaderException is thrown.
		if (ClassLoaderProperties.DEFAULT_MODULE_NAME.nameEquals(moduleName)) {
			return getMiddlewareLibClassLoader();
		} else {
			return getMiddlewareClassLoader(moduleName);
		}
	}

	@Override
	public ResourceLookup getMiddlewareResourceLookup() {
		LOGGER.D().debugLog(T, "Creating the default class loader if absent.");
		// The default MiddlewareClassloader itself is returned, because it also serves as a
		// ResourceLookup.
		return createDefaultClassLoaderIfAbsent();
	}

	@Override
	public ResourceLookup getMiddlewareResourceLookup(String jarModule) throws ClassLoaderException {
		if (ClassLoaderProperties.DEFAULT_MODULE_NAME.nameEquals(jarModule)) {
			return getMiddlewareResourceLookup();
		} else {
			return getMiddlewareClassLoader(jarModule);
		}
	}

	private void clearAdapters() {
		LOGGER.I().infoLog(T, "Clearing adapters");
		new DataAdapterTask().destroyAll(codeLessAdapterInstanceByBasePackage);
		codeLessAdapterInstanceByBasePackage.clear();
		LOGGER.I().infoLog(T, "Finished clearing adapters");
	}

	@Override
	public void register(final MiddlewareClassloaderObserver observer) {
		LOGGER.D().traceLog(T, "register DynamicClassloaderObserver: {}", observer.getClass().getName());
		observers.add(observer);
	}

	@Override
	public void onInit() {
		// Each observer is isolated: a Throwable from one is logged and the remaining observers
		// are still notified.
		for (final MiddlewareClassloaderObserver observer : observers) {
			LOGGER.D().traceLog(T, "notifying DynamicClassloaderObserver: {}", observer.getClass().getName());
			try {
				observer.onInit();
			} catch (Throwable e) {
				LOGGER.E().errorLog(T, "Exception occurred from observer while notifying", e);
			}
		}
	}

	@Override
	public void unregister(final MiddlewareClassloaderObserver observer) {
		LOGGER.D().traceLog(T, "unRegister DynamicClassloaderObserver: {}", observer.getClass().getName());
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

		// Given base packages, this scans the default loader for each package on every call. A
		// null or empty list returns a copy of the URLs precomputed by reloadResourceUrls.
		if (CollectionUtils.isNotEmpty(basepackageList)) {
			basepackageList.forEach(basePackage -> resourceUrlsList
					.addAll(ClasspathHelper.forPackage(basePackage, new ClassLoader[] { classLoader })));
		} else {
			resourceUrlsList.addAll(resourceUrls);
		}
		return resourceUrlsList;
	}

	public void reloadResourceUrls() {
		LOGGER.D().debugLog(T, "Started reloading resource URLs");
		// When base-package scanning is enabled, resourceUrls is left empty after the clear.
		boolean isCustomScanEnabled = (Boolean) ClassLoaderProperties.BASE_PACKAGE_SCAN.getFromConfig();
		resourceUrls.clear();
		if (!isCustomScanEnabled) {
			MiddlewareClassloader classLoader = (MiddlewareClassloader) getMiddlewareLibClassLoader();
			// Only URLs of the default module loader are considered; other modules do not
			// contribute.
			URL[] resourceUrlsArray = classLoader.getResourceUrls();
			for (URL url : resourceUrlsArray) {
				LOGGER.D().debugLog(T, "Reloading resource URL {}", url);
				try {
					File jarUri = new File(url.toURI());
					// Each URL adds either the URLs of its derived base package or, when deriving
					// fails with any Throwable, the raw URL itself.
					String basePackage = ReflectionUtil.getBasePackage(jarUri);
					resourceUrls.addAll(ClasspathHelper.forPackage(basePackage, new ClassLoader[] { classLoader }));
					LOGGER.D().debugLog(T, "Configured base package: {}", basePackage);
				} catch (EmptyStackException es) {
					LOGGER.D().traceLog(T,
							"Exception occurred while getting base package. Include source folders while building the jar",
							es);
					resourceUrls.add(url);
				} catch (Throwable e) {
					LOGGER.D().debugLog(T, "Exception occurred while getting base package for the jar", e);
					resourceUrls.add(url);
				}
			}
		}
		LOGGER.D().debugLog(T, "Finished reloading resource URLs");
	}

	@Override
	public void acquireReadLock() {
		// Callers must pair this with releaseReadLock on the same thread. While it is held, clear
		// blocks.
		readWriteLock.readLock().lock();
	}

	@Override
	public void releaseReadLock() {
		readWriteLock.readLock().unlock();
	}

	@Override
	public void onDestroy() {
		this.observers.forEach(observer -> {
			try {
				observer.onDestroy();
			} catch (Throwable e) {
				LOGGER.E().errorLog(T, "Exception occurred from observer while notifying destroy", e);
			}
		});
	}

	private MiddlewareClassloader createDefaultMWClassLoader(URL[] customClassPathUrls) {
		// Configuration picks the isolated or the regular loader type. Either way, the parent is
		// the loader that loaded this class.
		final boolean isolatedClassLoader = (boolean) ClassLoaderProperties.IS_ISOLATED_CLASSLOADER.getFromConfig();
		if (LOGGER.D().isDebugEnabled()) {
			LOGGER.D().debugLog(T, "Creating {} with path urls: {}",
					isolatedClassLoader ? "IsolatedMiddlewareClassloader" : "MiddlewareClassloader",
							Arrays.toString(customClassPathUrls));
		}
		final ClassLoader parentClassLoader = this.getClass().getClassLoader();
		return isolatedClassLoader ? new IsolatedMiddlewareClassloader(customClassPathUrls, parentClassLoader)
				: new MiddlewareClassloader(customClassPathUrls, parentClassLoader);
	}

	private List<URL> getJarUrlsFromModule(final File jarModule) {

		LOGGER.D().debugLog(T, "Getting jars from module {}", jarModule.getName());
		final List<URL> urlList = new ArrayList<URL>();

		final File[] jars = jarModule.listFiles((dir, name) -> {

			// getUnloadedJars maps a jar file name to a modification time. A jar whose time still
			// matches is skipped; a changed time removes the entry and the jar loads again. For
			// example, recorded 1000 and file time 1000 means skipped, while 2000 means the entry
			// is removed and the jar is loaded.
			if (getUnloadedJars().containsKey(name)) {
				if (new File(dir.getPath() + "/" + name)
						.lastModified() == ((Long) getUnloadedJars().get(name)).longValue()) {
					LOGGER.D().debugLog(T, "Not reloading jar {}", jarModule.getName());
					return false;
				} else {
					getUnloadedJars().remove(name);
				}
			}
			// The suffix match ignores case, so "Lib.JAR" is accepted.
			return name.toLowerCase().endsWith(".jar");
		});

		LOGGER.D().debugLog(T, "Below are the jars in module {}", jarModule.getName());
		// A jar whose URL is malformed is logged and left out, and the remaining jars are still
		// added.
		Arrays.stream(jars).forEach(jar -> {
			try {
				LOGGER.D().debugLog(T, jar.getName());
				urlList.add(jar.toURI().toURL());
			} catch (MalformedURLException e) {
				LOGGER.E().errorLog(T, "Exception while adding jar uri : {}", jar.toURI());
				LOGGER.E().errorLog(T, "{}", e);
			}
		});
		LOGGER.D().debugLog(T, "Finished getting jars from module {}", jarModule.getName());
		return urlList;
	}

	private MiddlewareClassloader getMiddlewareClassLoader(String moduleName) throws ClassLoaderException {
		synchronized (middlewareClassLoaders) {
			if (middlewareClassLoaders.containsKey(moduleName)) {
				return middlewareClassLoaders.get(moduleName);
			} else {
				throw new ClassLoaderException(moduleName);
			}
		}
	}

	private MiddlewareClassloader createDefaultClassLoaderIfAbsent() {
		synchronized (middlewareClassLoaders) {
			// Without a loaded default module, the default loader has no URLs, so it can only
			// supply classes through its parent.
			return middlewareClassLoaders.computeIfAbsent(ClassLoaderProperties.DEFAULT_MODULE_NAME.getName(),
					defaultModuleName -> createDefaultMWClassLoader(new URL[] {}));
		}
	}

}
