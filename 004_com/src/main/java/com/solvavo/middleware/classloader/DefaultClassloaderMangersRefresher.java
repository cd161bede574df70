/*
 * Collects a jar location and resources, then rebuilds the given default class loader manager from
 * them in one step. Callers chain updateJarLocationTo, addResource and addResources, and finish
 * with build. Under the shared write lock, build loads the jars, copies in the previous resources
 * and then the class-keyed ones, and finally calls onInit.
 */
package com.solvavo.middleware.classloader;

import com.wellato.mobilefabric.temenos.Logger;
import com.solvavo.middleware.exceptions.MiddlewareException;

import java.util.IdentityHashMap;
import java.util.Map;
import java.util.concurrent.locks.ReadWriteLock;

/**
 * <p>This is responsible for refreshing the default classloader managers</p>
 */
public class DefaultClassloaderMangersRefresher implements Refresher {

    private static final Logger LOGGER = Logger.getLogger(DefaultClassloaderMangersRefresher.class);
    
    private final MiddlewareDefaultClassloaderManager classLoaderMngr;
    private final ReadWriteLock parentsLock;
    /**
     * An identity map on Class objects, so adding the same class twice keeps only the last
     * instance.
     */
    private final Map<Class<?>, Object> resourcesKeyedByClass = new IdentityHashMap<>();
    
    private Map<String, Object> previousResources;
    private String jarLocation;
    
    public DefaultClassloaderMangersRefresher(MiddlewareDefaultClassloaderManager classLoaderMngr, ReadWriteLock readWriteLock) {
        this.classLoaderMngr = classLoaderMngr;
        // Starts from the manager's default jar location unless updateJarLocationTo changes it
        // before build.
        this.jarLocation = classLoaderMngr.getDefaultJarLocation();
        this.parentsLock = readWriteLock;
    }

    @Override
    public Refresher updateJarLocationTo(String newJarLocation) {
        this.jarLocation = newJarLocation;
        return this;
    }    

    @Override
    public <T> Refresher addResource(Class<T> clazz, T instance) {
        resourcesKeyedByClass.put(clazz, instance);
        return this;
    }

    @Override
    public Refresher addResources(Map<String, Object> resources) {
        // Keeps a reference to the map, not a copy; a second call replaces the first rather than
        // merging with it.
        this.previousResources = resources;
        return this;
    }

    @Override
    public void build() throws MiddlewareException {
        // The write lock shuts out holders of the read side of the same lock for the whole reload,
        // and the finally block releases it even if load or onInit throws.
        parentsLock.writeLock().lock();
        try {
            classLoaderMngr.load(jarLocation);
            addResources();
            classLoaderMngr.onInit();
        } finally {
            parentsLock.writeLock().unlock();
        }
    }
    
    private void addResources() {
        // The lookup is fetched after load, so resources go to whatever the manager exposes for
        // the newly loaded jars. Previous resources are added before the class-keyed ones.
        ResourceLookup middlewareResourceLookup = classLoaderMngr.getMiddlewareResourceLookup();
        if(previousResources != null) {
            LOGGER.D().traceLog(Logger.T, "Copying previous classloader's resources into the new classloader");
            middlewareResourceLookup.addResources(previousResources);
        }
        middlewareResourceLookup.addResourcesKeyedByClass(resourcesKeyedByClass);
    }
   
}
