/*
 * Abstract base for request-data parsers; it adds no members of its own.
 */
package com.solvavo.middleware.controller.impl;

import com.solvavo.middleware.controller.DataControllerRequestData;

public abstract class AbstractDataControllerRequestData implements
        DataControllerRequestData {
}
