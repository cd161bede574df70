package com.wellato.scrapper.gc;

import com.wellato.mobilefabric.temenos.Logger;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import nu.validator.htmlparser.common.XmlViolationPolicy;
import nu.validator.htmlparser.dom.HtmlDocumentBuilder;

import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class XmlUtils {

	private static final Logger LOGGER = Logger.getLogger(XmlUtils.class);
	// key: xpstr, value: compiled xpstr
	private static Map<String, XPathExpression> compiledXpathCache = new HashMap<>();
	private static XPathFactory factory = XPathFactory.newInstance();

	/**
	 * Parses the inputreader and returns the document, using the request
	 * charset encoding if one is set. Returns null if parsing fails.
	 * 
	 * @param inreader
	 * @return
	 */
	public static Document getDocument(Reader inreader) {
		HtmlDocumentBuilder bldr = new HtmlDocumentBuilder(XmlViolationPolicy.ALTER_INFOSET);
		bldr.setIgnoringComments(true);
		InputSource input = new InputSource(inreader);
		// The request charset overrides whatever encoding the parser would otherwise detect.
		if (StringUtils.isNotBlank(ScrapperMain.REQ_CHARSET_ENCODING)) {
			input.setEncoding(ScrapperMain.REQ_CHARSET_ENCODING);
		}
		Document doc = null;
		// Parse failures are logged and null is returned, so callers must check for null.
		try {
			doc = bldr.parse(input);
		} catch (SAXException e) {
			LOGGER.E().errorLog(Logger.T, "{}", e);
		} catch (IOException e) {
			LOGGER.E().errorLog(Logger.T, "{}", e);
		}

		return doc;
	}

	/**
	 * Parses the inputreader and returns the document, a writer is
	 * also passed to log the debug messages. PS: Only one writer can be used
	 * to write to an output stream at any time.
	 * 
	 * @param inreader
	 * @param writer
	 * @return
	 */
	public static Document getDocument(Reader inreader, BufferedWriter writer) throws ScraperException {
		HtmlDocumentBuilder bldr = new HtmlDocumentBuilder(XmlViolationPolicy.ALTER_INFOSET);
		bldr.setIgnoringComments(true);
		InputSource input = new InputSource(inreader);

		// This overload uses the response charset, unlike the single-argument one, which uses the
		// request charset.
		if (StringUtils.isNotBlank(ScrapperMain.RES_CHARSET_ENCODING)) {
			ScrapperUtil.print("response charset encoding " + ScrapperMain.RES_CHARSET_ENCODING, writer);
			input.setEncoding(ScrapperMain.RES_CHARSET_ENCODING);
		}
		Document doc = null;

		try {
			doc = bldr.parse(input);
		} catch (SAXException e) {
			LOGGER.E().errorLog(Logger.T, "{}", e);
		} catch (IOException e) {
			LOGGER.E().errorLog(Logger.T, "{}", e);
		}

		return doc;
	}

	/**
	 * Gets the document out of the string.
	 * 
	 * @param s
	 * @param writer
	 * @return
	 * @throws Exception
	 */
	public static Document getDocument(String s, BufferedWriter writer) throws Exception {
		return getDocument(new StringReader(s), writer);
	}

	/**
	 * Gets the document out of the string.
	 * 
	 * @param s
	 * @return
	 * @throws Exception
	 */
	public static Document getDocument(String s) throws Exception {
		return getDocument(new StringReader(s));
	}

	/**
	 * Evaluates the xpath against the start node. The compiled expression is
	 * cached per xpath string, and the namespace of the owning document's
	 * root element is bound through {@link XPNSContext}.
	 * 
	 * @param xpstr
	 * @param startNode
	 * @return
	 * @throws Exception
	 */
	public static NodeList evalXPath(String xpstr, Node startNode) throws Exception {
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
			// A document without a root element throws here. A null namespace URI is passed to
			// XPNSContext as it is.
			String namespaceUri = doc.getDocumentElement().getNamespaceURI();
			XPNSContext xpctx = new XPNSContext(namespaceUri);
			xpath.setNamespaceContext(xpctx);
			expr = xpath.compile(xpstr);
			compiledXpathCache.put(xpstr, expr);
		}

		return evalCompiledXPath(expr, startNode);
	}

	static NodeList evalCompiledXPath(XPathExpression expr, Node startNode) throws Exception {
		// The result is always requested as a node set, so expressions that return strings or
		// numbers fail here.
		return (NodeList) expr.evaluate(startNode, XPathConstants.NODESET);
	}
}
