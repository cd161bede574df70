/*
 * Turns the Result held in the request attribute "results" into JSON text and stores it back under
 * "chunkedresults_json". When a "passThruResults" attribute is present, nothing is converted.
 * ResultRow values go through RowToJSON and any other Result through ResultToJSON.
 */
package com.solvavo.middleware.convertions;

import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.controller.DataControllerResponse;
import com.solvavo.middleware.dataobject.Result;
import com.solvavo.middleware.dataobject.ResultToJSON;
import com.solvavo.middleware.exceptions.Opstatus;
import com.solvavo.middleware.exceptions.ProcessorException;
import com.solvavo.middleware.processor.Configuration;
import com.solvavo.middleware.processor.Processor;
import com.solvavo.middleware.request.builder.ResultRow;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class JSONProcessor implements Processor {

    private static final Logger LOGGER = LogManager.getLogger(JSONProcessor.class);

    private boolean initialized;
    private String processorName;

    @Override
    public void initConfig(String name, Configuration config) {
        // Only the first call records the name; later calls keep the original name and ignore
        // their arguments.
        if (!initialized) {
            this.processorName = name;
            this.initialized = true;
        }
    }

    @Override
    public void execute (DataControllerRequest request, DataControllerResponse response) throws ProcessorException {

        LOGGER.debug("Processor Name: {}", processorName);

        if (request.getAttribute("passThruResults") != null) {
            LOGGER.debug("Pass through result is not null.");
        } else {
            Result result = (Result) request.getAttribute("results");
            if (result == null) {
                throw new ProcessorException(Opstatus.PROCESSOR_RESULT_NOT_EXIST);
            }
            String jsonString = null;

            try {
                if (result instanceof ResultRow) {
                    jsonString = RowToJSON.convert((ResultRow) result, response);
                } else {
                    jsonString = ResultToJSON.convert(result, response);
                }
            } catch (Exception je) {
                // Any exception from either converter, not only JSON parsing errors, is rethrown
                // as PROCESSOR_JSON_SYNTAX_ERROR with the original as cause, so callers see one
                // status for every conversion failure.
                throw new ProcessorException(je, Opstatus.PROCESSOR_JSON_SYNTAX_ERROR);
            }

            request.setAttribute("chunkedresults_json", jsonString);
        }
    }
}
