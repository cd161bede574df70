package com.wellato.dataadapter.annotations.utilities;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

import com.wellato.adapter.exception.DataAdapterException;
import com.wellato.adapter.metadata.model.ConnectionPropertyDescriptor;
import com.wellato.dataadapter.annotations.adapter.ConnectionPropertyContainer;
import com.wellato.dataadapter.annotations.adapter.DefaultAdapterInvocationProperties;

/**
 * Reads codeless adapter definitions.
 */
public final class AdapterUtil {

    /** Name of the descriptor file in a definition archive (at any folder depth). */
    public static final String DESCRIPTOR_NAME = "adapter.properties";
    /** Descriptor key of the base package of the adapter implementation. */
    public static final String BASE_PACKAGE_KEY = "basepackage";
    /** Prefix of descriptor keys that declare a connection property; the value is its default. */
    public static final String CONNECTION_PROPERTY_PREFIX = "connection.";

    private AdapterUtil() {
    }

    /**
     * Reads a definition archive: every file is kept as a resource, and the descriptor
     * "adapter.properties" (UTF-8 properties) gives the base package ("basepackage") and the
     * connection properties ("connection.NAME=default", in file order). The stream is read to its
     * end but not closed.
     */
    public static DefaultAdapterInvocationProperties prepareAdapterProperties(ZipInputStream zipStream)
            throws DataAdapterException, IOException {
        if (zipStream == null) {
            throw new DataAdapterException("No adapter definition archive given", null, 400, 0);
        }
        Map<String, byte[]> resources = new LinkedHashMap<>();
        byte[] descriptor = null;
        ZipEntry entry;
        while ((entry = zipStream.getNextEntry()) != null) {
            if (entry.isDirectory()) {
                continue;
            }
            byte[] content = IOUtils.toByteArray(zipStream);
            resources.put(entry.getName(), content);
            String fileName = entry.getName().substring(entry.getName().lastIndexOf('/') + 1);
            if (DESCRIPTOR_NAME.equals(fileName) && (descriptor == null || entry.getName().indexOf('/') < 0)) {
                descriptor = content;
            }
        }
        if (descriptor == null) {
            throw new DataAdapterException("The adapter definition has no " + DESCRIPTOR_NAME, null, 400, 0);
        }
        OrderedProperties properties = new OrderedProperties();
        properties.load(new InputStreamReader(new ByteArrayInputStream(descriptor), StandardCharsets.UTF_8));
        String basePackage = StringUtils.trimToNull(properties.getProperty(BASE_PACKAGE_KEY));
        if (basePackage == null) {
            throw new DataAdapterException("The adapter definition names no " + BASE_PACKAGE_KEY, null, 400, 0);
        }
        ConnectionPropertyContainer container = new ConnectionPropertyContainer();
        for (Map.Entry<String, String> property : properties.ordered.entrySet()) {
            if (property.getKey().startsWith(CONNECTION_PROPERTY_PREFIX)) {
                String name = property.getKey().substring(CONNECTION_PROPERTY_PREFIX.length());
                container.addConnectionProperty(new ConnectionPropertyDescriptor(name,
                        StringUtils.isEmpty(property.getValue()) ? null : property.getValue()));
            }
        }
        return new DefaultAdapterInvocationProperties(basePackage, container, resources);
    }

    /** Properties that also remember the order of the keys. */
    private static final class OrderedProperties extends Properties {

        private static final long serialVersionUID = 1L;
        private final Map<String, String> ordered = new LinkedHashMap<>();

        @Override
        public synchronized Object put(Object key, Object value) {
            ordered.put(String.valueOf(key), String.valueOf(value));
            return super.put(key, value);
        }
    }
}
