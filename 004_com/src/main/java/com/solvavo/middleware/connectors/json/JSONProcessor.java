/*
 * Turns the result stored on the request into JSON text and stores that text back on the request,
 * unless pass-through results are present. initConfig records the processor name once. execute
 * reads the results attribute, sends row results to RowToJSON and any other Result to
 * ResultToJSON, and saves the output as chunkedresults_json. Each path through execute stops the
 * tracing span it opened.
 */
package com.solvavo.middleware.connectors.json;

import com.wellato.mobilefabric.temenos.Logger;
import com.wellato.mobilefabric.temenos.Tracer;
import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.controller.DataControllerResponse;
import com.solvavo.middleware.convertions.RowToJSON;
import com.solvavo.middleware.dataobject.Result;
import com.solvavo.middleware.dataobject.ResultToJSON;
import com.solvavo.middleware.exceptions.Opstatus;
import com.solvavo.middleware.exceptions.ProcessorException;
import com.solvavo.middleware.processor.Configuration;
import com.solvavo.middleware.processor.Processor;
import com.solvavo.middleware.request.builder.ResultRow;
import com.temenos.tracer.TemnSpan;

import java.util.Optional;

public class JSONProcessor implements Processor {
    private static final Logger LOGGER = Logger.getLogger(JSONProcessor.class);
    /**
     * Only the first initConfig call sets the name; any later call is ignored.
     */
    private boolean initialized;
    private String processorName;

    @Override
    public void initConfig(String processorNameInput, Configuration config) {
        if (!initialized) {
            this.processorName = processorNameInput;
            this.initialized = true;
        }
    }

    @Override
    public void execute(DataControllerRequest request, DataControllerResponse response) throws ProcessorException {
        Optional<TemnSpan> span = Tracer.createSpan(getClass(), "execute");
        LOGGER.D().debugLog(Logger.T, "Processor Name: {}", processorName);
        // In the pass-through branch no JSON is produced and the span created above is simply
        // stopped.
        if (request.getAttribute("passThruResults") != null) {
            LOGGER.D().debugLog(Logger.T, "Pass through result is not null.");
            Tracer.stopSpan(span);
        } else {
            Result result = (Result) request.getAttribute("results");
            // A missing result fails with PROCESSOR_RESULT_NOT_EXIST; the span is stopped first
            // because the throw skips the stop further down.
            if (result == null) {
                Tracer.stopSpan(span);
                throw new ProcessorException(Opstatus.PROCESSOR_RESULT_NOT_EXIST);
            }

            String json = null;
            try {
                // Row results get their own converter; both converters also receive the response.
                if (result instanceof ResultRow) {
                    json = RowToJSON.convert((ResultRow) result, response);
                } else {
                    json = ResultToJSON.convert(result, response);
                }
            } catch (Exception je) {
                Tracer.stopSpan(span);
                throw new ProcessorException(je, Opstatus.PROCESSOR_JSON_SYNTAX_ERROR);
            }
            // The JSON is only placed on the request here and is not written to the response by
            // this method.
            request.setAttribute("chunkedresults_json", json);
            Tracer.stopSpan(span);
        }
    }
}
