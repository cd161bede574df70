/*
 * Collects a jar location and resources through chainable setters, then rebuilds the default
 * classloader manager in build. build holds the write lock of a lock shared with other users while
 * it loads the jars, copies the string-keyed resources and then the class-keyed ones into the new
 * resource lookup, and finally fires onInit. Because onInit runs last, it fires only after the
 * resources are already in the lookup. The setters change instance state without taking the lock.
 */
package com.solvavo.middleware.classloader;

import com.solvavo.middleware.exceptions.MiddlewareException;

import java.util.IdentityHashMap;
import java.util.Map;
import java.util.concurrent.locks.ReadWriteLock;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DefaultClassloaderMangersRefresher implements Refresher {
    private static final Logger LOGGER = LogManager.getLogger(DefaultClassloaderMangersRefresher.class);
    private final MiddlewareDefaultClassloaderManager classLoaderMngr;
    private final ReadWriteLock parentsLock;
    /**
     * Identity map: Class keys are compared by reference, so same-named classes from different
     * loaders stay separate, and adding the same Class again replaces the earlier instance.
     */
    private final Map<Class<?>, Object> resourcesKeyedByClass = new IdentityHashMap<>();
    private Map<String, Object> previousResources;
    private String jarLocation;

    public DefaultClassloaderMangersRefresher(MiddlewareDefaultClassloaderManager classLoaderMngr,
            ReadWriteLock readWriteLock) {
        this.classLoaderMngr = classLoaderMngr;
        // The jar location starts as the manager's default and is changed only by
        // updateJarLocationTo.
        jarLocation = classLoaderMngr.getDefaultJarLocation();
        parentsLock = readWriteLock;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Refresher updateJarLocationTo(String newJarLocation) {
        jarLocation = newJarLocation;
        return this;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public <T> Refresher addResource(Class<T> clazz, T instance) {
        resourcesKeyedByClass.put(clazz, instance);
        return this;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Refresher addResources(Map<String, Object> resources) {
        // Only the last map passed is kept; an earlier call's map is replaced, not merged.
        previousResources = resources;
        return this;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void build() throws MiddlewareException {
        // The write lock shuts out every holder of the shared read lock while the manager reloads.
        parentsLock.writeLock().lock();
        try {
            classLoaderMngr.load(jarLocation);
            addResources();
            classLoaderMngr.onInit();
        } finally {
            // Unlocking in finally keeps a MiddlewareException from load from leaving the lock
            // held.
            parentsLock.writeLock().unlock();
        }
    }

    private void addResources() {
        ResourceLookup middlewareResourceLookup = classLoaderMngr.getMiddlewareResourceLookup();

        //copy previous classloader's resources into the new classloader
        if (previousResources != null) {
            LOGGER.trace("Copying previous classloader's resources into the new classloader");
            middlewareResourceLookup.addResources(previousResources);
        }

        // Class-keyed resources are added after the copied ones.
        middlewareResourceLookup.addResourcesKeyedByClass(resourcesKeyedByClass);
    }
}
