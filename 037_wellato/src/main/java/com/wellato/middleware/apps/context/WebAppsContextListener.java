/*
 * Servlet listener that boots the shared configuration when the web app starts. It hands the
 * servlet context to the inherited ConfigBootListener initialization. This class supplies
 * getPropertiesMap, which fills a map from the server_configuration properties that the database
 * DAO delivers through a callback.
 */
package com.wellato.middleware.apps.context;

import com.wellato.middleware.dbcommons.DAOFactory;
import com.wellato.middleware.dbcommons.dao.DatabasePropertiesDao;
import com.wellato.middleware.dbcommons.entity.DatabaseProperties;
import com.wellato.middleware.web.listener.ConfigBootListener;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import javax.servlet.ServletContextEvent;
import javax.servlet.annotation.WebListener;

import org.apache.log4j.Logger;

@WebListener
public class WebAppsContextListener extends ConfigBootListener {

    private static final Logger LOGGER = Logger.getLogger(WebAppsContextListener.class);

    public WebAppsContextListener() {
    }

    @Override
    public void contextInitialized(ServletContextEvent event) {
        LOGGER.debug("Executing WebApp Context Listener");
        super.initialize(event.getServletContext());
    }

    public void contextDestroyed(ServletContextEvent sce) {
    }

    @Override
    protected Map<String, String> getPropertiesMap() {

        Map<String, String> propMap = new HashMap<>();

        // Each property the DAO delivers is stored under its name, so a later entry with the same
        // name overwrites the earlier value.
        Consumer<DatabaseProperties> consumer = dbProps -> {
            propMap.put(dbProps.getPropertyName(), dbProps.getPropertyValue());
        };

        try {
            DatabasePropertiesDao dataBasePropDao = DAOFactory.getDAO(DatabasePropertiesDao.class);
            dataBasePropDao.getUpdatedConfigPropsFromDatabase("server_configuration", null,
                    consumer);
        } catch (Exception exception) {
            // A database failure is logged, not thrown, so the method returns whatever entries
            // were collected before the failure, possibly an empty map.
            LOGGER.error("Error while fetching the configuration details from database.", exception);
        }

        return propMap;
    }

}
