package com.solvavo.middleware.request.builder;

import com.solvavo.middleware.request.parser.RequestData;

/**
 * Reads the payload of a service request (single record, bulk upload, download, pass-through,
 * integration service, metadata) into request data.
 */
public interface PayloadParser {

    RequestData parse() throws Exception;
}
