/*
 * Registers the stub data-type classes CountriesStub, RequestBody and RequestHeader with the
 * json-data-generator function registry so that templates can call them.
 */
package com.solvavo.middleware.dataprovider.stub;

import com.github.vincentrussell.json.datagenerator.functions.FunctionRegistry;
import com.wellato.mobilefabric.temenos.Logger;

public final class RegisterCustomDataTypeStub {

  private static final Logger LOGGER = Logger.getLogger(RegisterCustomDataTypeStub.class);

  public static void registerCustomDataTypeStub() {

    try {
      FunctionRegistry registry = FunctionRegistry.getInstance();
      registry.registerClass(CountriesStub.class);
      registry.registerClass(RequestBody.class);
      registry.registerClass(RequestHeader.class);
    } catch (Exception e) {
      // Any registration failure is logged and swallowed, so callers continue without the custom
      // functions.
      LOGGER.E().errorLog(Logger.T, "Failed to register custom stub data types", e);
    }
  }

  private RegisterCustomDataTypeStub() {
  }
}
