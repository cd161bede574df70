/*
 * Rewrites a subset of XPath into JsonPath text. The expression is first compiled with the JDK
 * XPath engine so that bad syntax throws, then split into steps and predicates, and each bracketed
 * predicate is translated by the first of three patterns it fully matches. Steps become
 * dot-separated names under "$.", both "//" and ".." become the JsonPath deep scan "..", and
 * 1-based XPath positions become 0-based JsonPath indexes or slices.
 */
package com.solvavo.middleware.connectors.json;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class XpathToJsonPath {

	private static final Logger LOGGER = LogManager.getLogger(XpathToJsonPath.class);

	/**
	 * Backtick marks step and predicate boundaries during conversion, and any backtick already in
	 * the input is split on as well; the tilde paired with it stands for a deep-scan step.
	 */
	private static final String JSON_PATH_TEMP_DELIMITER = "`";

	/**
	 * Matches a whole predicate such as [position() <= 3]; group 1 is the operator, any run of !,
	 * =, < and >, and group 2 is the number.
	 */
	private static final Pattern POSITION = Pattern.compile("\\[\\s*position\\(\\)\\s*([!=<>]+)\\s*(\\d+)\\s*\\]");

	/**
	 * Matches [last()] with an optional "- n"; group 2 is the minus sign and group 3 the offset,
	 * both null when absent.
	 */
	private static final Pattern LAST = Pattern.compile("\\[\\s*last\\(\\)\\s*((-)\\s*(\\d+))?\\s*\\]");

	/**
	 * Matches [key op value], where value is a number with at most two decimals or a quoted
	 * string; group 3 keeps the quotes, so strings are copied into the filter quoted.
	 */
	private static final Pattern CONDITIONAL = Pattern
			.compile("\\[\\s*(\\w+)\\s*([!=<>]+)\\s*((\\d+(\\.\\d{1,2})?)|['\"](.*?)['\"])\\s*\\]");

	private static final int FIRST_POSITION = 1, SECOND_POSITION = 2, THIRD_POSITION = 3;

	private static final XPath XPATH = XPathFactory.newInstance().newXPath();

	/**
	 * Converts an XPath expression to a JsonPath expression; returns null for a
	 * blank input.
	 */
	public static String convertXpathToJsonPath(String xpath) throws XPathExpressionException {

		if (StringUtils.isBlank(xpath)) {
			return null;
		}

		validateXpath(xpath);
		// Mark step and predicate boundaries with a temporary delimiter, then split on it
		xpath = xpath.replace("..", JSON_PATH_TEMP_DELIMITER + "~" + JSON_PATH_TEMP_DELIMITER).replace("//",
				JSON_PATH_TEMP_DELIMITER + "~" + JSON_PATH_TEMP_DELIMITER);
		xpath = xpath.replace("/", JSON_PATH_TEMP_DELIMITER).replace("[", JSON_PATH_TEMP_DELIMITER + "[");
		StringBuilder jsonPath = new StringBuilder();
		String[] split = xpath.split("\\" + JSON_PATH_TEMP_DELIMITER);
		// For "//book" the pieces are "", "~" and "book": the tilde piece becomes an empty step,
		// giving ".book." and finally "$..book".
		for (int i = 0; i < split.length; i++) {
			if (StringUtils.isNotBlank(split[i])) {
				String fragment = split[i];
				if (fragment.startsWith("[")) {
					fragment = selectAny(fragment);
				}
				fragment = fragment.replace("~", "");
				jsonPath.append(fragment).append(".");
			}
		}

		jsonPath = appendWithJsonPathIfNotPresent(jsonPath);
		// Removes the dot placed between a step and its predicate, so "$.items.[:3]" becomes
		// "$.items[:3]".
		String jsonPathStr = jsonPath.toString().replace(".[", "[");
		LOGGER.debug("JsonPath = {}", jsonPathStr);
		return jsonPathStr;

	}

	/**
	 * Drops the trailing separator and then roots the path: a lone dot becomes "$", anything not
	 * already starting with "$" gets "$.", and an empty builder, as from "/", becomes "$".
	 */
	private static StringBuilder appendWithJsonPathIfNotPresent(StringBuilder jsonPath) {
		if (jsonPath.length() > 0) {
			jsonPath.deleteCharAt(jsonPath.length() - 1);
			if (jsonPath.length() == 1 && jsonPath.charAt(0) == '.') {
				jsonPath.deleteCharAt(0);
				jsonPath = jsonPath.insert(0, "$");
			} else if (jsonPath.charAt(0) != '$') {
				jsonPath = jsonPath.insert(0, "$.");
			}
			if ('.' == jsonPath.charAt(jsonPath.length() - 1)) {
				jsonPath.deleteCharAt(jsonPath.length() - 1);
			}
		} else {
			jsonPath.append("$");
		}
		return jsonPath;
	}

	private static String selectAny(String fragment) {

		Matcher matcher = POSITION.matcher(fragment);
		if (matcher.matches()) {
			fragment = selectPositions(matcher, fragment);
		} else {
			matcher = LAST.matcher(fragment);
			if (matcher.matches()) {
				fragment = selectFromLast(matcher);
			} else {
				matcher = CONDITIONAL.matcher(fragment);
				if (matcher.matches()) {
					fragment = conditionalSelect(matcher);
				}
			}

		}

		return fragment;
	}

	/**
	 * Turns 1-based XPath positions into 0-based JsonPath indexes or slices: =2 gives [1], <3
	 * gives [:2], <=3 gives [:3], >2 gives [2:] and >=2 gives [1:]. An operator with neither < nor
	 * > that is not exactly =, such as !=, leaves the predicate unchanged.
	 */
	private static String selectPositions(Matcher matcher, String fragment) {

		String op = matcher.group(FIRST_POSITION);
		String position = matcher.group(SECOND_POSITION);
		int pos = Integer.parseInt(position);

		if (op.contains("<")) {
			fragment = "[:" + ("<=".equals(op) ? (pos) : (pos - 1)) + "]";

		} else if (op.contains(">")) {
			fragment = "[" + (((">=".equals(op)) ? (pos - 1) : pos)) + ":]";

		} else if ("=".equals(op)) {
			fragment = "[" + (pos - 1) + "]";
		}

		return fragment;
	}

	/**
	 * last() gives "[-1:]", and last()-2 gives "[-3:-2]", which is the third element from the end.
	 */
	private static String selectFromLast(Matcher matcher) {
		String fragment = "[-1:]";
		String op = matcher.group(SECOND_POSITION);
		String position = matcher.group(THIRD_POSITION);
		if (op != null && position != null && "-".equals(op) && StringUtils.isNumeric(position)) {
			int offset = Integer.parseInt(position);
			// An offset of zero, as in last()-0, keeps "[-1:]"; last()-1 gives "[-2:-1]".
			fragment = offset == 0 ? fragment : "[-" + (offset + 1) + ":-" + offset + "]";
		}

		return fragment;
	}

	/**
	 * Copies key and value into a JsonPath filter, doubling a single = into ==; for example
	 * [price>10] becomes "[?( @.price > 10)]".
	 */
	private static String conditionalSelect(Matcher matcher) {
		String key = matcher.group(FIRST_POSITION);
		String op = matcher.group(SECOND_POSITION);
		String criteria = matcher.group(THIRD_POSITION);
		if ("=".equals(op))
			op = op + op;

		return "[?( @." + key + " " + op + " " + criteria + ")]";
	}

	private static void validateXpath(String xpathExpr) throws XPathExpressionException {
		LOGGER.debug("Validating XPath");
		// Compiling serves only as a syntax check: it throws XPathExpressionException for
		// malformed input, and the compiled expression is discarded.
		XPATH.compile(xpathExpr);
	}

	private XpathToJsonPath() {
		super();
	}

}
