/*
 * Declares typed configuration properties for HTTP integrity; its single constant names the key
 * holding the skip list, typed String with no default.
 */
package com.solvavo.middleware.integrity;

import com.solvavo.middleware.config.ConfigProperty;

public final class HttpIntegrityProperties<T extends Comparable<T>> extends ConfigProperty<T> {

  /**
   * Private, so the constants here are the only instances.
   */
  private HttpIntegrityProperties(String name, Class<T> type, T defaultValue) {
    super(name, type, defaultValue);
  }

  public static final HttpIntegrityProperties<String> HTTP_INTEGRITY_SKIP_INFO =
      new HttpIntegrityProperties<>("KONY_SERVER_HTTP_INTEGRITY_SKIP_INFO", String.class, null);
}
