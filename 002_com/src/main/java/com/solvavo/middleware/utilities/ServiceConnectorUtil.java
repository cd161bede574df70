package com.solvavo.middleware.utilities;

import com.wellato.mobilefabric.util.ReflectionUtils;
import com.solvavo.middleware.connectors.APIProxyConnector;
import com.solvavo.middleware.connectors.CompositeConnector;
import com.solvavo.middleware.connectors.Connector;
import com.solvavo.middleware.connectors.JavaConnector;
import com.solvavo.middleware.connectors.JavaConnector2;
import com.solvavo.middleware.connectors.JavaScriptConnector;
import com.solvavo.middleware.connectors.LoopingConnector;
import com.solvavo.middleware.connectors.ScraperConnector;
import com.solvavo.middleware.connectors.dataadapter.DataAdapterConnector;
import com.solvavo.middleware.connectors.dataadapter.StorageConnector;
import com.solvavo.middleware.connectors.jms.JmsConnector;
import com.solvavo.middleware.connectors.json.JsonConnector;
import com.solvavo.middleware.connectors.sap.SAPConnector;
import com.solvavo.middleware.connectors.siebel.SiebelConnector;
import com.solvavo.middleware.connectors.soappackets.WebserviceSoapConnector;
import com.solvavo.middleware.connectors.xml.PlainXMLConnector;
import com.solvavo.middleware.exceptions.ProcessorException;
import com.solvavo.middleware.processor.Processor;
import com.solvavo.middleware.registry.impl.ApplicationMetadata;
import com.solvavo.middleware.registry.impl.ServiceMetadata;
import com.solvavo.middleware.registry.vo.Service;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * This class is created for supporting connector instantiation.
 *
 */
public final class ServiceConnectorUtil {

    /**
     * Keys here are lowercase; lookups lowercase the service type before matching.
     */
    private static final Map<String, Class<? extends Connector>> CONNECTOR_MAP = initializeConnectorMap();

    private static final Logger LOGGER = Logger.getLogger(ServiceConnectorUtil.class);

    /**
     * ServiceConnectorUtil is an utility class with only static methods., so we need to make this constructor private
     * to prevent creation of an object of this class by anyone from outside.
     */
    private ServiceConnectorUtil() {
    }

    /**
     * Returns a map containing mapping between connector type and connector implementation class.
     * 
     * @return a map containing mapping between connector type and connector implementation class.
     */
    public static Map<String, Class<? extends Connector>> initializeConnectorMap() {
        Map<String, Class<? extends Connector>> connectorMap = new HashMap<String, Class<? extends Connector>>();
        connectorMap.put("soapserviceconnector", WebserviceSoapConnector.class);
        connectorMap.put("jsonconnector", JsonConnector.class);
        connectorMap.put("plainxmlserviceconnector", PlainXMLConnector.class);
        connectorMap.put("sapconnector", SAPConnector.class);
        connectorMap.put("siebelconnector", SiebelConnector.class);
        connectorMap.put("compositeconnector", CompositeConnector.class);
        connectorMap.put("loopingconnector", LoopingConnector.class);
        connectorMap.put("dataadapterconnector", DataAdapterConnector.class);
        connectorMap.put("storageconnector", StorageConnector.class);
        connectorMap.put("javascriptconnector", JavaScriptConnector.class);
        connectorMap.put("javaconnector", JavaConnector.class);
        connectorMap.put("javaconnector2", JavaConnector2.class);
        connectorMap.put("scraperconnector", ScraperConnector.class);
        connectorMap.put("jmsconnector", JmsConnector.class);
        connectorMap.put("apiproxyconnector", APIProxyConnector.class);

        return connectorMap;
    }

    /**
     * Returns connector instance which supports the specified serviceType.
     *
     * @param serviceType
     *            service type identifier string which are used to perform connector instance lookup.
     * @param caller
     *            processor instance from where connector responsible to be called.
     * @return connector which supports specified serviceType.
     * @throws ProcessorException
     *             indicates an error while performing connector instantiation.
     */
    public static Connector getConnectorInstanceAndSetCallingProcessor(String serviceType, Processor caller)
            throws ProcessorException {
        Connector connector = null;
        if (StringUtils.isNotBlank(serviceType)) {
            // A new instance is created on each call, so every caller gets its own connector
            // and its own calling processor.
            if (CONNECTOR_MAP.containsKey(serviceType.toLowerCase())) {
                // Created only when the lowercased type is known; a failed instantiation leaves
                // connector null and falls into the error below.
                connector = (Connector) ReflectionUtils.newInstanceQuietly(CONNECTOR_MAP.get(serviceType.toLowerCase()));
            }
        }

        // Reached for a blank, unknown or uninstantiable service type.
        if (connector == null) {
            LOGGER.error("Error: Service type configuration " + serviceType + " is missing or wrong");
            throw new ProcessorException("Test Service Delegate", "10103",
                    "Error: Service type configuration is missing"
                            + " or wrong. Please look at possible service types.");
        }

        connector.setCallingProcessor(caller);
        return connector;
    }

    /**
     * Returns null when metadata is absent, the service id is blank or no service metadata
     * matches.
     */
    public static Service getService(String serviceId, String objectId, ApplicationMetadata appMetadata) {
        if (appMetadata == null || StringUtils.isBlank(serviceId)) {
            return null;
        }
        ServiceMetadata serviceData = appMetadata.getServiceMetadata(serviceId);

        if (serviceData != null) {
            if (StringUtils.isNotBlank(objectId)) {
                // This changes the shared ServiceMetadata, so the object id stays set for later
                // lookups of the same service; a blank id leaves the previous one in place.
                serviceData.setObjectId(objectId);
            }

            return serviceData.getService();
        } else {
            return null;
        }
    }

}
