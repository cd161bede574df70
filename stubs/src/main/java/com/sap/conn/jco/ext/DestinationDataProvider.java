/*
 * Stand-in: a small working replacement for the SAP Java Connector (JCo) library (no registry serves it).
 * Gives the connection properties of a destination by name; the application registers one with
 * Environment. The property names are those of the JCo client.
 */
package com.sap.conn.jco.ext;

import java.util.Properties;

public interface DestinationDataProvider {

    String JCO_ASHOST = "jco.client.ashost";
    String JCO_SYSNR = "jco.client.sysnr";
    String JCO_CLIENT = "jco.client.client";
    String JCO_USER = "jco.client.user";
    String JCO_PASSWD = "jco.client.passwd";
    String JCO_LANG = "jco.client.lang";
    String JCO_MYSAPSSO2 = "jco.client.mysapsso2";

    /** The destination's properties, or null when the provider has no such destination. */
    Properties getDestinationProperties(String destinationName);

    boolean supportsEvents();

    void setDestinationDataEventListener(DestinationDataEventListener listener);
}
