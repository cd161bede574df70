package com.wellato.middleware.db.manager;

import com.solvavo.middleware.environment.MiddlewareDbManager;

/**
 * Holds the server's database manager, set up at boot with the JNDI names of the admin and reports
 * databases.
 */
public final class DatabaseManagerFactory {

    private static volatile DatabaseManager databaseManager;

    private DatabaseManagerFactory() {
    }

    /**
     * Sets up (or replaces) the database manager.
     */
    public static synchronized void initDatabaseManager(String adminJndiName, String reportsJndiName,
            DBCipherImpl dbCipher) {
        databaseManager = new DatabaseManager(adminJndiName, reportsJndiName, dbCipher);
    }

    /**
     * The database manager; before set-up, one with the JNDI names of serverconsole.properties and
     * no blob cipher.
     */
    public static DatabaseManager getDatabaseManager() {
        DatabaseManager manager = databaseManager;
        if (manager == null) {
            synchronized (DatabaseManagerFactory.class) {
                if (databaseManager == null) {
                    databaseManager = new DatabaseManager(MiddlewareDbManager.getAdminJNDIName(),
                            MiddlewareDbManager.getReportsJNDIName(), null);
                }
                manager = databaseManager;
            }
        }
        return manager;
    }
}
