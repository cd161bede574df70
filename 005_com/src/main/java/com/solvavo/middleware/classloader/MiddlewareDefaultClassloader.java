/*
 * Loads classes from the jar files in one directory through a URLClassLoader whose parent is this
 * class's own loader, and keeps one instance per class name. load, clear and refresh replace that
 * loader under the write lock, while getInstance and getClassObj use it under the read lock, so a
 * lookup never sees a half-built loader. On reload, jars whose name is recorded in getUnloadedJars
 * with an unchanged modification time are left out.
 */
package com.solvavo.middleware.classloader;

import com.solvavo.middleware.exceptions.MiddlewareException;

import java.io.File;
import java.io.FilenameFilter;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.WeakHashMap;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class MiddlewareDefaultClassloader extends AbstractClassloader {
	
	private static final Logger logger = Logger.getLogger(MiddlewareDefaultClassloader.class);
	
	private ClassLoader middlewareLibClassLoader = null;
	/**
	 * Weak keys let the garbage collector drop an entry once its class-name string is no longer
	 * referenced elsewhere; the next getInstance call then makes a new instance.
	 */
	private WeakHashMap<String, Object> cache = new WeakHashMap<String, Object>(); 
	private final ReadWriteLock readWriteLock = new ReentrantReadWriteLock();

	@Override
	public void load() throws MiddlewareException {
		load(getDefaultJarLocation());
	}

	/**
	 * 
	 * @param path
	 * @throws MiddlewareException 
	 */
	@Override
	public void load(String path) throws MiddlewareException {
		
		readWriteLock.writeLock().lock();
		logger.info("inside load(String path)");
		
		ClassLoader currentClassLoader = this.getClass().getClassLoader();
		
		try {
			// A blank path skips jar loading, so this class's own loader ends up in use unless a
			// loader was set earlier.
			if (StringUtils.isNotBlank(path)) {
				loadJars(path, currentClassLoader);
			}
			
			// if jar folder not found or jars not loaded
			if (this.middlewareLibClassLoader == null) {
				logger.info("middlewareLibClassLoader is null loading current class loader");
				this.middlewareLibClassLoader = currentClassLoader;
			}
		} catch (Exception e) {

			logger.error("error while loading class loader", e);
			throw new MiddlewareException("Error while loading jars : ", e);
		} finally{
		
		readWriteLock.writeLock().unlock();
		}
	}

	
	
	/**
	 * @param path
	 * @param currentClassLoader
	 * @throws MalformedURLException
	 */
	private void loadJars(String path, ClassLoader currentClassLoader)
			throws MalformedURLException {
		
		logger.info("inside laodJars(String path, ClassLoader currentClassLoader)");
		
		File libDir = new File(path);
		ArrayList<URL> urlList = new ArrayList<URL>();
		
		if (libDir.exists() && libDir.isDirectory()) {
			
			// Example: a.JAR whose recorded time equals its current lastModified is skipped. If
			// the file changed, its record is removed and the file is accepted, because the suffix
			// test ignores case.
			File[] listFiles = libDir.listFiles(new FilenameFilter() {
				
				@Override
				public boolean accept(File dir, String name) {
					
					// skip jars that could not be deleted earlier and are unchanged since
					if (getUnloadedJars().containsKey(name)){
						
						File file = new File(dir.getPath()+"/"+name);
						long modifiedTime = file.lastModified();
						
						long oldModifiedTime = getUnloadedJars().get(name);
					
						if(modifiedTime == oldModifiedTime){
							return false;
						}else{
							getUnloadedJars().remove(name);
						}
					}
					
					return name.toLowerCase().endsWith(".jar");
					
				}
			});
			
			for (File file : listFiles) {
				urlList.add(file.toURI().toURL());
			}
			
			// Created even when no jar matches, which gives a loader that only delegates to its
			// parent; when the directory does not exist, the previous loader is kept.
			setMiddlewareLibClassLoader(URLClassLoader.newInstance(
					urlList.toArray(new URL[0]), currentClassLoader));
		} 
	}

	/**
	 * 
	 * @param className
	 * @throws MiddlewareException 
	 */
	@Override
	public Object getInstance(String className) throws MiddlewareException {
		readWriteLock.readLock().lock();
		logger.info("inside getInstance(String className)");
	
		try {
		
		
			if (StringUtils.isNotBlank(className)) {
			
				Object instance = null;

				// The read lock lets several threads in at once and WeakHashMap is not
				// thread-safe, so the map itself guards the check-and-create. Each class name gets
				// one shared instance, made with its no-argument constructor.
				synchronized (cache) {
				if (cache.containsKey(className)) {
					instance = cache.get(className);
				} else {
			
					Class<?> clz = getMiddlewareLibClassLoader().loadClass(className);
					instance = clz.newInstance();
					cache.put(className, instance);
				}
				}
			
				return instance;
			}
			
		} catch (ClassNotFoundException e) {
			
			logger.error("ClassNotFoundException while loading class loader", e);
			throw new MiddlewareException("Error while lokiing up for the class : "+ className, e);
		} catch (InstantiationException e) {
			
			logger.error("InstantiationException while loading class loader", e);
			throw new MiddlewareException("Error while instantiating class : "+ className, e);
		} catch (IllegalAccessException e) {
			
			logger.error("IllegalAccessException while loading class loader", e);
			throw new MiddlewareException("Error while instantiating class : "+ className, e);
			
		} catch (Exception e) {
			
			logger.error("Exception while loading class loader", e);
			throw new MiddlewareException("Error while instantiating class : "+ className, e);
		} finally {
			 
			readWriteLock.readLock().unlock();
		}
		
		// Reached only for a blank class name.
		return null;

	}

	@Override
	public void clear() {
		
		// MiddlewareClassloaderFactory.clear calls this and then discards the object; the cache
		// map is set to null, so the object is not meant to be used again.
		readWriteLock.writeLock().lock();
		logger.info("inside clear()");
		
		setMiddlewareLibClassLoader(null);
		cache.clear();
		cache=null;
		cleanDefalutjarsPath();
		setUnloadedJars(null);
		
		readWriteLock.writeLock().unlock();
	}

	@Override
	public void refresh() throws MiddlewareException {
		
		logger.info("inside refresh()");
		readWriteLock.writeLock().lock();
		// Unlike clear, this keeps the object usable: the instance cache and the unloaded-jar
		// records are emptied, and class lookups use this class's own loader until load runs
		// again.
		cache.clear();
		setMiddlewareLibClassLoader(null);
		getUnloadedJars().clear();
		
		cleanDefalutjarsPath();
		
		setMiddlewareLibClassLoader( this.getClass().getClassLoader());
		
		readWriteLock.writeLock().unlock();
		
	}

	@SuppressWarnings("unchecked")
	@Override
	public Class<? extends Object> getClassObj(String className) throws MiddlewareException {
		
		readWriteLock.readLock().lock();
		logger.info("inside getClassObj(String className)");
		try {
		
			if (StringUtils.isNotBlank(className)) {
			
				// Loads the class without instantiating or caching it; a blank name returns null.
				return (Class<? extends Object>) getMiddlewareLibClassLoader().loadClass(className);
			
			}
		} catch (ClassNotFoundException e) {
			
			logger.error("ClassNotFoundException while loading class loader", e);
			throw new MiddlewareException("Error while lokiing up for the class : "+ className, e);
			
		} catch (Exception e) {
			logger.error("Exception while loading class loader", e);
			
			throw new MiddlewareException("Error while instantiating class : "+ className, e);
		} finally {
			readWriteLock.readLock().unlock();
		}
		
		return null;

	}
	
	public ClassLoader getMiddlewareLibClassLoader() {
		// Falls back lazily to this class's own loader, so lookups still work before load has run.
		if (this.middlewareLibClassLoader == null) {
			this.middlewareLibClassLoader = this.getClass().getClassLoader();
		}
		return middlewareLibClassLoader;
	}

	public void setMiddlewareLibClassLoader(ClassLoader middlewareLibClassLoader) {
		this.middlewareLibClassLoader = middlewareLibClassLoader;
	}
	

}
