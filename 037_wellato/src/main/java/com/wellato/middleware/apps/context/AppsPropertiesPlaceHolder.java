/*
 * Spring placeholder configurer that asks ConfigUtility's server console properties for each
 * placeholder, passing the value found in the loaded property files as the default.
 */
package com.wellato.middleware.apps.context;

import com.solvavo.middleware.utilities.ConfigUtility;

import java.io.IOException;
import java.util.Properties;

import org.springframework.beans.factory.config.PropertyPlaceholderConfigurer;

public class AppsPropertiesPlaceHolder extends PropertyPlaceholderConfigurer {

    @Override
    protected void loadProperties(Properties props) throws IOException {
        super.loadProperties(props);
        setIgnoreUnresolvablePlaceholders(true);
        setIgnoreResourceNotFound(true);
        // In override mode, Spring checks a JVM system property with the same name before the file
        // properties.
        setSystemPropertiesMode(PropertyPlaceholderConfigurer.SYSTEM_PROPERTIES_MODE_OVERRIDE);
    }

    @Override
    protected String resolvePlaceholder(String placeholder, Properties props) {
        final String defaultValue = super.resolvePlaceholder(placeholder, props);
        return ConfigUtility.getServerConsoleProperty(placeholder, defaultValue);
    }

}
