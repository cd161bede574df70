package com.solvavo.middleware.connectors.jms;

import javax.jms.ConnectionFactory;
import javax.jms.Destination;

/**
 * What the JMS connector needs to talk to one configured queue or topic: the connection factory,
 * the destination and the receive timeout in milliseconds.
 */
public class ConnectionObject {

    final ConnectionFactory factory;
    final Destination destination;
    final long timeout;

    public ConnectionObject(ConnectionFactory factory, Destination destination, long timeout) {
        this.factory = factory;
        this.destination = destination;
        this.timeout = timeout;
    }
}
