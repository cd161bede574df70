/*
 * Builds the set of HTTP requests exempt from integrity checks and hands it to IntegrityUtils,
 * once at startup through loadSkipHttpIntegrityProperties and again whenever a configuration
 * update carries the skip-info key. Both paths parse a JSON array of objects with resourcePath and
 * httpMethod fields into upper-cased "PATH:METHOD" identifiers and pass the whole set each time.
 */
package com.solvavo.middleware.integrity;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.solvavo.middleware.config.Observer;
import com.solvavo.middleware.utilities.IntegrityUtils;
import com.solvavo.middleware.utilities.JsonUtil;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class HttpIntegrityObserver implements Observer {
  private static final Logger LOGGER =
      LogManager.getLogger(com.solvavo.middleware.integrity.HttpIntegrityObserver.class);
  private static final String RESOURCE_PATH = "resourcePath";
  private static final String HTTP_METHOD = "httpMethod";

  @Override
  public void updateConfiguration(Map<String, Object> updatedMap) {
    // Updates without the skip-info key leave the collection alone. If the key maps to null or a
    // blank string, an empty set is passed on. A non-String value fails the cast.
    if (hasIntegrityConfigChange(updatedMap)) {
      String skipIntegrityConfig =
          (String)
              updatedMap.get(HttpIntegrityProperties.HTTP_INTEGRITY_SKIP_INFO.getName());
      IntegrityUtils.updateSkipIntegrityCollection(getSkipIntegrityConfig(skipIntegrityConfig));
    }
  }

  public static void loadSkipHttpIntegrityProperties() {
    String config = HttpIntegrityProperties.HTTP_INTEGRITY_SKIP_INFO.getFromConfig();
    IntegrityUtils.updateSkipIntegrityCollection(getSkipIntegrityConfig(config));
  }

  private static Set<String> getSkipIntegrityConfig(String skipIntegrityConfig) {
    LOGGER.debug("Skip Integrity Config JSON : {}", skipIntegrityConfig);
    Set<String> skipIntegrityCollection = new HashSet<>();
    // A null or blank config skips parsing and returns the empty set.
    if (StringUtils.isNotBlank(skipIntegrityConfig)) {
      try {
        JsonArray integrityArray = JsonUtil.jsonToArray(skipIntegrityConfig);

        for (int i = 0; i < integrityArray.size(); i++) {
          String info = getServiceAndOperationSkipIdentifier(integrityArray.get(i).getAsJsonObject());
          skipIntegrityCollection.add(info);
        }
      } catch (Exception ex) {
        LOGGER.error(
            "Error occurred while reading Integrity Configuration: {}", skipIntegrityConfig, ex);
      }
    }
    return skipIntegrityCollection;
  }

  private static String getServiceAndOperationSkipIdentifier(JsonObject jsonObject) {
    // For example, {"resourcePath":" /api/orders ","httpMethod":"post"} becomes
    // "/API/ORDERS:POST". A missing field makes get return null, and the exception is caught by
    // the caller.
    String resourcePath = jsonObject.get(RESOURCE_PATH).getAsString().trim();
    String httpMethod = jsonObject.get(HTTP_METHOD).getAsString().trim();
    return StringUtils.upperCase(resourcePath + ":" + httpMethod);
  }

  private boolean hasIntegrityConfigChange(Map<String, Object> updatedMap) {
    return updatedMap.containsKey(HttpIntegrityProperties.HTTP_INTEGRITY_SKIP_INFO.getName());
  }
}
