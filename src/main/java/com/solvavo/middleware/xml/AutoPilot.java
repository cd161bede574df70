package com.solvavo.middleware.xml;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.XMLConstants;
import javax.xml.namespace.NamespaceContext;
import javax.xml.namespace.QName;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Evaluates XPath 1.0 expressions on a {@link VTDNav}, relative to the element its cursor is on.
 * <p>
 * Node sets: each {@link #evalXPath()} call moves the cursor to the next selected node (to the
 * element that holds it, for an attribute or a text) and returns the node's token index; when no
 * node is left it puts the cursor back where it was at the first call and returns -1 (the next
 * call starts over). Function calls at the top of an expression (see {@link FuncExpr}) are read
 * with evalXPathToString, evalXPathToNumber or evalXPathToBoolean instead.
 */
public class AutoPilot {

	private static final Pattern CALL = Pattern.compile("^([A-Za-z][A-Za-z0-9.-]*)\\s*\\(");
	private static final List<String> NODE_TESTS = Arrays.asList("node", "text", "comment",
			"processing-instruction");

	private VTDNav vn;
	private final Map<String, String> namespaces = new LinkedHashMap<String, String>();
	private String exprString;
	private XPathExpression compiled;
	private UnionExpr expr;
	private List<Integer> selected;
	private int next;
	private Element context;

	public AutoPilot() {
	}

	public AutoPilot(VTDNav vn) {
		bind(vn);
	}

	/** Binds this AutoPilot to a navigator; the selected expression (if any) starts over. */
	public void bind(VTDNav vn) {
		this.vn = vn;
		this.selected = null;
		this.context = null;
	}

	/** Declares a namespace prefix that XPath expressions selected later may use. */
	public void declareXPathNameSpace(String prefix, String url) {
		namespaces.put(prefix, url);
	}

	/**
	 * Compiles an XPath expression for the evaluations that follow.
	 *
	 * @throws XPathParseException when the expression is empty, not valid XPath 1.0, or calls a
	 *             function that is not a core function
	 */
	public void selectXPath(String s) throws XPathParseException {
		if (s == null || s.trim().length() == 0) {
			throw new XPathParseException("Empty XPath expression");
		}
		String text = s.trim();
		XPath xpath = XPathFactory.newInstance().newXPath();
		xpath.setNamespaceContext(new Namespaces(namespaces));
		try {
			compiled = xpath.compile(text);
		} catch (XPathExpressionException e) {
			throw new XPathParseException("Invalid XPath expression " + text + ": " + e.getMessage(), e);
		}
		String function = topLevelFunction(text);
		if (function != null && !FuncExpr.NAMES.contains(function)) {
			throw new XPathParseException("Unknown XPath function " + function + " in " + text);
		}
		expr = new UnionExpr(function != null ? new FuncExpr(function, text) : new Expr(text));
		exprString = text;
		selected = null;
		context = null;
	}

	/**
	 * Returns the name of the function when the whole expression is one function call, else null.
	 */
	private static String topLevelFunction(String text) {
		Matcher m = CALL.matcher(text);
		if (!m.find() || NODE_TESTS.contains(m.group(1))) {
			return null;
		}
		int depth = 0;
		char quote = 0;
		for (int i = m.end() - 1; i < text.length(); i++) {
			char c = text.charAt(i);
			if (quote != 0) {
				if (c == quote) {
					quote = 0;
				}
			} else if (c == '\'' || c == '"') {
				quote = c;
			} else if (c == '(') {
				depth++;
			} else if (c == ')') {
				depth--;
				if (depth == 0) {
					// the call must end the expression, else it is part of a larger one
					return i == text.length() - 1 ? m.group(1) : null;
				}
			}
		}
		return null;
	}

	/** The selected expression (a UnionExpr), or null before selectXPath. */
	public Expr getExpr() {
		return expr;
	}

	/** The text of the selected expression. */
	public String getExprString() {
		return exprString;
	}

