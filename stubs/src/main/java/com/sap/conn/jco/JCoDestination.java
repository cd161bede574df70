/*
 * Stand-in: a small working replacement for the SAP Java Connector (JCo) library (no registry serves it).
 * A destination: a name and the connection properties its destination data provider gave for it. With
 * no SAP system to log on to, the logon check is that the properties carry a client and a user with a
 * password or a logon ticket; the repository is the one the functions are registered with.
 */
package com.sap.conn.jco;

import java.util.Properties;

import org.apache.commons.lang3.StringUtils;

import com.sap.conn.jco.ext.DestinationDataProvider;
import com.sap.conn.jco.rt.BasicRepository;

public class JCoDestination {

    private final String destinationName;
    private final Properties properties;

    JCoDestination(final String destinationName, final Properties properties) {
        this.destinationName = destinationName;
        this.properties = properties;
    }

    Properties getProperties() {
        return properties;
    }

    public JCoRepository getRepository() throws JCoException {
        checkLogon();
        return BasicRepository.getInstance();
    }

    void checkLogon() throws JCoException {
        final boolean ticket = StringUtils.isNotBlank(properties.getProperty(DestinationDataProvider.JCO_MYSAPSSO2));
        final boolean password = StringUtils.isNotBlank(properties.getProperty(DestinationDataProvider.JCO_USER))
                && StringUtils.isNotEmpty(properties.getProperty(DestinationDataProvider.JCO_PASSWD));
        if (StringUtils.isBlank(properties.getProperty(DestinationDataProvider.JCO_CLIENT)) || !(ticket || password)) {
            throw new JCoException(JCoException.JCO_ERROR_LOGON_FAILURE, "RFC_ERROR_LOGON_FAILURE",
                    "Destination " + destinationName + " has no client or no user with password or logon ticket");
        }
    }
}
