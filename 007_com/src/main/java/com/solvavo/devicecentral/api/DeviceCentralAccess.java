/*
 * Hands out JDBC connections from a datasource that is looked up once through JNDI and then cached
 * in a static field. getConnection calls the synchronized getDatasource, which does the lookup
 * only while the cache is empty. The lookup uses the initial context from
 * MiddlewareValidationListener and the JNDI name stored under the "konycentral.datasource"
 * property. Later calls reuse the cached datasource, and lookup or connection failures are logged
 * and turned into a null return.
 */
package com.solvavo.devicecentral.api;

import com.solvavo.middleware.common.MiddlewareValidationListener;
import com.solvavo.middleware.utilities.ConfigUtility;

import java.sql.Connection;
import java.sql.SQLException;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

import org.apache.log4j.Logger;

public class DeviceCentralAccess {
    /**
     * Logger object
     */
    private static final Logger LOGGER = Logger.getLogger(DeviceCentralAccess.class);
    /**
     * Device central datasource object
     */
    private static DataSource dbDataSource = null;

    /**
     * Returns a connection from the device central datasource, or null on failure.
     */
    public static Connection getConnection() {
        LOGGER.debug("Inside Kony Central Server Mode");
        try {
            dbDataSource = getDatasource();
            LOGGER.debug("Connection obtained.");
            return dbDataSource.getConnection();
        } catch (NamingException ne) {
            LOGGER.error("12001 - Unable to make connection to device db ", ne);
        } catch (SQLException sqe) {
            LOGGER.error("12001 - Unable to make connection to device db ", sqe);
        }
        // Reached only after a NamingException or SQLException has been logged, so callers must
        // check the returned connection for null.
        return null;
    }

    /**
     * This method returns javax.sql.DataSource object.
     */
    private static synchronized DataSource getDatasource() throws NamingException, SQLException {
        // The lookup runs only until a datasource is cached. If the context or the lookup result
        // is null, the field stays null and the next call tries the lookup again.
        if (dbDataSource == null) {
            InitialContext ctx = MiddlewareValidationListener.getInitialContext();
            LOGGER.debug("Initial Context" + ctx);
            if (ctx != null) {
                String strDSName = ConfigUtility.getProperty("konycentral.datasource");
                LOGGER.debug("Datasource name " + strDSName);
                Object obj = ctx.lookup(strDSName);
                if (obj != null) {
                    dbDataSource = (DataSource) obj;
                    LOGGER.debug("Datasource obtained: " + dbDataSource);
                }
            }
        }
        return dbDataSource;
    }
}