	/**
	 * Moves to the next node the expression selects and returns its token index, or -1 when there
	 * is none left.
	 */
	public int evalXPath() throws XPathEvalException, NavException {
		checkReady();
		if (expr.e instanceof FuncExpr) {
			throw new XPathEvalException("The expression " + exprString + " does not select nodes");
		}
		if (selected == null) {
			context = vn.getCurrentElement();
			selected = select(context);
			next = 0;
		}
		if (next < selected.size()) {
			int i = selected.get(next++);
			vn.moveTo(i);
			return i;
		}
		vn.setCurrentElement(context);
		selected = null;
		context = null;
		return -1;
	}

	private List<Integer> select(Element from) throws XPathEvalException {
		NodeList nodes;
		try {
			nodes = (NodeList) compiled.evaluate(from, XPathConstants.NODESET);
		} catch (XPathExpressionException e) {
			throw new XPathEvalException("Unable to evaluate " + exprString + ": " + e.getMessage(), e);
		}
		List<Integer> indexes = new ArrayList<Integer>();
		for (int i = 0; i < nodes.getLength(); i++) {
			Node n = nodes.item(i);
			if (n.getNodeType() == Node.DOCUMENT_NODE) {
				n = ((Document) n).getDocumentElement();
			}
			int idx = vn.indexOf(n);
			if (idx >= 0) {
				indexes.add(idx);
			}
		}
		Collections.sort(indexes);
		return indexes;
	}

	/**
	 * Ends the current evaluation: the cursor goes back where it was when it began, and the next
	 * evalXPath starts over.
	 */
	public void resetXPath() {
		if (selected != null && vn != null) {
			vn.setCurrentElement(context);
		}
		selected = null;
		context = null;
	}

	/** Evaluates the expression to a string, from the cursor's element. */
	public String evalXPathToString() {
		return (String) evaluate(XPathConstants.STRING, "");
	}

	/** Evaluates the expression to a number, from the cursor's element (NaN when it fails). */
	public double evalXPathToNumber() {
		return (Double) evaluate(XPathConstants.NUMBER, Double.NaN);
	}

	/** Evaluates the expression to a boolean, from the cursor's element (false when it fails). */
	public boolean evalXPathToBoolean() {
		return (Boolean) evaluate(XPathConstants.BOOLEAN, Boolean.FALSE);
	}

	private Object evaluate(QName type, Object fallback) {
		if (compiled == null || vn == null) {
			return fallback;
		}
		try {
			return compiled.evaluate(vn.getCurrentElement(), type);
		} catch (XPathExpressionException e) {
			return fallback;
		}
	}

	private void checkReady() throws XPathEvalException {
		if (vn == null) {
			throw new XPathEvalException("No navigator bound");
		}
		if (compiled == null) {
			throw new XPathEvalException("No XPath expression selected");
		}
	}

	/** The prefixes declared on an AutoPilot. */
	private static final class Namespaces implements NamespaceContext {
		private final Map<String, String> map;

		Namespaces(Map<String, String> map) {
			this.map = new LinkedHashMap<String, String>(map);
		}

		public String getNamespaceURI(String prefix) {
			if (XMLConstants.XML_NS_PREFIX.equals(prefix)) {
				return XMLConstants.XML_NS_URI;
			}
			String uri = map.get(prefix);
			return uri != null ? uri : XMLConstants.NULL_NS_URI;
		}

		public String getPrefix(String namespaceURI) {
			for (Map.Entry<String, String> e : map.entrySet()) {
				if (e.getValue().equals(namespaceURI)) {
					return e.getKey();
				}
			}
			return null;
		}

		public Iterator<String> getPrefixes(String namespaceURI) {
			List<String> prefixes = new ArrayList<String>();
			for (Map.Entry<String, String> e : map.entrySet()) {
				if (e.getValue().equals(namespaceURI)) {
					prefixes.add(e.getKey());
				}
			}
			return prefixes.iterator();
		}
	}
}
