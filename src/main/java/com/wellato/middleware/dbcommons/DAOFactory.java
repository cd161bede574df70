package com.wellato.middleware.dbcommons;

/**
 * Same DAOs as {@link com.wellato.middleware.db.dao.DAOFactory} (one shared instance per class).
 */
public final class DAOFactory {

    private DAOFactory() {
    }

    public static <T> T getDAO(Class<T> daoClass) {
        return com.wellato.middleware.db.dao.DAOFactory.getDAO(daoClass);
    }
}
