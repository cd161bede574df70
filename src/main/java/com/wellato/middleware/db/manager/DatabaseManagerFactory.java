package com.wellato.middleware.db.manager;

/**
 * Hands out the server's database manager.
 */
public final class DatabaseManagerFactory {

    private static final DatabaseManager DATABASE_MANAGER = new DatabaseManager();

    private DatabaseManagerFactory() {
    }

    public static DatabaseManager getDatabaseManager() {
        return DATABASE_MANAGER;
    }
}
