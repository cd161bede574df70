package com.solvavo.middleware.dataprovider.stub;

import com.github.vincentrussell.json.datagenerator.JsonDataGenerator;
import com.github.vincentrussell.json.datagenerator.impl.JsonDataGeneratorImpl;
import com.solvavo.middleware.exceptions.ConnectorException;
import com.solvavo.middleware.exceptions.Opstatus;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class generates a sample stubbed JSON response for a given stub template. It reads the
 * input stub template and replaces all stub data tags (&lt;&gt;) with sample data and prints the output object as a string.
 * 
 */
public final class StubGenerator {

    private static final Logger LOGGER = LogManager.getLogger(StubGenerator.class);

    private StubGenerator() {
        // Not to be instantiated
    }

    /**
     * This method generates sample test data based on the input stub template and returns the object response.
     * 
     * @param inputTemplate
     *            - stub template
     * @return object with stubbed data
     * @throws ConnectorException
     */
    public static String generateStubData(String inputTemplate) throws ConnectorException {

        // Blank covers null, empty and whitespace-only input, all rejected before the generator is
        // built.
        if (StringUtils.isBlank(inputTemplate)) {
            throw new ConnectorException("stubConnector", Opstatus.CONNECTOR_STUB_TEMPLATE_NULL);
        }

        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace("Trying to generate stub data using template: {}", inputTemplate);
        }

        // Every failure from parsing or generation, checked or not, is rethrown as a
        // ConnectorException with the invalid-template status and the cause's message.
        try {
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            JsonDataGenerator parser = new JsonDataGeneratorImpl();
            parser.generateTestDataJson(inputTemplate, outputStream);
            // The generator writes bytes, so they are decoded as UTF-8 here; the result is
            // whatever the generator emitted, with the data tags replaced.
            String stubbedData = outputStream.toString(StandardCharsets.UTF_8.name());
            if (LOGGER.isTraceEnabled()) {
                LOGGER.trace("Generated stubbed data: {}", stubbedData);
            }
            return stubbedData;
        } catch (Exception e) {
            throw new ConnectorException("stubConnector", e, Opstatus.CONNECTOR_STUB_TEMPLATE_INVALID, e.getMessage());
        }
    }
}
