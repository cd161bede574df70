package com.solvavo.middleware.connectors.soappackets;

import com.solvavo.middleware.connectors.io.ServiceOutputHandler;

/**
 * Output handler of the SOAP connector. A SOAP response is an XML envelope, so it is read like any
 * XML service response: the output params, records and datasets of the service definition are
 * evaluated as XPaths against the envelope.
 */
public class SoapServiceOutputHandler extends ServiceOutputHandler {
}
