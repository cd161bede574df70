package com.solvavo.middleware.classloader;

import com.wellato.adapter.exception.DataAdapterException;
import com.wellato.dataadapter.annotations.adapter.AnnotationAdapter;
import com.wellato.mobilefabric.util.ReflectionUtils;
import com.solvavo.middleware.connectors.dataadapter.DataAdapterUtil;
import com.solvavo.middleware.exceptions.MiddlewareException;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * 
 * An implementation of {@link MiddlwareClassloader} which uses a single
 * classloader to handle all custom jars. Other jars which are referenced by
 * classes will be delegated to its parent classloader.
 * 
 * 
 */
public class MiddlewareDefaultClassloader extends AbstractClassloader {

	private static final Logger LOGGER = Logger.getLogger(MiddlewareDefaultClassloader.class);
	private ClassLoader middlewareLibClassLoader = null;
	private URLClassLoader middlewareURLClassLoader = null;
	/**
	 * Weak keys let unreferenced entries be collected, so a cached instance may be recreated on a
	 * later call.
	 */
	private WeakHashMap<String, Object> cache = new WeakHashMap<String, Object>();
	private final ReadWriteLock readWriteLock = new ReentrantReadWriteLock();
	/**
	 * Static, so adapters are shared across all instances of this loader and cleared by any of
	 * them.
	 */
	private final static Map<String, AnnotationAdapter> adapterInstanceByBasePackage = new HashMap<String, AnnotationAdapter>();

