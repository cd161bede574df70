/*
 * Write side of the application registry. It adds, updates and deletes applications, either from
 * an input stream or from an Application object, keyed by app id and, for some operations, a
 * version; it also adds property strings to an app. InstanceManager returns
 * KonyApplicationRegistry.getInstance(), the same call the read interface uses.
 */
package com.solvavo.middleware.registry;

import com.solvavo.middleware.registry.impl.KonyApplicationRegistry;
import com.solvavo.middleware.registry.vo.Application;

import java.io.InputStream;

public interface IKonyAppRegistryWrite {

    public boolean deleteApplication(String appId) throws AppRegistryException;

    /**
     * This overload deletes one version of the app, while the single-argument form takes only the
     * app id.
     */
    public boolean deleteApplication(final String appId, final String konyAppVersion) throws AppRegistryException;

    public Application addApplication(final String appName, final InputStream inputStream) throws AppRegistryException;

    public Application addApplication(final String appId, final Application application) throws AppRegistryException;

    public Application updateApplication(final String appName, final String version, final InputStream inputStream)
            throws AppRegistryException;

    public Application updateApplication(final String konyAPPId, final String konyAppVersion,
            final Application application) throws AppRegistryException;

    /**
     * The properties arrive as a single string; failures use the ADD_PROPS_FAILED code in
     * AppRegistryException.
     */
    public void addProps(final String appId, final String propString) throws AppRegistryException;

    public static class InstanceManager {
        public static IKonyAppRegistryWrite getInstance() {
            return KonyApplicationRegistry.getInstance();
        }
    }
}
