package com.solvavo.middleware.xml;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * A cursor over a parsed document whose parts are numbered tokens, in document order: each
 * element (its starting tag), each attribute (its name, then its value), each text and comment.
 * Whitespace-only text between elements is not a token. The cursor always stands on an element;
 * {@link AutoPilot} moves it to each node an XPath expression selects.
 * <p>
 * An element in a default namespace (one without a prefix) is read as having no namespace, so an
 * XPath name without a prefix matches it; prefixed names keep their namespace.
 */
public class VTDNav {

	public static final int ROOT = 0;
	public static final int PARENT = 1;
	public static final int FIRST_CHILD = 2;
	public static final int LAST_CHILD = 3;
	public static final int NEXT_SIBLING = 4;
	public static final int PREV_SIBLING = 5;

	public static final int TOKEN_STARTING_TAG = 0;
	public static final int TOKEN_ENDING_TAG = 1;
	public static final int TOKEN_ATTR_NAME = 2;
	public static final int TOKEN_ATTR_NS = 3;
	public static final int TOKEN_ATTR_VAL = 4;
	public static final int TOKEN_CHARACTER_DATA = 5;
	public static final int TOKEN_COMMENT = 6;
	public static final int TOKEN_PI_NAME = 7;
	public static final int TOKEN_PI_VAL = 8;

	private final Document document;
	private final String encoding;
	private final List<Node> tokenNodes = new ArrayList<Node>();
	private final List<Integer> tokenTypes = new ArrayList<Integer>();
	/** The first token of each node: the tag of an element, the name of an attribute. */
	private final Map<Node, Integer> tokenOf = new IdentityHashMap<Node, Integer>();
	private final Deque<Element> stack = new ArrayDeque<Element>();
	private Element current;

	VTDNav(Document document, boolean ns, String encoding) {
		this.document = document;
		this.encoding = encoding;
		if (ns && document.getDocumentElement() != null) {
			dropDefaultNamespace(document.getDocumentElement());
		}
		for (Node n = document.getFirstChild(); n != null; n = n.getNextSibling()) {
			index(n);
		}
		this.current = document.getDocumentElement();
	}

	/** Moves every unprefixed element of a default namespace into no namespace. */
	private Element dropDefaultNamespace(Element e) {
		Element el = e;
		if (el.getPrefix() == null && el.getNamespaceURI() != null) {
			el = (Element) document.renameNode(el, null, el.getLocalName());
		}
		for (Node c = el.getFirstChild(); c != null; c = c.getNextSibling()) {
			if (c instanceof Element) {
				c = dropDefaultNamespace((Element) c);
			}
		}
		return el;
	}

	private void index(Node n) {
		switch (n.getNodeType()) {
		case Node.ELEMENT_NODE:
			add(n, TOKEN_STARTING_TAG);
			NamedNodeMap attrs = n.getAttributes();
			for (int i = 0; i < attrs.getLength(); i++) {
				Attr a = (Attr) attrs.item(i);
				String name = a.getName();
				boolean nsDecl = "xmlns".equals(name) || name.startsWith("xmlns:");
				add(a, nsDecl ? TOKEN_ATTR_NS : TOKEN_ATTR_NAME);
				addValue(a);
			}
			for (Node c = n.getFirstChild(); c != null; c = c.getNextSibling()) {
				index(c);
			}
			break;
		case Node.TEXT_NODE:
		case Node.CDATA_SECTION_NODE:
			if (n.getNodeValue().trim().length() > 0) {
				add(n, TOKEN_CHARACTER_DATA);
			}
			break;
		case Node.COMMENT_NODE:
			add(n, TOKEN_COMMENT);
			break;
		case Node.PROCESSING_INSTRUCTION_NODE:
			add(n, TOKEN_PI_NAME);
			addValue(n);
			break;
		default:
			break;
		}
	}

	private void add(Node n, int type) {
		tokenOf.put(n, tokenNodes.size());
		tokenNodes.add(n);
		tokenTypes.add(type);
	}

	private void addValue(Node n) {
		tokenNodes.add(n);
		tokenTypes.add(n instanceof Attr ? TOKEN_ATTR_VAL : TOKEN_PI_VAL);
	}

	/** The number of tokens. */
	public int getTokenCount() {
		return tokenNodes.size();
	}

	/** The type of token i (TOKEN_* constants). */
	public int getTokenType(int i) {
		return tokenTypes.get(i);
	}

