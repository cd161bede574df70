/*
 * Parses HTML into DOM documents, evaluates XPath over them with compiled expressions cached by
 * their text, and serializes a document back to a string. The Reader overloads take the charset
 * from ScrapperMain's request or response setting when it is not blank. The String overloads wrap
 * the text in a StringReader and delegate to them.
 */
package com.wellato.scrapper.gc;

import com.solvavo.middleware.utilities.MiddlewareUtils;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import nu.validator.htmlparser.common.XmlViolationPolicy;
import nu.validator.htmlparser.dom.HtmlDocumentBuilder;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class XmlUtils {

	private final static Logger LOGGER = Logger.getLogger(XmlUtils.class);
	/**
	 * Static and keyed by the XPath text alone, so an expression compiled once is reused for every
	 * later call with the same text, whatever document it runs on.
	 */
	private static Map<String, XPathExpression> compiledXpathCache = new HashMap<String, XPathExpression>();
	private static XPathFactory factory = XPathFactory.newInstance();

	/**
	 * Parse errors are logged and give null, so callers must check the result.
	 */
	public static Document getDocument(Reader inreader) {
		HtmlDocumentBuilder bldr = new HtmlDocumentBuilder(
				XmlViolationPolicy.ALTER_INFOSET);
		bldr.setIgnoringComments(true);

		InputSource input = new InputSource(inreader);
		if (StringUtils.isNotBlank(ScrapperMain.REQ_CHARSET_ENCODING)) {
			input.setEncoding(ScrapperMain.REQ_CHARSET_ENCODING);
		}

		Document doc = null;

		try {
			doc = bldr.parse(input);
		} catch (SAXException e) {
			LOGGER.error(e, e);
		} catch (IOException e) {
			LOGGER.error(e, e);
		}
		return doc;
	}

	public static Document getDocument(Reader inreader, BufferedWriter writer)
			throws ScraperException {
		HtmlDocumentBuilder bldr = new HtmlDocumentBuilder(
				XmlViolationPolicy.ALTER_INFOSET);
		bldr.setIgnoringComments(true);

		InputSource input = new InputSource(inreader);
		// Only this response-side overload reports the encoding it applies to the writer.
		if (StringUtils.isNotBlank(ScrapperMain.RES_CHARSET_ENCODING)) {
			MiddlewareUtils.print("response charset encoding "
					+ ScrapperMain.RES_CHARSET_ENCODING, writer);
			input.setEncoding(ScrapperMain.RES_CHARSET_ENCODING);
		}

		Document doc = null;

		try {
			doc = bldr.parse(input);
		} catch (SAXException e) {
			LOGGER.error(e, e);
		} catch (IOException e) {
			LOGGER.error(e, e);
		}
		return doc;
	}

	public static Document getDocument(String content, BufferedWriter writer)
			throws Exception {
		return getDocument(new StringReader(content), writer);
	}

	public static Document getDocument(String content) throws Exception {
		return getDocument(new StringReader(content));
	}

	public static NodeList evalXPath(String xpstr, Node startNode)
			throws Exception {
		XPathExpression expr = null;

		if (compiledXpathCache.containsKey(xpstr)) {
			expr = compiledXpathCache.get(xpstr);
		} else {
			XPath xpath = factory.newXPath();
			Document doc = null;
			if (startNode instanceof Document) {
				doc = (Document) startNode;
			} else {
				doc = startNode.getOwnerDocument();
			}
			// Only on a cache miss is the root element's namespace URI read and given to
			// XPNSContext. The context built for the first document that compiled this text
			// therefore stays with the cached expression.
			String namespaceUri = doc.getDocumentElement().getNamespaceURI();
			XPNSContext xpctx = new XPNSContext(namespaceUri);
			xpath.setNamespaceContext(xpctx);
			expr = xpath.compile(xpstr);

			compiledXpathCache.put(xpstr, expr);
		}

		NodeList nodes = evalCompiledXPath(expr, startNode);
		return nodes;
	}

	public static NodeList evalCompiledXPath(XPathExpression expr,
			Node startNode) throws Exception {
		Object result = expr.evaluate(startNode, XPathConstants.NODESET);
		NodeList nodes = (NodeList) result;
		return nodes;
	}

	public static ArrayList nodeList2ArrayList(NodeList nodes) throws Exception {
		ArrayList result = new ArrayList();
		// A null list gives an empty ArrayList rather than null.
		if (nodes != null) {
			int length = nodes.getLength();
			for (int i = 0; i < length; i++) {
				result.add(nodes.item(i));
			}
		}
		return result;
	}

	/**
	 * Serializes the whole document with default output properties, so unlike convertDoc2xml the
	 * XML declaration is not suppressed. A TransformerException, including a configuration failure
	 * from setFeature or newTransformer, is logged and gives null.
	 */
	public static String getStringFromDocument(Document doc) {
		try {
			DOMSource domSource = new DOMSource(doc);
			StringWriter writer = new StringWriter();
			StreamResult result = new StreamResult(writer);
			TransformerFactory tf = TransformerFactory.newInstance();
			tf.setFeature(
					"http://javax.xml.XMLConstants/feature/secure-processing",
					true);
			Transformer transformer = tf.newTransformer();
			transformer.transform(domSource, result);
			return writer.toString();
		} catch (TransformerException ex) {
			LOGGER.error(ex, ex);
			return null;
		}
	}

}
