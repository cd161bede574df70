/*
 * Bootstraps middleware configuration for a servlet context in two steps. The first resolves the
 * middleware home directory and properties file path into ConfigPathUtil. The second loads server
 * console properties and initializes config from the admin data source plus a map supplied by the
 * subclass. initialize runs these two steps in that order and returns the resolved home.
 */
package com.wellato.middleware.web.listener;

import com.solvavo.middleware.environment.MiddlewareDbManager;
import com.solvavo.middleware.utilities.ConfigPathUtil;
import com.solvavo.middleware.utilities.ConfigUtility;

import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextListener;
import javax.sql.DataSource;

import org.apache.commons.lang.StringUtils;

public abstract class ConfigBootListener implements ServletContextListener {

    /**
     * The system property middleware.home wins when non-blank; otherwise the real path of /WEB-INF
     * is used. For example, home "/opt/mw" with region "eu" gives "/opt/mw/eu" and the properties
     * path "/opt/mw/eu/middleware/middleware-bootconfig/middleware.properties".
     */
    private Function<ServletContext, String> mwHomeInit =
            (context) -> {
                final StringBuilder mwHome = new StringBuilder();
                if (StringUtils.isBlank(System.getProperty("middleware.home"))) {
                    mwHome.append(context.getRealPath("/WEB-INF"));
                } else {
                    mwHome.append(System.getProperty("middleware.home"));
                }
                System.out.println("Setting implicit middleware home as : " + mwHome);

                String region = context.getInitParameter("region");
                // A present but empty region still appends a bare "/".
                if (region != null) {
                    logMessage("Obtained the region as :" + region);
                    mwHome.append("/" + region);
                }
                ConfigPathUtil.setMiddlewareHome(mwHome.toString());

                final String middlewarePropertiesFilePath =
                        mwHome.toString()
                                + "/middleware/middleware-bootconfig/"
                                + "middleware.properties";

                ConfigPathUtil.setMiddlewareProperties(middlewarePropertiesFilePath);

                // Returns the home as read back from ConfigPathUtil, not the local builder.
                return ConfigPathUtil.getMiddlewareHome();
            };

    private Consumer<Map<String, String>> propsLoader =
            (propertyMap) -> {
                final DataSource dataSource = MiddlewareDbManager.getAdminDataSource();
                ConfigUtility.loadServerConsoleProperties();
                ConfigUtility.initializeConfig(dataSource, propertyMap);
            };

    public Function<ServletContext, String> getMwHomeInit() {
        return mwHomeInit;
    }

    public Consumer<Map<String, String>> getPropsLoader() {
        return propsLoader;
    }

    protected String initialize(ServletContext servletContext) {
        final String middlewareHome = mwHomeInit.apply(servletContext);
        propsLoader.accept(getPropertiesMap());
        return middlewareHome;
    }

    /**
     * Hook for subclasses to provide the properties passed to ConfigUtility.initializeConfig.
     */
    protected abstract Map<String, String> getPropertiesMap();


    private static void logMessage(String message) {
        System.out.println(message);
    }
}
