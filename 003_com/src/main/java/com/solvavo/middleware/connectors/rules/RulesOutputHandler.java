/*
 * JSON output handler for rules services whose empty-response hook does nothing, leaving the
 * response and result untouched at that step.
 */
package com.solvavo.middleware.connectors.rules;

import com.solvavo.middleware.connectors.json.JSONOutputHandler;
import com.solvavo.middleware.controller.DataControllerResponse;
import com.solvavo.middleware.dataobject.Result;

public class RulesOutputHandler extends JSONOutputHandler {

    @Override
    protected void handleEmptyResponse(DataControllerResponse response, Result result) {
        // do nothing
    }

}
