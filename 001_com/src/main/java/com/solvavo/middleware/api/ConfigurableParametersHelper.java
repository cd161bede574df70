package com.solvavo.middleware.api;

import com.solvavo.middleware.classloader.MiddlewareClassloader;
import com.solvavo.middleware.classloader.MiddlewareClassloaderFactory;
import com.solvavo.middleware.classloader.resources.ConfigurationProperties;

import java.util.Map;

/**
 * This class is used to retrieve the Configuration properties
 */
public class ConfigurableParametersHelper {

    private ConfigurationProperties configurationPropertiesBean;

    /**
     * The bean is looked up once here; if the lib class loader is missing, every getter in this
     * class returns null instead of failing.
     */
    public ConfigurableParametersHelper() {
        MiddlewareClassloader kpmlc = (MiddlewareClassloader) MiddlewareClassloaderFactory
                .getClassLoaderManager().getMiddlewareLibClassLoader();
        if (kpmlc != null) {
            configurationPropertiesBean = kpmlc.getResource(ConfigurationProperties.class);
        }
    }

    /**
     * Gets the server property with the given name from the configuration properties.
     *
     * @param paramName - Name of property key; it is looked up in upper case.
     * @return server property, or null if it is not available.
     */
    public String getServerProperty(String paramName) {
        // Keys are upper-cased before lookup, so "db_url" and "DB_URL" read the same property; a
        // null name is passed on unchanged.
        paramName = paramName != null ? paramName.toUpperCase() : null;
        // A null result means either no configuration bean or no such property; callers cannot
        // tell which.
        return this.configurationPropertiesBean != null ? this.configurationPropertiesBean.getServerProperty(paramName) : null;
    }

    /**
     * Gets the client app property with the given name from the configuration properties.
     *
     * @param paramName - Name of property key; it is looked up in upper case.
     * @return client app property, or null if it is not available.
     */
    public String getClientAppProperty(String paramName) {
        paramName = paramName != null ? paramName.toUpperCase() : null;
        return this.configurationPropertiesBean != null ? this.configurationPropertiesBean.getClientAppProperty(paramName) : null;
    }

    /**
     * Gets all the server properties from the configuration properties.
     *
     * @return all the server properties, or null if they are not available.
     */
    public Map<String, String> getAllServerProperties() {
        // Returns null, not an empty map, when the configuration bean could not be loaded.
        return this.configurationPropertiesBean != null ? this.configurationPropertiesBean.getAllServerProperties(): null;
    }

    /**
     * Gets all the client app properties from the configuration properties.
     *
     * @return all the client app properties, or null if they are not available.
     */
    public Map<String, String> getAllClientAppProperties() {
        return this.configurationPropertiesBean != null ? this.configurationPropertiesBean.getAllClientAppProperties() : null;
    }
}
