package com.solvavo.middleware.classloader;

/**
 * Observers registered here receive the lifecycle events of the middleware classloader.
 */
public interface MiddlewareClassloaderNotifier {

    /**
     * @param observer the observer of a particular class
     */
    void register(MiddlewareClassloaderObserver observer);

    /**
     * notifies all the registered observer about the lifecycle event - onInit.
     */
    void onInit(); // fires onInit event

    /**
     * notifies all the registered observer about the lifecycle event - onDestroy.
     */
    void onDestroy(); // fires onDestroy event

    /**
     * @param observer of a particular class
     */
    void unregister(MiddlewareClassloaderObserver observer);
}
