package com.solvavo.middleware.xml;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Parses an XML document held as bytes and hands out a {@link VTDNav} over it.
 * <p>
 * Usage: {@code setDoc(bytes)}, {@code parse(true)}, {@code getNav()}. The encoding is taken from
 * the document (its declaration or byte order mark). No DTD or external entity is loaded.
 */
public class VTDGen {

	private static final Logger LOGGER = LogManager.getLogger(VTDGen.class);

	private byte[] doc;
	private VTDNav nav;

	/** Sets the document to parse (the whole array). */
	public void setDoc(byte[] doc) {
		this.doc = doc;
		this.nav = null;
	}

	/**
	 * Parses the document set with setDoc.
	 *
	 * @param ns whether the document is read namespace aware (prefixed names in XPath expressions
	 *            then need their prefix declared on the AutoPilot)
	 * @throws ParseException when no document is set or it is not well-formed XML
	 */
	public void parse(boolean ns) throws ParseException {
		if (doc == null) {
			throw new ParseException("No document set");
		}
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(ns);
			factory.setCoalescing(true);
			factory.setExpandEntityReferences(false);
			factory.setXIncludeAware(false);
			factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
			setFeature(factory, "http://xml.org/sax/features/external-general-entities", false);
			setFeature(factory, "http://xml.org/sax/features/external-parameter-entities", false);
			setFeature(factory, "http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			builder.setErrorHandler(new DefaultHandler());
			Document document = builder.parse(new ByteArrayInputStream(doc));
			document.normalizeDocument();
			String encoding = document.getInputEncoding() != null ? document.getInputEncoding() : "UTF-8";
			nav = new VTDNav(document, ns, encoding);
		} catch (SAXException e) {
			throw new ParseException(e.getMessage(), e);
		} catch (IOException e) {
			throw new ParseException(e.getMessage(), e);
		} catch (ParserConfigurationException e) {
			throw new ParseException(e.getMessage(), e);
		}
	}

	private static void setFeature(DocumentBuilderFactory factory, String feature, boolean value) {
		try {
			factory.setFeature(feature, value);
		} catch (ParserConfigurationException e) {
			LOGGER.debug("XML parser feature not supported: {}", feature);
		}
	}

	/**
	 * Returns the navigator over the parsed document, its cursor on the root element; null before
	 * a successful parse.
	 */
	public VTDNav getNav() {
		return nav;
	}
}
