/*
 * Builds StAX readers from one factory configured once, at class load, with DTD support and
 * external entity resolution turned off.
 */
package com.wellato.mapper.util;

import java.io.InputStream;
import java.io.Reader;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * XML readers that do not resolve DTDs or external entities (service definitions come from
 * users).
 */
public final class XMLUtility {

    /**
     * Shared by both getXMLStreamReader methods, so every reader gets the same settings.
     */
    private static final XMLInputFactory FACTORY = createFactory();

    private XMLUtility() {
    }

    public static XMLStreamReader getXMLStreamReader(Reader reader) throws XMLStreamException {
        return FACTORY.createXMLStreamReader(reader);
    }

    public static XMLStreamReader getXMLStreamReader(InputStream inputStream) throws XMLStreamException {
        return FACTORY.createXMLStreamReader(inputStream);
    }

    private static XMLInputFactory createFactory() {
        XMLInputFactory factory = XMLInputFactory.newInstance();
        // Both properties are set before the factory is stored, so the readers it makes neither
        // process DTDs nor resolve external entities.
        factory.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
        factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
        return factory;
    }
}
