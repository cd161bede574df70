package com.solvavo.middleware.appservices.common.dataaccess.dao;

/**
 * This is a factory method implementation pattern for <code>LocalMetadataDao</code> helper
 * implementation <code>LocalMetadataDaoImpl</code>
 */
public final class LocalMetadataDaoFactory {

  /**
   * One shared instance is created when the class loads, so every caller gets the same object and
   * it must not hold per-request state.
   */
  private static final LocalMetadataDao INSTANCE = new LocalMetadataDaoImpl();

  /**
   * @return an instance of <code>LocalMetadataDaoImpl</code> which is an implementation of
   * <code>LocalMetadataDao</code>
   */
  public static LocalMetadataDao getLocalMetadataDao()
  {
    return INSTANCE;
  }

  /**Default Constructor is private to prevent instantiation of the class*/
  private LocalMetadataDaoFactory() {
  }
}
