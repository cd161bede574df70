/*
 * Serves rows from a JSON array resource as stub data. A subclass names the classpath resource,
 * and the first getRandomRow call on an instance loads and caches the parsed array. Each later
 * call then returns either the whole array or one randomly picked row, trimmed to the requested
 * fields. A missing resource yields a one-row array holding an error object instead of a failure.
 */
package com.solvavo.middleware.dataprovider.stub;

import com.github.vincentrussell.json.datagenerator.functions.impl.FunctionUtils;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.wellato.mobilefabric.temenos.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;

abstract class CustomDataTypeStub {

  private static final Logger LOGGER = Logger.getLogger(CustomDataTypeStub.class);

  protected abstract String getResourceName();

  protected String getRandomRow(String... args) {

    loadDataSafely();
    // An empty argument list returns the entire cached array as JSON text; a null argument array
    // instead falls through and returns one full random row.
    if (args != null && args.length == 0)
      return customDataRows.toString();
    int randomNumber = FunctionUtils.getRandomInteger(0, customDataRows.size());
    return getSelectedFields(customDataRows.get(randomNumber).getAsJsonObject(), args);
  }

  private static JsonArray loadData(String resourceName) {

    // This fallback is kept if the resource is absent or reading it throws, so the parse below
    // still receives an array.
    String jsonString = "[{\"error\":\"Unable to read data\"}]";
    try (InputStream resourceStream =
             CustomDataTypeStub.class.getClassLoader().getResourceAsStream(resourceName)) {
      if (resourceStream != null)
        jsonString = IOUtils.toString(resourceStream, StandardCharsets.UTF_8);
    } catch (IOException ioException) {
      LOGGER.E().errorLog(Logger.T, "Failed to load stub data file {}", new Object[]{resourceName});
      LOGGER.E().errorLog(Logger.T, "{}", ioException);
    }

    return JsonParser.parseString(jsonString).getAsJsonArray();
  }

  // A single existing field name returns that field's plain string value (not a quoted JSON string);
  // several field names return a JSON object holding only those fields that exist in the row.

  private String getSelectedFields(JsonObject jsonObject, String... args) {

    if (args == null || args.length == 0)
      return jsonObject.toString();
    // A single name missing from the row falls through to the loop below and returns "{}".
    if (args.length == 1)
      if (jsonObject.has(args[0]))
        return jsonObject.get(args[0]).getAsString();

    JsonObject jsonObjectToReturn = new JsonObject();
    for (String arg : args)
      if (jsonObject.has(arg))
        jsonObjectToReturn.add(arg, jsonObject.get(arg));

    return jsonObjectToReturn.toString();
  }

  private void loadDataSafely() {

    // The null check is repeated under the instance lock so that concurrent first calls load the
    // resource only once per instance.
    if (customDataRows == null)
      synchronized (this) {
        if (customDataRows == null)
          customDataRows = loadData(getResourceName());
      }
  }

  private JsonArray customDataRows;
}
