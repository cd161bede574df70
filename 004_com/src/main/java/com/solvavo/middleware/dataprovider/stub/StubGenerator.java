/*
 * Turns a json-data-generator template into generated JSON text, rejecting blank templates and
 * wrapping any generation failure in a ConnectorException tagged "stubConnector".
 */
package com.solvavo.middleware.dataprovider.stub;

import com.github.vincentrussell.json.datagenerator.JsonDataGenerator;
import com.github.vincentrussell.json.datagenerator.impl.JsonDataGeneratorImpl;
import com.wellato.mobilefabric.temenos.Logger;
import com.solvavo.middleware.exceptions.ConnectorException;
import com.solvavo.middleware.exceptions.Opstatus;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.apache.commons.lang3.StringUtils;

public final class StubGenerator {

  private static final Logger LOGGER = Logger.getLogger(StubGenerator.class);

  public static String generateStubData(String inputTemplate) throws ConnectorException {
    // Null, empty and whitespace-only templates all fail with the template-null status.
    if (StringUtils.isBlank(inputTemplate))
      throw new ConnectorException("stubConnector", Opstatus.CONNECTOR_STUB_TEMPLATE_NULL, new Object[0]);
    if (LOGGER.D().isTraceEnabled())
      LOGGER.D().traceLog(Logger.T, "Trying to generate stub data using template: {}", new Object[]{inputTemplate});
    try {
      ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
      // A fresh generator is used for each call, writing into an in-memory buffer that is then
      // decoded as UTF-8.
      JsonDataGenerator parser = new JsonDataGeneratorImpl();
      parser.generateTestDataJson(inputTemplate, outputStream);
      String stubbedData = outputStream.toString(StandardCharsets.UTF_8.name());
      if (LOGGER.D().isTraceEnabled())
        LOGGER.D().traceLog(Logger.T, "Generated stubbed data: {}", new Object[]{stubbedData});
      return stubbedData;
    } catch (Exception e) {
      throw new ConnectorException("stubConnector", e, Opstatus.CONNECTOR_STUB_TEMPLATE_INVALID,
          new Object[]{e.getMessage()});
    }
  }

  private StubGenerator() {
  }
}
