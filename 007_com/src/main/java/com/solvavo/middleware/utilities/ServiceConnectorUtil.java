/*
 * Resolves a configured service-type name to a connector class and builds a new connector bound to
 * the calling processor, and looks up a service in an application by id, attaching its metadata.
 * The type table is built once when the class loads and is only read after that, so each lookup
 * shares it without changing it. The two lookups are independent of each other.
 */
package com.solvavo.middleware.utilities;

import com.wellato.mobilefabric.util.ReflectionUtils;
import com.solvavo.middleware.connectors.CompositeConnector;
import com.solvavo.middleware.connectors.Connector;
import com.solvavo.middleware.connectors.JavaScriptConnector;
import com.solvavo.middleware.connectors.LoopingConnector;
import com.solvavo.middleware.connectors.dataadapter.DataAdapterConnector;
import com.solvavo.middleware.connectors.dataadapter.StorageConnector;
import com.solvavo.middleware.connectors.json.JsonConnector;
import com.solvavo.middleware.connectors.sap.SAPConnector;
import com.solvavo.middleware.connectors.siebel.SiebelConnector;
import com.solvavo.middleware.connectors.soappackets.WebserviceSoapConnector;
import com.solvavo.middleware.connectors.xml.PlainXMLConnector;
import com.solvavo.middleware.exceptions.ProcessorException;
import com.solvavo.middleware.processor.Processor;
import com.solvavo.middleware.registry.impl.ApplicationMetadata;
import com.solvavo.middleware.registry.impl.ServiceMetadata;
import com.solvavo.middleware.registry.vo.Application;
import com.solvavo.middleware.registry.vo.Service;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public final class ServiceConnectorUtil {

	/**
	 * Keys are lowercase, so lookups must lowercase the incoming type first.
	 */
	private static final Map<String, Class<? extends Connector>> CONNECTOR_MAP = initializeConnectorMap();
	private static final Logger LOGGER = Logger.getLogger(ServiceConnectorUtil.class);

	private ServiceConnectorUtil() {
		
	}

	/**
	 * Each call builds a new map; calling it again leaves CONNECTOR_MAP unchanged.
	 */
	public static Map<String, Class<? extends Connector>> initializeConnectorMap(){
		Map<String, Class<? extends Connector>> connectorMap = new HashMap<>();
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
		return connectorMap;
	}

	/**
	 * Any input that leaves no connector, whether a null or blank type or a name that is not a
	 * key, ends in a ProcessorException with code 10103 instead of a null return.
	 */
	public static Connector getConnectorInstanceAndSetCallingProcessor(
			String serviceType, Processor processor) throws ProcessorException {
		Connector connector = null;
		if (StringUtils.isNotBlank(serviceType)) {
			// Each call gets its own new connector, created only for a type that matches a key of
			// CONNECTOR_MAP after lowercasing.
			Class<? extends Connector> connectorClass = CONNECTOR_MAP.get(serviceType.toLowerCase());
			if (connectorClass != null) {
				connector = (Connector) ReflectionUtils.newInstanceQuietly(connectorClass);
			}
		}
		if (connector == null) {
			LOGGER.error("Error: Service type configuration " + serviceType + " is missing or wrong");
			throw new ProcessorException("Test Service Delegate",
					"10103",
					"Error: Service type configuration is missing or wrong. Please look at possible service types.");
		}
		// The processor is set before returning, so callers always receive a connector already
		// bound to its caller.
		connector.setCallingProcessor(processor);
		return connector;
	}

	/**
	 * Returns null when the application, the metadata or the id is missing, or when no service has
	 * the given id.
	 */
	public static Service getService(String serviceId, String objectId,
			Application application, ApplicationMetadata appMetadata) {

		if (application == null || appMetadata == null || StringUtils.isBlank(serviceId)) {
			return null;
		}

		ServiceMetadata serviceMetadata;
		for (Service service : application.getServices().getService()) {
			// The first service whose id equals serviceId is used; later duplicates are never
			// reached.
			if (service.getId().equals(serviceId)) {
				serviceMetadata = (ServiceMetadata) appMetadata.getServiceMetadataMap().get(serviceId);

				if (serviceMetadata == null) {
					// this means that the metadata for this service does not exist.
					serviceMetadata = new ServiceMetadata(appMetadata, service);
				}
				// Replaces any metadata stored earlier under this key on the same service.
				service.getCustomObjMap().put("serviceMetadataKey", serviceMetadata);
				// A blank objectId keeps whatever object id the metadata already holds.
				if (StringUtils.isNotBlank(objectId)) {
					serviceMetadata.setObjectId(objectId);
				}
				return service;
			}
		}

		return null;
	}

}