	/**
	 * The text of token i: an element's or attribute's qualified name, an attribute's value, a
	 * text's content (references resolved), a comment's content.
	 */
	public String toString(int i) throws NavException {
		if (i < 0 || i >= tokenNodes.size()) {
			throw new NavException("Invalid token index " + i);
		}
		Node n = tokenNodes.get(i);
		switch (tokenTypes.get(i)) {
		case TOKEN_STARTING_TAG:
		case TOKEN_ATTR_NAME:
		case TOKEN_ATTR_NS:
		case TOKEN_PI_NAME:
			return n.getNodeName();
		default:
			return n.getNodeValue();
		}
	}

	/** The token index of the element the cursor is on. */
	public int getCurrentIndex() {
		return tokenOf.get(current);
	}

	/**
	 * Returns the token index of the value of the current element's attribute with that qualified
	 * name, or -1 when the element has no such attribute.
	 */
	public int getAttrVal(String name) throws NavException {
		Attr a = current.getAttributeNode(name);
		if (a == null || !tokenOf.containsKey(a)) {
			return -1;
		}
		return tokenOf.get(a) + 1;
	}

	/** Returns true when the current element has an attribute with that qualified name. */
	public boolean hasAttr(String name) throws NavException {
		return getAttrVal(name) != -1;
	}

	/**
	 * Returns the token index of the current element's first text, or -1 when it holds none
	 * (only child elements, or nothing).
	 */
	public int getText() {
		for (Node c = current.getFirstChild(); c != null; c = c.getNextSibling()) {
			Integer i = tokenOf.get(c);
			if (i != null && tokenTypes.get(i) == TOKEN_CHARACTER_DATA) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Moves the cursor: ROOT, PARENT, FIRST_CHILD, LAST_CHILD, NEXT_SIBLING or PREV_SIBLING element.
	 *
	 * @return false (the cursor stays) when there is no such element
	 */
	public boolean toElement(int direction) throws NavException {
		Node target;
		switch (direction) {
		case ROOT:
			current = document.getDocumentElement();
			return true;
		case PARENT:
			target = current.getParentNode();
			break;
		case FIRST_CHILD:
			target = nextElement(current.getFirstChild(), true);
			break;
		case LAST_CHILD:
			target = nextElement(current.getLastChild(), false);
			break;
		case NEXT_SIBLING:
			target = nextElement(current.getNextSibling(), true);
			break;
		case PREV_SIBLING:
			target = nextElement(current.getPreviousSibling(), false);
			break;
		default:
			throw new NavException("Illegal navigation direction " + direction);
		}
		if (target instanceof Element) {
			current = (Element) target;
			return true;
		}
		return false;
	}

	private static Node nextElement(Node start, boolean forward) {
		Node n = start;
		while (n != null && !(n instanceof Element)) {
			n = forward ? n.getNextSibling() : n.getPreviousSibling();
		}
		return n;
	}

	/** Saves the cursor position; {@link #pop()} returns to it. */
	public void push() {
		stack.push(current);
	}

	/** Returns the cursor to the last position saved by {@link #push()}; false when none is left. */
	public boolean pop() {
		if (stack.isEmpty()) {
			return false;
		}
		current = stack.pop();
		return true;
	}

	/** The current element with its content and the namespace declarations it needs. */
	public ElementFragmentNs getElementFragmentNs() throws NavException {
		return new ElementFragmentNs(current, encoding);
	}

	/** The encoding of the parsed document. */
	public String getEncoding() {
		return encoding;
	}

	Element getCurrentElement() {
		return current;
	}

	void setCurrentElement(Element e) {
		current = e;
	}

	/**
	 * The token index of a node an XPath expression selected (an attribute gives its name token),
	 * or -1 when the node is not a token (such as whitespace-only text).
	 */
	int indexOf(Node n) {
		Integer i = tokenOf.get(n);
		return i == null ? -1 : i;
	}

	/** Moves the cursor to the element that holds token i (the element itself for a tag). */
	void moveTo(int i) {
		Node n = tokenNodes.get(i);
		Node holder = n instanceof Attr ? ((Attr) n).getOwnerElement() : n;
		while (holder != null && !(holder instanceof Element)) {
			holder = holder.getParentNode();
		}
		current = holder != null ? (Element) holder : document.getDocumentElement();
	}
}
