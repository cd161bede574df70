package com.solvavo.middleware.classloader;

/**
 * Callbacks fire when the middleware classloader is initialized or destroyed.
 */
public interface MiddlewareClassloaderObserver {

    /**
     * An observer receives the onInit callback
     */
    void onInit();

    /**
     * An observer receives the onDestroy callback
     */
    void onDestroy();
}
