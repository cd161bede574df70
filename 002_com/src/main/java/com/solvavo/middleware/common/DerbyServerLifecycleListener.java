/*
 * Deprecated servlet-container (Catalina) lifecycle listener whose event handler and shutdown
 * method both do nothing.
 */
package com.solvavo.middleware.common;

import org.apache.catalina.LifecycleEvent;
import org.apache.catalina.LifecycleListener;

@Deprecated
public class DerbyServerLifecycleListener implements LifecycleListener
{
    public void lifecycleEvent(LifecycleEvent lifecycleEvent) 
    {

    }

    protected void shutdownCloudscape()
    {

    }
}
