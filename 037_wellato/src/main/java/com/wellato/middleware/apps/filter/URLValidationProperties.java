/*
 * Typed configuration keys for URL validation, each with a property name, value type and default.
 */
package com.wellato.middleware.apps.filter;

import com.solvavo.middleware.config.ConfigProperty;

public final class URLValidationProperties<T extends Comparable<T>> extends ConfigProperty<T> {

  public static final URLValidationProperties<Boolean> URL_VALIDATION_ENABLED = new URLValidationProperties<>(
          "KONY_SERVER_APPS_URL_VALIDATION_ENABLED", Boolean.class, false);

  /**
   * The default "{}" parses to an object with no app entries, so every app gets the generic check.
   */
  public static final URLValidationProperties<String> URL_WHITELIST_CONFIG = new URLValidationProperties<>(
          "KONY_SERVER_APPS_URL_WHITELIST_CONFIG", String.class, "{}");

  private URLValidationProperties(String name, Class<T> type, T defaultValue) {
    super(name, type, defaultValue);
  }


}
