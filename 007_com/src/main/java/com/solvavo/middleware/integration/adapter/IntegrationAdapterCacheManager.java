/*
 * Builds an in-memory registry of application definitions at construction. It first installs an
 * integration environment globally, then scans the class path for XML resources under a base
 * package. Each resource is unmarshalled into an application, metadata is derived from it, and
 * both are stored in a map keyed by application id. After construction the class itself only reads
 * that map, through lookups by id or a list of all metadata. A parse failure in any file becomes
 * an integration adapter exception that aborts the constructor.
 */
package com.solvavo.middleware.integration.adapter;

import com.wellato.api.gateway.util.ServiceType;
import com.wellato.dataadapter.annotations.utilities.ReflectionUtil;
import com.wellato.integration.exceptions.IntegrationAdapterException;
import com.solvavo.commons.vo.AppVersion;
import com.solvavo.middleware.environment.Environment;
import com.solvavo.middleware.environment.EnvironmentConfigBean;
import com.solvavo.middleware.environment.EnvironmentFactory;
import com.solvavo.middleware.registry.impl.ApplicationHelper;
import com.solvavo.middleware.registry.impl.ApplicationMetadata;
import com.solvavo.middleware.registry.vo.Application;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.bind.JAXBException;
import javax.xml.stream.XMLStreamException;

import org.apache.log4j.Logger;

public class IntegrationAdapterCacheManager {
	private final Map<String, ApplicationWrapperObject> applicationMetadataMap;
	private static final Logger LOGGER = Logger.getLogger(IntegrationAdapterCacheManager.class);

	public IntegrationAdapterCacheManager(String basePackage, ClassLoader classLoader) throws  IntegrationAdapterException {
		// The environment is created with a null first argument and the integration service type,
		// then set through the factory before any file is read, so everything below runs after it
		// is in place.
		EnvironmentConfigBean configBean = new EnvironmentConfigBean(null, ServiceType.INTEGRATION);
		Environment environment = EnvironmentFactory.getEnvironmentInstance(configBean);
		EnvironmentFactory.setEnvironment(environment);
		
		applicationMetadataMap = new HashMap<String, ApplicationWrapperObject>();
		// Resources are matched by a regular expression for a .xml suffix, and each matched name
		// is opened through the same class loader that found it.
		Set<String> files = ReflectionUtil.getResourceWithPattern(basePackage,".*\\.xml", classLoader);
		Iterator<String> iterator =files.iterator();
		while(iterator.hasNext()) {
			Application application =selectApplication(classLoader.getResourceAsStream(iterator.next()));
			// Metadata is keyed by an app version built from the id and version declared inside
			// the XML, not from the file name.
			ApplicationMetadata applicationMetadata = ApplicationHelper.prepareAppMetadata(new AppVersion(application.getId(), application.getVersion()), application);
			ApplicationWrapperObject appWrapperObject = new ApplicationWrapperObject(application,applicationMetadata);
			// If two files declare the same id, the one processed later replaces the earlier
			// entry.
			applicationMetadataMap.put(application.getId(), appWrapperObject);
		}
	}

	/**
	 * Returns the live map, not a copy, so changes made by a caller affect every later lookup.
	 */
	public Map<String, ApplicationWrapperObject> getApplicationMetadataMap() {
		return applicationMetadataMap;
	}
	
	public ApplicationWrapperObject getApplicationWrapperObject(String applicationId) {
		return applicationMetadataMap.get(applicationId);
	}

	/**
	 * Builds a new list on each call with one metadata entry per application, in the HashMap's
	 * iteration order, which is not fixed; an empty map gives an empty list.
	 */
	public List<ApplicationMetadata> getApplicationMetadataList() {
		List<ApplicationMetadata> applicationMetadataList=new ArrayList<ApplicationMetadata>();
		for(String appId:applicationMetadataMap.keySet()) {
			applicationMetadataList.add(applicationMetadataMap.get(appId).getAppMetaData());
		}
		return applicationMetadataList;
	}
	
	public ApplicationMetadata getApplicationMetadata(String applicationId) {
		// An id with no entry gives null rather than an exception.
		return applicationMetadataMap.get(applicationId)!=null?applicationMetadataMap.get(applicationId).getAppMetaData():null;
	}
	
	public Application getApplication(String applicationId) {
		return applicationMetadataMap.get(applicationId)!=null?applicationMetadataMap.get(applicationId).getApplication():null;
	}
	
	/**
	 * Logs and wraps JAXB and XML stream errors in an integration adapter exception, so one
	 * unreadable file stops the whole scan.
	 */
	private Application selectApplication(InputStream inputStream) throws IntegrationAdapterException {
		try {
			return ApplicationHelper.buildApplication(inputStream);
		} catch (JAXBException | XMLStreamException e) {
			LOGGER.error("Error in unmarshalling xml file.", e);
			throw new IntegrationAdapterException("Error in unmarshalling xml file", e);
		}
	}
}
