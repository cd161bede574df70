/*
 * Startup helper for servlet context listeners: it resolves the middleware home directory,
 * initialises the database manager and then loads configuration from the admin data source and the
 * subclass's property map. The two steps are held as static functions so subclasses can reuse them
 * through the getters, and initialize runs them in the order that the database lookup in
 * PROPS_LOADER needs.
 */
package com.wellato.middleware.web.listener;

import com.wellato.middleware.db.manager.DatabaseManagerFactory;
import com.solvavo.middleware.common.S3Config;
import com.solvavo.middleware.utilities.ConfigPathUtil;
import com.solvavo.middleware.utilities.ConfigUtility;
import com.solvavo.middleware.utilities.DBUtils;

import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextListener;
import javax.sql.DataSource;

import org.apache.commons.lang3.StringUtils;

public abstract class ConfigBootListener implements ServletContextListener {
    /**
     * The system property middleware.home wins over the real path of /WEB-INF, and a region init
     * parameter is appended as a subdirectory; for example /srv/app/WEB-INF with region eu gives
     * /srv/app/WEB-INF/eu. The value returned is read back from ConfigPathUtil after setting it.
     */
    private static final Function<ServletContext, String> MW_HOME_INIT = context -> {
        StringBuilder mwHome = new StringBuilder();
        String mwHomeProperty = System.getProperty( "middleware.home" );
        if ( StringUtils.isBlank( mwHomeProperty ) ) {
            mwHomeProperty = context.getRealPath( "/WEB-INF" );
        }
        mwHome.append( mwHomeProperty );
        logMessage( "Setting implicit middleware home as: " + mwHome );
        String region = context.getInitParameter( "region" );
        if ( region != null ) {
            logMessage( "Obtained the region as: " + region );
            mwHome.append( "/" + region );
        }
        ConfigPathUtil.setMiddlewareHome( mwHome.toString() );
        return ConfigPathUtil.getMiddlewareHome();
    };
    private static final Consumer<Map<String, String>> PROPS_LOADER = propertyMap -> {
        final DataSource dataSource = DatabaseManagerFactory.getDatabaseManager().getAdminDataSource();
        // Console properties load before initializeConfig, and the S3 prefix removal runs last on
        // the resulting configuration.
        ConfigUtility.loadServerConsoleProperties();
        ConfigUtility.initializeConfig( dataSource, propertyMap );
        S3Config.removeServerPrefixForS3ConfigProperties();
    };

    protected static Function<ServletContext, String> getMwHomeInit() {
        return MW_HOME_INIT;
    }

    protected static Consumer<Map<String, String>> getPropsLoader() {
        return PROPS_LOADER;
    }

    protected String initialize(ServletContext servletContext) {
        String middlewareHome = MW_HOME_INIT.apply( servletContext );
        DBUtils.initDatabaseManager();
        PROPS_LOADER.accept( getPropertiesMap() );
        return middlewareHome;
    }

    protected abstract Map<String, String> getPropertiesMap();

    /**
     * Prints to standard output rather than through a logger.
     */
    protected static void logMessage(String message) {
        System.out.println( message );
    }
}