	/**
	 * This method load all the jars from the default location using classloader(
	 * {@link MiddlewareDefaultClassloader#loadJars(String, ClassLoader)})
	 */
	@Override
	public void load() throws MiddlewareException {
		load(getDefaultJarLocation());

	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void load(String path) throws MiddlewareException {
		// The write lock keeps getInstance and getClassObj from seeing a half-replaced class
		// loader.
		readWriteLock.writeLock().lock();
		LOGGER.info("inside load(String path)");
		try {
			if (StringUtils.isNotBlank(path))
				loadJars(path, getClass().getClassLoader());
		} catch (Exception e) {
			LOGGER.error("error while loading class loader", e);
			throw new MiddlewareException(null, "Error while loading jars : ", e);
		} finally {
			readWriteLock.writeLock().unlock();
		}
	}

	/**
	 * This methods load jar files using specified path and specified another
	 * ClassLoader to establish the parent-child relation between two classloaders
	 * 
	 * @param path
	 *            Directory path of jar files
	 * @param currentClassLoader
	 *            parent classloader
	 * @throws MalformedURLException
	 */
	private void loadJars(String path, ClassLoader currentClassLoader)
			throws MalformedURLException {
		LOGGER.info("inside loadJars(String path, ClassLoader currentClassLoader)");
		File libDir = new File(path);
		ArrayList<URL> urlList = new ArrayList<URL>();
		if (libDir.exists() && libDir.isDirectory()) {
			File files[] = libDir.listFiles(new FilenameFilter() {
				@Override
				public boolean accept(File dir, String name) {
					// Skip jars left over from a failed cleanup unless they have changed since
					if (getUnloadedJars().containsKey(name)) {
						File file = new File(dir.getPath()+"/"+name);
						// Example: a jar recorded at time 1000 that still reads 1000 is skipped;
						// if it now reads 2000 it is loaded and dropped from the record.
						if(file.lastModified() == getUnloadedJars().get(name))
							return false;
						else
							getUnloadedJars().remove(name);
					}
					// Only files ending in ".jar", in any case, are put on the loader's path.
					return name.toLowerCase().endsWith(".jar");
				}
			});
			for (File file : files) {
				urlList.add(file.toURI().toURL());
			}

			// Replaces the previous loader reference without closing it; a missing directory
			// leaves the current loader untouched.
			middlewareURLClassLoader = URLClassLoader.newInstance(
					urlList.toArray(new URL[0]), currentClassLoader);
			setMiddlewareLibClassLoader(middlewareURLClassLoader);
		}
	}

	/**
	 * This methods create instance of Object specified by fully qualified class
	 * name.
	 * 
	 * @param className
	 *            fully qualified class name
	 * @return instance of class Object
	 */
	@Override
	public Object getInstance(String className) throws MiddlewareException {
		readWriteLock.readLock().lock();
		LOGGER.info("inside getInstance(String className)");
		try {
			if (!StringUtils.isNotBlank(className))
				return null;
			Object instance = null;
			// Instances are cached by class name, so every caller receives the same object for a
			// given name.
			synchronized (cache) {
				if (cache.containsKey(className)) {
					instance = cache.get(className);
				} else {
					instance = ReflectionUtils.newInstanceQuietly(getMiddlewareLibClassLoader(), className);
					// A class that cannot be created is reported as an error instead of caching null.
					if (instance == null) {
						throw new MiddlewareException(null, "Error while instantiating class: " + className);
					}
					// Cache access is guarded by the cache's own monitor, since readers share the
					// read lock.
					cache.put(className, instance);
				}
			}
			return instance;
		} finally {
			readWriteLock.readLock().unlock();
		}
	}

	/**
	 * This methods create instance of AnnotationAdapter specified by base
	 * package name. This instance is created only when the corresponding
	 * instance is not present in the adapterInstanceByBasePackage collection.
	 * If the instance already present it returns the instance from the
	 * adapterInstanceByBasePackage collection.
	 * 
	 * @param basePackage
	 *            Base package name
	 * @return instance of AnnotationAdapter
	 */
	@Override
	public AnnotationAdapter getDataAdapterInstance(String basePackage)
			throws MiddlewareException {
		AnnotationAdapter annotationAdapter = null;
		if (StringUtils.isNotBlank(basePackage)) {
			// This check is repeated under the map's monitor, so only one adapter is created per
			// base package.
			if (!hasAdapter(basePackage)) {
				readWriteLock.writeLock().lock();
				try {
					synchronized (adapterInstanceByBasePackage) {
						annotationAdapter = adapterInstanceByBasePackage.get(basePackage);
						if (annotationAdapter == null) {
							annotationAdapter = new AnnotationAdapter(basePackage,
									getMiddlewareLibClassLoader());
							adapterInstanceByBasePackage.put(basePackage,
									annotationAdapter);
						}
					}
				} catch (DataAdapterException e) {
					LOGGER.error("Failed to get DataAdapter instance", e);
					throw new MiddlewareException(null, "Failed to create DataAdapter instance",  e);
				} finally {
					readWriteLock.writeLock().unlock();
				}
			} else {
				readWriteLock.readLock().lock();
				synchronized (adapterInstanceByBasePackage) {
					annotationAdapter = adapterInstanceByBasePackage
							.get(basePackage);
				}
				// Not in a finally block, unlike the other lock uses.
				readWriteLock.readLock().unlock();
			}
			return annotationAdapter;
		}
		return null;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void clear() {
		clear(getDefaultJarLocation());
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void clear(String jarsPath) {
		readWriteLock.writeLock().lock();
		LOGGER.info("inside clear()");
		// Adapters are destroyed first, while the classes they were built from can still be
		// reached.
		clearAdapters();
		cache.clear();
		// Closing releases the jar files so the directory cleanup below can delete them.
		closeCustomClassLoader();
		setMiddlewareLibClassLoader(null);
		cleanCustomJarsPath(jarsPath);
		// The record is cleared after cleaning, so files that survived cleanup are not skipped on
		// the next load.
		getUnloadedJars().clear();
		readWriteLock.writeLock().unlock();
	}

	/**
	 * This methods is used to clear all the cache and adapters, fall back to
	 * the parent classloader and clean the default jars location
	 * 
	 * @throws MiddlewareException
	 */
	@Override
	public void refresh() throws MiddlewareException {
		LOGGER.info("inside refresh()");
		readWriteLock.writeLock().lock();
		clearAdapters();
		cache.clear();
		// Cleared before cleaning, so files that survive cleanup here are recorded afresh and
		// skipped on the next load.
		getUnloadedJars().clear();
		closeCustomClassLoader();
		// Falls back to this class's own loader, so lookups keep working until jars are loaded
		// again.
		setMiddlewareLibClassLoader(getClass().getClassLoader());
		cleanDefalutjarsPath();
		readWriteLock.writeLock().unlock();
	}

	/**
	 * This methods is used to close the classloader
	 */
	public void closeCustomClassLoader() {
		if (middlewareURLClassLoader != null) {
			try {
				middlewareURLClassLoader.close();
			} catch (IOException e) {
				LOGGER.error("error while closing custom class loader", e);
			}
			middlewareURLClassLoader = null;
		}
	}

	/**
	 * This methods create Class for Object specified by fully qualified class
	 * name.
	 * 
	 * @param className
	 *            fully qualified class name
	 * @return Class object of Object type
	 */
	@Override
	public Class<? extends Object> getClassObj(String className)
			throws MiddlewareException {
		readWriteLock.readLock().lock();
		LOGGER.info("inside getClassObj(String className)");
		try {
			if (!StringUtils.isNotBlank(className)) {
				return null;
			}
			return (Class<? extends Object>) getMiddlewareLibClassLoader()
					.loadClass(className);
		} catch (ClassNotFoundException e) {
			LOGGER.error("ClassNotFoundException while loading class loader", e);
			throw new MiddlewareException(null, "Error while loading class: " + className, e);
		} finally {
			readWriteLock.readLock().unlock();
		}
	}

	public ClassLoader getMiddlewareLibClassLoader() {
		// Lazily falls back to this class's own loader when no custom loader has been set or after
		// clear().
		if (middlewareLibClassLoader == null)
			middlewareLibClassLoader = getClass().getClassLoader();
		return middlewareLibClassLoader;
	}

	public void setMiddlewareLibClassLoader(ClassLoader middlewareLibClassLoader) {
		this.middlewareLibClassLoader = middlewareLibClassLoader;
	}

	private static void clearAdapters() {
		LOGGER.info("Inside clearAdapters");
		DataAdapterUtil.destroyAll();
		// Destroys all data adapters known to DataAdapterUtil, not only those created here.
		synchronized (adapterInstanceByBasePackage) {
			adapterInstanceByBasePackage.clear();
		}
	}

	private static boolean hasAdapter(String basePackage) {
		synchronized (adapterInstanceByBasePackage) {
			return adapterInstanceByBasePackage.containsKey(basePackage);
		}
	}

}
