/*
 * Stand-in: a small working replacement for the SAP Java Connector (JCo) library (no registry serves it).
 * What a destination data provider tells when one of its destinations was deleted or changed.
 */
package com.sap.conn.jco.ext;

public interface DestinationDataEventListener {

    void deleted(String destinationName);

    void updated(String destinationName);
}
